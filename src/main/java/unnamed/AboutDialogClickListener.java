/*
 * Handles a button click in a dialog shown by AboutActivity, and the constructor's mode chooses
 * the action. Mode 0 starts an asynchronous task named "saveLogs" and sends its result to a
 * callback bound to the activity. Any other mode tries to send a feedback email and, if that call
 * returns true, updates the activity's lock time.
 */
package unnamed;

import android.content.DialogInterface;

import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public final class AboutDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AboutActivity activity;

    public AboutDialogClickListener(AboutActivity aboutActivity, int mode) {
        this.mode = mode;
        this.activity = aboutActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AboutActivity aboutActivity = this.activity;
        switch (this.mode) {
            case 0:
                aboutActivity.getClass();
                // Nothing starts once the activity is finishing, so a click on a closing screen is
                // dropped.
                if (!UtilsCommon.isActivityFinishing(aboutActivity)) {
                    // The task gets the application context, while the callback gets the activity
                    // itself.
                    KtUtils.Companion.executeAsync("saveLogs", aboutActivity, new DiagnosticsOrResultTask(aboutActivity.getApplicationContext(), 0), new AboutResultCallback(aboutActivity));
                    return;
                }
                return;
            default:
                aboutActivity.getClass();
                // sendFeedbackEmail is skipped on a finishing activity. updateLockTime runs only
                // when it returns true.
                if (!UtilsCommon.isActivityFinishing(aboutActivity) && AboutActivity.sendFeedbackEmail(aboutActivity, null)) {
                    aboutActivity.updateLockTime();
                    return;
                }
                return;
        }
    }
}
