/*
 * Serves both as the cancel listener of a progress dialog and as the completion callback of a
 * background task for CompositionPostActivity. Cancelling stops the view model's running job and
 * clears it. A completion carrying a Throwable reports the error and closes the activity. A null
 * result leaves the activity as it is.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;

import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.services.CompositionCreatorViewModel;
import com.norvenia.photolab.utils.KtUtils;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobSupport;

import org.greenrobot.eventbus.EventBus;

public final class CompositionPostCallbacks implements ProgressDialogFragment.OnCancelListener,
        KtUtils.OnPostExecute {

    public final CompositionPostActivity activity;

    public CompositionPostCallbacks(CompositionPostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancelled() {
        // The job field is cleared even when it was already null, so a later cancel finds nothing
        // to stop.
        CompositionCreatorViewModel creatorViewModel = this.activity.creatorViewModel;
        Job job = creatorViewModel.job;
        if (job != null) {
            ((JobSupport) job).cancel(null);
        }
        creatorViewModel.job = null;
    }

    @Override // com.norvenia.photolab.utils.KtUtils.OnPostExecute
    public final void onResult(Object obj) {
        // The result must be a Throwable or null, and any other type makes this cast throw.
        Throwable th = (Throwable) obj;
        CompositionPostActivity activity = this.activity;
        if (th == null) {
            activity.getClass();
        } else {
            // A session id of -1 posts no ProcessingErrorEvent, but the activity still finishes
            // with RESULT_CANCELED.
            if (activity.mInputSessionId != -1.0d) {
                EventBus.getDefault().postSticky(new ProcessingErrorEvent(activity.mInputSessionId, th));
            }
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
