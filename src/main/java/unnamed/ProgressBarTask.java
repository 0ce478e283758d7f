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
        ContentLoadingProgressBar contentLoadingProgressBar = this.progressBar;
        switch (this.type) {
            // Types 0 and 1 show and hide the bar (CameraPhotoChooserActivity.showProgress); the bar's own
            // delayed show and hide lambdas are in ProgressBarTaskLibraryBranches.
            case 0:
                contentLoadingProgressBar.show();
                return;
            case 1:
                contentLoadingProgressBar.hide();
                return;
        }
    }
}
