/*
 * The constructor uses the first video track and the first audio track that declare a MIME type.
 * It decodes the video to flexible YUV and registers the audio format with the encoder before any
 * frame is encoded. transcodeVideo then decodes each frame, draws it and the overlay into one
 * overlay-sized bitmap, and encodes that bitmap. After encoder.finish the extractor is switched to
 * the audio track, and copyTrack writes its samples unchanged. checkInterrupted is polled on every
 * loop pass. The finally block releases the decoder, then the encoder, then the extractor, whether
 * or not an error occurred.
 */
package com.norvenia.stickers.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.norvenia.stickers.gif.EncodeAndMux;

import java.nio.ByteBuffer;

/**
 * Puts an overlay on every frame of a video: the video track is extracted, decoded, drawn with
 * the overlay over it, encoded again as H.264 at the overlay's size and muxed with the original
 * audio track, which is copied unchanged. The constructor does the whole job and returns when
 * outputPath is written; it stops with an InterruptedException once caller is interrupted.
 */
public class ExtractDecodeEditEncodeMux {
    /**
     * Each dequeue waits at most 10 ms, so the loops wake often enough to poll checkInterrupted
     * even when the codec has nothing ready.
     */
    public static final long TIMEOUT_US = 10000;

    /**
     * Its interrupt flag is checked as well as the current thread's, so the work can be cancelled
     * through either thread.
     */
    public final Thread caller;
    /**
     * Filtering smooths the decoded frame and the overlay when they are scaled into dst.
     */
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public ExtractDecodeEditEncodeMux(Thread caller, String inputPath, String outputPath, Bitmap overlay) throws Exception {
        this.caller = caller;
        final MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        EncodeAndMux.Encoder encoder = null;
        try {
            extractor.setDataSource(inputPath);
            int videoIndex = -1, audioIndex = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (videoIndex < 0 && mime.startsWith("video/")) {
                    videoIndex = i;
                } else if (audioIndex < 0 && mime.startsWith("audio/")) {
                    audioIndex = i;
                }
            }
            if (videoIndex < 0) {
                throw new IllegalArgumentException("No video track in " + inputPath);
            }
            // A missing rotation counts as 0. A missing frame rate falls back to
            // EncodeAndMux.FRAME_RATE. Both values are passed on to the encoder.
            final MediaFormat videoFormat = extractor.getTrackFormat(videoIndex);
            final int rotation = videoFormat.containsKey(MediaFormat.KEY_ROTATION)
                    ? videoFormat.getInteger(MediaFormat.KEY_ROTATION) : 0;
            final int frameRate = videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : EncodeAndMux.FRAME_RATE;

            decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            // The decoder has no output surface, so asking for flexible YUV 420 lets each frame be
            // read as an Image. readYuv then turns that Image into ARGB pixels.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder.configure(videoFormat, null, null, 0);
            decoder.start();

            // The output takes the overlay's size, not the video's. For example, a 1280x720 video
            // with a 512x512 overlay is stretched and encoded at 512x512.
            final int width = overlay.getWidth(), height = overlay.getHeight();
            encoder = new EncodeAndMux.Encoder(outputPath, width, height, frameRate, rotation);
            // -1 means there is no audio. When there is audio, its track is added before any video
            // frame reaches the encoder.
            final int audioTrack = audioIndex >= 0 ? encoder.addTrack(extractor.getTrackFormat(audioIndex)) : -1;

            // One frame bitmap is reused for every output frame. It is recycled in the finally
            // block even when transcoding throws or is interrupted.
            final Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(frame);
            final Rect dst = new Rect(0, 0, width, height);
            try {
                extractor.selectTrack(videoIndex);
                transcodeVideo(extractor, decoder, encoder, frame, canvas, dst, overlay);
                encoder.finish();
            } finally {
                frame.recycle();
            }

            // Audio is copied only when a track was added and the encoder reports that its muxer
            // started. Otherwise the output holds video alone.
            if (audioTrack >= 0 && encoder.muxerStarted) {
                // Reading the video left the extractor at the end of the file. So the video track
                // is unselected, the audio track is selected, and the extractor seeks back to time
                // 0 before copying.
                extractor.unselectTrack(videoIndex);
                extractor.selectTrack(audioIndex);
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                copyTrack(extractor, encoder, audioTrack, extractor.getTrackFormat(audioIndex));
            }
        } finally {
            if (decoder != null) {
                // Calling stop on a decoder that never started throws. That is ignored so that
                // release still runs.
                try {
                    decoder.stop();
                } catch (RuntimeException ignored) {
                    // not started
                }
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            extractor.release();
        }
    }

