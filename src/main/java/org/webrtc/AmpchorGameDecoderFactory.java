package org.webrtc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import expo.modules.scrylightstream.LowLatencyDecode;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A {@link VideoDecoderFactory} that delegates to a standard factory, except
 * that H.264 decoders backed by a hardware {@code MediaCodec} are created
 * through {@link LowLatencyDecode} instead of the stock configure path.
 *
 * <p>The H.264 MediaCodec is created by {@code AndroidVideoDecoder} via its
 * injected {@link MediaCodecWrapperFactory}, so giving it a wrapper whose
 * {@code configure} applies the low-latency options places those options on
 * every H.264 decoder this factory produces.
 */
public final class AmpchorGameDecoderFactory implements VideoDecoderFactory {
    private static final String TAG = "GameDecoder";

    private final VideoDecoderFactory standard;
    private final EglBase.Context sharedContext;

    public AmpchorGameDecoderFactory(VideoDecoderFactory standard, EglBase.Context sharedContext) {
        this.standard = standard;
        this.sharedContext = sharedContext;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Only codecs the standard factory advertises are offered, so this path sees H.264 only
        // when the standard factory lists it.
        return standard.getSupportedCodecs();
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        // Everything but H.264 passes straight to the standard factory, as do
        // the cases where no suitable hardware decoder or color format exists,
        // or creation fails.
        if (!"H264".equalsIgnoreCase(info.name)) {
            return standard.createDecoder(info);
        }
        try {
            VideoCodecMimeType mime = VideoCodecMimeType.H264;
            MediaCodecInfo codecInfo = hardwareDecoderFor(mime);
            if (codecInfo == null) {
                // No hardware H.264 decoder: the standard factory decides.
                return standard.createDecoder(info);
            }
            // This is the same selection the scan already passed for this codec, so the value here
            // matches what made it eligible.
            Integer colorFormat = MediaCodecUtils.selectColorFormat(
                    MediaCodecUtils.DECODER_COLOR_FORMATS, codecInfo.getCapabilitiesForType(mime.mimeType()));
            if (colorFormat == null) {
                return standard.createDecoder(info);
            }
            // Passing LowLatencyCodecs means the decoder obtains its MediaCodec from that factory
            // by this name, so every configure call goes through LowLatencyDecode.
            return new AndroidVideoDecoder(
                    new LowLatencyCodecs(), codecInfo.getName(), mime, colorFormat, sharedContext);
        } catch (Throwable t) {
            // Never let the low-latency path take decoding down.
            Log.w(TAG, "webrtc H.264 decoder: the standard one (" + t + ")");
            return standard.createDecoder(info);
        }
    }

    /** The first hardware-accelerated decoder supporting the type with a usable color format, or null. */
    private static MediaCodecInfo hardwareDecoderFor(VideoCodecMimeType mime) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codec;
            // An index that is no longer valid throws IllegalArgumentException. That entry is
            // skipped and the scan goes on.
            try {
                codec = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // Codecs are checked in list order, and the first one that decodes H.264, offers one
            // of the decoder color formats and is hardware-accelerated wins. Software decoders are
            // skipped rather than returned.
            if (codec == null || codec.isEncoder() || !MediaCodecUtils.codecSupportsType(codec, mime)) {
                continue;
            }
            if (MediaCodecUtils.selectColorFormat(
                            MediaCodecUtils.DECODER_COLOR_FORMATS, codec.getCapabilitiesForType(mime.mimeType()))
                    == null) {
                continue;
            }
            if (MediaCodecUtils.isHardwareAccelerated(codec)) {
                return codec;
            }
        }
        return null;
    }

    /** Creates a fresh low-latency wrapper per codec. */
    private static final class LowLatencyCodecs implements MediaCodecWrapperFactory {
        @Override
        public MediaCodecWrapper createByCodecName(String name) throws IOException {
            // Each wrapper owns one MediaCodec, created by name. Its release() releases that
            // codec.
            return new LowLatencyCodec(MediaCodec.createByCodecName(name));
        }
    }

    /**
     * Every method except configure passes straight through to the wrapped codec.
     */
    private static final class LowLatencyCodec implements MediaCodecWrapper {
        private final MediaCodec codec;

        LowLatencyCodec(MediaCodec codec) {
            this.codec = codec;
        }

        @Override
        public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // Configures with the low-latency options, passing both the original
            // format and a plain copy of its mime, size and color format.
            LowLatencyDecode.configure(codec, format, plainCopy(format), surface, crypto, flags, LowLatencyDecode.WEBRTC);
        }

        private static MediaFormat plainCopy(MediaFormat format) {
            // Only the mime, width and height are carried over. Any other keys in the original
            // format stay only in that format.
            MediaFormat copy = MediaFormat.createVideoFormat(
                    format.getString(MediaFormat.KEY_MIME),
                    format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT));
            // The color format is copied only when it is present, so the copy may have none.
            if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                copy.setInteger(MediaFormat.KEY_COLOR_FORMAT, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
            }
            return copy;
        }

        @Override
        public void start() {
            codec.start();
        }

        @Override
        public void flush() {
            codec.flush();
        }

        @Override
        public void stop() {
            codec.stop();
        }

        @Override
        public void release() {
            codec.release();
        }

        @Override
        public int dequeueInputBuffer(long timeoutUs) {
            return codec.dequeueInputBuffer(timeoutUs);
        }

        @Override
        public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }

        @Override
        public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            return codec.dequeueOutputBuffer(info, timeoutUs);
        }

        @Override
        public void releaseOutputBuffer(int index, boolean render) {
            codec.releaseOutputBuffer(index, render);
        }

        @Override
        public MediaFormat getInputFormat() {
            return codec.getInputFormat();
        }

        @Override
        public MediaFormat getOutputFormat() {
            return codec.getOutputFormat();
        }

        @Override
        public MediaFormat getOutputFormat(int index) {
            return codec.getOutputFormat(index);
        }

        @Override
        public ByteBuffer getInputBuffer(int index) {
            return codec.getInputBuffer(index);
        }

        @Override
        public ByteBuffer getOutputBuffer(int index) {
            return codec.getOutputBuffer(index);
        }

        @Override
        public Surface createInputSurface() {
            return codec.createInputSurface();
        }

        @Override
        public void setParameters(Bundle params) {
            codec.setParameters(params);
        }

        @Override
        public MediaCodecInfo getCodecInfo() {
            return codec.getCodecInfo();
        }
    }
}
