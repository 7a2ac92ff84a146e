/*
 * Passes WebRTC's decoder requests to one factory built on first use, chosen by whether RootEgl
 * supplies an EGL context.
 */
package expo.modules.scrylightstream

import com.oney.WebRTCModule.webrtcutils.H264AndSoftwareVideoDecoderFactory
import org.webrtc.AmpchorGameDecoderFactory
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory

/**
 * The receive-side decoder factory, resolved at first use.
 */
internal object LazyDecoders : VideoDecoderFactory {
    /**
     * Kotlin's default lazy is synchronized, so the root EGL context is read once, on the first
     * call from WebRTC.
     */
    private val real: VideoDecoderFactory by lazy {
        // Without a root EGL context, decode in software.
        RootEgl.context?.let { egl ->
            AmpchorGameDecoderFactory(H264AndSoftwareVideoDecoderFactory(egl), egl)
        } ?: SoftwareVideoDecoderFactory()
    }
    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? =
        real.createDecoder(info)
    /**
     * Both overrides use the same instance, so the reported codecs match what createDecoder
     * serves.
     */
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = real.supportedCodecs
}
