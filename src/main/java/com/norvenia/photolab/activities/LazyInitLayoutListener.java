/*
 * Calls the chooser activity's resetLazyInit once, on the first global layout pass reported to
 * this listener. It then unregisters itself through CompatibilityHelper, using the activity's app
 * bar layout and the stored observer.
 */
package com.norvenia.photolab.activities;

import android.view.ViewTreeObserver;

import com.norvenia.photolab.utils.CompatibilityHelper;

class LazyInitLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final NewPhotoChooserActivity activity;
    public final ViewTreeObserver observer;

    public LazyInitLayoutListener(NewPhotoChooserActivity newPhotoChooserActivity, ViewTreeObserver viewTreeObserver) {
        this.activity = newPhotoChooserActivity;
        this.observer = viewTreeObserver;
    }

    @Override
    public final void onGlobalLayout() {
        NewPhotoChooserActivity activity = this.activity;
        activity.resetLazyInit();
        // Removing the listener keeps later layout passes from repeating the reset.
        CompatibilityHelper.removeLayoutListener(activity.appBarLayout, this.observer, this);
    }
}
