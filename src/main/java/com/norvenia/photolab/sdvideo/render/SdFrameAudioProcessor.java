/*
 * Swaps the audio stream for a prepared sample while a render frame is current. onConfigure checks
 * the input format and widens sourceBytes into outputBytes by repeating samples. queueInput turns
 * the bytes consumed so far into a time, asks framesCursor for the frame at that time, and copies
 * the next slice of outputBytes instead of the input. The sample restarts whenever the frame
 * changes; otherwise the input passes through unchanged.
 */
package com.norvenia.photolab.sdvideo.render;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.Util;

import com.norvenia.stickers.utils.UtilsCommon;

import java.nio.ByteBuffer;

class SdFrameAudioProcessor extends BaseAudioProcessor {

    public static final String LOG_TAG = UtilsCommon.getTag("SdFrameAudioProcessor");

    public static final int DEFAULT_FLAG = 0;
    public final RenderFramesCursor framesCursor;
    public final byte[] sourceBytes;
    public byte[] outputBytes;
    public int outputOffset = 0;
    /**
     * Despite the name, this holds the number of input bytes consumed since the last flush;
     * queueInput scales it to microseconds.
     */
    public long presentationTimeUs;
    public RenderFrame lastFrame;
    public boolean isActive;

    public SdFrameAudioProcessor(byte[] sourceBytes, RenderFramesCursor framesCursor) {
        this.sourceBytes = sourceBytes;
        this.outputBytes = sourceBytes;
        this.framesCursor = framesCursor;
    }

    @Override
    public final AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat) throws AudioProcessor.UnhandledAudioFormatException {
        // Unless encoding is 2 and sampleRate lies in 22050..48000, every buffer passes through untouched.
        isActive = inputAudioFormat.encoding == 2 &&
                inputAudioFormat.sampleRate >= 22050 &&
                inputAudioFormat.sampleRate <= 48000;

        if (isActive) {
            // Repeat factor per sample is sampleRate/24000 rounded, at least 1, times
            // channelCount. For 44100 Hz stereo, round(1.8375)=2, and times 2 gives 4, so a
            // 100-byte source becomes 400 bytes.
            int slowDown = Math.max(1, Math.round(inputAudioFormat.sampleRate / 24000.0F));
            slowDown *= inputAudioFormat.channelCount;

            if (slowDown == 1) {
                outputBytes = sourceBytes;
            } else {
                // each 16-bit source sample is repeated slowDown times
                outputBytes = new byte[sourceBytes.length * slowDown];
                // Output sample i copies source sample i / slowDown, keeping both bytes together;
                // with slowDown 4, output samples 0 to 3 all copy source sample 0.
                for (int i = 0; i < outputBytes.length / 2; i++) {
                    outputBytes[i * 2] = sourceBytes[i / slowDown * 2];
                    outputBytes[(i * 2) + 1] = sourceBytes[(i / slowDown * 2) + 1];
                }
            }
        }

        return inputAudioFormat;
    }

    @Override
    public final boolean isEnded() {
        return super.isEnded();
    }

    @Override
    public final ByteBuffer getOutput() {
        return super.getOutput();
    }

    @Override
    public final void queueInput(ByteBuffer inputBuffer) {
        // Bytes divided by sampleRate*bytesPerFrame give seconds; for example, 88200 bytes at
        // 44100 Hz with 2 bytes per frame map to 1000000 us.
        final long currentUs = Util.scaleLargeTimestamp(presentationTimeUs, C.MICROS_PER_SECOND, (long) inputAudioFormat.sampleRate * inputAudioFormat.bytesPerFrame);
        final int limit = inputBuffer.limit();
        final long position = inputBuffer.position();
        ByteBuffer output = replaceOutputBuffer(inputBuffer.remaining());
        if (inputBuffer.hasRemaining()) {
            RenderFrame frameAt = framesCursor.getFrameAt(currentUs);
            // Frames are compared by identity, so a new frame, or a change to or from null,
            // restarts the sample at byte 0.
            if (frameAt != lastFrame) {
                lastFrame = frameAt;
                outputOffset = 0;
            }

            if (!isActive || frameAt == null || outputOffset >= outputBytes.length) {
                output.put(inputBuffer);
            } else {
                // Copies at most what is left of the sample and consumes the whole input buffer.
                // With 4096 input bytes and 1000 left, only 1000 bytes are written, and later
                // buffers pass through until the frame changes.
                int byteSize = Math.min(inputBuffer.remaining(), outputBytes.length - outputOffset);
                output.put(outputBytes, outputOffset, byteSize);
                outputOffset += byteSize;
                inputBuffer.position(inputBuffer.limit());
            }
        }
        output.flip();
        presentationTimeUs += (inputBuffer.position() - position);
        inputBuffer.limit(limit);
    }

    @Override
    public final void onQueueEndOfStream() {
    }

    @Override
    public final void onFlush() {
        presentationTimeUs = 0;
    }

    @Override
    public final void onReset() {
    }

}
