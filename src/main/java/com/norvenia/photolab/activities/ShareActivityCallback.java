/*
 * Serves ShareActivity in two ways: onResult gets the Throwable from a background task, and
 * onActivityResult gets the outcome of a storage permission request.
 */
package com.norvenia.photolab.activities;

import androidx.activity.result.ActivityResultCallback;

import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.PermissionHelper;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public final class ShareActivityCallback implements KtUtils.OnPostExecute, ActivityResultCallback<Map<String, Boolean>> {

    public final ShareActivity activity;

    public ShareActivityCallback(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
        Throwable error = (Throwable) result;
        ShareActivity caller = this.activity;
        if (error != null) {
            // A session id of -1 means there is no input session to report to. The error is posted
            // as sticky, so an EventBus subscriber that registers later still receives it.
            if (caller.mInputSessionId != -1) {
                EventBus.getDefault().postSticky(new ProcessingErrorEvent(caller.mInputSessionId, error));
            }
            // The activity finishes only on error; a null result does nothing.
            caller.finish();
        }
    }

    @Override
    public void onActivityResult(Map<String, Boolean> isGranted) {
        ShareActivity caller = this.activity;
        // Share loading is retried only when storage access is granted, using the
        // mSecondSaveToDevice flag. A denial leaves the screen unchanged.
        if (PermissionHelper.Companion.isStorageGranted(isGranted)) {
            caller.setShareLoading(caller.mSecondSaveToDevice, false);
        }
    }
}
