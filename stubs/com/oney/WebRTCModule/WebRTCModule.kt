/*
 * Stand-in for react-native-webrtc's module options and EGL helper, which need the React Native
 * runtime: the codec factory slots the app may fill, and the root EGL context (null where EGL
 * cannot be had; under Robolectric EGL gives one).
 */
package com.oney.WebRTCModule

import org.webrtc.EglBase
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory

class WebRTCModuleOptions {
  var videoEncoderFactory: VideoEncoderFactory? = null
  var videoDecoderFactory: VideoDecoderFactory? = null

  companion object {
    private val instance = WebRTCModuleOptions()
    @JvmStatic fun getInstance() = instance
  }
}

object EglUtils {
  private val root: EglBase.Context? by lazy {
    try { EglBase.create().eglBaseContext } catch (_: Throwable) { null }
  }

  @JvmStatic fun getRootEglBaseContext(): EglBase.Context? = root
}
