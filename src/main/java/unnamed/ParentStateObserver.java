package unnamed;

import android.widget.Button;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Observes a Boolean state for a fragment, chosen by kind. Kind 0: the easter egg dialog's reset
 * button is enabled only while some setting differs from its default. Kind 1: a feed inside a
 * composition page follows its parent's tags validity with its top padding.
 */
public final class ParentStateObserver implements Observer<Boolean> {

    public final Object fragment;
    public final int kind;

    public ParentStateObserver(Object fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Boolean value) {
        boolean state = Boolean.TRUE.equals(value);
        switch (kind) {
            case 0: {
                EasterEggDialogFragment dialog = (EasterEggDialogFragment) fragment;
                Button resetButton = dialog.getResetButton();
                if (resetButton != null) {
                    resetButton.setEnabled(state);
                }
                return;
            }
            default: {
                FeedFragment feed = (FeedFragment) fragment;
                if (!UtilsCommon.isDead(feed) && feed.getView() != null) {
                    feed.applyTagsPadding(state);
                }
            }
        }
    }
}
