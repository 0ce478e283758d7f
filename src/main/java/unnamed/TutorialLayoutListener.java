/*
 * On each global layout pass, reads the current keyboard height into the tutorial popup's layout
 * and redraws it. The method returns early if the activity is dead, has no popup, or the popup's
 * content is not a KbdTutorialLayout.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.norvenia.photolab.sdkeyboard.activities.tutorial.KbdTutorialLayout;
import com.norvenia.photolab.sdkeyboard.activities.tutorial.SdKbdTutorialActivity;
import com.norvenia.stickers.utils.UtilsCommon;

public final class TutorialLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final SdKbdTutorialActivity activity;

    public TutorialLayoutListener(final SdKbdTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        final SdKbdTutorialActivity activity = this.activity;
        // Throws NullPointerException here if the activity is null.
        activity.getClass();
        if (UtilsCommon.isDead(activity)) {
            return;
        }
        final PopupWindow popupWindow = activity.popup;
        if (popupWindow == null) {
            return;
        }
        final View contentView = popupWindow.getContentView();
        if (!(contentView instanceof KbdTutorialLayout)) {
            return;
        }
        final KbdTutorialLayout instructionLayout = (KbdTutorialLayout)contentView;
        // The height is read from the activity's contentFrame on every pass, so a keyboard that
        // opens or closes between layouts is picked up.
        instructionLayout.keyboardHeight = KbdTutorialLayout.keyboardHeightOf(activity.contentFrame);
        instructionLayout.refresh();
        // Schedules a redraw so the refreshed layout appears on screen.
        instructionLayout.invalidate();
    }
}
