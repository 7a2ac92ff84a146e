/*
 * Maps Android media transport key codes to short names; codes that are not listed have no entry.
 */
@file:JvmName("NavFeelKt")

package expo.modules.scrylightfocus

import android.view.KeyEvent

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

// The transport keys a headset or a controller's media row can send.
