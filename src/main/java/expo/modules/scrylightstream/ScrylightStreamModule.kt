/*
 * Registers the ScrylightStream Expo module, the JavaScript-facing native bridge for a game
 * streaming client. Its functions read and set the device audio mode, report Wi-Fi link facts, and
 * pass calls on to the gamepad link, pad pairing, display and decoder helpers. One async function
 * reads decoder capabilities. Two native views, one for the stream and one for gamepad input,
 * declare their events and props here. Each function looks up the React or activity context when
 * it is called, so a missing context gives null, "unsupported" or no action instead of an error.
 */
package expo.modules.scrylightstream

import android.content.Context
import android.media.AudioManager
import android.net.wifi.WifiManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ScrylightStreamModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ScrylightStream")

    // Normal audio mode with the speakerphone on; each step is best-effort.
    Function("setGamePlaybackAudio") {
      val context = appContext.reactContext
      // The safe cast gives null when the context or service is missing, and then neither setting
      // is attempted.
      val audio = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      if (audio != null) {
        try {
          audio.mode = AudioManager.MODE_NORMAL
        } catch (_: Throwable) {
        }
        try {
          audio.isSpeakerphoneOn = true
        } catch (_: Throwable) {
        }
      }
    }

    Function("getAudioSessionInfo") {
      val context = appContext.reactContext
      val audio = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      // A null audio manager, or a mode not listed, falls to "unknown". For example, MODE_IN_CALL
      // is reported as "inCall".
      val mode =
        when (audio?.mode) {
          AudioManager.MODE_NORMAL -> "normal"
          AudioManager.MODE_IN_COMMUNICATION -> "inCommunication"
          AudioManager.MODE_IN_CALL -> "inCall"
          AudioManager.MODE_RINGTONE -> "ringtone"
          else -> "unknown"
        }
      mapOf("category" to "android", "mode" to mode)
    }

    Function("getWifiInfo") {
      val ctx = appContext.reactContext
      val wm = ctx?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      // If reading connectionInfo throws, info becomes null, so rssi, link speed and frequency are
      // all returned as null, while lockHeld is still read from the stream view.
      val info = try { wm?.connectionInfo } catch (e: Throwable) { null }
      mapOf(
        "rssi" to info?.rssi,
        "linkSpeedMbps" to info?.linkSpeed,
        "frequencyMhz" to info?.frequency,
        "lockHeld" to ScrylightStreamView.wifiLockHeld,
      )
    }

    Function("connectedGamepads") {
      ScrylightGamepadView.connectedPads(appContext.reactContext)
    }

    Function("padLinkOpen") { host: String, port: Int -> PadLink.open(host, port) }

    Function("padLinkSend") { line: String -> PadLink.send(line) }

    Function("padLinkClose") { PadLink.close() }

    Function("padPairState") {
      // Unlike the other pairing calls, this returns null when there is no application context,
      // not "unsupported".
      appContext.reactContext?.applicationContext?.let { PadPairing.state(it) }
    }

    // Pairing calls answer "unsupported" when no application context is available.
    Function("padPairSearch") { start: Boolean ->
      appContext.reactContext?.applicationContext?.let { PadPairing.search(it, start) } ?: "unsupported"
    }

    Function("padPairForget") { token: String ->
      appContext.reactContext?.applicationContext?.let { PadPairing.forget(it, token) } ?: "unsupported"
    }

    Function("padPairBond") { token: String ->
      appContext.reactContext?.applicationContext?.let { PadPairing.bond(it, token) } ?: "unsupported"
    }

    Function("padPairEnd") {
      appContext.reactContext?.applicationContext?.let { PadPairing.end(it) }
      // Returning Unit gives JavaScript no value, whatever end produces or whether a context
      // existed.
      Unit
    }

    Function("gameDecoderMode") { id: String -> LowLatencyDecode.modeOf(id) }

    // JavaScript numbers arrive as Double, so fps is narrowed to Float for GameDisplay.
    Function("setGameDisplay") { on: Boolean, fps: Double ->
      GameDisplay.apply(appContext.currentActivity, on, fps.toFloat())
    }

    Function("gameDisplayFacts") { GameDisplay.facts() }

    AsyncFunction("decoderCaps") {
      DecoderCaps.read(appContext.currentActivity)
    }

    View(ScrylightStreamView::class) {
      Events("onCastingChange", "onVideoSize", "onPacketLoss", "onVideoStats", "onVideoAck")
      Prop("port") { view: ScrylightStreamView, port: Int -> view.setPort(port) }
      // Accepted but ignored on Android.
      Prop("audioPort") { _: ScrylightStreamView, _: Int? -> }
      Prop("diagPostUrl") { view: ScrylightStreamView, url: String? -> view.diagPostUrl = url }
      Prop("active") { view: ScrylightStreamView, active: Boolean -> view.setActive(active) }
      Prop("codec") { view: ScrylightStreamView, codec: String? -> view.setCodec(codec) }
      // An absent or null recovery prop is treated as false.
      Prop("recovery") { view: ScrylightStreamView, flag: Boolean? -> view.setRecovery(flag == true) }
      // Accepted but ignored on Android.
      Prop("stretch") { _: ScrylightStreamView, _: Boolean? -> }
    }

    View(ScrylightGamepadView::class) {
      Events("onGamepad", "onGamepadSticks")
      Prop("backIsPad") { view: ScrylightGamepadView, value: Boolean ->
        view.backIsPad = value
      }
    }
  }
}
