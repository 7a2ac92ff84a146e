package expo.modules.scrylightmpv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.min

// The mpv film player on a TextureView. The player is made once there is a surface and a uri;
// props go to the mpv property or option they name; the player's state is polled on the main
// thread and sent as events. Display and player are released when the surface or window goes.
@SuppressLint("ViewConstructor")
class ScrylightMpvView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  private val textureView = TextureView(context)
  private val main = Handler(Looper.getMainLooper())
  private var surface: Surface? = null
  private var handle = 0L

  // Read when the player is made.
  private var uri: String? = null
  private var startSec = 0.0
  private var cacheSecs = 0.0
  private var logPath = ""
  private var live = false
  private var liveStart: String? = null
  private var liveHeaders: String? = null
  private var audioSpdif: String? = null
  private var audioChannels: String? = null
  private var audioPcmFormat: String? = null
  // Where a player stopped by a lost surface or window takes up again (same uri).
  private var resumeSec = 0.0

  // mpv properties set by props, replayed on each new player.
  private val wanted = LinkedHashMap<String, String>()
  private var paused = false
  private var normalizeAudio = false
  private var gainDb = 0.0
  private var cacheMaxMiB = 0.0
  private var filmBufferMiB = 0.0
  private var filmBackMiB = 0.0
  private var filmHoldSec = 0.0
  private var displayFps = 0.0
  private var displayMatch = false
  private var seekTarget = 0.0
  private var seekKeyframe = false
  private var seekCmd = ""
  private var seekNonce = 0
  private var seekDue = false

  // What was last sent, so events go out on change.
  private var loaded = false
  private var ready = false
  private var ended = false
  private var lastPos: Double? = null
  private var lastPlaying: Boolean? = null
  private var lastTracks: String? = null
  private var lastSub: String? = null
  private var lastVideo: String? = null
  private var lastSound: String? = null
  private var lastErrorLine: String? = null

  // Playback held while the display switches mode (see FilmDisplay).
  private var holding = false
  private var holdHz = 0f
  private var holdStart = 0L
  private var switchedAt = 0L

  private val onLoadStart by EventDispatcher()
  private val onReady by EventDispatcher()
  private val onTimeUpdate by EventDispatcher()
  private val onPlayingChange by EventDispatcher()
  private val onEnd by EventDispatcher()
  private val onError by EventDispatcher()
  private val onTracks by EventDispatcher()
  private val onSubtitle by EventDispatcher()
  private val onVideoInfo by EventDispatcher()
  private val onSoundPath by EventDispatcher()
  private val onLog by EventDispatcher()

  private val starter = Runnable { start() }
  private val tick = object : Runnable {
    override fun run() {
      if (handle == 0L) return
      follow()
      main.postDelayed(this, POLL_MS)
    }
  }

  init {
    textureView.layoutParams =
      ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    addView(textureView)
    textureView.surfaceTextureListener =
      object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
          surface = Surface(st)
          startSoon()
        }

        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}

        // The player stops before its surface is released.
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
          stop()
          surface?.release()
          surface = null
          return true
        }

        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
      }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    startSoon()
  }

  override fun onDetachedFromWindow() {
    stop()
    super.onDetachedFromWindow()
  }

  // Posted, so every prop of one update lands before the player is made.
  private fun startSoon() {
    main.removeCallbacks(starter)
    main.post(starter)
  }

  private fun start() {
    val s = surface ?: return
    val u = uri ?: return
    if (handle != 0L || !isAttachedToWindow) return
    // liveHeaders: "Name: value" lines; mpv takes User-Agent and Referer.
    val headers =
      if (live) {
        liveHeaders.orEmpty().lines().mapNotNull { l ->
          val i = l.indexOf(':')
          if (i > 0) l.substring(0, i).trim().lowercase() to l.substring(i + 1).trim() else null
        }.toMap()
      } else {
        emptyMap()
      }
    onLoadStart(mapOf("uri" to u))
    handle =
      MpvLib.create(
        s, u, if (resumeSec > 0) resumeSec else startSec, cacheSecs, logPath.ifEmpty { null },
        audioSpdif, audioChannels,
        // liveStart: where a live (HLS) stream starts, as FFmpeg's live_start_index.
        if (live && !liveStart.isNullOrEmpty()) "live_start_index=$liveStart" else null,
        headers["user-agent"], headers["referer"] ?: headers["referrer"], audioPcmFormat,
      )
    if (handle == 0L) {
      onError(mapOf("error" to "player not created", "uri" to u))
      return
    }
    for ((k, v) in wanted) MpvLib.setProperty(handle, k, v)
    matchDisplay()
    main.postDelayed(tick, POLL_MS)
  }

  private fun stop() {
    main.removeCallbacks(starter)
    main.removeCallbacks(tick)
    if (handle == 0L) return
    FilmDisplay.release(this, appContext.currentActivity, surface)
    if (loaded) resumeSec = if (ended) 0.0 else lastPos ?: 0.0
    MpvLib.destroy(handle)
    handle = 0L
    loaded = false
    ready = false
    ended = false
    holding = false
    lastPos = null
    lastPlaying = null
    lastTracks = null
    lastSub = null
    lastVideo = null
    lastSound = null
    lastErrorLine = null
  }

  private fun get(name: String) = MpvLib.getProperty(handle, name)

  private fun put(name: String, value: String) {
    wanted[name] = value
    if (handle != 0L) MpvLib.setProperty(handle, name, value)
  }

  // An option fixed at creation that mpv also takes while playing.
  private fun now(name: String, value: String?) {
    if (handle != 0L && value != null) MpvLib.setProperty(handle, name, value)
  }

  private fun yn(b: Boolean) = if (b) "yes" else "no"

  private fun mib(v: Double) = (v * 1024 * 1024).toLong().toString()

  // Reads the player's state and sends what changed.
  private fun follow() {
    MpvLib.drainLog(handle)?.let { text ->
      onLog(mapOf("text" to text))
      for (line in text.lineSequence()) {
        if (line.startsWith(END_ERROR)) {
          onError(mapOf("error" to line.removePrefix(END_ERROR), "detail" to lastErrorLine, "uri" to uri))
        } else if (line.contains("] error: ")) {
          lastErrorLine = line
        }
      }
    }
    holdCheck()
    val pos = get("time-pos")?.toDoubleOrNull() ?: return
    val dur = get("duration")?.toDoubleOrNull()
    if (!loaded) {
      loaded = true
      seekNow()
    }
    // Ready once the duration is known (a live stream has none).
    if (!ready && (dur != null || live)) {
      ready = true
      onReady(mapOf("duration" to dur, "live" to live))
    }
    if (pos != lastPos) {
      lastPos = pos
      onTimeUpdate(mapOf("position" to pos, "duration" to dur, "cached" to get("demuxer-cache-time")?.toDoubleOrNull()))
    }
    val playing = get("pause") == "no"
    if (!holding && playing != lastPlaying) {
      lastPlaying = playing
      onPlayingChange(mapOf("playing" to playing))
    }
    if (get("eof-reached") == "yes") {
      if (!ended) onEnd(mapOf("position" to pos, "duration" to dur))
      ended = true
    } else {
      ended = false
    }
    val tracks = get("track-list")
    if (tracks != null && tracks != lastTracks) {
      lastTracks = tracks
      val a = JSONArray(tracks)
      onTracks(mapOf("tracks" to (0 until a.length()).map { a.getJSONObject(it).toMap() }))
    }
    val sub = get("sub-text")
    if (sub != lastSub) {
      lastSub = sub
      onSubtitle(mapOf("text" to (sub ?: "")))
    }
    val w = get("video-params/w")
    val fps = (get("container-fps") ?: get("estimated-vf-fps"))?.toDoubleOrNull()
    val video = "$w ${get("video-params/h")} ${fps != null}"
    // Sent with nulls when the file has no video.
    if ((w != null || get("vid") == "no") && video != lastVideo) {
      lastVideo = video
      onVideoInfo(mapOf("width" to w?.toInt(), "height" to get("video-params/h")?.toInt(), "fps" to fps))
    }
    val out = get("audio-out-params")
    if (out != null && out != lastSound) {
      lastSound = out
      val o = JSONObject(out)
      val format = o.optString("format")
      onSoundPath(
        mapOf(
          "ao" to get("current-ao"), "codec" to get("audio-codec-name"), "format" to format,
          "channels" to o.optString("channels"), "channelCount" to o.optInt("channel-count"),
          "rate" to o.optInt("samplerate"), "passthrough" to format.startsWith("spdif"),
        ),
      )
    }
  }

  private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { opt(it) }

  // seekCmd is mpv's seek mode (absolute, relative, absolute-percent, ...); seekKeyframe picks
  // keyframe over exact seeking. One seek per seekNonce change, once the file is loaded.
  private fun seekNow() {
    if (!seekDue || !loaded) return
    seekDue = false
    val mode = seekCmd.ifEmpty { "absolute" }
    val flags = if ('+' in mode) mode else mode + if (seekKeyframe) "+keyframes" else "+exact"
    MpvLib.command(handle, arrayOf("seek", seekTarget.toString(), flags))
    // At the end mpv pauses itself (keep-open); a seek goes on as the props say.
    MpvLib.setProperty(handle, "pause", yn(paused || holding))
  }

  // Asks FilmDisplay for a mode fitting displayFps and holds playback while the display switches.
  private fun matchDisplay() {
    val s = surface ?: return
    if (handle == 0L) return
    if (!FilmDisplay.MODE_SWITCH || !displayMatch || displayFps <= 0) {
      FilmDisplay.release(this, appContext.currentActivity, s)
      endHold()
      return
    }
    // A display that cannot be read leaves the mode as it is.
    val a = runCatching { FilmDisplay.ask(this, appContext.currentActivity, s, displayFps.toFloat()) }
      .getOrElse { Log.w(TAG, "film display: ${it.message}"); return }
    if (!a.switching) return
    holding = true
    holdHz = a.hz
    holdStart = SystemClock.uptimeMillis()
    switchedAt = 0L
    MpvLib.setProperty(handle, "pause", "yes")
  }

  // The hold ends SETTLE_MS after the display shows the new rate, at NO_SWITCH_MS if it shows
  // none by then, and at the latest after filmHoldSec (at most HOLD_MAX_MS).
  private fun holdCheck() {
    if (!holding) return
    val t = SystemClock.uptimeMillis()
    val hz = FilmDisplay.hzNow(appContext.currentActivity)
    if (switchedAt == 0L && abs(hz - holdHz) < holdHz * 0.01f) switchedAt = t
    val cap = if (filmHoldSec > 0) min((filmHoldSec * 1000).toLong(), FilmDisplay.HOLD_MAX_MS) else FilmDisplay.HOLD_MAX_MS
    if (t - holdStart >= cap ||
      (switchedAt == 0L && t - holdStart >= FilmDisplay.NO_SWITCH_MS) ||
      (switchedAt != 0L && t - switchedAt >= FilmDisplay.SETTLE_MS)
    ) {
      endHold()
    }
  }

  private fun endHold() {
    if (!holding) return
    holding = false
    if (handle != 0L) MpvLib.setProperty(handle, "pause", yn(paused))
  }

  // Forward buffer: a film (not live) takes filmBufferMiB where set, else cacheMaxMiB; the back
  // buffer (filmBackMiB) is for films.
  private fun applyBuffers() {
    val ahead = if (!live && filmBufferMiB > 0) filmBufferMiB else cacheMaxMiB
    if (ahead > 0) put("demuxer-max-bytes", mib(ahead))
    if (!live && filmBackMiB > 0) put("demuxer-max-back-bytes", mib(filmBackMiB))
  }

  // Audio filters: normalizeAudio levels loudness (dynaudnorm); gainDb amplifies in dB.
  private fun applyAf() {
    put("af", listOfNotNull(if (normalizeAudio) "dynaudnorm" else null, if (gainDb != 0.0) "volume=volume=${gainDb}dB" else null).joinToString(","))
  }

  fun setUri(value: String?) {
    if (value == uri) return
    stop()
    uri = value
    resumeSec = 0.0
    startSoon()
  }

  fun setStartSec(value: Double) { startSec = value }

  // fileAt: the path of mpv's log file ("" for none).
  fun setFileAt(value: String) { logPath = value }

  fun setLive(value: Boolean) {
    live = value
    applyBuffers()
  }

  fun setLiveStart(value: String?) { liveStart = value }

  fun setLiveHeaders(value: String?) { liveHeaders = value }

  fun setAudioSpdif(value: String?) {
    audioSpdif = value
    now("audio-spdif", value)
  }

  fun setAudioChannels(value: String?) {
    audioChannels = value
    now("audio-channels", value)
  }

  fun setAudioPcmFormat(value: String?) {
    audioPcmFormat = value
    now("audio-format", value)
  }

  fun setLoopFile(value: Boolean) = put("loop-file", if (value) "inf" else "no")

  fun setNormalizeAudio(value: Boolean) {
    normalizeAudio = value
    applyAf()
  }

  fun setGainDb(value: Double) {
    gainDb = value
    applyAf()
  }

  fun setPaused(value: Boolean) {
    paused = value
    wanted["pause"] = yn(value)
    if (handle != 0L) MpvLib.setProperty(handle, "pause", yn(value || holding))
  }

  fun setVolume(value: Double) = put("volume", value.toString())

  fun setSpeed(value: Double) = put("speed", value.toString())

  // fill crops the picture to fill the view (panscan) instead of fitting it.
  fun setFill(value: Boolean) = put("panscan", if (value) "1.0" else "0.0")

  // turnBoxes: the picture's rotation in degrees (video-rotate); null for none.
  fun setTurnBoxes(value: String?) = put("video-rotate", value?.ifEmpty { null } ?: "0")

  fun setCacheSecs(value: Double) {
    cacheSecs = value
    if (value > 0) now("cache-secs", value.toString())
  }

  fun setCacheMaxMiB(value: Double) {
    cacheMaxMiB = value
    applyBuffers()
  }

  fun setFilmBufferMiB(value: Double) {
    filmBufferMiB = value
    applyBuffers()
  }

  fun setFilmBackMiB(value: Double) {
    filmBackMiB = value
    applyBuffers()
  }

  fun setCachePauseSec(value: Double) {
    if (value >= 0) put("cache-pause-wait", value.toString())
  }

  fun setFilmHoldSec(value: Double) { filmHoldSec = value }

  fun setDisplayFps(value: Double) {
    if (value == displayFps) return
    displayFps = value
    matchDisplay()
  }

  fun setDisplayMatch(value: Boolean) {
    if (value == displayMatch) return
    displayMatch = value
    matchDisplay()
  }

  fun setSeekTarget(value: Double) { seekTarget = value }

  fun setSeekKeyframe(value: Boolean) { seekKeyframe = value }

  fun setSeekCmd(value: String) { seekCmd = value }

  fun setSeekNonce(value: Int) {
    if (value == seekNonce) return
    seekNonce = value
    seekDue = true
    // Posted, so the target, mode and keyframe props of the same update land first.
    main.post { if (handle != 0L) seekNow() }
  }

  // null leaves the choice to mpv ("auto"); "no" turns the track off.
  fun setAudioId(value: String?) = put("aid", value ?: "auto")

  fun setSubtitleId(value: String?) = put("sid", value ?: "auto")

  companion object {
    private const val TAG = "ScrylightMpv"
    private const val POLL_MS = 250L
    // The line libscrylightmpv adds when a load fails.
    private const val END_ERROR = "[scrylightmpv] error: end-file: "
  }
}
