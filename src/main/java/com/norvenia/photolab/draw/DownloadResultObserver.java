/*
 * Records each download result on the owning ShareDrawTransitionActivity and, when the download
 * succeeded, shows a saved-video toast. The toast is created on first success and reused after
 * that. The show time is recorded on every success, but the toast is only shown while the
 * activity's mResumed flag is set.
 */
package com.norvenia.photolab.draw;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.services.download.DownloadResult;
import com.norvenia.photolab.services.download.Downloader;

public final class DownloadResultObserver implements Observer {
    public final ShareDrawTransitionActivity activity;

    @Override
    public final void onChanged(Object obj) {
        DownloadResult downloadResult = (DownloadResult) obj;
        ShareDrawTransitionActivity shareDrawTransitionActivity = this.activity;
        // A null result is ignored. A failed result still replaces mDownloadedUri but shows no
        // toast.
        if (downloadResult != null) {
            shareDrawTransitionActivity.mDownloadedUri = downloadResult.uri;
            if (!downloadResult.failed) {
                shareDrawTransitionActivity.mToastShownTime = System.currentTimeMillis();
                if (shareDrawTransitionActivity.mToast == null) {
                    shareDrawTransitionActivity.mToast = Downloader.Companion.createSavedToast(shareDrawTransitionActivity, ProcessingResultEvent.Kind.VIDEO, null);
                }
                if (shareDrawTransitionActivity.mResumed) {
                    shareDrawTransitionActivity.mToast.show();
                }
            }
        }
    }

    public DownloadResultObserver(ShareDrawTransitionActivity shareDrawTransitionActivity) {
        this.activity = shareDrawTransitionActivity;
    }
}
