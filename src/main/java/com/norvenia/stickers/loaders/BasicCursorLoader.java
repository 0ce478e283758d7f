/*
 * Generic cursor loader built on BasicCoroutineLoader. loadInBackground runs the subclass's
 * loadCursor(source), fills the cursor window and registers a ForceLoadContentObserver, so data
 * changes force a reload. deliverResult keeps the latest cursor and passes it on while started.
 * Replaced cursors, canceled results and cursors arriving after reset are unregistered and closed,
 * so each cursor the loader produces is closed by the loader.
 */
package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.Loader;

public abstract class BasicCursorLoader<T> extends BasicCoroutineLoader {

    /**
     * Passed unchanged to loadCursor on every background load.
     */
    public final T source;

    public Cursor cursor;
    /**
     * A single observer is registered on every cursor this loader produces; each close path
     * unregisters it first so a closed cursor cannot trigger reloads.
     */
    public final Loader<Cursor>.ForceLoadContentObserver observer;

    public BasicCursorLoader(Context context, T source) {
        super(context);
        this.source = source;
        observer = new ForceLoadContentObserver();
    }

    public abstract Cursor loadCursor(T source);

    /**
     * Re-delivers a cached cursor at once, then reloads only if a content change was flagged or
     * nothing is cached yet.
     */
    @Override
    public void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * A load that finished after cancellation still returned an open cursor, so it is released
     * here instead of being delivered.
     */
    @Override
    public void onCanceled(Object data) {
        Cursor cursor = (Cursor) data;
        if (cursor != null && !cursor.isClosed()) {
            cursor.unregisterContentObserver(observer);
            cursor.close();
        }
    }

    @Override
    public void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.unregisterContentObserver(observer);
            cursor.close();
        }
        cursor = null;
    }

    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (cursor != null) {
                cursor.unregisterContentObserver(observer);
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one has been handed on, and never when the
        // same cursor is delivered again, so receivers do not get a cursor closed under them.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.unregisterContentObserver(observer);
            oldCursor.close();
        }
    }

    /**
     * Entry point for the untyped base-class call; data must be a Cursor or null, or the cast
     * throws ClassCastException.
     */
    @Override
    public void deliverResult(Object data) {
        deliverResult((Cursor) data);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = loadCursor(source);
        if(cursor != null) {
            // Ensure the cursor window is filled
            cursor.getCount();
            // Registered before returning, so changes after the query reach the observer and force
            // a reload.
            cursor.registerContentObserver(observer);
        }
        return cursor;
    }
}
