package expo.modules.scrylightstream

import com.oney.WebRTCModule.webrtcutils.H264AndSoftwareVideoEncoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory

/**
 * The send-side encoder factory, resolved at first use.
 */
internal object LazyEncoders : VideoEncoderFactory {
    /**
     * Built once, at first use. A null context then fixes the choice to software for the process.
     */
    private val real: VideoEncoderFactory by lazy {
        // H.264 with software fallback when a root EGL context exists,
        // software only otherwise.
        RootEgl.context?.let { H264AndSoftwareVideoEncoderFactory(it) }
            ?: SoftwareVideoEncoderFactory()
    }
    /**
     * Both calls delegate to the factory built above.
     */
    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? =
        real.createEncoder(info)
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = real.supportedCodecs
}
