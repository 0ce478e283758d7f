package com.norvenia.stickers.gif

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.bumptech.glide.gifdecoder.GifDecoder
import com.norvenia.stickers.controls.ClipPainter
import com.norvenia.stickers.controls.StickerDrawable
import com.norvenia.stickers.models.Collage
import com.norvenia.stickers.processor.ProcessorWrapper
import com.norvenia.stickers.video.VideoUtils
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Renders pictures into frames and encodes them as an H.264 MP4: the replay of a drawing, a
 * still picture or the frames of a GIF. Each call blocks until the file is written.
 */
class EncodeAndMux {

    interface ProgressCallback {
        /**
         * Checked before every frame; true stops the encoding with an InterruptedException.
         */
        val isCancelled: Boolean

        /**
         * The time of the drawing that the last frame shows, in ms.
         */
        fun onProgress(progress: Int)
    }

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    /**
     * Replays the painter's strokes over background as they were drawn, FRAME_RATE frames a
     * second, then holds the finished drawing for tailMs. The stickers, if any, are drawn over
     * every frame.
     */
    @Throws(Exception::class)
    fun encodeClip(
        painter: ClipPainter, tailMs: Int, background: Bitmap, path: String,
        stickers: List<StickerDrawable>?, callback: ProgressCallback?
    ) {
        val size = VideoUtils.getOutputSize(background.width, background.height)
        val frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        val dst = Rect(0, 0, size.x, size.y)
        val unitToFrame = Matrix().apply { setScale(size.x.toFloat(), size.y.toFloat()) }
        val collage = if (!stickers.isNullOrEmpty()) Collage(size.x, size.y) else null

        val drawingMs = painter.totalDuration
        val frames = (drawingMs + maxOf(0, tailMs)) * FRAME_RATE / 1000 + 1
        val savedLimit = painter.visibleLimit
        var failed = true
        val encoder = Encoder(path, size.x, size.y, FRAME_RATE, 0)
        try {
            for (i in 0 until frames) {
                if (callback != null && callback.isCancelled) {
                    throw InterruptedException("Encoding cancelled")
                }
                val time = minOf(drawingMs, i * 1000 / FRAME_RATE)
                painter.visibleLimit = time
                canvas.drawColor(Color.BLACK)
                canvas.drawBitmap(background, null, dst, paint)
                painter.drawSticker(canvas, unitToFrame, unitToFrame)
                if (collage != null) {
                    ProcessorWrapper.drawStickers(canvas, 0, size.x, size.y, stickers, collage)
                }
                encoder.encodeFrame(frame, i * 1000000L / FRAME_RATE)
                callback?.onProgress(time)
            }
            encoder.finish()
            failed = false
        } finally {
            painter.visibleLimit = savedLimit
            frame.recycle()
            release(encoder, failed)
        }
    }

    /**
     * A video that shows bitmap for STILL_SECONDS.
     */
    @Throws(Exception::class)
    fun encodeBitmap(bitmap: Bitmap, path: String) {
        val size = VideoUtils.getOutputSize(bitmap.width, bitmap.height)
        val frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        canvas.drawColor(Color.BLACK)
        canvas.drawBitmap(bitmap, null, Rect(0, 0, size.x, size.y), paint)
        val encoder = Encoder(path, size.x, size.y, 1, 0)
        try {
            // One frame a second; the last one sets the length.
            for (second in 0..STILL_SECONDS) {
                encoder.encodeFrame(frame, second * 1000000L)
            }
            encoder.finish()
        } finally {
            encoder.release()
            frame.recycle()
        }
    }

