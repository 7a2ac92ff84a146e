/*
 * Judges each D-pad arrow press by whether focus moved after it, and gathers latency and scroll
 * counters. onKey marks one press as pending and restarts a DEAD_MS timeout on the main looper.
 * onFocusMoved answers that press and posts a Choreographer frame callback to time the paint. If
 * the timeout or a newer press comes first, dead() records a miss and asks `why` for its cause,
 * and a move within LATE_MS turns that miss into deadLate. All state is guarded by one lock, and
 * read() snapshots it and can reset it.
 */
package expo.modules.scrylightfocus

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyEvent

// The transport keys a headset or a controller's media row can send, by their short names; codes
// that are not listed have no entry.
val MEDIA_KEY_NAMES = mapOf(
  KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "playPause",
  KeyEvent.KEYCODE_MEDIA_PLAY to "play",
  KeyEvent.KEYCODE_MEDIA_PAUSE to "pause",
  KeyEvent.KEYCODE_MEDIA_REWIND to "rewind",
  KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "fastForward",
  KeyEvent.KEYCODE_MEDIA_NEXT to "next",
  KeyEvent.KEYCODE_MEDIA_PREVIOUS to "previous",
  KeyEvent.KEYCODE_MEDIA_STOP to "stop",
)

/**
 * Self-reported D-pad navigation stats, read (and optionally reset) through [read].
 *
 *  - `deadV` / `deadH`  presses after which focus never moved.
 *  - `paints`           time from the key event to the frame after the focus move.
 *  - `inputP95`         how long keys sat in the queue before we saw them.
 *  - `scrollFrames`+`jank`  scroll frames, and those over [JANK_MS].
 *  - `chained`          scrolls passed on to an outer scroller.
 *  - `strayV`           vertical keys reported as stray.
 */
class NavFeel {
  /**
   * The timeout runnable runs on the main thread, whichever thread called onKey.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * These fields describe at most one unanswered press; a newer press always replaces it.
   */
  private var pending = false
  private var pendingAt = 0L
  private var pendingVertical = false
  private var pendingKey = 0
  private var pendingTaken = false

  // Which death the pending press just caught, so a frame that lands late
  // becomes `deadLate` instead of a second, wrong miss. LATE_MS is the window
  // in which such a frame still counts as the answer to that press.
  private var lastDeadWhy: String? = null
  /**
   * Holds the dead press's key event time, not the time dead() ran, so LATE_MS counts from the
   * press: a press at 1000 ms timed out at about 1600 ms and a move at 2900 ms gives 1900 ≤ 2000,
   * so it counts as late.
   */
  private var lastDeadAt = 0L

  // Asked on each dead press (key code, whether a handler took it) for its
  // cause: `edge`, `ahead`, `taken` or `lost`. Anything else is `stuck`.
  @Volatile
  var why: ((keyCode: Int, taken: Boolean) -> String)? = null
  /**
   * Across resets, deadEdge+deadAhead+deadTaken+deadLost+deadStuck+deadLate equals deadV+deadH,
   * because uncount moves a miss from its cause into deadLate without touching deadV or deadH.
   */
  private var deadEdge = 0; private var deadAhead = 0
  private var deadTaken = 0; private var deadLost = 0; private var deadStuck = 0; private var deadLate = 0

  private var presses = 0; private var repeats = 0; private var moved = 0
  private var deadV = 0; private var deadH = 0
  // A focus move or scroll landing this long after the last key was not asked
  // for by a press: it is counted, not scored as a miss.
  private var noKeyMoves = 0; private var noKeyScrolls = 0
  /**
   * Zero until the first key, which keeps unasked() false before any press.
   */
  private var lastKeyAt = 0L

  companion object {
    /**
     * Ring size: once 256 samples are stored, later samples overwrite the oldest slots.
     */
    private const val CAP = 256
    const val DEAD_AHEAD = "ahead"
    const val DEAD_EDGE = "edge"
    const val DEAD_LOST = "lost"
    private const val DEAD_MS = 600L
    const val DEAD_STUCK = "stuck"
    const val DEAD_TAKEN = "taken"
    private const val JANK_MS = 34L
    private const val LATE_MS = 2_000L
    private const val NO_KEY_MS = 2000L
  }

