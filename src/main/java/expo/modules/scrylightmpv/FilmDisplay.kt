package expo.modules.scrylightmpv

import android.annotation.SuppressLint
import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.Window
import android.view.WindowManager
import kotlin.math.abs
import kotlin.math.roundToInt

// Matches the display refresh rate to the playing video's frame rate: ask() hints the
// frame rate to the surface and, when the current mode is not a whole multiple of it,
// asks the window for a same-size mode that is; release() undoes what ask() did.
object FilmDisplay {
  private const val TAG = "ScrylightMpv"

  // The most recent caller of ask(); only it may release.
  @Volatile private var owner: Any? = null

  // The window's preferred mode before we first switched it; -1 = nothing to restore.
  private var savedModeId = -1

  // Relative tolerance for a refresh rate to count as a whole multiple of a frame rate.
  const val FIT_TOLERANCE = 0.0005f

  const val HOLD_MAX_MS = 6000L
  const val MODE_SWITCH = true
  const val NO_SWITCH_MS = 1500L
  const val SETTLE_MS = 1200L

  // The refresh rate to aim for at a given frame rate, or 0 when none is targeted.
  fun rateFor(fps: Float): Float =
    when {
      // Examples: 23.976 → 23.976, 25 → 50, 29.97 → 59.94, 50 → 50; 40 falls in the gap and gets
      // 0.
      fps < FPS_MIN || fps > FPS_MAX -> 0.0f
      fps < 24.5f -> fps
      fps <= 30.5f -> fps * 2.0f
      fps >= 47.0f -> fps
      else -> 0.0f
    }
  // Outside these frame rates rateFor targets no refresh rate.
  const val FPS_MIN = 23.5f
  const val FPS_MAX = 61.0f

  fun fits(hz: Float, fps: Float): Boolean {
    if (hz <= 0f || fps <= 0f) return false
    val m = (hz / fps).roundToInt()
    // Example: 24 fps fits 120 Hz exactly, but 23.976 on 120 Hz gives ratio 5.005, error 0.001 >
    // tolerance, so no fit.
    return m >= 1 && abs(hz / fps - m) / m < FIT_TOLERANCE
  }

  /**
   * switching is true only for "mode" and "fixed"; "none" carries modeId -1.
   */
  data class Ask(val word: String, val hz: Float, val switching: Boolean, val modeId: Int)

  // Outcome words: fits = current mode already a whole multiple, nofit = no fitting mode,
  // fixed = left to the system's "always match" preference, kept = user preference is
  // "never", mode = window asked to switch, none = no window/display or no target rate.

  private fun displayOf(activity: Activity): Display? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay

  // Among modes with the current mode's physical size: the one whose refresh rate is the
  // target rate itself, otherwise the lowest refresh rate that is a whole multiple of fps.
  private fun pick(d: Display, fps: Float): Display.Mode? {
    val target = rateFor(fps)
    if (target <= 0f) return null
    val cur = d.mode
    // Only same-size modes, so a switch never changes resolution.
    val sibling = d.supportedModes.filter { it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight }
    // Example: 25 fps targets 50 Hz, so a 50 Hz mode wins over 100 Hz.
    return sibling.firstOrNull { fits(it.refreshRate, target) && (it.refreshRate / target).roundToInt() == 1 }
      ?: sibling.filter { fits(it.refreshRate, fps) }.minByOrNull { it.refreshRate }
  }

  // The user's system-wide "match content frame rate" preference (Android 12+).
  private fun personSaysNever(activity: Activity): Boolean {
    // Below 31 the preference cannot be read and counts as neither never nor always.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
    return runCatching {
      val dm = activity.getSystemService(DisplayManager::class.java) ?: return false
      dm.matchContentFrameRateUserPreference == DisplayManager.MATCH_CONTENT_FRAMERATE_NEVER
    }.getOrDefault(false)
  }
  private fun personSaysAlways(activity: Activity): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
    return runCatching {
      val dm = activity.getSystemService(DisplayManager::class.java) ?: return false
      dm.matchContentFrameRateUserPreference == DisplayManager.MATCH_CONTENT_FRAMERATE_ALWAYS
    }.getOrDefault(false)
  }

  // Hints the video frame rate for the surface to the system; fps <= 0 clears the hint.
  // Returns whether the hint was applied.
  @SuppressLint("NewApi")
  private fun surfaceRate(s: Surface?, fps: Float): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || s == null || !s.isValid) return false
    return try {
      if (fps <= 0f) s.setFrameRate(0f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        // ALWAYS asks for the switch even when it is not seamless.
        s.setFrameRate(fps,
          Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
          Surface.CHANGE_FRAME_RATE_ALWAYS)
      else s.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
      true
    } catch (_: Throwable) { false }
  }

  fun ask(who: Any, activity: Activity?, surface: Surface?, fps: Float): Ask {
    val w = activity?.window
    val d = activity?.let { displayOf(it) }
    // Nothing to do without a window and display, or for a frame rate with no target rate.
    if (activity == null || w == null || d == null || rateFor(fps) <= 0f)
      return Ask("none", 0f, false, -1)
    // Taken before the outcome is known, so even "fits" or "nofit" makes an earlier caller's
    // release a no-op.
    owner = who
    val m = d.mode
    // The hint is set before the fit check, so it stays in place on every outcome but "none".
    val hinted = surfaceRate(surface, fps)
    if (fits(m.refreshRate, fps)) return Ask("fits", m.refreshRate, false, m.modeId).also { log(it, fps) }
    val t = pick(d, fps)
    if (t != null) {
      // The surface hint was accepted and the system always matches content rates.
      if (hinted && personSaysAlways(activity)) {
        // The system switches by itself here; the window's preferred mode is left alone.
        return Ask("fixed", t.refreshRate, true, t.modeId).also { log(it, fps) }
      }
      if (personSaysNever(activity)) {
        return Ask("kept", m.refreshRate, false, m.modeId).also { log(it, fps) }
      }
      // Remember the window's preferred mode the first time so release() can restore it.
      if (savedModeId < 0) savedModeId = w.attributes.preferredDisplayModeId
      val lp = w.attributes
      lp.preferredDisplayModeId = t.modeId
      // Changes to the layout params take effect only when assigned back to the window.
      w.attributes = lp
      return Ask("mode", t.refreshRate, true, t.modeId).also { log(it, fps) }
    }
    return Ask("nofit", m.refreshRate, false, m.modeId).also { log(it, fps) }
  }

  // Clears the frame-rate hint and restores the saved mode, only if `who` made the last ask().
  fun release(who: Any, activity: Activity?, surface: Surface?) {
    // Identity comparison: only the very object that made the last ask() releases.
    if (owner !== who) return
    owner = null
    surfaceRate(surface, 0f)
    val a = activity ?: return
    val w = a.window ?: return
    if (savedModeId >= 0) {
      val lp = w.attributes
      lp.preferredDisplayModeId = savedModeId
      w.attributes = lp
    }
    // Cleared so the next ask() records whatever preference the window has then.
    savedModeId = -1
  }

  // Current refresh rate of the activity's display, or 0 when unknown.
  fun hzNow(activity: Activity?): Float =
    runCatching { activity?.let { displayOf(it)?.mode?.refreshRate } }.getOrNull() ?: 0f

  private fun log(a: Ask, fps: Float): Int =
    Log.i(TAG, "film display: ${a.word} ${"%.3f".format(a.hz)} Hz for ${"%.3f".format(fps)} fps")
}
