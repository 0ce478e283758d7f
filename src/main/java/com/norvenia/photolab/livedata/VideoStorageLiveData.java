/*
 * Reports whether the video permission is granted and shares one lazily created instance. It sets
 * true at once when active with the permission. Without it, the instance watches
 * PermissionHelper.videoStorageUri and re-checks the permission once, on the first change.
 */
package com.norvenia.photolab.livedata;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import androidx.lifecycle.LiveData;

import com.norvenia.photolab.utils.PermissionHelper;

public class VideoStorageLiveData extends LiveData<Boolean> {
    public static volatile VideoStorageLiveData instance;

    public final Context context;

    public VideoStorageLiveData(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock, and the second
     * check inside the lock stops two threads from both creating an instance. Only the first
     * caller's context is used, and only its application context is kept.
     */
    public static VideoStorageLiveData getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (VideoStorageLiveData.class) {
            if (instance != null) {
                return instance;
            }
            instance = new VideoStorageLiveData(context);
            return instance;
        }
    }

    /**
     * The Handler binds to the creating thread's looper, and onChange calls setValue there, so the
     * instance is expected to be created on the main thread.
     */
    public final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public final boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public final void onChange(boolean selfChange) {
            // The observer removes itself before checking, so it reports once per registration
            // even if the result is still false.
            context.getContentResolver().unregisterContentObserver(contentObserver);
            boolean result = PermissionHelper.Companion.hasVideoPermission(context);
            setValue(result);
        }
    };

    @Override
    public final void onActive() {
        if (PermissionHelper.Companion.hasVideoPermission(context)) {
            setValue(true);
        } else {
            context.getContentResolver().registerContentObserver(PermissionHelper.videoStorageUri, true, contentObserver);
        }
    }

    @Override
    public final void onInactive() {
        // Unregistering an observer that was never registered, such as after activation with the
        // permission already granted, is handled by the content resolver.
        context.getContentResolver().unregisterContentObserver(contentObserver);
    }
}
