package expo.modules.scrylightmpv

import android.view.Surface

object MpvLib {
  init {
    // FFmpeg libraries mpv depends on; any that fail to load are skipped.
    for (name in listOf("avutil", "swresample", "swscale", "avcodec",
                        "avformat", "avfilter", "avdevice")) {
      // Loaded first, in dependency order, so mpv's own load can resolve them.
      try { System.loadLibrary(name) } catch (_: Throwable) {}
    }
    // These two are required; a failure throws from the initializer, so first use of MpvLib fails.
    System.loadLibrary("mpv")
    System.loadLibrary("scrylightmpv")
  }

  // Creates an mpv player rendering to `surface` and returns its handle.
  external fun create(surface: Surface?, url: String, startSec: Double, cacheSecs: Double, logPath: String?, audioSpdif: String?, audioChannels: String?, demuxOpts: String?, userAgent: String?, referrer: String?, pcmFormat: String?): Long
  /**
   * Takes a handle returned by create().
   */
  external fun destroy(handle: Long)
  external fun drainLog(handle: Long): String?
  external fun getProperty(handle: Long, name: String): String?
  external fun setProperty(handle: Long, name: String, value: String?)
  external fun command(handle: Long, args: Array<String>)
}
