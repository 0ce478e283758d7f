/*
 * Connects a RetrofitLoader.Callback to the androidx LoaderManager. load registers a loader under
 * the given id and builds it through the callback's createLoader. Each Response it delivers goes
 * to either the failure handler or the success handler.
 */
package com.norvenia.photolab.loaders;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class RetrofitLoaderManager {

    public static <D> Loader<RetrofitLoader.Response<D>> load(
            @NonNull LoaderManager loaderManager, int loaderId, RetrofitLoader.Callback<D> callback)
    {
        // initLoader reuses a loader that already exists under loaderId, so onCreateLoader and
        // createLoader run only when no loader with that id is present.
        return loaderManager.initLoader(loaderId, Bundle.EMPTY, new LoaderManager.LoaderCallbacks<RetrofitLoader.Response<D>>() {
            @NonNull
            @Override
            public final Loader<RetrofitLoader.Response<D>> onCreateLoader(int id, Bundle args) {
                // The raw cast hands back whatever loader createLoader returns as the
                // Response-typed loader, and nothing checks this at runtime.
                return (Loader) callback.createLoader();
            }

            @Override
            public final void onLoadFinished(@NonNull Loader<RetrofitLoader.Response<D>> loader, RetrofitLoader.Response<D> response) {
                // An error takes precedence, so data is ignored whenever error is set, and
                // onSuccess receives data only when error is null.
                if(response.error != null) {
                    callback.onFailure(response.error);
                    response.error.printStackTrace();
                } else {
                    callback.onSuccess(response.data);
                }
            }

            @Override
            public final void onLoaderReset(@NonNull Loader<RetrofitLoader.Response<D>> loader) {}
        });
    }
}
