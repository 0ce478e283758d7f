package unnamed;

import androidx.core.widget.ContentLoadingProgressBar;

public final class ProgressBarTask implements Runnable {
    public final int type;
    public final ContentLoadingProgressBar progressBar;

    public ProgressBarTask(ContentLoadingProgressBar contentLoadingProgressBar, int i) {
        this.type = i;
        this.progressBar = contentLoadingProgressBar;
    }

    @Override
    public final void run() {
        int i = this.type;
        ContentLoadingProgressBar contentLoadingProgressBar = this.progressBar;
        switch (i) {
            // Types 0 and 1 delegate to the bar's static b and a.
            case 0:
                ContentLoadingProgressBar.b(contentLoadingProgressBar);
                return;
            case 1:
                ContentLoadingProgressBar.a(contentLoadingProgressBar);
                return;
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
