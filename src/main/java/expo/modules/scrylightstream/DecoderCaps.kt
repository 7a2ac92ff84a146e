/*
 * Reports video decoding and display capabilities to JavaScript. For each MIME type, codecCaps
 * uses isHardware and fits to keep the strongest hardware decoder, and read adds screen size, peak
 * refresh rate and HDR support when an activity is given. Each platform query runs inside
 * runCatching, so a failure becomes null, false or an absent key instead of an exception.
 */
package expo.modules.scrylightstream

import android.app.Activity
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.Display

// Read-only codec and display capability probe. Never instantiates a decoder; it only queries
// codec and display metadata.
object DecoderCaps {

  private val MIMES = linkedMapOf(
    "avc" to MediaFormat.MIMETYPE_VIDEO_AVC,
    "hevc" to MediaFormat.MIMETYPE_VIDEO_HEVC,
    "av1" to MediaFormat.MIMETYPE_VIDEO_AV1,
    "vp9" to MediaFormat.MIMETYPE_VIDEO_VP9,
  )

  /**
   * From API 29 the platform flags decide and aliases are excluded. On earlier versions, a decoder
   * counts as hardware unless its name matches one of the software naming patterns.
   */
  private fun isHardware(i: MediaCodecInfo): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) i.isHardwareAccelerated && !i.isAlias
    else {
      val n = i.name.lowercase()
      !n.startsWith("omx.google.") && !n.startsWith("c2.android.") && !n.contains(".sw.")
    }

  // Prefers the declared performance points (API 29+); otherwise falls back to size-and-rate
  // support at 60 fps.
  private fun fits(vc: MediaCodecInfo.VideoCapabilities, w: Int, h: Int): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val pps = runCatching { vc.supportedPerformancePoints }.getOrNull()
      if (!pps.isNullOrEmpty()) {
        return pps.any { it.covers(MediaCodecInfo.VideoCapabilities.PerformancePoint(w, h, 60)) }
      }
    }
    return runCatching { vc.areSizeAndRateSupported(w, h, 60.0) }.getOrDefault(false)
  }

  // Fold every HW variant of one MIME into one entry: the max-capability HW decoder wins.
  private fun codecCaps(word: String, mime: String, infos: Array<MediaCodecInfo>): Map<String, Any?> {
    // Keeps non-encoders whose supported types match the MIME case-insensitively and that pass
    // isHardware. If none match, the entry carries only hw set to false.
    val hw = infos.filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, true) } && isHardware(it) }
    if (hw.isEmpty()) return mapOf("hw" to false)
    var best: Map<String, Any?> = mapOf("hw" to true)
    var bestPx = -1L
    for (i in hw) {
      val caps = runCatching { i.getCapabilitiesForType(mime) }.getOrNull() ?: continue
      val vc = caps.videoCapabilities ?: continue
      val maxW = vc.supportedWidths.upper
      val maxH = vc.supportedHeights.upper
      val at2160 = fits(vc, 3840, 2160)
      val m = mapOf<String, Any?>(
        "hw" to true,
        "maxW" to maxW,
        "maxH" to maxH,
        "at1080p60" to fits(vc, 1920, 1080),
        "at1440p60" to fits(vc, 2560, 1440),
        "at2160p60" to at2160,
        "main10" to if (word == "hevc") caps.profileLevels.any { it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 } else null,
        "lowLatency" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency) else null,
      )
      // Support for 2160p60 adds 2^40 to the score, so it outranks a larger size limit: 4096×2304
      // without it scores 9437184, while 3840×2160 with it scores 1099519922176. Because the
      // comparison is strict, the earlier decoder wins a tie.
      val px = maxW.toLong() * maxH + if (at2160) (1L shl 40) else 0L
      if (px > bestPx) {
        best = m
        bestPx = px
      }
    }
    return best
  }

  private fun displayOf(activity: Activity?): Display? {
    activity ?: return null
    return runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
    }.getOrNull()
  }

  fun read(activity: Activity?): Map<String, Any?> {
    // If the codec list query fails, the array is empty, so every codec entry reports hw false.
    val infos = runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos }.getOrDefault(emptyArray())
    val codecs = LinkedHashMap<String, Any?>()
    for ((word, mime) in MIMES) {
      codecs[word] = runCatching { codecCaps(word, mime, infos) }.getOrNull()
    }
    val out = linkedMapOf<String, Any?>("os" to "android", "sdk" to Build.VERSION.SDK_INT, "codecs" to codecs)

    val d = displayOf(activity)
    if (d != null) {
      runCatching {
        val m = d.mode
        // The long side is stored as width and the short side as height whatever the orientation,
        // so a 1080×2400 mode gives 2400 by 1080.
        out["screenW"] = maxOf(m.physicalWidth, m.physicalHeight)
        out["screenH"] = minOf(m.physicalWidth, m.physicalHeight)
        out["screenHz"] = d.supportedModes.maxOfOrNull { it.refreshRate }?.toDouble()
        val types = d.hdrCapabilities?.supportedHdrTypes
        // This is null when the display reports no HDR capabilities, and false when it lists no
        // HDR types.
        out["hdr"] = types?.isNotEmpty()
      }
    }
    return out
  }
}
