package unnamed;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.photolab.fragments.CompositionInfoFragment;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Delayed step of the composition info screen. The preview carries a generated transition name;
 * if the host postponed its enter transition until the image loads, this starts it after the
 * one-second wait at the latest. Starting an enter transition that is not postponed does nothing.
 */
public final class CompositionInfoRunnable implements Runnable {

    public final CompositionInfoFragment fragment;
    public final int kind;

    public CompositionInfoRunnable(CompositionInfoFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (UtilsCommon.isDead(fragment)) {
            return;
        }
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.supportStartPostponedEnterTransition();
        }
    }
}
