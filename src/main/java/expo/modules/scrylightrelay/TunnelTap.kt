package expo.modules.scrylightrelay

import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlin.math.floor
import org.json.JSONObject

/**
 * Reassembles the `t=res / bin:true` download tunnel, per connection key.
 *
 * A body is only handed on once it is byte-complete. The JSON text head names `(id, sid, len)`; every
 * body chunk arrives as a binary message prefixed with the head's `sid` as a big-endian u32, and the
 * chunks are joined back together here by `sid`. Frames for a dead sid are consumed; frames for an
 * unknown sid are left to the ordinary message path. An assembly that stops making progress is swept
 * after the stall timeout.
 *
 * Threading: gzip bodies are inflated on `inflater`; `onAnswer` runs on whichever thread completed the
 * answer. One lock guards all state.
 */
class TunnelTap(
  private val inflater: Executor,
  private val listener: Listener,
  /** Time source in milliseconds; also used to measure inflate time. */
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  /**
   * One byte-complete tunneled response. `kind` tells what is held for it: `text` (inflated),
   * `bytes` (as received), `raw` (gzip that failed to inflate) or `empty`.
   */
  class Ready(
    val key: String,
    val id: String,
    val sid: Long,
    /** The `res` head text. */
    val head: String,
    /** The received body length in bytes. */
    val len: Int,
    val kind: String,
    /** Time from the head's arrival until the answer was ready. */
    val nativeMs: Long,
  )

  interface Listener {
    /** A complete body arrived. */
    fun onAnswer(ready: Ready)
  }

  private val lock = Any()
  private val conns = HashMap<String, Conn>()

  /** `pcId/reactTag` → connection key. */
  private val channels = HashMap<String, String>()

  // Counters reported by stats().
  private var answers = 0L
  private var inBytes = 0L
  private var textBytes = 0L
  private var inflateMs = 0L
  private var inflateFails = 0L
  private var dropped = 0L
  private var lastSweepAt = 0L

  /**
   * Register a connection and map its channel to it. The connection starts unarmed: nothing is
   * intercepted for it until `arm`.
   */
  fun attach(key: String, pcId: Int, reactTag: String): Boolean {
    synchronized(lock) {
      // Attaching again keeps the existing Conn, including its armed state and pending assemblies.
      if (conns[key] == null) conns[key] = Conn()
      channels[chanKey(pcId, reactTag)] = key
    }
    return true
  }

  /** Arm binary reassembly: from this point a binary frame means exactly `[u32 sid][body chunk]`. */
  fun arm(key: String) {
    synchronized(lock) {
      conns[key]?.armed = true
    }
  }

  fun detach(key: String): Boolean {
    return synchronized(lock) {
      conns.remove(key)
      // Returns whether any channel was unmapped, not whether the connection existed.
      channels.entries.removeAll { it.value == key }
    }
  }

  /**
   * A request's owner is gone. Drop its half-built assemblies and held answers now, and remember the
   * id so its later head and frames are consumed.
   */
  fun forget(key: String, id: String) {
    synchronized(lock) {
      val c = conns[key] ?: return
      remember(c.forgotten, id, FORGOTTEN_MAX)
      val it = c.asm.entries.iterator()
      while (it.hasNext()) {
        val e = it.next()
        if (e.value.id == id) {
          remember(c.dead, e.key, DEAD_MAX)
          it.remove()
        }
      }
      // A held answer nobody will drain is just memory held for the health window.
      val hit = c.held.entries.iterator()
      while (hit.hasNext()) if (hit.next().value.ready.id == id) hit.remove()
    }
  }

  // Removing is the take: a second call returns null, and `takeText` on a bytes answer (or the
  // reverse) discards it and returns null.
  fun takeBytes(key: String, sid: Long): ByteArray? = synchronized(lock) {
    conns[key]?.held?.remove(sid)?.bytes
  }

  fun takeText(key: String, sid: Long): String? = synchronized(lock) {
    conns[key]?.held?.remove(sid)?.text
  }

  fun lastFrameAt(key: String): Long = synchronized(lock) { conns[key]?.lastFrameAt ?: 0L }

  fun stats(): Map<String, Double> = synchronized(lock) {
    mapOf(
      "answers" to answers.toDouble(),
      "inBytes" to inBytes.toDouble(),
      "textBytes" to textBytes.toDouble(),
      "inflateMs" to inflateMs.toDouble(),
      "inflateFails" to inflateFails.toDouble(),
      "dropped" to dropped.toDouble(),
    )
  }

  /**
   * Feed one inbound message. Returns false when it is not a tunnel message for an armed connection,
   * so it should go on to the ordinary message path.
   */
  fun onMessage(pcId: Int, reactTag: String, data: ByteBuffer, binary: Boolean): Boolean {
    val took = synchronized(lock) {
      val key = channels[chanKey(pcId, reactTag)] ?: return false
      val c = conns[key] ?: return false
      if (!c.armed) return false
      val now = clock()
      sweep(now)
      // null: not a tunnel message, so it is left to the ordinary path.
      (if (binary) frame(key, c, data, now) else header(key, c, data, now)) ?: return false
    }
    // Called outside the lock, so a slow listener does not block other channels and may call
    // `takeBytes`/`takeText` directly.
    took.ready?.let { finish(it) }
    return true
  }

  private class Took(val ready: Ready?)

  private fun header(key: String, c: Conn, data: ByteBuffer, now: Long): Took? {
    /**
     * Absolute reads on a duplicate leave the caller's position and limit untouched for the
     * ordinary path.
     */
    val buf = data.duplicate()
    val n = buf.remaining()
    if (n < RES_PREFIX.size || n > HEAD_MAX_BYTES) return null
    // Cheap reject first: check the prefix before copying anything.
    for (i in RES_PREFIX.indices) if (buf[buf.position() + i] != RES_PREFIX[i]) return null
    val bytes = ByteArray(n).also { buf.get(it) }
    // A tunneled head carries `"bin":true`; without it the message goes to the ordinary path.
    if (indexOf(bytes, BIN_MARK) < 0) return null
    val text = String(bytes, Charsets.UTF_8)
    val head = parseHead(text) ?: return null
    c.lastFrameAt = now

    /**
     * The sid goes to `dead`, so this head's body frames are consumed instead of reaching the
     * ordinary path.
     */
    if (head.id in c.forgotten) { remember(c.dead, head.sid, DEAD_MAX); return TAKEN }
    /**
     * No `held` entry is made, so both take calls return null for an empty answer.
     */
    if (head.len == 0) {
      // An empty body: no frame will follow for it.
      return Took(Ready(key, head.id, head.sid, text, 0, KIND_EMPTY, 0))
    }
    /**
     * Without this, a sid retired earlier would still read as dead after this new assembly leaves
     * `asm`.
     */
    c.dead.remove(head.sid) // the sid is live again
    /**
     * A head reusing a sid that is still assembling replaces that assembly.
     */
    c.asm[head.sid] = Assembly(head.id, text, head.gz, head.len, ByteArray(head.len), 0, now, now)
    return TAKEN
  }

  private fun frame(key: String, c: Conn, data: ByteBuffer, now: Long): Took? {
    val buf = data.duplicate()
    // Too short to carry a sid, so it cannot be a tunnel frame.
    if (buf.remaining() < 4) return null
    val p = buf.position()
    // Big-endian u32 read; the `and 0xff` stops sign extension, so bytes 00 00 01 02 give sid 258
    // and the result stays in 0..4294967295, the same range `parseHead` accepts.
    val sid = ((buf[p].toLong() and 0xff) shl 24) or
      ((buf[p + 1].toLong() and 0xff) shl 16) or
      ((buf[p + 2].toLong() and 0xff) shl 8) or
      (buf[p + 3].toLong() and 0xff)

    val a = c.asm[sid]
    if (a == null) {
      // Not a tunneled body (an app binary message) or a frame for a dead head. Only consume the latter.
      if (c.dead.contains(sid)) { c.lastFrameAt = now; return TAKEN }
      return null
    }

    val chunk = buf.remaining() - 4
    buf.position(p + 4)
    // More bytes than the head declared are kept, not cut off: with len 10 and two 8-byte chunks,
    // buf grows to 16 and the answer reports 16.
    if (a.got + chunk > a.buf.size) a.buf = a.buf.copyOf(a.got + chunk)
    buf.get(a.buf, a.got, chunk)
    a.got += chunk
    a.lastAt = now
    c.lastFrameAt = now
    inBytes += chunk

    // Completion is `got >= len`, so one oversized chunk also completes the body.
    if (a.got < a.len) return TAKEN // more frames will come
    c.asm.remove(sid)
    // Trim to exact size: these bytes outlive the frame (they sit in `held`).
    val body = if (a.got == a.buf.size) a.buf else a.buf.copyOf(a.got)

    if (!a.gz) {
      val r = Ready(key, a.id, sid, a.head, a.got, KIND_BYTES, now - a.startedAt)
      c.held[sid] = Held(r, body, null, now)
      return Took(r) // the caller fires onAnswer
    }
    // Compressed: inflate on `inflater`; the answer is finished there.
    inflater.execute { inflated(key, sid, a, body, now) }
    return TAKEN
  }

  private fun inflated(key: String, sid: Long, a: Assembly, body: ByteArray, started: Long) {
    val text = GzipText.text(body)
    val ready: Ready = synchronized(lock) {
      val now = clock()
      // Inflate time is counted even when the answer is then discarded.
      inflateMs += now - started
      val c = conns[key] ?: return // channel closed while the worker was working
      // `forget` ran while inflating; the answer is dropped without being held or reported.
      if (a.id in c.forgotten) return // aborted mid-inflate: feed nothing
      if (text != null) {
        // Counts UTF-16 chars of the inflated text, not bytes.
        textBytes += text.length
        // `len` reports the compressed size received, not the inflated length.
        val r = Ready(key, a.id, sid, a.head, body.size, KIND_TEXT, now - a.startedAt)
        c.held[sid] = Held(r, null, text, now)
        r
      } else {
        // Could not inflate: hold the body as received.
        inflateFails++
        val r = Ready(key, a.id, sid, a.head, body.size, KIND_RAW, now - a.startedAt)
        c.held[sid] = Held(r, body, null, now)
        r
      }
    }
    finish(ready)
  }

  private fun finish(r: Ready) {
    // Counted before the listener runs, so an answer whose listener throws still counts.
    synchronized(lock) { answers++ }
    try {
      listener.onAnswer(r)
    } catch (_: Throwable) {
      // A failing listener must not break the caller.
    }
  }

  /**
   * Retire assemblies that made no progress for a full stall window, held answers nothing drained
   * within the held window, and the oldest held answers past the held byte ceiling. Runs under the
   * lock, at most every SWEEP_EVERY_MS. A swept assembly's sid enters `dead`, so late frames are
   * consumed.
   */
  private fun sweep(now: Long) {
    // `lastSweepAt` starts at 0, so the first message always sweeps; after that at most every 5 s.
    if (now - lastSweepAt < SWEEP_EVERY_MS) return
    lastSweepAt = now
    for (c in conns.values) {
      val ai = c.asm.entries.iterator()
      while (ai.hasNext()) {
        val e = ai.next()
        // `lastAt` moves with every chunk, so only an assembly idle for 90 s is dropped, however
        // long it has run.
        if (now - e.value.lastAt > STALL_MS) {
          remember(c.dead, e.key, DEAD_MAX)
          ai.remove()
          dropped++
        }
      }
      val hi = c.held.entries.iterator()
      while (hi.hasNext()) {
        val e = hi.next()
        if (now - e.value.at > HELD_MS) {
          hi.remove()
          dropped++
        }
      }
    }
    // Enforce the held byte ceiling.
    var live = 0L
    for (c in conns.values) for (h in c.held.values) live += h.size
    if (live <= HELD_MAX_BYTES) return
    // Within a connection `held` is in insertion order, so its oldest answers go first;
    // connections are visited in HashMap order.
    for (c in conns.values) {
      val hi = c.held.entries.iterator()
      while (hi.hasNext() && live > HELD_MAX_BYTES) {
        val e = hi.next()
        live -= e.value.size
        hi.remove()
        dropped++
      }
    }
  }

  private class Conn {
    var armed = false
    var lastFrameAt = 0L
    val asm = HashMap<Long, Assembly>()
    val held = LinkedHashMap<Long, Held>()
    val forgotten = LinkedHashSet<String>()
    val dead = LinkedHashSet<Long>()
  }

  private class Assembly(
    val id: String,
    val head: String,
    val gz: Boolean,
    val len: Int,
    var buf: ByteArray,
    var got: Int,
    val startedAt: Long,
    var lastAt: Long,
  )

  private class Held(val ready: Ready, val bytes: ByteArray?, val text: String?, val at: Long) {
    // UTF-16 = 2 bytes/char; the budget is a heap bound, so it must bound the heap.
    val size: Long get() = (bytes?.size?.toLong() ?: 0L) + (text?.length?.toLong() ?: 0L) * 2
  }

  private class Head(val id: String, val sid: Long, val len: Int, val gz: Boolean)

  companion object {
    const val KIND_TEXT = "text"
    const val KIND_RAW = "raw"
    const val KIND_BYTES = "bytes"
    const val KIND_EMPTY = "empty"

    /** Largest body length a head may declare. */
    private const val ANSWER_MAX_BYTES = 32 * 1024 * 1024

    /** How long an assembly may make no progress. */
    private const val STALL_MS = 90_000L

    /** Larger text messages are never taken for a head. */
    private const val HEAD_MAX_BYTES = 16 * 1024
    private const val SWEEP_EVERY_MS = 5_000L

    /** A head must start with this prefix and contain this marker. */
    private val RES_PREFIX = "{\"t\":\"res\"".toByteArray(Charsets.UTF_8)
    private val BIN_MARK = "\"bin\":true".toByteArray(Charsets.UTF_8)

    private val TAKEN = Took(null)
    private const val FORGOTTEN_MAX = 512
    private const val DEAD_MAX = 1024
    private const val HELD_MS = 90_000L
    private const val HELD_MAX_BYTES = 128L * 1024 * 1024

    private fun chanKey(pcId: Int, reactTag: String): String = "$pcId/$reactTag"

    /**
     * Re-adding moves `v` to the newest end; beyond `max` the oldest go first. With max 2, {a,b}
     * plus a gives {b,a}, then plus c gives {a,c}.
     */
    private fun <T> remember(set: LinkedHashSet<T>, v: T, max: Int) {
      set.remove(v)
      set.add(v)
      while (set.size > max) {
        val it = set.iterator()
        it.next()
        it.remove()
      }
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray): Int {
      // A needle longer than the haystack makes the range empty, giving -1.
      outer@ for (i in 0..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
      }
      return -1
    }

    /** Strict head parse: anything that does not match exactly yields null. */
    private fun parseHead(text: String): Head? = try {
      val o = JSONObject(text)
      if (o.opt("t") != "res") null
      else {
        val id = o.opt("id") as? String
        // `bin` must be the JSON boolean true; the string "true" is rejected.
        if (id == null || o.opt("bin") != true) null
        else {
          val sid = o.opt("sid") as? Number ?: return null
          val s = sid.toDouble()
          if (s < 0 || s > 0xFFFFFFFFL.toDouble() || s != floor(s)) null
          else {
            // A missing `len` is taken as 0, which yields an empty answer.
            val len = (o.opt("len") as? Number)?.toDouble() ?: 0.0
            // A declared length over the ceiling is rejected.
            if (len < 0 || len > ANSWER_MAX_BYTES.toDouble() || len != floor(len)) null
            else {
              val headers = o.optJSONObject("headers")
              // Gzip only when `headers` carries the string "1"; the number 1 does not count.
              Head(id, s.toLong(), len.toInt(), headers?.opt("x-scrylight-gz") == "1")
            }
          }
        }
      }
    } catch (e: Exception) {
      null
    }
  }
}
