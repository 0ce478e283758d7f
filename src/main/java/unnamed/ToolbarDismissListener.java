/*
 * Dialog dismiss listener for two toolbar activities, with mode choosing which one. Mode 0 treats
 * the activity as AboutActivity and resets its next-activity lock. Any other mode treats it as
 * NewPhotoChooserActivity and shows the help icon again, unless the activity is finishing.
 */
package unnamed;

import android.content.DialogInterface;

import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ToolbarDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final ToolbarActivity activity;

    public ToolbarDismissListener(ToolbarActivity toolbarActivity, int mode) {
        this.mode = mode;
        this.activity = toolbarActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        ToolbarActivity toolbarActivity = this.activity;
        switch (this.mode) {
            case 0:
                // The stored activity must match the mode, because each branch casts it and a
                // mismatch throws ClassCastException.
                BaseActivity aboutActivity = (AboutActivity) toolbarActivity;
                // Clears the next-activity lock time so the next tap after dismissal is
                // accepted.
                aboutActivity.getNextActivityLock().setLastLockTime(0);
                return;
            default:
                NewPhotoChooserActivity newPhotoChooserActivity = (NewPhotoChooserActivity) toolbarActivity;
                newPhotoChooserActivity.getClass();
                if (!UtilsCommon.isActivityFinishing(newPhotoChooserActivity)) {
                    newPhotoChooserActivity.setHelpIconVisible(true);
                    return;
                }
                return;
        }
    }
}
