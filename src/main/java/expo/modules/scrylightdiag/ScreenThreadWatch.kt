package expo.modules.scrylightdiag

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

// Watches the main thread for stalls: a heartbeat is posted to the main looper
// every TICK_MS, and one that runs at least BLOCK_MS later than expected is
// recorded as a stall of that length.
object ScreenThreadWatch {
  // How often the heartbeat is posted.
  const val TICK_MS = 250L
  // A late heartbeat counts as a stall from this many ms on.
  const val BLOCK_MS = 250L

  // Touched on the main thread; running and expected are also read by held().
  @Volatile private var running = false
  private val handler = Handler(Looper.getMainLooper())
  @Volatile private var expected = 0L

  // A ring of the last KEPT stalls: when each ended and how long it was.
  private const val KEPT = 32
  private val ends = LongArray(KEPT)
  private val lens = LongArray(KEPT)
  private var next = 0 // the next spot a stall overwrites
  private var count = 0 // how many slots hold a stall
  private val lock = Any() // guards the ring

  // `late` is how much later than expected this heartbeat ran.
  private val tick = object : Runnable {
    override fun run() {
      if (!running) return
      val now = SystemClock.uptimeMillis()
      // E.g. expected 1000 and run at 1400: late is 400, at least BLOCK_MS, so a 400 ms stall
      // ending at 1400 is kept.
      val late = now - expected
      if (late >= BLOCK_MS) note(now, late)
      // Measured from the actual run, so one stall is counted once, not again on later ticks.
      expected = now + TICK_MS
      handler.postDelayed(this, TICK_MS)
    }
  }

  // Called on the main thread; held() later filters the stalls by time.
  private fun note(end: Long, len: Long) {
    synchronized(lock) {
      ends[next] = end
      lens[next] = len
      // After KEPT stalls the oldest slot is overwritten.
      next = (next + 1) % KEPT
      if (count < KEPT) count++
    }
  }

  fun setOn(on: Boolean) {
    // Posted so running and expected are written only on the main thread; callers may be on any
    // thread.
    handler.post {
      // A repeat of the current state is ignored and keeps the current expected time.
      if (on == running) return@post
      running = on
      handler.removeCallbacks(tick) // at most one heartbeat queued
      if (on) {
        expected = SystemClock.uptimeMillis() + TICK_MS
        handler.postDelayed(tick, TICK_MS)
      }
    }
  }

  // The stalls within the last 'windowMs' (capped at ten minutes).
  fun held(windowMs: Long): Map<String, Any> {
    val now = SystemClock.uptimeMillis()
    // A negative window becomes 0; anything over 600000 becomes 600000.
    val from = now - windowMs.coerceIn(0, 600_000)
    var worst = 0L
    var sum = 0L
    var n = 0
    synchronized(lock) {
      // Slot order does not matter; stalls are picked by their end time.
      for (i in 0 until count) {
        val end = ends[i]
        val len = lens[i]
        if (end >= from && end - len <= now) {
          if (len > worst) worst = len
          sum += len
          n++
        }
      }
    }

    // An overdue heartbeat is a stall still in progress.
    val on = running
    // Counted in worst, sum and n like a finished stall, but never stored in the ring.
    val open = if (on) now - expected else 0L
    if (open >= BLOCK_MS) {
      if (open > worst) worst = open
      sum += open
      n++
    }

    return mapOf(
      "on" to on,
      "worstMs" to worst.toDouble(),
      "sumMs" to sum.toDouble(),
      "n" to n
    )
  }
}
