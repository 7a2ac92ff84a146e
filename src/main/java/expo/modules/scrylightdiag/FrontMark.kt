package expo.modules.scrylightdiag

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

// A record of the last foreground/background change, kept in SharedPreferences
// so that it outlives the process.
//
// Each boot has its own id. A boot only takes the stored state as the previous
// one when the last mark was written by another boot.
object FrontMark {
  private const val PREFS = "scrylight-front-mark"

  // This boot's id, stored with every mark.
  private val me = UUID.randomUUID().toString()

  @Synchronized
  fun note(c: Context, front: Boolean, now: Long = System.currentTimeMillis()) {
    // Any failure reading or writing the prefs is dropped, so a lost mark never reaches the
    // caller.
    runCatching {
      val p = prefs(c)
      takePrevious(p) // before overwriting: the stored mark is the previous boot's

      // Both times live in memory and start at 0 each process, so the first mark of a boot stores
      // 0 for the side not yet seen.
      if (front) since = now else left = now
      p.edit()
       .putString("who", me)
       .putBoolean("front", front)
       .putLong("since", since)
       .putLong("left", left)
       .commit() // synchronous write
    }
  }

  // The stored mark is read once per process; previous holds it when another
  // boot wrote it.
  private var read = false
  private var previous: Map<String, Any>? = null

  @Synchronized
  fun last(c: Context): Map<String, Any>? {
    // A failed read is not retried; previous stays null for the rest of the process.
    runCatching { takePrevious(prefs(c)) }.onFailure { read = true }
    return previous
  }

  private var since = 0L // epoch ms
  private var left = 0L // 0 = no pause mark on file yet

  private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun takePrevious(p: SharedPreferences) {
    if (!read) {
      read = true
      val who = p.getString("who", null)
      // previous stays null on a first launch (no "who" stored) and when the mark is this boot's
      // own.
      if (who != null && who != me) previous = mapOf(
        "front" to p.getBoolean("front", false),
        "since" to p.getLong("since", 0L).toDouble(), // epoch ms
        "left" to p.getLong("left", 0L).toDouble() // epoch ms; 0 = no pause on file
      )
    }
  }
}