  // Callers arrive on more than one thread, so every access locks.
  private val lock = Any()

  private val paint = IntArray(CAP)
  private var paintN = 0 // frame following a movable press -> painted, in ms

  private val input = IntArray(CAP)
  private var inputN = 0 // key event time -> onKey: how long the key was queued, in ms

  private var scrollFrames = 0; private var chained = 0; private var jank = 0
  private var worstFrame = 0; private var strayV = 0
  fun onKey(e: KeyEvent) {
    if (e.action != KeyEvent.ACTION_DOWN) return
    // This is set before the arrow filter, so any key down, not only arrows, counts as a recent
    // key for unasked().
    synchronized(lock) { lastKeyAt = SystemClock.uptimeMillis() }
    val vertical = when (e.keyCode) {
      KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> true
      KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> false
      else -> return // only the arrow keys are tracked
    }
    // now minus eventTime is the queue delay, and add() clamps a negative delay to 0.
    val now = SystemClock.uptimeMillis()
    synchronized(lock) {
      presses++
      if (e.repeatCount > 0) repeats++
      inputN = add(input, inputN, (now - e.eventTime).toInt())
      // The previous press is still unanswered: count it dead, then track the new one.
      if (pending) dead()
      // pendingAt is the event time, so paint latency also includes the queue delay.
      pending = true; pendingAt = e.eventTime; pendingVertical = vertical; pendingKey = e.keyCode
      pendingTaken = false
      // A fresh press owns whatever move follows; what came before is history.
      lastDeadWhy = null
    }
    // Removing before posting keeps one timeout outstanding, and it gives the newest press a full
    // DEAD_MS.
    handler.removeCallbacks(timeout)
    handler.postDelayed(timeout, DEAD_MS)
  }

  /** Whether a handler took the pending key. */
  fun dispatched(handled: Boolean) {
    // This is ignored when no press is pending, and the flag reaches `why` as `taken`.
    synchronized(lock) { if (pending && handled) pendingTaken = true }
  }

  /**
   * The check under the lock matters because a focus move may have cleared pending before this
   * runs.
   */
  private val timeout = Runnable { synchronized(lock) { if (pending) dead() } }

