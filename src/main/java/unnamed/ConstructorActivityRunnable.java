/*
 * Runs a deferred UI step on ConstructorActivity, chosen by kind: kind 0 decides whether to show
 * the start tutorial, and any other kind refreshes the activity state. Both steps do nothing once
 * the activity is destroyed, because the runnable may run after teardown.
 */
package unnamed;

import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.utils.web.WebComboBuilderUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ConstructorActivityRunnable implements Runnable {

    public final int kind;
    public final ConstructorActivity activity;

    public ConstructorActivityRunnable(ConstructorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 : {
                if (!UtilsCommon.isDestroyed(activity)) {
                    WebComboBuilderUtils.Data data = activity.getDeeplinkData();
                    // The tutorial is shown unless deeplink data exists and sets skipTutorial, so
                    // with null data the tutorial is shown.
                    activity.showStartTutorial(!(data != null && data.skipTutorial));
                }
                break;
            }
            default: {
                if (!UtilsCommon.isDestroyed(activity)) {
                    activity.updateState();

                }
                break;
            }
        }
    }
}
