/*
 * Runs a deferred ShareActivity step. Kind 0 ends the share loading state with
 * setShareLoading(false, true), and any other kind passes a new RewardedEvent to handle(). Both
 * steps are skipped for a destroyed activity.
 */
package unnamed;

import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ShareActivityRunnable implements Runnable {
    public final int kind;
    public final ShareActivity activity;

    public ShareActivityRunnable(ShareActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 : {
                // The check happens at run time because the activity may be destroyed between
                // posting and running.
                if (!UtilsCommon.isDestroyed(activity)) {
                    activity.setShareLoading(false, true);
                }
                break;
            }
            default: {
                if (!UtilsCommon.isDestroyed(activity)) {
                    activity.handle(new RewardedEvent());
                }
                break;
            }
        }
    }
}
