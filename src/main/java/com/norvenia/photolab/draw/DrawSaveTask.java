/*
 * Renders the user's drawing over the result image on a background thread and writes it to the
 * cache as an MP4 clip or a JPEG, then passes the file to the fragment. doInBackground builds a
 * painter from the fragment's current one, loads the result bitmap through Glide, and then either
 * encodes a clip or draws the strokes onto a new bitmap. Encoder progress goes through
 * progressCallback into publishProgress and then onProgressUpdate, which updates the painter's
 * visibleLimit. Failures are stored in error, and onPostExecute reads it on the main thread. Each
 * callback returns early if the weakly held fragment is gone or dead.
 */
package com.norvenia.photolab.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ResultDraw;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.ClipPainter;
import com.norvenia.stickers.gif.EncodeAndMux;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class DrawSaveTask extends AsyncTask<Void, Integer, Uri> {
    /**
     * Held weakly so a running task does not keep a closed fragment from being garbage collected.
     */
    public final WeakReference<ResultDrawFragment> fragmentRef;
    /**
     * Chooses clip or JPEG output, which saved-URI field onPostExecute fills, and the flag passed
     * to openShareScreen.
     */
    public final boolean saveVideo;
    /**
     * Written in doInBackground's catch and read in onPostExecute, where it is shown only when no
     * URI was produced.
     */
    public Throwable error;
    /**
     * Links the encoder to this task: cancelling the task makes the encoder see isCancelled as
     * true, and each progress value is republished to the main thread.
     */
    public final EncodeAndMux.ProgressCallback progressCallback = new EncodeAndMux.ProgressCallback() {
        @Override
        public final boolean isCancelled() {
            return DrawSaveTask.this.isCancelled();
        }

        @Override
        public void onProgress(int progress) {
            publishProgress(progress);
        }
    };

    public DrawSaveTask(ResultDrawFragment fragment, boolean saveVideo) {
        fragmentRef = new WeakReference<>(fragment);
        this.saveVideo = saveVideo;
    }

    /**
     * Uploads the clip, then logs an analytics event with the clip's file name, the remote image
     * from the first crop model, and the template. Any failure, including an empty crop list or a
     * failed upload, is logged and swallowed, so saving still continues.
     */
    public static void reportDrawInfo(Context context, ResultDraw source, Uri video) {
        try {
            Uri gifUri = CacheAndUpload.uploadToRemote(context, null,
                    video, null, AnalyticsEvent.ProcessingStage.Upload_1)
                    .getUri();
            String gifFileName = Utils.getShortLastPathSegment(gifUri);

            CropNRotateModel crop = source.result.getCropNRotateModels().get(0);
            Uri imageUri = crop.uriPair.getRemoteUri();
            String imageFileName = Utils.getShortLastPathSegment(imageUri);

            String templateName = source.result.templateName;
            AnalyticsEvent.logPostprocessingDrawInfo(context, source.templateModel.id, gifFileName, imageFileName, templateName);
        } catch (Throwable w) {
            Log.w(ResultDrawFragment.logTag, "upload failed", w);
            w.printStackTrace();
        }
    }

    @Override
    public final Uri doInBackground(Void... o) {
        final ResultDrawFragment fragment = fragmentRef.get();
        if (fragment == null || UtilsCommon.isDead(fragment)) {
            return null;
        }

        final Context context = fragment.getContext();
        Uri out;
        try {
            // With no recorded actions there is nothing to save, so the method returns null
            // without setting error and onPostExecute shows no message.
            ClipPainter painter = new ClipPainter(fragment.mCurrentPainter);
            if (!painter.hasActions()) {
                return null;
            }

            // The get() call blocks until Glide finishes, which is acceptable here only because
            // this runs off the main thread.
            if (painter.bitmap == null || painter.bitmap.isRecycled()) {
                painter.bitmap = fragment.mResultDraw.getOriginalRequestBuilder(fragment.requireContext(), fragment.matrixTransformation).submit().get();
            }
            RequestBuilder<Bitmap> requestBuilder = fragment.mResultDraw.getResultRequestBuilder(context);
            // The future target is kept so Glide can release the background with clear once it is
            // no longer drawn from.
            FutureTarget<Bitmap> futureTarget = requestBuilder.submit();
            Bitmap background = futureTarget.get();

            EncodeAndMux.ProgressCallback progressCallback = this.progressCallback;
            if (saveVideo) {
                // Every video save overwrites the same cache file.
                File target = new File(UtilsCommon.getCacheDir(context), "clip.mp4");
                EncodeAndMux clipEnc = new EncodeAndMux();
                clipEnc.encodeClip(painter, 0, background, target.getAbsolutePath(), null, progressCallback);

                Glide.with(fragment).clear(futureTarget);

                out = Uri.fromFile(target);
                if (Settings.isNeedDrawInfo(context)) {
                    reportDrawInfo(context, fragment.mResultDraw, out);
                }

                return out;
            } else {
                // For photo saves, reporting draw info still needs a clip, so one is encoded only
                // for that purpose. Its failures are printed and ignored so the JPEG is still
                // written.
                if (Settings.isNeedDrawInfo(context)) {
                    try {
                        File target = new File(UtilsCommon.getCacheDir(context), "clip.mp4");
                        new EncodeAndMux().encodeClip(painter, 0, background, target.getAbsolutePath(), null, progressCallback);
                        reportDrawInfo(context, fragment.mResultDraw, Uri.fromFile(target));
                    } catch (Throwable w) {
                        w.printStackTrace();
                    }
                }

                RectF cropRect = null;
                if (painter.useAltMatrix) {
                    cropRect = painter.cropRect;
                }

                final int backgroundWidth = background.getWidth();
                final int backgroundHeight = background.getHeight();
                // Example: a 1000x800 background with cropRect width 0.5 and height 0.5 gives a
                // 500x400 output bitmap.
                final int width = cropRect == null ? backgroundWidth : (int) (backgroundWidth * cropRect.width());
                final int height = cropRect == null ? backgroundHeight : (int) (backgroundHeight * cropRect.height());
                // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving the bitmap's
                // memory on low-memory devices.
                final Bitmap.Config config = UtilsCommon.isLowMemory(context, false) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
                Bitmap bitmap = Bitmap.createBitmap(width, height, config);
                Canvas canvas = new Canvas(bitmap);
                RectF rect = new RectF(0, 0, backgroundWidth, backgroundHeight);
                if (cropRect != null) {
                    // With cropRect left 0.1 and top 0.2, the rect moves by (-100, -160), so the
                    // crop's top-left corner lands at the canvas origin. Anything outside the
                    // bitmap is clipped.
                    rect.offset(-backgroundWidth * cropRect.left, -backgroundHeight * cropRect.top);
                }
                canvas.drawBitmap(background, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));

                Glide.with(fragment).clear(futureTarget);

                {
                    Matrix clipMatrix = new Matrix();
                    // Scale is applied before translate, so a point (x, y) maps to (x*1000 - 100,
                    // y*800 - 160) in the example, and (0.1, 0.2) lands at (0, 0), matching the
                    // background.
                    clipMatrix.postScale(rect.width(), rect.height());
                    clipMatrix.postTranslate(rect.left, rect.top);
                    painter.drawSticker(canvas, clipMatrix, clipMatrix);
                }

                FileOutputStream fileOutputStream = null;
                try {
                    File dst = new File(UtilsCommon.getCacheDir(context), "clip.jpg");
                    fileOutputStream = new FileOutputStream(dst);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    out = Uri.fromFile(dst);
                    return out;
                } catch (Throwable throwable) {
                    // Rethrown to the outer catch, which records it in error. The finally block
                    // still closes the stream and recycles the bitmap on both paths.
                    throw throwable;
                } finally {
                    UtilsCommon.closeSilently(fileOutputStream);
                    bitmap.recycle();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            error = throwable;
            return null;
        }
    }

    @Override
    public final void onPostExecute(Uri uri) {
        ResultDrawFragment fragment = fragmentRef.get();
        if (fragment == null || UtilsCommon.isDead(fragment)) {
            return;
        }
        final Throwable e = error;
        // Clears the progress limit set during encoding, then redraws the view.
        fragment.mCurrentPainter.visibleLimit = null;
        fragment.collageView.invalidate();
        if (!UtilsCommon.isEmptyUri(uri)) {
            if (saveVideo) {
                fragment.mSavedVideoUriString = uri.toString();
            } else {
                fragment.mSavedPhotoUriString = uri.toString();
            }

            // Opens sharing only after the matching saved-URI field is set.
            fragment.openShareScreen(saveVideo);
        } else {
            if (e != null) {
                ErrorLocalization.logAndShowError(fragment.requireContext(), ResultDrawFragment.logTag, e);
            }
        }
        // Reached on success, on failure and on a null result alike.
        fragment.setLockFrameVisible(1, false);
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
        ResultDrawFragment fragment = fragmentRef.get();
        if (fragment == null || UtilsCommon.isDead(fragment) || UtilsCommon.isEmptyArray(values)) {
            return;
        }
        // Each encoder progress value becomes the painter's visibleLimit, and the collage view is
        // redrawn to reflect it.
        fragment.mCurrentPainter.visibleLimit = Integer.valueOf(values[0]);
        fragment.collageView.invalidate();
    }
}
