/*
 * Renders a sticker collage into an image file on the service's worker thread and reports the
 * outcome through sticky EventBus events. onHandleIntent reads the output path, size strategy and
 * collage bundle from the intent and calls process. process builds the collage layout, turns each
 * sticker bundle into a drawable through createStickerDrawables and hands them to ProcessorWrapper
 * for rendering. A ProgressCallback carries the outcome from process to the event bus. When
 * processing ends in InterruptedException, the partly written file is deleted and no event is
 * posted.
 */
package com.norvenia.stickers.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.norvenia.stickers.controls.CroppedImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.events.ResultErrorEvent;
import com.norvenia.stickers.events.ResultEvent;
import com.norvenia.stickers.events.ResultProgressEvent;
import com.norvenia.stickers.frames.CollageFrame;
import com.norvenia.stickers.frames.FrameSource;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TargetSizeStrategy;
import com.norvenia.stickers.processor.ProcessorWrapper;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.PicassoHelper;
import com.norvenia.stickers.utils.TileDrawable;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ResultProcessorService extends InterruptibleIntentService {

    public static final String TAG = "ResultProcessor";
    public static final int DEFAULT_ID = 0;

    private static final String PATH = "com.norvenia.stickers.service.ResultProcessorService.path";
    private static final String TARGET_SIZE_STRATEGY = "com.norvenia.stickers.service.ResultProcessorService.target_size_strategy";

    /**
     * Blocks the calling thread until rendering finishes, and reports the outcome only through
     * callback, never by throwing.
     */
    public static void process(Context context, Bundle collageData, String path, TargetSizeStrategy targetSizeStrategy, ProgressCallback callback) {
        final Collage collage = new Collage();
        try {
            Utils.checkCurrentThreadInterrupted();

            // The same size cap is used both to pick the layout and by the renderer.
            final int displaySize = UtilsCommon.getMaxImageSize(context, false);
            final Uri imageUri = collageData.getParcelable("image_uri");
            collage.setLayout(targetSizeStrategy.getLayout(context, imageUri, displaySize));
            collage.setBackgroundUri(imageUri);

            ArrayList<StickerDrawable> drawables = createStickerDrawables(context, collageData, collage);

            // The timer starts after the sticker drawables are built, so the tracked time covers
            // rendering, the completion callback and reading the result size.
            long timestamp = System.currentTimeMillis();

            ProcessorWrapper.processCollage(context, displaySize, path, collage, callback, drawables);

            collage.setResultPath(path);
            // A positive create time is advanced with increaseTime; otherwise the current time is
            // recorded as the create time.
            if (collage.getCreateTime() > 0) {
                collage.increaseTime();
            } else {
                collage.setCreateTime(System.currentTimeMillis());
            }

            // Completion is reported before analytics, so a slow or failing size read cannot delay
            // or change the result events.
            callback.onComplete(path);

            try {
                Size imageSize = BitmapUtils.getImageSizeFromFile(path);
                // Example: a 4000 x 3000 result gives 12000000 / 1000000 = 12.0, which is
                // formatted as "12.0 MP".
                float megapixels = (imageSize.getHeight() * imageSize.getWidth()) / 1000000f;
                String megapixelsStr = String.format(Locale.US, "%.1f MP", megapixels);
                AnalyticsHelper.trackProcessingTime(System.currentTimeMillis() - timestamp, context, megapixelsStr);
            } catch (Exception ignored) {
            }
        } catch (InterruptedException ignored) {
            // Drop the partially written result
            new File(path).delete();
        } catch (Throwable e) {
            // Any other failure lands here, including the RuntimeException the loader throws with
            // the failing sticker key as its message.
            e.printStackTrace();
            callback.onError(e);
        }
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // The base class queues a null intent unchanged, so the handler must check for it.
        if (intent == null) {
            Log.wtf(TAG, "intent is null");
            return;
        }
        UtilsCommon.prepareIntent(this, intent);

        String path = intent.getStringExtra(PATH);
        Bundle args = intent.getExtras();
        TargetSizeStrategy targetSizeStrategy;
        // Intents without a strategy fall back to TargetSizeStrategy.DEFAULT.
        if(args.containsKey(TARGET_SIZE_STRATEGY)) {
            targetSizeStrategy = args.getParcelable(TARGET_SIZE_STRATEGY);
        } else {
            targetSizeStrategy = TargetSizeStrategy.DEFAULT;
        }

        // A missing or empty output path posts a sticky error event and skips rendering entirely.
        if (path == null || path.length() <= 0) {
            Log.e(TAG, "Process failed: path=" + path);
            EventBus.getDefault().postSticky(new ResultErrorEvent());
            return;
        }
        Bundle collageExtra = args.getBundle("EXTRA_COLLAGE");

        process(getApplicationContext(), collageExtra, path, targetSizeStrategy, new ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                // Sticky events stay on the bus, so a subscriber that registers later still
                // receives the latest state.
                EventBus.getDefault().postSticky(new ResultProgressEvent());
            }

            @Override
            public void onComplete(String path) {
                // The sticky progress event is removed first, so a subscriber that registers later
                // sees only the result and not stale progress.
                EventBus.getDefault().removeStickyEvent(ResultProgressEvent.class);
                EventBus.getDefault().postSticky(new ResultEvent());
            }

            @Override
            public void onError(Throwable err) {
                EventBus.getDefault().postSticky(new ResultErrorEvent());
            }
        });
    }

    /**
     * Makes two passes over the sticker bundles: the first counts bitmap-backed stickers to size a
     * shared loader, and the second builds the drawables. It also sets the collage frame, the clip
     * parameters and the image adjustment on the collage.
     */
    public static ArrayList<StickerDrawable> createStickerDrawables(final Context context, Bundle collageData, Collage collage) throws InterruptedException {

        final int maxSize = UtilsCommon.getMaxImageSize(context, false);
        ArrayList<Bundle> stickers = collageData.getParcelableArrayList("stickers");

        int bmpCount = 0;
        if (stickers != null) {
            for (Bundle stickerBundle : stickers) {
                // A bundle whose kind cannot be read is left out of the count only; the second
                // pass still tries to build it.
                try {
                    StickerKind kind = stickerBundle.getParcelable(StickerKind.EXTRA);
                    if (kind == StickerKind.Image || kind == StickerKind.MutableClipImage
                            || kind == StickerKind.CroppedImage || kind == StickerKind.Watermark) {
                        bmpCount++;
                    }
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        // Synchronous loader for bitmap stickers, sized to share the result's size budget
        IAsyncImageLoader snap;
        // With no bitmap-backed stickers the loader is null, and that null is passed on to the
        // frame and to every StickerDrawable.create call.
        if(bmpCount > 0) {
            // Example: with maxSide 2400 and computeMaxDimension returning 1000, amount =
            // min(3840, max(1200, 1000)) = 1200 pixels.
            int amount = Math.min(3840, Math.max(DisplayDimension.maxSide / 2, BitmapUtils.computeMaxDimension(maxSize, bmpCount)));
            snap = new IAsyncImageLoader() {

                @Override
                public void load(Uri key, StickerDrawable sticker, OnLoaded boltsLoader) {
                    // Watermark stickers flagged as no-watermark get no bitmap at all; the second
                    // pass also drops them from the drawable list.
                    if (sticker instanceof WatermarkStickerDrawable) {
                        WatermarkStickerDrawable wsd = (WatermarkStickerDrawable) sticker;
                        if (wsd.isNoWatermark()) {
                            return;
                        }
                        try {
                            Uri uri = UriHelper.resolveStickerUri(context, key);
                            // submit().get() blocks the worker thread until Glide finishes
                            // decoding, so the result is ready before load returns.
                            Bitmap bitmap = Glide.with(context).asBitmap().load(uri).submit().get();
                            boltsLoader.onBitmapLoaded(key, bitmap);
                        } catch (Exception e) {
                            // Load failures other than interruption abort the render through
                            // process's Throwable handler.
                            if (!(e instanceof InterruptedException)) {
                                e.printStackTrace();
                                throw new RuntimeException(key.toString());
                            }
                            // Interruption is swallowed, but the thread's interrupt flag is set
                            // again so later interruption checks on this thread can still see it.
                            Thread.currentThread().interrupt();
                        }
                    } else if (UriHelper.isPatternUri(key) || UriHelper.isColorUri(key)) {
                        try {
                            // Pattern and color keys are built as tile drawables sized to
                            // Layout.FACEBOOK rather than fetched as bitmaps.
                            boltsLoader.onDrawableLoaded(TileDrawable.createSizedDrawable(context, key, Layout.FACEBOOK), key);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new RuntimeException(key.toString());
                        }
                    } else if(FrameSource.isFrameAssetUri(key)) {
                        try {
                            // Frame assets are loaded by their raw key, without resolving the URI
                            // and without the amount size cap.
                            Bitmap bitmap = Glide.with(context).asBitmap().load(key).submit().get();
                            boltsLoader.onBitmapLoading(key, bitmap);
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();
                        } catch (Exception e) {
                            if (!(e instanceof InterruptedException)) {
                                e.printStackTrace();
                                throw new RuntimeException(key.toString());
                            }
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        try {
                            Uri uri = UriHelper.resolveStickerUri(context, key);
                            // All other stickers are resolved to a loadable URI and decoded
                            // through PicassoHelper, capped at amount pixels.
                            Bitmap bitmap = PicassoHelper.loadBitmap(context, uri, amount);
                            boltsLoader.onBitmapLoaded(key, bitmap);
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();
                        } catch (Exception e) {
                            if (!(e instanceof InterruptedException)) {
                                e.printStackTrace();
                                throw new RuntimeException(key.toString());
                            }
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            };
        } else {
            snap = null;
        }

        if(collageData.containsKey("collage_frame")) {
            String frameName = collageData.getString("collage_frame");
            CollageFrame frame = new CollageFrame(context, frameName, snap);
            float scrollPos = collageData.getFloat("collage_frame_adjust");
            // A stored value equal to Float.MIN_VALUE is read as "no adjustment" and centers the
            // frame at 0.5.
            frame.ratio = scrollPos == Float.MIN_VALUE ? 0.5f : scrollPos;
            collage.setCollageFrame(frame);
        }

        ClipParams clipParams;
        // A single ClipParams instance is shared by the layout and by every sticker that has a
        // clip.
        if (collageData.containsKey("clip_params")) {
            clipParams = collageData.getParcelable("clip_params");
        } else {
            clipParams = new ClipParams();
        }

        collage.setImageAdjustment(collageData.getFloat("image_adjust"));
        collage.getLayout().setClipParams(clipParams);

        ArrayList<StickerDrawable> drawables = new ArrayList<>();
        if (stickers != null) {
            for (Bundle stickerBundle : stickers) {
                Utils.checkCurrentThreadInterrupted();

                StickerDrawable drawable = StickerDrawable.create(context, stickerBundle, snap);
                if (drawable instanceof WatermarkStickerDrawable) {
                    if (((WatermarkStickerDrawable) drawable).isNoWatermark()) continue;
                }
                drawable.hasFocusBorder = false;

                if (drawable.hasClip()) {
                    drawable.clip.setClipParams(clipParams);
                }

                // Cropped images go first, below the other stickers
                if (drawable instanceof CroppedImageStickerDrawable) {
                    // Inserting at index 0 reverses the order of cropped images among themselves:
                    // the bundles [A cropped, B, C cropped] give the list [C, A, B].
                    drawables.add(0, drawable);
                } else {
                    drawables.add(drawable);
                }
            }
        }

        Utils.checkCurrentThreadInterrupted();
        return drawables;
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

}
