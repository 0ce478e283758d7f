/*
 * Renders a collage to a file and picks the pipeline from the output extension. For MP4, one
 * transparent overlay of all stickers is handed to a separate thread that muxes it into the
 * background video. For GIF, every frame is decoded, painted with stickers and re-encoded. Any
 * other extension is written as a JPEG in horizontal strips, so the full image never sits in one
 * bitmap. All three paths paint through drawStickers, check for thread interruption between steps
 * and free bitmaps, decoders and encoders in finally blocks before rethrowing a failure.
 */
package com.norvenia.stickers.processor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.controls.CroppedImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.frames.CollageFrame;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.ExifData;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.service.ProgressCallback;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.video.VideoUtils;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.libjpeg.turbo.JPEGLibEncoder;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

public class ProcessorWrapper {

    /**
     * Static and shared by all callers: each processCollage call overwrites it with its own
     * quality argument.
     */
    public static int quality = 40;

    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Paints shadows, stickers and the collage frame into a canvas that holds only the horizontal
     * slice of a dstWidth by dstHeight output that starts at dstY. This lets one sticker layout be
     * drawn strip by strip.
     */
    public static void drawStickers(final Canvas canvas, final int dstY, final int dstWidth, final int dstHeight,
                                    List<StickerDrawable> stickers, final Collage collage) {

        Matrix canvasTransform = new Matrix();
        // Shifting by -dstY makes full-image coordinates land inside the slice. With dstY = 400, a
        // point at y = 450 in the full output is drawn at y = 50 on this canvas.
        canvasTransform.postTranslate(0, -dstY);

        int saveCount = canvas.save();
        canvas.concat(canvasTransform);

        Matrix stickerTransform = new Matrix();
        // Sticker drawables receive this scale, so their coordinates are multiplied by the output
        // width and height.
        stickerTransform.postScale(dstWidth, dstHeight);
        Matrix invStickerTransform = new Matrix();
        stickerTransform.invert(invStickerTransform);

        ClipParams clipParams = collage.getLayout().getClipParams();

        // Clipped stickers use a copy of the scale, adjusted by applyOuterMargin for the layout's
        // clip parameters. That call may also change outerRect, which later bounds the frame.
        Matrix clipStickerTransform = new Matrix(stickerTransform);
        Matrix img2bgStickerTransform = new Matrix();
        RectF outerRect = new RectF(0, 0, dstWidth, dstHeight);
        StickersImageView.applyOuterMargin(clipParams, outerRect, clipStickerTransform, img2bgStickerTransform, new RectF());
        Matrix invClipStickerTransform = new Matrix();
        clipStickerTransform.invert(invClipStickerTransform);

        CollageFrame frame = collage.getCollageFrame();
        boolean drawFrame = (frame != null);

        if (stickers != null && stickers.size() > 0) {
            // All shadows are painted in a pass before any sticker, so no shadow lands on top of a
            // sticker drawn earlier.
            if (clipParams.getOutShadow() > 0) {
                for (StickerDrawable stickerDrawable : stickers) {
                    Matrix stickerTransformToDraw = stickerDrawable.hasClip() ? clipStickerTransform : stickerTransform;
                    stickerDrawable.drawShadow(canvas, stickerTransformToDraw, false);
                }
            }

            for (StickerDrawable stickerDrawable : stickers) {
                // The frame is drawn once, just before the first sticker that is not a
                // CroppedImageStickerDrawable. Cropped image stickers that come first end up
                // beneath the frame, and every later sticker ends up above it.
                if (drawFrame
                        && !(stickerDrawable instanceof CroppedImageStickerDrawable)) {
                    frame.draw(canvas, outerRect);
                    drawFrame = false;
                }

                stickerDrawable.drawSticker(canvas,
                        stickerDrawable.hasClip() ? clipStickerTransform : stickerTransform,
                        stickerDrawable.hasClip() ? invClipStickerTransform : invStickerTransform);
            }
        }

        if (drawFrame) {
            // Frame was not drawn between stickers, draw it anyway
            frame.draw(canvas, outerRect);
        }

        // Undoes the translation, so the caller's canvas state is the same as before this call.
        canvas.restoreToCount(saveCount);
    }

