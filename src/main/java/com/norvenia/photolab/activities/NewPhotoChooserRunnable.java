/*
 * Runs one of three deferred tasks on NewPhotoChooserActivity, chosen by the mode set at
 * construction. One task saves the current composition to history, and the other two adjust the
 * app bar position. The app bar branches return early once the activity is destroyed, and the
 * history save has no such check.
 */
package com.norvenia.photolab.activities;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.CustomBehavior;
import com.norvenia.photolab.db.HistorySource;
import com.norvenia.stickers.utils.UtilsCommon;

public final class NewPhotoChooserRunnable implements Runnable {

    /**
     * Modes 0 and 1 have their own cases, and any other value runs the middle-position branch.
     */
    public final int mode;

    public final NewPhotoChooserActivity activity;

    public NewPhotoChooserRunnable(NewPhotoChooserActivity newPhotoChooserActivity, int i) {
        this.mode = i;
        this.activity = newPhotoChooserActivity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // This runs without a destroyed check, so the composition is handed to
                // HistorySource even after the activity is gone.
                HistorySource.putAsync(activity, activity.composition);
                break;
            case 1:
                NewPhotoChooserActivity activity = this.activity;
                activity.getClass();
                if (!UtilsCommon.isDestroyed(activity)) {
                    // In camera mode the app bar collapses with animation. Otherwise
                    // goMiddlePositionIfExpanded decides whether to move it.
                    if (activity.mInCamera) {
                        activity.appBarLayout.setExpanded(false, true);
                    } else {
                        activity.goMiddlePositionIfExpanded();
                    }
                }
                break;
            default:
                NewPhotoChooserActivity activity2 = this.activity;
                activity2.getClass();
                if (!UtilsCommon.isDestroyed(activity2)) {
                    // Only a CustomBehavior on the app bar's layout params offers the middle
                    // position. Any other behavior, or none, leaves the bar unchanged.
                    CoordinatorLayout.Behavior appBarLayoutBehavior = ((CoordinatorLayout.LayoutParams) activity2.appBarLayout.getLayoutParams()).getBehavior();
                    if (appBarLayoutBehavior instanceof CustomBehavior) {
                        CustomBehavior customBehavior = (CustomBehavior) appBarLayoutBehavior;
                        // Moves to the middle only from a partial position, never from fully
                        // expanded or collapsed. Without permissions it moves only for
                        // a pro combo.
                        if (!customBehavior.isExpanded() && !customBehavior.isCollapsed(activity2.appBarLayout) && (!activity2.mNoPermissions || activity2.proCombo)) {
                            customBehavior.goMiddlePosition(activity2.appBarCoordinator, activity2.appBarLayout, 0);
                        }
                    }
                }
                break;
        }
    }
}
