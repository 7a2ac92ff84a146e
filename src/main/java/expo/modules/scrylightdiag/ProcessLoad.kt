package expo.modules.scrylightdiag

import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import java.io.File

// This process's CPU time, the wall clock since boot, and its threads' CPU
// time bucketed by what each thread does. Thread times are read from
// /proc/self/task.
object ProcessLoad {
  private val tickMs by lazy { // length of one clock tick in ms
    try {
      // Usually 100 ticks/s gives 10 ms; the floor of 1 keeps a zero or negative reply from
      // dividing by zero.
      1000.0 / Os.sysconf(OsConstants._SC_CLK_TCK).toDouble().coerceAtLeast(1.0)
    } catch (_: Throwable) { 10.0 } // fallback: 100 Hz
  }

  // Buckets a thread by the name it set itself; the main thread is always "ui".
  fun kindOf(name: String, main: Boolean): String {
    if (main) return "ui"
    val n = name.lowercase()
    return when {
      // Checks run top down and the first match wins, e.g. "glide-audio" counts as pictures, not
      // media.
      n.startsWith("mqt_js") || n.startsWith("mqt_v_js") || "hermes" in n -> "js"
      n.startsWith("mqt_native") || n.startsWith("mqt_v_native") -> "modules"
      n.startsWith("renderthread") || n.startsWith("hwui") ||
        n.startsWith("glthread") || "surfacetexture" in n -> "render"
      "glide" in n || "expo-image" in n || "fresco" in n || "bitmap" in n -> "pictures"
      n.startsWith("mpv") || "demux" in n || "codec" in n || "exoplayer" in n ||
        "audio" in n || "media" in n || n.startsWith("ao") || n.startsWith("vo") ||
        "ffmpeg" in n || "lavf" in n -> "media"
      "network" in n || "signaling" in n || "worker_thread" in n || "webrtc" in n ||
        "okhttp" in n || "socket" in n || "tcp" in n || "dns" in n -> "net"
      "heaptask" in n || "finalizer" in n || "referencequeue" in n || "gc" in n -> "gc"
      else -> "other"
    }
  }

  fun read(): Map<String, Any> {
    val pid = Process.myPid()
    // Every bucket is present, even at zero, in this fixed order.
    val by = linkedMapOf(
      "js" to 0.0, "ui" to 0.0, "render" to 0.0, "modules" to 0.0,
      "net" to 0.0, "media" to 0.0, "pictures" to 0.0, "gc" to 0.0, "other" to 0.0
    )

    var threads = 0
    try {
      // A null listing counts nothing, leaving threads at 0.
      File("/proc/self/task").listFiles()?.forEach { task ->
        val tid = task.name.toIntOrNull() ?: return@forEach
        val stat = try {
          File(task, "stat").readText()
        } catch (_: Throwable) {
          return@forEach // the thread may have exited since listFiles; skip it
        }
        // stat is `13 (name) s ...`: fields run from state, and utime/stime are
        // field 14/15 of the whole line = index 11/12 once the name is stepped over
        val lparen = stat.indexOf('(')
        // The last ')' is used because a thread name may itself hold ')' or spaces.
        val rparen = stat.lastIndexOf(')')
        if (lparen < 0 || rparen <= lparen || rparen + 2 > stat.length) return@forEach
        // After ") ", index 0 is the state (field 3), so field 14 (utime) is index 11.
        val rest = stat.substring(rparen + 2).split(' ')
        val u = rest.getOrNull(11)?.toLongOrNull() ?: return@forEach
        val s = rest.getOrNull(12)?.toLongOrNull() ?: return@forEach
        threads++

        val kind = kindOf(stat.substring(lparen + 1, rparen), tid == pid)
        by[kind] = (by[kind] ?: 0.0) + (u + s) * tickMs
      }
    } catch (_: Throwable) {
      // /proc unreadable: report what was counted so far
    }

    val cpu = try {
      Process.getElapsedCpuTime().toDouble()
    } catch (_: Throwable) {
      -1.0 // marks an unavailable reading
    }

    return mapOf(
      "cpuMs" to cpu,
      "wallMs" to SystemClock.elapsedRealtime().toDouble(),
      "threads" to threads,
      "by" to by
    )
  }
}
