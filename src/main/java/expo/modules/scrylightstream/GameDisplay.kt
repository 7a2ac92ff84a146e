package expo.modules.scrylightstream

import android.app.Activity
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Game display tuning for the activity's window.
 *
 *  - Auto low-latency mode (ALLM, API 30). Asks the panel to skip its
 *    post-processing.
 *  - Refresh-rate match. Switches to a same-resolution display mode whose
 *    rate fits the stream fps, or sets a Surface.setFrameRate hint (API 30+)
 *    when no such mode exists.
 */
object GameDisplay {
    private const val TAG = "ScrylightStream"

    @Volatile private var hz: Float = 0f
    @Volatile private var allm: String = "none"
    @Volatile private var match: String = "none"

    // Mode id to restore, captured the first time we switch modes.
    private var savedModeId: Int = -1

    /**
     * Each field is read on its own, so one map can mix values from two apply calls. An hz of 0
     * means not known and is reported as null.
     */
    fun facts(): Map<String, Any?> = mapOf(
        "allm" to allm,
        "match" to match,
        "hz" to if (hz > 0f) hz.toDouble() else null,
    )

    // A rate fits when it is within 1% of a whole multiple of the fps.
    fun fitsRate(rate: Float, fps: Float): Boolean {
        // Non-positive input never fits. Otherwise the gap is taken relative to the multiple, so
        // it is 1% of the target rate.
        if (rate <= 0f || fps <= 0f) return false
        val ratio = rate / fps
        val multiple = ratio.roundToInt()
        // A ratio under 0.5 rounds to 0. For example, rate 20 with fps 60 never fits.
        if (multiple < 1) return false
        // Rate 120, fps 60: ratio 2, fits. Rate 59.94: gap 0.001, fits. Rate 50: ratio 0.833, gap
        // 0.167, no fit.
        return abs(ratio - multiple) / multiple < 0.01f
    }

    fun apply(activity: Activity?, on: Boolean, fps: Float) {
        // All window and surface changes run on the UI thread. A null activity does nothing, and
        // any throw is only logged.
        activity?.runOnUiThread {
            try {
                // An fps outside 20..240, or NaN, is treated as 60.
                if (on) start(activity, if (fps in 20f..240f) fps else 60f)
                else stop(activity)
            } catch (e: Throwable) {
                Log.w(TAG, "game display: ${e.message}")
            }
        }
    }

    private fun displayOf(activity: Activity): Display? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
        }
    }

    private fun start(activity: Activity, fps: Float) {
        val window = activity.window ?: return
        val display = displayOf(activity)

        // ALLM, API 30 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setPreferMinimalPostProcessing(true)
            // The preference is set either way; allm reports whether the display supports it. A
            // null display counts as unsupported.
            allm = if (display?.isMinimalPostProcessingSupported == true) "on"
                   else "unsupported"
        } else {
            allm = "none"
        }

        // Refresh-rate match against the current display mode.
        val current = display?.mode
        if (display == null || current == null) {
            match = "none"; hz = 0f; return
        }
        // hz reports the current mode's rate even when nothing is matched.
        hz = current.refreshRate
        if (fitsRate(current.refreshRate, fps)) {
            // The current mode already fits; only hint the surfaces.
            match = if (surfacesRate(window.decorView, fps)) "fixed" else "none"
            Log.i(TAG, "game display: allm $allm, match $match, " +
                "${"%.2f".format(hz)} Hz for $fps fps")
            return
        }

        // Same-resolution fitting mode whose rate is nearest the fps.
        val chosen = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth
                && it.physicalHeight == current.physicalHeight
                && fitsRate(it.refreshRate, fps) }
            .minByOrNull { abs(it.refreshRate - fps) }

        // For example, a 90 Hz current mode with fps 60 and modes 60/90/120: 60 and 120 fit, and
        // 60 is nearest.
        if (chosen != null) {
            // Captured only on the first switch, so repeated starts keep the mode that stop()
            // restores.
            if (savedModeId < 0) savedModeId = window.attributes.preferredDisplayModeId
            // Assigning the attributes back is what makes the window apply the new mode id.
            window.attributes = window.attributes.apply {
                preferredDisplayModeId = chosen.modeId
            }
            // The hint result is ignored because the mode switch already counts as the match.
            surfacesRate(window.decorView, fps)
            match = "mode"
            hz = chosen.refreshRate
        } else {
            // No fitting mode; hint the frame rate on the surfaces instead.
            match = if (surfacesRate(window.decorView, fps)) "fixed" else "none"
        }

        Log.i(TAG, "game display: allm $allm, match $match, " +
            "${"%.2f".format(hz)} Hz for $fps fps")
    }

    private fun stop(activity: Activity) {
        val window = activity.window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            window.setPreferMinimalPostProcessing(false)
        // An fps of 0 clears the surface frame-rate hints.
        surfacesRate(window.decorView, 0f)
        // The mode is restored only if start() switched it.
        if (savedModeId >= 0) {
            window.attributes = window.attributes.apply {
                preferredDisplayModeId = savedModeId
            }
            savedModeId = -1
        }
    }

    // Set every SurfaceView surface's frame-rate hint (fps 0 clears it).
    private fun surfacesRate(root: View?, fps: Float): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || root == null) return false
        var applied = false
        val queue = ArrayDeque<View>().also { it.addLast(root) }
        while (queue.isNotEmpty()) {
            // addLast with removeLast makes this a depth-first walk. Each view in the tree is
            // visited once.
            val view = queue.removeLast()
            if (view is SurfaceView) {
                val surface = view.holder?.surface
                // A frame rate is set only on a surface that currently exists.
                if (surface != null && surface.isValid) {
                    try {
                        // A positive fps marks fixed-rate content; 0 with DEFAULT clears the hint.
                        surface.setFrameRate(fps,
                            if (fps > 0f) Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE
                            else Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
                        // A throw on one surface is skipped so the rest still get the hint.
                        applied = true
                    } catch (_: Throwable) {}
                }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount)
                queue.addLast(view.getChildAt(i))
        }
        return applied
    }
}
