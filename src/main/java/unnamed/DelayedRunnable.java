package unnamed;

import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Delayed steps of the result screen, posted by showResultScreen. Kind 0 shows the result
 * tutorial; kind 1 shows the same popup for its "tap the text to edit" hint when no tutorial is
 * due; kind 2 opens the plus control's actions once as a hint for a new task.
 */
public final class DelayedRunnable implements Runnable {

    public final ResultFragment fragment;
    public final int kind;

    public DelayedRunnable(ResultFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ResultFragment fragment = this.fragment;
        // A step that lands after the screen was left, or while another popup is up, is dropped.
        if (UtilsCommon.isDead(fragment) || !fragment.resumed || fragment.popupWindow != null) {
            return;
        }
        switch (kind) {
            case 0:
            case 1:
                // The title's help action builds the tutorial popup from the current state.
                fragment.menuRefreshAction.onClick(null);
                return;
            default: {
                Popups popups = fragment.popups;
                if (popups != null) {
                    popups.showHint();
                }
            }
        }
    }
}
