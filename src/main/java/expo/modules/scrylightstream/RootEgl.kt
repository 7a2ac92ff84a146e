package expo.modules.scrylightstream

import com.oney.WebRTCModule.EglUtils
import org.webrtc.EglBase

// The root EGL context from WebRTCModule, shared by the encoder and
// decoder factories; resolved on first use.
internal object RootEgl {
    /**
     * Fetched once, and a null result is cached too.
     */
    val context: EglBase.Context? by lazy { EglUtils.getRootEglBaseContext() }
}
