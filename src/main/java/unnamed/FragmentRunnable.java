/*
 * Runs PhotoChooserImageFragment.runPendingAction() as a Runnable. Both kind branches make that
 * same call, so kind does not change the outcome.
 */
package unnamed;

import com.norvenia.photolab.fragments.PhotoChooserImageFragment;

public final class FragmentRunnable implements Runnable {

    public final int kind;
    public final PhotoChooserImageFragment activity;

    public FragmentRunnable(PhotoChooserImageFragment activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 : activity.runPendingAction(); break;
            default: activity.runPendingAction(); break;
        }
    }
}