  // Focus moved: this answers the pending press, or turns a recently dead
  // press into a late one.
  fun onFocusMoved() {
    // startAt is copied under the lock, so the frame callback times this press even if a new one
    // arrives first.
    var startAt = 0L
    synchronized(lock) {
      if (!pending) {
        val last = lastDeadWhy
        if (last != null && SystemClock.uptimeMillis() - lastDeadAt <= LATE_MS) {
          // The tree answered a press we already wrote off as dead. The miss
          // becomes lag - but only if the move is plausibly ours.
          uncount(last); deadLate++
        } else if (unasked()) {
          // No recent key asked for this move. Counted, not scored.
          noKeyMoves++
        }
        // Clearing this allows only one late conversion per dead press, so a second move cannot
        // uncount twice.
        lastDeadWhy = null
        return
      }
      pending = false; moved++
      startAt = pendingAt
    }
    handler.removeCallbacks(timeout)
    // Paint latency: from the key event to the next frame after the move.
    try {
      // Choreographer.getInstance throws on a thread without a looper; the catch then drops this
      // paint sample.
      Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
          // This is timed with uptimeMillis when the callback runs, not with frameTimeNanos.
          val ms = (SystemClock.uptimeMillis() - startAt).toInt()
          synchronized(lock) { paintN = add(paint, paintN, ms) }
        }
      })
    } catch (_: Throwable) { }
  }

  /**
   * A scroll was requested; counted when no key was pressed recently, and
   * never added to the dead presses.
   */
  fun scrollAsked() {
    synchronized(lock) { if (unasked()) noKeyScrolls++ }
  }

  /**
   * True only after at least one key and more than NO_KEY_MS since the last one.
   */
  private fun unasked(): Boolean =
    lastKeyAt > 0 && SystemClock.uptimeMillis() - lastKeyAt > NO_KEY_MS

  fun chainedScroll() {
    synchronized(lock) { chained++ }
  }

  fun strayVertical() {
    synchronized(lock) { strayV++ }
  }

  fun scrollFrame(ms: Long) {
    synchronized(lock) {
      scrollFrames++
      if (ms > JANK_MS) jank++
      if (ms > worstFrame) worstFrame = ms.toInt()
    }
  }

  /** Snapshot of all counters; [reset] clears them afterwards. */
  fun read(reset: Boolean): Map<String, Any?> = synchronized(lock) {
    // `paints` copies the first min(paintN, CAP) slots in ring order, which is not time order once
    // the buffer has wrapped.
    val out = mapOf(
      "presses" to presses, "repeats" to repeats, "moved" to moved,
      "deadV" to deadV, "deadH" to deadH,
      "paintP50" to pct(paint, paintN, 0.50), "paintP95" to pct(paint, paintN, 0.95), "paintMax" to pct(paint, paintN, 1.0),
      "inputP95" to pct(input, inputN, 0.95), "inputMax" to pct(input, inputN, 1.0),
      "scrollFrames" to scrollFrames, "chained" to chained, "jank" to jank,
      "worstFrame" to worstFrame, "strayV" to strayV,
      "deadEdge" to deadEdge, "deadAhead" to deadAhead, "deadTaken" to deadTaken,
      "deadLost" to deadLost, "deadStuck" to deadStuck, "deadLate" to deadLate,
      // Moves and scrolls with no recent key: counted, never scored as misses.
      "noKeyMoves" to noKeyMoves, "noKeyScrolls" to noKeyScrolls,
      "paints" to paint.copyOf(minOf(paintN, CAP)).toList(),
    )
    // Setting paintN and inputN to 0 is enough, since pct and `paints` read only the first min(n,
    // CAP) slots. The pending press, lastDeadWhy and lastKeyAt survive a reset.
    if (reset) {
      presses = 0; repeats = 0; moved = 0; deadV = 0; deadH = 0
      paintN = 0; inputN = 0
      scrollFrames = 0; chained = 0; jank = 0; worstFrame = 0; strayV = 0
      deadEdge = 0; deadAhead = 0; deadTaken = 0; deadLost = 0; deadStuck = 0; deadLate = 0
      noKeyMoves = 0; noKeyScrolls = 0
    }
    out
  }

  /**
   * Runs only with the lock held, from onKey and from the timeout.
   */
  private fun dead() {
    pending = false
    if (pendingVertical) deadV++ else deadH++
    val cause = try { why?.invoke(pendingKey, pendingTaken) } catch (_: Throwable) { null } ?: DEAD_STUCK
    when (cause) {
      DEAD_EDGE -> deadEdge++; DEAD_LOST -> deadLost++; DEAD_AHEAD -> deadAhead++; DEAD_TAKEN -> deadTaken++
      else -> deadStuck++
    }
    lastDeadWhy = cause
    lastDeadAt = pendingAt
  }

  private fun uncount(cause: String) {
    when (cause) {
      DEAD_EDGE -> deadEdge--; DEAD_LOST -> deadLost--; DEAD_AHEAD -> deadAhead--
      DEAD_TAKEN -> deadTaken--; else -> deadStuck--
    }
  }

  /**
   * Writes at n % CAP and returns n + 1, so n keeps growing: at n = 300 the value goes to slot 44.
   */
  private fun add(into: IntArray, n: Int, v: Int): Int {
    into[n % CAP] = v.coerceAtLeast(0); return n + 1
  }
  /**
   * Returns null when empty; otherwise it returns the sorted element at floor(q*(have-1)). With
   * have = 10 and q = 0.95, 8.55 gives index 8; with q = 1.0 it gives index 9, the maximum.
   */
  private fun pct(a: IntArray, n: Int, q: Double): Int? {
    val have = minOf(n, CAP); if (have == 0) return null
    val s = a.copyOf(have).sorted(); return s[minOf(have - 1, (q * (have - 1)).toInt().coerceAtLeast(0))]
  }
}
