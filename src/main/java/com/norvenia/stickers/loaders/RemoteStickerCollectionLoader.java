/*
 * Downloads each sticker Uri from the load_uris extra to its local file, skipping local copies
 * whose MD5 matches the server ETag. The load returns a Result tagged with selected_uri that
 * carries the error that ended it, if any. Sticky StickLoadProgressEvent posts report progress
 * around each Uri. The canceled flag, set by onCanceled and cleared on start, is checked together
 * with isReset between steps. After the download loop,
 * StickerCollectionSource.syncLoadedState(true) runs even when the loop failed.
 */
package com.norvenia.stickers.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.events.StickLoadProgressEvent;
import com.norvenia.stickers.utils.ETagHelper;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class RemoteStickerCollectionLoader extends BasicCoroutineLoader {
    /**
     * Must be non-null whenever a load runs with network available.
     */
    public ArrayList<Uri> uris;
    public Uri selectedUri;
    /**
     * Set by onCanceled and read between steps by the background loop; onStartLoading clears it
     * after forcing the new load.
     */
    public boolean canceled = false;
    public Result result;

    public RemoteStickerCollectionLoader(Context context, Bundle extras) {
        super(context);
        if (extras != null) {
            uris = extras.getParcelableArrayList("load_uris");
            selectedUri = extras.getParcelable("selected_uri");
        }
    }

    /**
     * Re-delivers a cached result, forces a load if content changed or nothing is cached, then
     * clears canceled so an earlier cancellation does not stop the new load.
     */
    @Override
    public void onStartLoading() {
        super.onStartLoading();
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
        canceled = false;
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();
        onStopLoading();

        if (result != null) {
            result = null;
        }
    }

    /**
     * Drops results after reset; otherwise caches the result and forwards it only while started.
     */
    @Override
    public void deliverResult(Object data) {
        Result cursor = (Result) data;
        if (isReset()) {
            return;
        }
        result = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

    }

    @Override
    public Result loadInBackground() {
        Context context = getContext();

        Result result = new Result(selectedUri);

        // With no network, the load returns at once with NoInternetException, before any progress
        // event or sync.
        if (!UtilsCommon.isOnline(context)) {
            result.error = new PrepareImageLoader.NoInternetException();
            return result;
        }

        try {
            // With three Uris and none skipped, the events run (3,0), (3,1), then (3,1), (3,2),
            // then (3,2), (3,3); a Uri skipped by continue posts only its first event.
            for (int i = 0; i < uris.size(); i++) {
                if (canceled || isReset()) {
                    result.error = new InterruptedException();
                    break;
                }
                // report progress
                EventBus.getDefault().postSticky(new StickLoadProgressEvent(uris.size(), i));
                Uri uri = uris.get(i);
                File localFile = UriHelper.getStickerFile(context, uri);
                // Uris that are not sticker Uris are neither downloaded nor treated as errors, and
                // they still post both progress events.
                if (UriHelper.isStickerUri(uri)) {
                    if (!UtilsCommon.isOnline(context)) {
                        result.error = new PrepareImageLoader.NoInternetException();
                        break;
                    }
                    Uri cloudUri = UriHelper.toCloudUri(uri);
                    InputStream inputStream = null;
                    // A local copy over 1000 bytes is compared with the server ETag, with quotes
                    // stripped and case ignored; a match skips the download, and a null MD5 skips
                    // the Uri outright.
                    if (localFile.exists() && localFile.length() > 1000) {
                        String md5 = ETagHelper.md5File(localFile);
                        if (md5 == null) {
                            continue;
                        }
                        String remoteETag = null;
                        HttpURLConnection urlConnection = null;
                        try {
                            URL url = new URL(cloudUri.toString());
                            // Check etag if there is local copy
                            urlConnection = (HttpURLConnection) url.openConnection();
                            remoteETag = urlConnection.getHeaderField("ETag");
                            remoteETag = remoteETag.replace("\"", "");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            UtilsCommon.disconnectSilently(urlConnection);
                        }
                        if (remoteETag != null && remoteETag.equalsIgnoreCase(md5)) {
                            Log.i("StickerGroupLoader", "ETag equals md5 of local file, skipping: " + cloudUri);
                            continue;
                        }
                    }
                    // Download errors are not caught per Uri: they reach the outer catch, end the
                    // loop and become result.error.
                    URL url = new URL(cloudUri.toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        inputStream = urlConnection.getInputStream();
                        UtilsCommon.copyToFile(new BufferedInputStream(inputStream, 8 * 1024), localFile);
                    } finally {
                        // Stream and connection are released even when the copy fails.
                        UtilsCommon.closeSilently(inputStream);
                        UtilsCommon.disconnectSilently(urlConnection);
                    }
                }
                if (canceled || isReset()) {
                    result.error = new InterruptedException();
                    break;
                }
                // report progress
                EventBus.getDefault().postSticky(new StickLoadProgressEvent(uris.size(),i + 1));
            }
        } catch (Throwable e) {
            Log.e("StickerGroupLoader", "Error: ", e);
            result.error = e;
        } finally {
            // Runs whether the loop finished, broke out or threw.
            new StickerCollectionSource(getContext()).syncLoadedState(true);
        }

        return result;
    }

    /**
     * Only sets the flag, so the current download finishes and the loop stops at its next check
     * with InterruptedException.
     */
    @Override
    public void onCanceled(Object data) {
        canceled = true;
    }

    /**
     * uri echoes the selected_uri extra; error stays null when every Uri was handled.
     */
    public static class Result {
        public final Uri uri;
        public Throwable error;

        public Result(Uri uri) {
            this.uri = uri;
        }

    }
}
