package unnamed;

import androidx.core.widget.ContentLoadingProgressBar;

// Branches of ProgressBarTask that are lambdas of ContentLoadingProgressBar's internals (its package-private
// fields); left out of the build (see README): the served library holds the originals and no built code
// dispatches these types.
final class ProgressBarTaskLibraryBranches {
    static void run(ContentLoadingProgressBar contentLoadingProgressBar, int i) {
        switch (i) {
            case 2:
                // Clears the pending-hide flag and resets the start time to -1 before hiding the
                // bar (8 is GONE).
                contentLoadingProgressBar.mPostedHide = false;
                contentLoadingProgressBar.mStartTime = -1;
                contentLoadingProgressBar.setVisibility(8);
                return;
            default:
                // Clears the pending-show flag. A bar dismissed in the meantime stays hidden;
                // otherwise the show time is recorded and the bar becomes visible (0).
                contentLoadingProgressBar.mPostedShow = false;
                if (!contentLoadingProgressBar.mDismissed) {
                    contentLoadingProgressBar.mStartTime = System.currentTimeMillis();
                    contentLoadingProgressBar.setVisibility(0);
                    return;
                }
                return;
        }
    }
}
