/*
 * Draws the timed frame bitmaps, plus an optional watermark, into an offscreen bitmap and uploads
 * it as a GL texture that Media3 composites over each video frame. For each presentation time, c
 * picks the current frame and works out a fade alpha and a brightening amount from the transition.
 * It redraws and re-uploads only when one of these three values changes. The frame index, the
 * canvas, the path and the texture id persist between calls, so times must not go backwards.
 */
package com.norvenia.photolab.sdvideo.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.GLUtils
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlUtil
import androidx.media3.effect.OverlaySettings
import androidx.media3.effect.TextureOverlay
import com.norvenia.photolab.sdvideo.SdVideoTransition
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.models.Collage
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.processor.ProcessorWrapper
import com.norvenia.stickers.utils.UtilsCommon
import java.util.ArrayList

class RenderFramesOverlay(
    private val size: Size,
    private val frames: ArrayList<RenderFrame>,
    private val watermarkDrawer: SdVideoWatermarkDrawer?,
    val transition: SdVideoTransition,
) : TextureOverlay() {
    /**
     * Only increases; each step moves the frame lookup one transition length later.
     */
    private var index = initialIndex
    private var currentFrame: RenderFrame? = null
    /**
     * With currentFrame and lastAlpha, this holds the last drawn state, which decides whether a
     * new draw and upload are needed.
     */
    private var lastInterpolation = 0f
    private var textureId = 0
    private var overlaySettings = OverlaySettings.Builder().build()
    private val canvasBitmap: Bitmap by lazy {
        Bitmap.createBitmap(
            size.width,
            size.height,
            Bitmap.Config.ARGB_8888
        )
    }
    /**
     * Flipped vertically about its centre so the uploaded bitmap matches GL's bottom-left texture
     * origin.
     */
    private val canvas: Canvas by lazy {
        Canvas(canvasBitmap).apply { scale(1f, -1f, width / 2f, height / 2f) }
    }
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val matrix: Matrix = Matrix()
    private val srcRect: RectF = RectF()
    private val dstRect: RectF = RectF()
    private val path: Path = Path()
    /**
     * Fills the area outside the scaled image, so during a fade the letterbox dims together with
     * the picture.
     */
    private val fadePaint = Paint(paint).apply { style = Paint.Style.FILL }
    /**
     * Starts at -1, which no computed alpha (0 to 255) can equal, so the first call to c always
     * draws and creates the texture.
     */
    private var lastAlpha = -1

    /**
     * Uses one uniform scale, the smaller of the two axis ratios; a 1080x1920 video with a
     * 540x1080 canvas gives 2 and 1.78, so 1.78.
     */
    override fun configure(videoSize: androidx.media3.common.util.Size) {
        val scaleFactorX = videoSize.width / canvasBitmap.width.toFloat()
        val scaleFactorY = videoSize.height / canvasBitmap.height.toFloat()
        val minScaleFactor = minOf(scaleFactorX, scaleFactorY)
        val overlaySettings = OverlaySettings.Builder().apply {
            setScale(minScaleFactor, minScaleFactor)
        }.build()
        this.overlaySettings = overlaySettings
    }

    override fun b(): OverlaySettings = overlaySettings

    @Throws(VideoFrameProcessingException::class)
    override fun c(presentationTimeUs: Long): Int {
        // Frame i is matched against the time less i transition lengths; with length 1,000,000 and
        // every frame at 0, time 2,500,000 moves the index to 2 and gets local time 500,000.
        val frame = getFrameAt(presentationTimeUs - index * transition.totalDurationUs)
        val timeUs = presentationTimeUs - index * transition.totalDurationUs
        // Brightening applies only during the first holdDurationUs of a frame's window and runs
        // the exit interpolator from input 1 down to 0.
        val lastInterpolation = if (frame != null && timeUs >= frame.timeUs && timeUs <= frame.timeUs + transition.totalDurationUs) {
            val holdDurationUs = transition.holdDurationUs
            if (holdDurationUs != 0 && timeUs < frame.timeUs + holdDurationUs) {
                transition.exitInterpolator.getInterpolation(1f - (timeUs - frame.timeUs) / holdDurationUs.toFloat())
            } else {
                0f
            }
        } else {
            0f
        }
        // Fades in over fadeInUs with the enter interpolator and fades out over the last fadeOutUs
        // with the same interpolator; for example, fadeIn 200,000 at local time 100,000 gives
        // interpolation(0.5) times 255.
        val alpha = if (frame != null && timeUs >= frame.timeUs && timeUs <= frame.timeUs + transition.totalDurationUs) {
            val fadeOutDuration = transition.fadeOutUs
            val fadeInDuration = transition.fadeInUs
            if (fadeInDuration == 0 && fadeOutDuration == 0) {
                255
            } else {
                val interpolator = transition.enterInterpolator
                ((if (timeUs < frame.timeUs + fadeInDuration) {
                    interpolator.getInterpolation((timeUs - frame.timeUs) / fadeInDuration.toFloat())
                } else if (timeUs > frame.timeUs + transition.totalDurationUs - fadeOutDuration) {
                    interpolator.getInterpolation((frame.timeUs + transition.totalDurationUs - timeUs) / fadeOutDuration.toFloat())
                } else {
                    1f
                }) * 255).toInt()
            }
        } else {
            0
        }
        val changed = this.currentFrame != frame || this.lastAlpha != alpha || this.lastInterpolation != lastInterpolation
        if (changed) {
            val sourceChanged = this.currentFrame != frame
            this.currentFrame = frame
            this.lastAlpha = alpha
            this.lastInterpolation = lastInterpolation
            if (frame == null) {
                canvasBitmap.eraseColor(0)
            } else {
                val bitmap = frame.bitmap
                // The fit matrix and the outside-image path depend only on the bitmap and canvas
                // sizes, so they are rebuilt only when the frame changes.
                if (sourceChanged) {
                    if (watermarkDrawer != null) {
                        val drawable = watermarkDrawer.getDrawable()
                        drawable.style = null
                        drawable.isGifSource = true
                        drawable.setSourceBitmap(bitmap)
                    }
                    srcRect[0f, 0f, bitmap.width.toFloat()] = bitmap.height.toFloat()
                    dstRect[0f, 0f, canvas.width.toFloat()] = canvas.height.toFloat()
                    matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER)
                    path.rewind()
                    path.addRect(srcRect, Path.Direction.CW)
                    path.close()
                    // The inverse fill type makes the path cover everything outside the image
                    // rectangle.
                    path.fillType = Path.FillType.INVERSE_WINDING
                    path.transform(matrix)
                }
                // Adding equal grey to every channel pushes the frame towards white; interpolation
                // 0.5 adds 127.
                if (lastInterpolation > 0) {
                    val transVal = (lastInterpolation * 255).toInt()
                    paint.colorFilter = LightingColorFilter(
                        /* mul = */ Color.WHITE,
                        /* add = */ Color.argb(transVal, transVal, transVal, transVal)
                    )
                } else {
                    paint.colorFilter = null
                }
                paint.alpha = alpha
                // When fully opaque, a black background is enough; otherwise the background stays
                // transparent and only the letterbox gets black at the same alpha.
                if (alpha == 255) {
                    canvasBitmap.eraseColor(Color.BLACK)
                } else {
                    canvasBitmap.eraseColor(Color.TRANSPARENT)
                    // Alpha goes in the top byte and all colour bits are cleared, which gives
                    // black at that alpha.
                    fadePaint.color = (alpha shl 24) and 0xFFFFFF.inv()
                    canvas.drawPath(path, fadePaint)
                }
                canvas.drawBitmap(bitmap, matrix, paint)
                if (watermarkDrawer != null) {
                    // The watermark fades with the frame and also fades out as the frame
                    // brightens, clamped at 0.
                    val watermarkAlpha = Math.max(0, alpha - (lastInterpolation * 255).toInt())
                    // The collage is created once at canvas size and reused for later frames.
                    if (watermarkDrawer.getCollage() == null) {
                        watermarkDrawer.setCollage(Collage(canvas.width, canvas.height))
                    }
                    watermarkDrawer.getDrawable().setAlpha(watermarkAlpha)
                    ProcessorWrapper.drawStickers(
                        canvas,
                        0,
                        canvas.width,
                        canvas.height,
                        watermarkDrawer.getDrawables(),
                        watermarkDrawer.getCollage()
                    )
                }
            }
        }
        if (changed) {
            try {
                // The texture is created on the first upload and then reused for later uploads.
                if (textureId == 0) {
                    textureId = GlUtil.createTexture(canvasBitmap.width, canvasBitmap.height, false)
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, canvasBitmap, 0)
                GlUtil.checkGlError()
            } catch (e: GlUtil.GlException) {
                throw VideoFrameProcessingException(e)
            }
        }
        return textureId
    }

    override fun d(): androidx.media3.common.util.Size =
        androidx.media3.common.util.Size(canvasBitmap.width, canvasBitmap.height)

    /**
     * Returns null before the current frame's start time or past the last frame. Moving to the
     * next index also subtracts one transition length, so the time stays relative to that frame's
     * slot.
     */
    private fun getFrameAt(timeUs: Long): RenderFrame? {
        val frame: RenderFrame = (if (Utils.isValidIndex(index, frames)) frames[index] else null) ?: return null
        if (timeUs < frame.timeUs) return null
        if (frame.timeUs + transition.totalDurationUs < timeUs) {
            index++
            return getFrameAt(timeUs - transition.totalDurationUs)
        }
        return frame
    }

    companion object {
        private const val initialIndex = 0

        private val TAG: String = UtilsCommon.getTag("RenderFramesOverlay")
    }
}
