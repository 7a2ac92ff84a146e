package expo.modules.scrylightstream

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap

/**
 * Opens decoders for minimum latency: the platform low-latency key (API 30)
 * plus vendor keys chosen by codec name prefix and device maker.
 */
object LowLatencyDecode {
    // Last configure outcome per caller label.
    private val lastMode = ConcurrentHashMap<String, String>()
    const val HOME = "home"
    const val WEBRTC = "webrtc"
    const val TAG = "GameDecoder"

    /** "on" | "refused" | "none" | null (not configured yet). */
    @JvmStatic
    fun modeOf(what: String): String? = lastMode[what]

    // Low-latency MediaFormat keys for a codec, by name prefix and maker.
    @JvmStatic
    fun keysFor(codecName: String?, manufacturer: String?, sdk: Int): LinkedHashMap<String, Int> {
        // Insertion order fixes the order in which keys are applied and logged.
        val out = LinkedHashMap<String, Int>()
        // Null becomes empty, and lowercasing makes the prefix checks case-insensitive.
        val name = codecName.orEmpty().lowercase()
        val maker = manufacturer.orEmpty().lowercase()
        // KEY_LOW_LATENCY exists from API 30.
        if (sdk >= Build.VERSION_CODES.R) out[MediaFormat.KEY_LOW_LATENCY] = 1
        // MediaTek codecs, and any codec on Amazon devices.
        if (name.startsWith("omx.mtk.") || name.startsWith("c2.mtk.") || maker == "amazon")
            // This key has no SDK check, unlike the vendor keys below.
            out["vdec-lowlatency"] = 1
        // For example, "c2.qti.avc.decoder" on API 30 yields the platform key plus the qti key.
        if (sdk >= Build.VERSION_CODES.O) {
            if (name.startsWith("omx.amlogic.") || name.startsWith("c2.amlogic."))
                out["vendor.low-latency.enable"] = 1
            if (name.startsWith("omx.qcom.") || name.startsWith("c2.qti."))
                out["vendor.qti-ext-dec-low-latency.enable"] = 1
            if (name.startsWith("omx.exynos.") || name.startsWith("c2.exynos."))
                out["vendor.rtc-ext-dec-low-latency.enable"] = 1
        }
        return out
    }

    /**
     * Configures `codec` with the low-latency keys for it added to `format`,
     * falling back to the plain format after a reset if the codec refuses
     * them. Returns the keys applied; [what] labels the call in the log and
     * in [modeOf].
     */
    @JvmStatic
    fun configure(
        codec: MediaCodec,
        format: MediaFormat,
        plain: MediaFormat,
        surface: Surface?,
        crypto: MediaCrypto?,
        flags: Int,
        what: String,
    ): List<String> {
        var name = ""
        // If the name can't be read it stays empty, so only the platform and maker keys can apply.
        try { name = codec.name } catch (_: Exception) {}
        val keys = keysFor(name, Build.MANUFACTURER, Build.VERSION.SDK_INT)
        if (keys.isEmpty()) {
            codec.configure(plain, surface, crypto, flags)
            lastMode[what] = "none"
            return emptyList()
        }
        // This mutates the caller's format; plain stays free of the keys for the fallback.
        for ((k, v) in keys) format.setInteger(k, v)
        return try {
            codec.configure(format, surface, crypto, flags)
            Log.i(TAG, "$what decoder $name low latency ${keys.keys.joinToString(",")}")
            lastMode[what] = "on"
            keys.keys.toList()
        } catch (e: RuntimeException) {
            Log.w(TAG, "$what decoder $name refused ${keys.keys.joinToString(",")}" +
                "; plain decode", e)
            // After a failed configure the codec must be reset before it can be configured again.
            codec.reset()
            // A throw here is not caught and reaches the caller.
            codec.configure(plain, surface, crypto, flags)
            lastMode[what] = "refused"
            emptyList()
        }
    }
}
