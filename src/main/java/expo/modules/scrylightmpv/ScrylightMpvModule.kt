/*
 * Registers an Expo native module with three parts: a one-shot query of the current sound output,
 * an event stream of sound-routing changes, and a native player view whose JS props go one-to-one
 * to setters on ScrylightMpvView. The routing watcher runs only while JS has listeners for
 * "onSoundOutputChange". Subscribing starts it. Unsubscribing or destroying the module stops it.
 * On each change the watcher triggers a fresh SoundOutputProbe.read, and the result is sent to JS
 * as the event payload.
 */
package expo.modules.scrylightmpv

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ScrylightMpvModule : Module() {
    // Sound-routing watcher (see SoundOutputProbe); active while JS observes
    // "onSoundOutputChange".
    private var soundWatch: SoundOutputProbe.Watch? = null

    /**
     * Starting twice has no effect: if a watch exists, the method returns early, so repeated
     * start-observing calls never create a second watcher. If the React context or its application
     * context is missing, nothing starts and soundWatch stays null, so no events arrive until
     * observing starts again.
     */
    private fun startSoundWatch() {
        if (soundWatch != null) {
            return
        }
        val ctx = appContext.reactContext?.applicationContext ?: return
        // The change callback does the read and sendEvent on a new thread instead of inside the
        // watcher's callback. Any Throwable from either call is swallowed, so a failed read drops
        // that one event without stopping the watcher. Each change starts its own thread, so the
        // code enforces no order between closely spaced events.
        soundWatch = SoundOutputProbe.Watch(ctx) {
            Thread {
                try {
                    sendEvent("onSoundOutputChange", SoundOutputProbe.read(ctx))
                } catch (_: Throwable) {
                    // ignored
                }
            }.start()
        }.also { it.start() }
    }

    /**
     * This can run when no watch exists. Clearing the field afterwards lets a later
     * startSoundWatch build a new watcher instead of returning early.
     */
    private fun stopSoundWatch() {
        soundWatch?.stop()
        soundWatch = null
    }

    override fun definition() = ModuleDefinition {
        Name("ScrylightMpv")

        Events("onSoundOutputChange")

        // Reads routing on demand, apart from the watcher. When there is no React context, it
        // resolves to an empty map, so JS always gets a map rather than null.
        AsyncFunction("soundOutput") {
            val ctx = appContext.reactContext?.applicationContext
            ctx?.let { SoundOutputProbe.read(it) } ?: emptyMap<String, Any?>()
        }

        // The watch follows the event subscription, not component mount.
        OnStartObserving { startSoundWatch() }
        OnStopObserving { stopSoundWatch() }
        // Destruction also stops the watcher, since the module can be torn down while JS is still
        // subscribed and OnStopObserving would then never run.
        OnDestroy { stopSoundWatch() }

        View(ScrylightMpvView::class) {
            UseCSSProps()

            Events(
                "onLoadStart",
                "onReady",
                "onTimeUpdate",
                "onPlayingChange",
                "onEnd",
                "onError",
                "onTracks",
                "onSubtitle",
                "onVideoInfo",
                "onSoundPath",
                "onLog",
            )

            // Every prop below hands its JS value unchanged to the view setter of the same name.
            // The module does no validation, clamping or defaulting, so ranges and the meaning of
            // each value are set by ScrylightMpvView.
            Prop("live") { view: ScrylightMpvView, live: Boolean -> view.setLive(live) }
            Prop("liveStart") { view: ScrylightMpvView, liveStart: String? -> view.setLiveStart(liveStart) }
            Prop("liveHeaders") { view: ScrylightMpvView, liveHeaders: String? ->
                view.setLiveHeaders(liveHeaders)
            }
            Prop("audioSpdif") { view: ScrylightMpvView, audioSpdif: String? ->
                view.setAudioSpdif(audioSpdif)
            }
            Prop("audioChannels") { view: ScrylightMpvView, audioChannels: String? ->
                view.setAudioChannels(audioChannels)
            }
            Prop("audioPcmFormat") { view: ScrylightMpvView, audioPcmFormat: String? ->
                view.setAudioPcmFormat(audioPcmFormat)
            }
            // uri, like the other String? props, is nullable, so JS can send null to the setter.
            // String props declared non-null, such as fileAt and seekCmd, have no null case here.
            Prop("uri") { view: ScrylightMpvView, uri: String? -> view.setUri(uri) }
            Prop("startSec") { view: ScrylightMpvView, startSec: Double ->
                view.setStartSec(startSec)
            }
            Prop("fileAt") { view: ScrylightMpvView, fileAt: String -> view.setFileAt(fileAt) }

            Prop("loopFile") { view: ScrylightMpvView, loopFile: Boolean ->
                view.setLoopFile(loopFile)
            }
            Prop("normalizeAudio") { view: ScrylightMpvView, normalizeAudio: Boolean ->
                view.setNormalizeAudio(normalizeAudio)
            }
            Prop("paused") { view: ScrylightMpvView, paused: Boolean ->
                view.setPaused(paused)
            }
            Prop("volume") { view: ScrylightMpvView, volume: Double ->
                view.setVolume(volume)
            }
            Prop("speed") { view: ScrylightMpvView, speed: Double ->
                view.setSpeed(speed)
            }
            Prop("fill") { view: ScrylightMpvView, fill: Boolean ->
                view.setFill(fill)
            }
            Prop("turnBoxes") { view: ScrylightMpvView, turnBoxes: String? ->
                view.setTurnBoxes(turnBoxes)
            }
            Prop("cacheSecs") { view: ScrylightMpvView, cacheSecs: Double ->
                view.setCacheSecs(cacheSecs)
            }
            Prop("cacheMaxMiB") { view: ScrylightMpvView, cacheMaxMiB: Double ->
                view.setCacheMaxMiB(cacheMaxMiB)
            }
            Prop("filmBufferMiB") { view: ScrylightMpvView, filmBufferMiB: Double ->
                view.setFilmBufferMiB(filmBufferMiB)
            }
            Prop("cachePauseSec") { view: ScrylightMpvView, cachePauseSec: Double ->
                view.setCachePauseSec(cachePauseSec)
            }
            Prop("filmHoldSec") { view: ScrylightMpvView, filmHoldSec: Double ->
                view.setFilmHoldSec(filmHoldSec)
            }
            Prop("filmBackMiB") { view: ScrylightMpvView, filmBackMiB: Double ->
                view.setFilmBackMiB(filmBackMiB)
            }
            Prop("gainDb") { view: ScrylightMpvView, gainDb: Double ->
                view.setGainDb(gainDb)
            }
            Prop("displayFps") { view: ScrylightMpvView, displayFps: Double ->
                view.setDisplayFps(displayFps)
            }
            Prop("displayMatch") { view: ScrylightMpvView, displayMatch: Boolean ->
                view.setDisplayMatch(displayMatch)
            }
            // The seek props arrive as four separate props, each with its own setter. How target,
            // keyframe flag, nonce and command combine into one seek is decided inside the view,
            // not here.
            Prop("seekTarget") { view: ScrylightMpvView, seekTarget: Double ->
                view.setSeekTarget(seekTarget)
            }
            Prop("seekKeyframe") { view: ScrylightMpvView, seekKeyframe: Boolean ->
                view.setSeekKeyframe(seekKeyframe)
            }
            Prop("seekNonce") { view: ScrylightMpvView, seekNonce: Int ->
                view.setSeekNonce(seekNonce)
            }
            Prop("seekCmd") { view: ScrylightMpvView, seekCmd: String ->
                view.setSeekCmd(seekCmd)
            }

            Prop("audioId") { view: ScrylightMpvView, audioId: String? ->
                view.setAudioId(audioId)
            }
            Prop("subtitleId") { view: ScrylightMpvView, subtitleId: String? ->
                view.setSubtitleId(subtitleId)
            }
        }
    }
}