    /**
     * Returns the ExifData exactly as it is created here. Throws whatever the chosen pipeline
     * throws, including failures from the interruption checks.
     */
    public static ExifData processCollage(Context context, int quality, String outFile,
                                          final Collage collage, final ProgressCallback callback, ArrayList<StickerDrawable> drawables)
            throws Exception {

        ProcessorWrapper.quality = quality;
        ExifData exifData = new ExifData();

        String extension = MimeTypeMap.getFileExtensionFromUrl(outFile);
        // The extension is read from outFile's name, so the output path chooses between the MP4,
        // GIF and strip-JPEG branches.
        if (FileExtension.isMp4(extension)) {
            // Failures are caught, the overlay is recycled in finally unless the mux thread still
            // uses it, and then the failure is rethrown.
            Exception exThr = null;
            WatermarkStickerDrawable watermark = WatermarkStickerDrawable.findWatermark(drawables);
            String videoPath = collage.getBackgroundUri().getPath();
            Bitmap overlap = null;
            MuxThread muxT = null;

            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                int width;
                int height;
                try {
                    retriever.setDataSource(videoPath);
                    // If the metadata value is missing, Integer.valueOf throws
                    // NumberFormatException. The outer catch stores it and it is rethrown after
                    // cleanup.
                    width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } finally {
                    // Release runs even when setDataSource or parsing fails, so the native
                    // retriever is never left open.
                    retriever.release();
                }

                Point vSize = VideoUtils.getOutputSize(width, height);

                if (watermark != null) {
                    // Blocks on a synchronous Glide load of the background. A random signature
                    // combined with no memory or disk cache forces a fresh decode on every call.
                    Bitmap gif = Glide.get(context).getRequestManagerRetriever().get(context).asBitmap().load(collage.getBackgroundUri())
                            .dontTransform()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .signature(new ObjectKey(UUID.randomUUID().toString()))
                            .submit().get();
                    watermark.isGifSource = true;
                    watermark.setSourceBitmap(gif);
                }

                // A new ARGB_8888 bitmap starts fully transparent, so only sticker pixels cover
                // the video. The overlay is sized to the output size that VideoUtils computes, not
                // to the source video size.
                overlap = Bitmap.createBitmap(vSize.x, vSize.y, Bitmap.Config.ARGB_8888);
                drawStickers(new Canvas(overlap), 0, overlap.getWidth(), overlap.getHeight(), drawables, collage);

                Utils.checkCurrentThreadInterrupted();

                muxT = new MuxThread(Thread.currentThread(), videoPath, outFile, overlap);
                muxT.start();
                // join blocks this thread until the mux finishes. If this thread is interrupted
                // here, join throws InterruptedException while the mux thread may still be
                // running. That is why the finally block checks isAlive before recycling the
                // overlay.
                muxT.join();

                Utils.checkCurrentThreadInterrupted();

                if (muxT.error != null) {
                    throw muxT.error;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                exThr = ex;
            } finally {
                if (overlap != null && (muxT == null || !muxT.isAlive())) {
                    overlap.recycle();
                }
            }

            if (exThr != null) {
                throw exThr;
            }
        } else if (FileExtension.isGif(extension)) {
            Exception exThr = null;
            WatermarkStickerDrawable watermark = WatermarkStickerDrawable.findWatermark(drawables);
            Uri gifUri = collage.getBackgroundUri();
            Size canvasSize = collage.getLayout().getSize();
            RectF displayNoCrop = new RectF(0, 0, canvasSize.getWidth(), canvasSize.getHeight());
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Small canvases get 2x supersampling when there is anything to draw. A 500x800 canvas
            // is drawn at 1000x1600 and scaled back, while 600x800 or 500x900 are drawn at their
            // own size.
            boolean dblSize = !drawables.isEmpty()
                    && Math.min(canvasSize.getWidth(), canvasSize.getHeight()) < 600
                    && Math.max(canvasSize.getWidth(), canvasSize.getHeight()) < 900;
            ContentResolver resolver = context.getContentResolver();
            GifDecoder decoder = null;
            GifEncoder encoder = null;
            Bitmap src = null;
            Bitmap sticker = null;
            Bitmap sDst = null;
            long time = System.currentTimeMillis();

            try {
                decoder = new GifDecoder(new InputSource.UriSource(resolver, gifUri));
                decoder.getWidth();
                decoder.getHeight();

                encoder = new GifEncoder();
                encoder.init(canvasSize.getWidth(), canvasSize.getHeight(), outFile, GifEncoder.EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY);

                int frameCount = decoder.getNumberOfFrames();
                // src matches the GIF's own size. sticker matches the layout size and is the
                // bitmap that gets encoded. sDst is the drawing surface and is the same object as
                // sticker unless supersampling is on.
                src = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
                sticker = Bitmap.createBitmap(canvasSize.getWidth(), canvasSize.getHeight(), Bitmap.Config.ARGB_8888);
                sDst = sticker;
                long decodeTime = 0, encodeTime = 0;

                if (dblSize) {
                    sDst = Bitmap.createBitmap(canvasSize.getWidth() * 2, canvasSize.getHeight() * 2, Bitmap.Config.ARGB_8888);
                }
                for (int f = 0; f < frameCount; f++) {
                    Utils.checkCurrentThreadInterrupted();

                    long t0 = System.currentTimeMillis();
                    decoder.seekToFrame(f, src);
                    long t1 = System.currentTimeMillis() - t0;
                    decodeTime += t1;
                    int duration = decoder.getFrameDuration(f);

                    // Clearing first stops pixels from the previous frame showing through
                    // transparent areas of the current one.
                    sDst.eraseColor(Color.TRANSPARENT);
                    Canvas sTmpCanvas = new Canvas(sDst);
                    // The decoded frame is stretched to fill the whole drawing surface, whatever
                    // the GIF's own aspect ratio.
                    sTmpCanvas.drawBitmap(src, null, new Rect(0, 0, sDst.getWidth(), sDst.getHeight()), paint);
                    if (watermark != null) {
                        // The watermark is pointed at the current drawing surface on every frame,
                        // so its source follows the frame being drawn.
                        watermark.setSourceBitmap(null);
                        watermark.setSourceBitmap(sDst);
                    }
                    drawStickers(sTmpCanvas, 0, sDst.getWidth(), sDst.getHeight(), drawables, collage);

                    if (sDst != sticker) {
                        sTmpCanvas = new Canvas(sticker);
                        sTmpCanvas.drawBitmap(sDst, null, displayNoCrop, paint);
                    }
                    t0 = System.currentTimeMillis();
                    // Each output frame keeps the delay that the decoder reports for the same
                    // source frame.
                    encoder.encodeFrame(sticker, duration);
                    t1 = System.currentTimeMillis() - t0;
                    encodeTime += t1;
                }

                // Setting encoder to null after a successful close keeps the finally block from
                // closing it a second time.
                encoder.close();
                encoder = null;
                sticker.recycle();
                if (sDst != sticker) sDst.recycle();
                src.recycle();

                Log.i("GifProcessor", "Time = " + (System.currentTimeMillis() - time) + "; frameCount = " + frameCount
                        + "; decodeTime = " + decodeTime + "; encodeTime = " + encodeTime);

                Utils.checkCurrentThreadInterrupted();
            } catch (Exception ex) {
                ex.printStackTrace();
                exThr = ex;
            } finally {
                if (encoder != null) {
                    encoder.close();
                }
                if (sticker != null) {
                    sticker.recycle();
                }
                if (sDst != null) {
                    sDst.recycle();
                }
                if (src != null) {
                    src.recycle();
                }
                if (decoder != null) {
                    decoder.recycle();
                }
            }

            if (exThr != null) {
                throw exThr;
            }
        } else {
            Layout layout = collage.getLayout();
            // BackgroundProvider supplies each strip's background pixels. It holds the region
            // decoder and input stream that the outer finally block releases.
            BackgroundProvider provider = new BackgroundProvider(context, collage, drawables);
            long time = System.currentTimeMillis();
            JPEGLibEncoder encoder = null;
            try {
                long timeJ = 0;
                long timeD = 0;

                // The native encoder is sized to the full layout and receives the image one strip
                // at a time. A null handle means it failed to start, and nothing is drawn in that
                // case.
                encoder = new JPEGLibEncoder(outFile,
                        layout.getSize().getWidth(),
                        layout.getSize().getHeight());
                if (encoder.handle == null) {
                    throw new Exception("JPEGLibEncoder init error");
                }

                boolean dblSize = !drawables.isEmpty()
                        && Math.min(layout.getSize().getWidth(), layout.getSize().getHeight()) < 600
                        && Math.max(layout.getSize().getWidth(), layout.getSize().getHeight()) < 900;

                RectF displayNoCrop = new RectF();
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
                // Strip height comes from a pixel budget, which is larger above quality 64. At
                // width 2000 and quality 90, lineSize is 800000 / 2000 = 400 rows, and a height of
                // 3000 needs ceil(7.5) = 8 strips, the last one clipped by Math.min.
                long maxLineSize = quality > 64 ? 800000 : 300 * 1000;
                int lineSize = (int) maxLineSize / layout.getSize().getWidth();
                int hSteps = (int) Math.ceil(((double) layout.getSize().getHeight()) / lineSize);
                Bitmap sticker = null;
                Rect rDst = new Rect();
                HashMap imageRegions = new HashMap<>(2);
                Bitmap sDst = null;

                try {
                    for (int i = 0; i < hSteps; i++) {
                        Utils.checkCurrentThreadInterrupted();
                        // Progress runs from 0 up to just under 100. With 8 strips it reports 0,
                        // 12, 25, 37 and so on.
                        callback.onProgress(100 * i / hSteps);
                        rDst.set(0, i * lineSize, layout.getSize().getWidth(), Math.min(layout.getSize().getHeight(), (i + 1) * lineSize));
                        // The previous strip bitmap is passed back in and the returned one
                        // replaces it. imageRegions lives across the loop and is shared by all
                        // drawRegion calls.
                        sticker = provider.drawRegion(rDst, imageRegions, sticker);

                        if (dblSize) {
                            int widthD2 = sticker.getWidth() * 2;
                            int heightD2 = sticker.getHeight() * 2;
                            // The 2x surface is kept while its size still matches. It is rebuilt
                            // when the strip size changes, as with a shorter last strip, or when
                            // it was recycled.
                            if (sDst == null || sDst.isRecycled() || sDst.getWidth() != widthD2 || sDst.getHeight() != heightD2) {
                                if (sDst != null && !sDst.isRecycled()) {
                                    sDst.recycle();
                                }
                                sDst = Bitmap.createBitmap(widthD2, heightD2, Bitmap.Config.ARGB_8888);
                            } else {
                                sDst.eraseColor(Color.TRANSPARENT);
                            }
                        } else {
                            sDst = sticker;
                        }
                        long t1 = System.currentTimeMillis();
                        if (!sDst.isMutable()) {
                            // Canvas needs a mutable bitmap
                            Bitmap.Config config = sDst.getConfig();
                            if (config == null) {
                                config = Bitmap.Config.ARGB_8888;
                            }
                            Bitmap mutableDst = sDst.copy(config, true);
                            sDst.recycle();
                            // When no supersampling is used, sticker and sDst are one bitmap, so
                            // sticker must follow the mutable copy. Otherwise the strip encoded
                            // below would not hold the drawn stickers.
                            if (sticker == sDst) {
                                sticker = mutableDst;
                            }
                            sDst = mutableDst;
                        }
                        // Every argument is doubled in 2x mode, so the strip's offset matches the
                        // doubled output. With lineSize 400, strip 1 is drawn at dstY 800 within a
                        // 2x-sized output.
                        drawStickers(new Canvas(sDst),
                                (dblSize ? 2 : 1) * i * lineSize,
                                (dblSize ? 2 : 1) * layout.getSize().getWidth(),
                                (dblSize ? 2 : 1) * layout.getSize().getHeight(),
                                drawables, collage);
                        timeD += (System.currentTimeMillis() - t1);

                        if (sDst != sticker) {
                            Canvas sTmpCanvas = new Canvas(sticker);
                            displayNoCrop.set(0, 0, sticker.getWidth(), sticker.getHeight());
                            sTmpCanvas.drawBitmap(sDst, null, displayNoCrop, paint);
                        }
                        t1 = System.currentTimeMillis();
                        // A non-empty status string is how the encoder reports a failed write, and
                        // it aborts the whole export.
                        String status = encoder.write(sticker);
                        timeJ += (System.currentTimeMillis() - t1);

                        if (status != null && status.length() > 0) {
                            throw new Exception("JPEGLibEncoder write error");
                        }
                        Utils.checkCurrentThreadInterrupted();
                    }
                } finally {
                    if (sticker != null) {
                        sticker.recycle();
                    }
                    // Checking sDst against sticker stops the same bitmap from being recycled
                    // twice when no supersampling was used.
                    if (sDst != null && sDst != sticker) {
                        sDst.recycle();
                    }
                }
                // On success, close runs after every strip has been written. Its status is checked after
                // timing is logged.
                String status = encoder.close();
                encoder = null;
                Log.i("JPEGTime", "Time = " + (System.currentTimeMillis() - time) + "; hSteps = " + hSteps + "; jniTime = " + timeJ + "; drawTime = " + timeD);
                if (status != null && status.length() > 0) {
                    throw new Exception("JPEGLibEncoder close error");
                }
                Utils.checkCurrentThreadInterrupted();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                // encoder is still set here only when the success path did not reach close, so
                // failures still release the native handle.
                if (encoder != null && encoder.handle != null) {
                    encoder.close();
                }
                // The provider's region decoder and background stream are freed, and its fields
                // set to null, on success and failure alike.
                BitmapRegionDecoder regionDecoder = provider.regionDecoder;
                if (regionDecoder != null) {
                    regionDecoder.recycle();
                    provider.regionDecoder = null;
                }
                InputStream inputStream = provider.backgroundStream;
                if (inputStream != null) {
                    UtilsCommon.closeSilently(inputStream);
                    provider.backgroundStream = null;
                }
            }
        }
        return exifData;
    }
}
