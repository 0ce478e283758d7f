package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;

/**
 * Runs one server request of the client C in the background and keeps its result D. The last
 * successful data stays available to the next load (getData), so subclasses can page on top of
 * it. A change notified on the given content uri reloads.
 */
public abstract class RetrofitLoader<D, C> extends AsyncTaskLoader<RetrofitLoader.Response<D>> {

    /**
     * Either the data of a finished load or the error that ended it.
     */
    public static class Response<D> {
        public final D data;
        public final Exception error;

        public Response(D data, Exception error) {
            this.data = data;
            this.error = error;
        }
    }

    /**
     * Creates the loader for RetrofitLoaderManager and receives its outcome.
     */
    public interface Callback<D> {
        RetrofitLoader<? extends D, ?> createLoader();

        void onSuccess(D data);

        void onFailure(Exception e);
    }

    public final C client;
    public final Uri contentUri;
    /**
     * Set to drop the kept data, so that the next load starts from scratch.
     */
    public volatile boolean clearCache;

    private volatile D data;
    private Response<D> lastResponse;
    private ContentObserver observer;

    public RetrofitLoader(Context context, C client, Uri contentUri) {
        super(context);
        this.client = client;
        this.contentUri = contentUri;
    }

    /**
     * Runs on a background thread; a thrown exception becomes the error of the response.
     */
    public abstract D loadData(C client) throws IOException;

    /**
     * The data of the last successful load, or null.
     */
    public final D getData() {
        return data;
    }

    /**
     * The result of the last successful load, the same as getData().
     */
    public final D getLastResult() {
        return data;
    }

    @Override
    public final Response<D> loadInBackground() {
        if (clearCache) {
            clearCache = false;
            data = null;
        }
        try {
            D result = loadData(client);
            data = result;
            return new Response<>(result, null);
        } catch (Exception e) {
            return new Response<>(null, e);
        }
    }

    @Override
    public void deliverResult(Response<D> response) {
        if (isReset()) {
            return;
        }
        lastResponse = response;
        if (isStarted()) {
            super.deliverResult(response);
        }
    }

    @Override
    public void onStartLoading() {
        if (contentUri != null && observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
            getContext().getContentResolver().registerContentObserver(contentUri, true, observer);
        }
        if (lastResponse != null) {
            deliverResult(lastResponse);
        }
        if (takeContentChanged() || lastResponse == null) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        onStopLoading();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        lastResponse = null;
        data = null;
    }
}