    /**
     * isInterrupted reads the flags without clearing them, so the interrupt stays set after the
     * InterruptedException is thrown.
     */
    public final void checkInterrupted() throws InterruptedException {
        if (caller.isInterrupted() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Feeds and drains the decoder in one loop. Each pass queues at most one input sample and
     * takes at most one output buffer. The method returns once the buffer flagged end of stream
     * has been released.
     */
    public final void transcodeVideo(MediaExtractor extractor, MediaCodec decoder, EncodeAndMux.Encoder encoder,
                                     Bitmap frame, Canvas canvas, Rect dst, Bitmap overlay) throws InterruptedException {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        Bitmap decoded = null;
        int[] pixels = null;
        try {
            while (true) {
                checkInterrupted();
                if (!inputDone) {
                    final int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        final ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                        final int size = buffer != null ? extractor.readSampleData(buffer, 0) : -1;
                        // When readSampleData returns -1 (no samples left), an empty buffer
                        // flagged end of stream is queued once and feeding stops.
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample time passes through the decoder and comes back in
                            // info.presentationTimeUs, which then stamps the encoded frame.
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                final int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // Negative results, such as a timeout or a format change, are skipped. The frame
                // size is read from each Image instead of from the output format.
                if (outIndex < 0) {
                    continue;
                }
                final boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Buffers with no data, such as a bare end-of-stream buffer, are released without
                // encoding anything.
                if (info.size > 0) {
                    final Image image = decoder.getOutputImage(outIndex);
                    if (image != null) {
                        final Rect crop = image.getCropRect();
                        // The visible size comes from the crop rectangle, or from the full image
                        // when the crop is empty. For example, a 1920x1088 image cropped to
                        // 1920x1080 gives a 1920x1080 bitmap.
                        final int w = crop.width() > 0 ? crop.width() : image.getWidth();
                        final int h = crop.height() > 0 ? crop.height() : image.getHeight();
                        // The bitmap and pixel array are reused across frames and rebuilt only
                        // when the size changes.
                        if (decoded == null || decoded.getWidth() != w || decoded.getHeight() != h) {
                            if (decoded != null) decoded.recycle();
                            decoded = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            pixels = new int[w * h];
                        }
                        EncodeAndMux.Encoder.readYuv(image, pixels, w, h);
                        decoded.setPixels(pixels, 0, w, 0, 0, w, h);
                        // The Image is closed once its pixels are copied, before its output buffer
                        // is released.
                        image.close();
                        // The decoded frame is stretched to fill dst and the overlay is drawn over
                        // it. Both go into frame, which is the bitmap passed to encodeFrame.
                        canvas.drawBitmap(decoded, null, dst, paint);
                        canvas.drawBitmap(overlay, null, dst, paint);
                        encoder.encodeFrame(frame, info.presentationTimeUs);
                    }
                }
                // The buffer is released without rendering, since there is no surface. This also
                // happens for empty and end-of-stream buffers.
                decoder.releaseOutputBuffer(outIndex, false);
                if (end) {
                    return;
                }
            }
        } finally {
            if (decoded != null) decoded.recycle();
        }
    }

    /**
     * Copies the selected track's samples as they are.
     */
    public final void copyTrack(MediaExtractor extractor, EncodeAndMux.Encoder encoder, int track, MediaFormat format)
            throws InterruptedException {
        // The buffer is sized to the track's max input size, or 1 MiB when the format gives none.
        final int capacity = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1024 * 1024;
        final ByteBuffer buffer = ByteBuffer.allocate(capacity);
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            checkInterrupted();
            // clear resets the position and limit, so every sample is read in from offset 0.
            buffer.clear();
            final int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                return;
            }
            // A sync sample is marked as a key frame for the muxer. Offset 0 and size describe
            // exactly what readSampleData wrote.
            info.set(0, size, extractor.getSampleTime(),
                    (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            encoder.writeSample(track, buffer, info);
            extractor.advance();
        }
    }
}
