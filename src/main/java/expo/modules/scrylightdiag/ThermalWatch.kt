package expo.modules.scrylightdiag

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock

// Tracks the device's thermal status (API 29+): the current and peak status,
// how often it changed, how long it stood at each status, and the thermal
// headroom where the platform reports it (API 30+).
class ThermalWatch(
private val ctx: Context,
  // Called with the new THERMAL_STATUS_* value on each change.
  private val onChange: (Int) -> Unit
) {
  @Volatile private var changes = 0 // status changes since start
  @Volatile private var peak = 0 // highest status seen
  @Volatile private var status = 0
  private var since = SystemClock.elapsedRealtime() // elapsed time of the last update
  private val msAt = LongArray(7) // ms spent at each status 0..6
  private var listener: Any? = null

  private fun pm() = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager

  fun start() {
    // A registered listener makes a second start a no-op.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || listener != null) return
    try {
      val pm = pm() ?: return
      // The baseline sets status and peak but does not count as a change or call onChange.
      note(pm.currentThermalStatus, quiet = true) // a baseline at start, not a change

      val l = PowerManager.OnThermalStatusChangedListener { s -> note(s, quiet = false) }

      // Callbacks come on the main thread while read() may run on another, hence the lock in note.
      pm.addThermalStatusListener(l)
      listener = l
    } catch (_: Throwable) {
      // On failure nothing is registered, so read() reports supported false.
      listener = null
    }
  }

  fun stop() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    (listener as? PowerManager.OnThermalStatusChangedListener)?.let {
      try {
        pm()?.removeThermalStatusListener(it)
      } catch (_: Throwable) {}

      listener = null
    }
  }

  // Synchronized: listener callbacks and read() share the counters.
  @Synchronized
  private fun note(s: Int, quiet: Boolean) {
    val now = SystemClock.elapsedRealtime()
    // The span since the last update goes to the status that held it, e.g. status 1 from 10000 to
    // 13000 adds 3000 to msAt[1].
    msAt[status.coerceIn(0, 6)] += now - since
    since = now
    // A repeated status only accrues time.
    if (s == status && !quiet) return

    if (!quiet) changes++
    status = s.coerceIn(0, 6)
    if (status > peak) peak = status
    // onChange runs under the lock; whatever it throws is dropped.
    if (!quiet) try {
      onChange(status)
    } catch (_: Throwable) {
    }
  }

  @Synchronized
  fun read(): Map<String, Any?> {
    val now = SystemClock.elapsedRealtime()
    // A copy, so the open span is added to the result without changing the stored totals.
    val ms = msAt.copyOf()
    ms[status] += now - since
    var headroom = Double.NaN
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try {
      // Headroom forecast 10 seconds ahead; no value leaves NaN, reported as null.
      pm()?.getThermalHeadroom(10)?.let { headroom = it.toDouble() }
    } catch (_: Throwable) {}

    return mapOf(
      "status" to status,
      "peak" to peak,
      "changes" to changes,
      // null where the platform gives no headroom
      "headroom" to (if (headroom.isNaN()) null else headroom),
      "msAt" to ms.map { it.toDouble() },
      // whether the status listener is registered
      "supported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && listener != null)
    )
  }
}
