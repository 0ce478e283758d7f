/*
 * Emits true when the image permission is granted. If the permission is already granted on
 * activation, it sets true at once. Otherwise it watches PermissionHelper.storageUri and re-checks
 * the permission on the first change.
 */
package com.norvenia.photolab.livedata;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import androidx.lifecycle.LiveData;

import com.norvenia.photolab.utils.PermissionHelper;

public class StorageLiveData extends LiveData<Boolean> {
    public static volatile StorageLiveData instance;

    public final Context context;

    public StorageLiveData(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A Handler built without arguments binds to the creating thread's looper, and onChange runs
     * there, which matters because setValue must be called on the main thread.
     */
    public final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public final boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public final void onChange(boolean selfChange) {
            // Unregistering first makes the observer one-shot. It sets the current permission
            // state once, which may be false, and listens again only on a later onActive.
            context.getContentResolver().unregisterContentObserver(contentObserver);
            setValue(PermissionHelper.Companion.hasImagePermission(context));
        }
    };

    @Override
    public final void onActive() {
        if (PermissionHelper.Companion.hasImagePermission(context)) {
            setValue(true);
        } else {
            context.getContentResolver().registerContentObserver(PermissionHelper.storageUri, true, contentObserver);
        }
    }

    @Override
    public final void onInactive() {
        context.getContentResolver().unregisterContentObserver(contentObserver);
    }
}
