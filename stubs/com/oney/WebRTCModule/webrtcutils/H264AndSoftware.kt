/*
 * Stand-in for react-native-webrtc's codec factories, which need the React Native runtime: H.264
 * from org.webrtc's hardware factories, every other codec from its software ones, made only when
 * first asked for (they need WebRTC's native library, which does not load on the JVM).
 */
package com.oney.WebRTCModule.webrtcutils

import org.webrtc.EglBase
import org.webrtc.HardwareVideoDecoderFactory
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory

private fun isH264(info: VideoCodecInfo) = info.name.equals("H264", ignoreCase = true)

class H264AndSoftwareVideoEncoderFactory(egl: EglBase.Context?) : VideoEncoderFactory {
  private val hardware = HardwareVideoEncoderFactory(egl, true, true)
  private val software by lazy { SoftwareVideoEncoderFactory() }

  override fun createEncoder(info: VideoCodecInfo): VideoEncoder? =
    if (isH264(info)) hardware.createEncoder(info) ?: software.createEncoder(info) else software.createEncoder(info)

  override fun getSupportedCodecs(): Array<VideoCodecInfo> =
    hardware.supportedCodecs.filter(::isH264).toTypedArray() + software.supportedCodecs.filterNot(::isH264)
}

class H264AndSoftwareVideoDecoderFactory(egl: EglBase.Context?) : VideoDecoderFactory {
  private val hardware = HardwareVideoDecoderFactory(egl)
  private val software by lazy { SoftwareVideoDecoderFactory() }

  override fun createDecoder(info: VideoCodecInfo): VideoDecoder? =
    if (isH264(info)) hardware.createDecoder(info) ?: software.createDecoder(info) else software.createDecoder(info)

  override fun getSupportedCodecs(): Array<VideoCodecInfo> =
    hardware.supportedCodecs.filter(::isH264).toTypedArray() + software.supportedCodecs.filterNot(::isH264)
}
