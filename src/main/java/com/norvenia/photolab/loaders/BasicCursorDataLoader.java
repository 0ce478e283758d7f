/*
 * Base for loaders that query a cursor in the background, turn it into data through the subclass's
 * convertCursor and keep that data for later starts. After each query, the cursor's notification
 * uri is watched with a ForceLoadContentObserver, so a change there reloads. The observer is
 * dropped on reset, on cancel and when a result arrives after reset. contentResolver both holds
 * the resolver and marks whether the observer may be registered, and it is changed only under
 * mObserver's lock.
 */
package com.norvenia.photolab.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norvenia.stickers.loaders.BasicCoroutineLoader;
import com.norvenia.stickers.utils.UtilsCommon;

// Queries a cursor, converts it to data and reloads when the cursor's notification uri is changed
abstract class BasicCursorDataLoader<D> extends BasicCoroutineLoader<D> {
    public final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    public ContentResolver contentResolver;
    public D data;

    public BasicCursorDataLoader(Context context) {
        super(context);
    }

    /**
     * The unlocked null check is a quick exit; the check inside the lock guards against a
     * concurrent unregister.
     */
    public final void unregisterObserver() {
        if (contentResolver == null) {
            return;
        }
        synchronized (mObserver) {
            if (contentResolver != null) {
                contentResolver.unregisterContentObserver(mObserver);
                contentResolver = null;
            }
        }
    }

    /**
     * Unregistering first means the observer is never registered twice or left on the previous
     * cursor's uri.
     */
    public final void registerObserver(Cursor cursor) {
        synchronized (mObserver) {
            if (contentResolver == null) {
                contentResolver = getContext().getContentResolver();
            }
            contentResolver.unregisterContentObserver(mObserver);
        }
        final Uri uri = cursor.getNotificationUri();
        if (uri != null) {
            synchronized (mObserver) {
                // Re-checked because unregisterObserver may run between the two locked blocks, for
                // example after a reset during loading, in which case nothing is registered.
                if (contentResolver != null) {
                    contentResolver.registerContentObserver(uri, true, mObserver);
                }
            }
        }
    }

    public abstract Cursor queryCursor();

    public abstract D convertCursor(Cursor cursor);

    @Override
    public final D loadInBackground() {
        Cursor cursor = queryCursor();
        try {
            cursor.getCount(); // ensure the cursor window is filled
            registerObserver(cursor);
            return convertCursor(cursor);
        } finally {
            // The cursor is closed right after conversion, so convertCursor must copy out
            // everything it needs.
            UtilsCommon.closeCursor(cursor);
        }
    }

    @Override
    public final void deliverResult(D data) {
        if (isReset()) {
            // A result came in after the loader was reset
            unregisterObserver();
            return;
        }
        this.data = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public final void onStartLoading() {
        // Cached data is delivered again when no content change was flagged; with no data, or
        // after a change, a fresh load starts.
        if (data != null && !takeContentChanged()) {
            deliverResult(data);
        } else {
            forceLoad();
        }
    }

    @Override
    public final void onStopLoading() {
        cancelLoad();
    }

    @Override
    public final void onCanceled(D data) {
        unregisterObserver();
    }

    @Override
    public final void onReset() {
        super.onReset();

        onStopLoading();

        unregisterObserver();

        // Clearing the data makes the next start load again.
        this.data = null;
    }
}
