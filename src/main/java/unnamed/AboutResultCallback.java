/*
 * Bridges two asynchronous results back into the About screen through one object bound to the
 * activity. An activity result carrying a Boolean opens the delete-user dialog when it is true. A
 * background task's Uri result is passed to sendFeedbackEmail.
 */
package unnamed;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.fragments.DeleteUserDialogFragment;
import com.norvenia.photolab.utils.KtUtils;

public final class AboutResultCallback implements ActivityResultCallback, KtUtils.OnPostExecute {
    public final AboutActivity activity;

    public AboutResultCallback(AboutActivity aboutActivity) {
        this.activity = aboutActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        // The cast and unboxing expect a non-null Boolean; a null result would throw
        // NullPointerException at booleanValue, and false does nothing.
        Boolean bool = (Boolean) obj;
        AboutActivity aboutActivity = this.activity;
        aboutActivity.getClass();
        if (bool.booleanValue()) {
            DeleteUserDialogFragment.show(aboutActivity, null);
        }
    }

    @Override // com.norvenia.photolab.utils.KtUtils.OnPostExecute
    public final void onResult(Object obj) {
        // The Uri is passed on as received, without checks, so a null result reaches
        // sendFeedbackEmail as null.
        Uri uri = (Uri) obj;
        AboutActivity aboutActivity = this.activity;
        aboutActivity.getClass();
        // The lock time is renewed only when sendFeedbackEmail reports success.
        if (AboutActivity.sendFeedbackEmail(aboutActivity, uri)) {
            aboutActivity.updateLockTime();
        }
    }
}