    /**
     * Encodes every frame of the decoder, from its current frame on, each shown for its GIF
     * delay.
     */
    @Throws(Exception::class)
    fun encodeGif(decoder: GifDecoder, path: String) {
        val size = VideoUtils.getOutputSize(decoder.width, decoder.height)
        val frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        val dst = Rect(0, 0, size.x, size.y)
        var failed = true
        val encoder = Encoder(path, size.x, size.y, FRAME_RATE, 0)
        try {
            var timeMs = 0L
            for (i in 0 until decoder.frameCount) {
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedException()
                }
                val gifFrame = decoder.nextFrame
                if (gifFrame != null) {
                    canvas.drawColor(Color.BLACK)
                    canvas.drawBitmap(gifFrame, null, dst, paint)
                    encoder.encodeFrame(frame, timeMs * 1000L)
                }
                // GIFs with no delay play at 10 frames a second, as browsers do.
                val delay = decoder.nextDelay
                timeMs += if (delay > 0) delay.toLong() else 100L
                decoder.advance()
            }
            // The last frame is repeated at the end so that it is shown for its whole delay.
            encoder.encodeFrame(frame, timeMs * 1000L)
            encoder.finish()
            failed = false
        } finally {
            frame.recycle()
            release(encoder, failed)
        }
    }

    /**
     * Releases encoder. When the encoding failed, an error of the release (the muxer's stop throws
     * if no frame was written) is dropped, so that it does not hide the failure.
     */
    private fun release(encoder: Encoder, failed: Boolean) {
        try {
            encoder.release()
        } catch (e: RuntimeException) {
            if (!failed) throw e
        }
    }

    /**
     * An H.264 encoder fed with ARGB bitmaps, writing to an MP4 muxer. Tracks of other streams
     * (such as a copied audio track) are added with addTrack before the first frame and written
     * with writeSample once the muxer has started, which is when the encoder reports its format.
     */
    class Encoder @Throws(IOException::class) constructor(
        path: String, private val width: Int, private val height: Int, frameRate: Int, orientation: Int
    ) {
        private val codec: MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        private val muxer: MediaMuxer
        private val info = MediaCodec.BufferInfo()
        private var pixels: IntArray? = null
        private var videoTrack = -1
        private var lastPtsUs = 0L

        @JvmField
        var muxerStarted = false

        init {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            // About 4 bits a pixel a second: 8 Mbit/s at 1080p.
            format.setInteger(MediaFormat.KEY_BIT_RATE, maxOf(1000000, width * height * 4))
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxer.setOrientationHint(orientation)
            } catch (e: Exception) {
                codec.release()
                throw e
            }
        }

        fun addTrack(format: MediaFormat): Int = muxer.addTrack(format)

        fun writeSample(track: Int, buffer: ByteBuffer, sampleInfo: MediaCodec.BufferInfo) {
            muxer.writeSampleData(track, buffer, sampleInfo)
        }

        /**
         * Queues frame (width x height) at ptsUs, writing what the encoder has ready meanwhile.
         */
        fun encodeFrame(frame: Bitmap, ptsUs: Long) {
            var index = codec.dequeueInputBuffer(TIMEOUT_US)
            while (index < 0) {
                drain(false)
                index = codec.dequeueInputBuffer(TIMEOUT_US)
            }
            val argb = pixels ?: IntArray(width * height).also { pixels = it }
            frame.getPixels(argb, 0, width, 0, 0, width, height)
            val image = codec.getInputImage(index)
            if (image != null) {
                writeYuv(argb, width, height, image)
            }
            codec.queueInputBuffer(index, 0, width * height * 3 / 2, ptsUs, 0)
            lastPtsUs = ptsUs
            drain(false)
        }

        /**
         * Ends the stream and writes the rest of the encoded frames.
         */
        fun finish() {
            var index = codec.dequeueInputBuffer(TIMEOUT_US)
            while (index < 0) {
                drain(false)
                index = codec.dequeueInputBuffer(TIMEOUT_US)
            }
            codec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
        }

        /**
         * Moves encoded frames to the muxer. With endOfStream it waits for the end of the
         * stream, giving up after about five seconds without output.
         */
        private fun drain(endOfStream: Boolean) {
            var idleTries = 0
            while (true) {
                val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream || ++idleTries > 500) return
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (!muxerStarted) {
                        videoTrack = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        muxerStarted = true
                    }
                } else if (index >= 0) {
                    idleTries = 0
                    val data = codec.getOutputBuffer(index)
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        // Already in the format the muxer got.
                        info.size = 0
                    }
                    if (info.size > 0 && muxerStarted && data != null) {
                        data.position(info.offset)
                        data.limit(info.offset + info.size)
                        muxer.writeSampleData(videoTrack, data, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }

        fun release() {
            try {
                codec.stop()
            } catch (ignored: RuntimeException) {
                // not started or already failed
            }
            codec.release()
            try {
                if (muxerStarted) muxer.stop()
            } finally {
                muxer.release()
            }
        }

        companion object {
            const val TIMEOUT_US = 10000L

            /**
             * ARGB to BT.601 limited-range YUV 4:2:0 in whatever plane layout the codec's image
             * has (planar or semi-planar), each chroma sample taken from the top-left pixel of
             * its 2x2 block.
             */
            @JvmStatic
            fun writeYuv(argb: IntArray, width: Int, height: Int, image: Image) {
                val planes = image.planes
                val yBuf = planes[0].buffer
                val yRow = planes[0].rowStride
                val yPixel = planes[0].pixelStride
                val uBuf = planes[1].buffer
                val uRow = planes[1].rowStride
                val uPixel = planes[1].pixelStride
                val vBuf = planes[2].buffer
                val vRow = planes[2].rowStride
                val vPixel = planes[2].pixelStride
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        val c = argb[y * width + x]
                        val r = (c shr 16) and 0xFF
                        val g = (c shr 8) and 0xFF
                        val b = c and 0xFF
                        yBuf.put(y * yRow + x * yPixel, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
                        if (y and 1 == 0 && x and 1 == 0) {
                            val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                            val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                            uBuf.put((y shr 1) * uRow + (x shr 1) * uPixel, u.toByte())
                            vBuf.put((y shr 1) * vRow + (x shr 1) * vPixel, v.toByte())
                        }
                    }
                }
            }

            /**
             * A decoded YUV 4:2:0 image (BT.601 limited range) to ARGB pixels.
             */
            @JvmStatic
            fun readYuv(image: Image, argb: IntArray, width: Int, height: Int) {
                val planes = image.planes
                val yBuf = planes[0].buffer
                val yRow = planes[0].rowStride
                val yPixel = planes[0].pixelStride
                val uBuf = planes[1].buffer
                val uRow = planes[1].rowStride
                val uPixel = planes[1].pixelStride
                val vBuf = planes[2].buffer
                val vRow = planes[2].rowStride
                val vPixel = planes[2].pixelStride
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        val yy = (yBuf.get(y * yRow + x * yPixel).toInt() and 0xFF) - 16
                        val u = (uBuf.get((y shr 1) * uRow + (x shr 1) * uPixel).toInt() and 0xFF) - 128
                        val v = (vBuf.get((y shr 1) * vRow + (x shr 1) * vPixel).toInt() and 0xFF) - 128
                        val c = 298 * maxOf(0, yy)
                        val r = ((c + 409 * v + 128) shr 8).coerceIn(0, 255)
                        val g = ((c - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
                        val b = ((c + 516 * u + 128) shr 8).coerceIn(0, 255)
                        argb[y * width + x] = (0xFF000000.toInt()) or (r shl 16) or (g shl 8) or b
                    }
                }
            }
        }
    }

    companion object {
        const val FRAME_RATE = 30

        /**
         * Length of the video made from a still picture.
         */
        const val STILL_SECONDS = 3
    }
}
