/*
 * For each Uri from the extras, loadInBackground creates a ReplacePicture that holds the image
 * size or an error, and asks Glide to preload the image. Built-in assets are measured by decoding
 * only their bounds, and Uris that resolve to android.resource are measured through BitmapUtils.
 * Other sticker Uris are measured from a local file, downloaded from the cloud Uri when it is
 * missing or small, but only when the locally_cached setting is disabled. The finished list is
 * cached in pictures, re-delivered on later starts and cleared on reset.
 */
package com.norvenia.stickers.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.PreloadTarget;
import com.bumptech.glide.util.Executors;
import com.norvenia.stickers.models.Retake;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import unnamed.TaskDispatchRunnable2;

public class PrepareImageLoader extends BasicCoroutineLoader {

    /**
     * Read from the load_uri extra; loadInBackground iterates it, so it must be non-null when a
     * load runs.
     */
    public ArrayList<Uri> uris;
    /**
     * Null means no result yet, which makes onStartLoading force a load.
     */
    public ArrayList<ReplacePicture> pictures;

    public PrepareImageLoader(FragmentActivity context, Bundle extras) {
        super(context);
        if (extras != null) {
            Retake.TargetType.fromInt(extras.getInt("EXTRA_TARGET_TYPE"));
            Retake.ActionType.fromInt(extras.getInt("EXTRA_ACTION_TYPE"));
            uris = extras.getParcelableArrayList("load_uri");
        }
    }

    @Override
    public void onStartLoading() {
        if (pictures != null && !isReset()) {
            deliverResult(pictures);
        }
        if (takeContentChanged() || pictures == null) {
            forceLoad();
        }
    }

    /**
     * Does not cancel a running load; its result is still cached by deliverResult and delivered on
     * the next start.
     */
    @Override
    public void onStopLoading() {
    }

    @Override
    public void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        pictures = null;
    }

    /**
     * After reset the result is dropped; otherwise it is cached even while stopped and forwarded
     * only while started.
     */
    @Override
    public void deliverResult(Object data) {
        ArrayList<ReplacePicture> list = (ArrayList<ReplacePicture>) data;
        if (isReset()) {
            return;
        }
        this.pictures = list;

        if (isStarted()) {
            super.deliverResult(list);
        }

    }

    @Override
    public ArrayList<ReplacePicture> loadInBackground() {
        ArrayList<ReplacePicture> list = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            // Each entry is added before its checks, so the returned list always includes the Uri
            // that failed.
            ReplacePicture rp = new ReplacePicture(uri);
            list.add(rp);
            // A non-sticker Uri ends the whole loop: with three Uris and the second one unknown,
            // the list holds two entries and the third Uri gets none.
            if (!UriHelper.isStickerUri(uri)) {
                rp.error = new IOException("Unknown uri");
                break;
            }
            if (uri != null && UriHelper.isBuiltInHost(uri.getHost())) {

                Context context = getContext();
                String assetUri = UriHelper.toAssetUri(uri).toString();
                InputStream stream = null;
                try {
                    String fileName = assetUri.replace("file:///android_asset/", "");
                    AssetManager mgr = context.getAssets();
                    stream = mgr.open(fileName);
                    // inJustDecodeBounds makes decodeStream fill only outWidth and outHeight,
                    // without allocating pixels.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);
                    rp.size = new Size(options.outWidth, options.outHeight);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    UtilsCommon.closeSilently(stream);
                }
                preloadImage(uri);
                continue;
            }
            Context context = getContext();
            Uri androidResUri = UriHelper.resolveStickerUri(context, uri);
            // Measurement failures for resource Uris are only logged, which leaves size null and
            // error unset.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(androidResUri.getScheme())) {
                try {
                    rp.size = BitmapUtils.getResourceImageSize(context, androidResUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                preloadImage(uri);
                continue;
            }

            // Unless the locally_cached setting is disabled, the remaining Uris get an Unknown uri
            // error and are skipped, but the loop continues.
            if (!StickSettings.isSettingDisabled(context, "locally_cached")) {
                rp.error = new IOException("Unknown uri");
                continue;
            }
            File localFile = UriHelper.getStickerFile(context, uri);
            try {
                // A file under 1000 bytes counts as missing and is downloaded again.
                if (!localFile.exists() || localFile.length() < 1000L) {
                    // Being offline ends the whole load: the current entry gets
                    // NoInternetException and the partial list is returned at once.
                    if (!UtilsCommon.isOnline(context)) {
                        rp.error = new NoInternetException();
                        return list;
                    }
                    Uri cloudUri = UriHelper.toCloudUri(uri);
                    URL url = new URL(cloudUri.toString());
                    InputStream inputStream = url.openStream();
                    UtilsCommon.copyToFile(new BufferedInputStream(inputStream, 8 * 1024), localFile);
                    // Only freshly downloaded files are preloaded here; an existing file of at
                    // least 1000 bytes is measured without a preload.
                    preloadImage(uri);
                }
                rp.size = BitmapUtils.getImageSizeFromFile(localFile.getAbsolutePath());
                // Zero or negative dimensions are treated like any download or decode failure and
                // go to the catch.
                if (rp.size.getHeight() <= 0 || rp.size.getWidth() <= 0) {
                    throw new Exception("DecodeBitmapSize is negative");
                }
            } catch (Throwable e) {
                // Remove the broken file in the background
                new Thread(new TaskDispatchRunnable2(new File[]{localFile}, 14), "VM-Storage.remv").start();
                // The error is stored on this entry only, and the loop moves on to the next Uri.
                rp.error = e;
            }
        }
        return list;
    }

    /**
     * Resolves the Uri the same way the size checks do, then starts a Glide preload; any failure
     * is logged and ignored, so preloading never changes the result.
     */
    public void preloadImage(Uri uri) {
        Uri resolvedUri = UriHelper.resolveStickerUri(getContext(), uri);
        try {
            RequestBuilder builder = Glide.with(getContext())
                    .load(resolvedUri);
            builder.preload();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Outcome for one Uri: size stays null when measuring failed or was skipped, and error can be
     * null at the same time, e.g. after a failed asset open.
     */
    public static class ReplacePicture {
        public final Uri uri;
        public Size size;
        public Throwable error;

        public ReplacePicture(Uri uri) {
            this.uri = uri;
        }

    }

    /**
     * Marks an entry that needed a download while offline; RemoteStickerCollectionLoader also
     * returns it.
     */
    public static class NoInternetException extends Exception {

    }
}
