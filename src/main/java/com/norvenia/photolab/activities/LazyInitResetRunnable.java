/*
 * A deferred task that calls resetLazyInit on the chooser activity when run. It skips the call if
 * the activity is reported destroyed by then, since the run may come after the screen has closed.
 */
package com.norvenia.photolab.activities;

import com.norvenia.stickers.utils.UtilsCommon;

class LazyInitResetRunnable implements Runnable {
    public final NewPhotoChooserActivity activity;

    public LazyInitResetRunnable(NewPhotoChooserActivity newPhotoChooserActivity) {
        this.activity = newPhotoChooserActivity;
    }

    @Override
    public final void run() {
        NewPhotoChooserActivity activity = this.activity;
        activity.getClass();
        if (UtilsCommon.isDestroyed(activity)) {
            return;
        }
        activity.resetLazyInit();
    }
}
