/*
 * Handles the draw result's format dialog: the positive button means video (mp4), and any other
 * button means photo (jpg). The tap is logged with the composition id and chosen format. If that
 * format already has a saved URI, the share screen opens directly; otherwise a DrawSaveTask is
 * started on the shared serial executor. The dialog is dismissed in every case.
 */
package com.norvenia.photolab.draw;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

public final class SaveDialogClickListener implements DialogInterface.OnClickListener {
    public final ResultDrawFragment fragment;

    public SaveDialogClickListener(ResultDrawFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ResultDrawFragment fragment = this.fragment;

        boolean isVideo = which == DialogInterface.BUTTON_POSITIVE;

        Context context = fragment.requireContext();
        long id = fragment.mResultDraw.templateModel.id;
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putLong(id, "composition_id");
        builder.putString("format", isVideo ? "mp4" : "jpg");
        manager.sendEvent("postprocessing_draw_done_tapped", builder.build(), false);

        if (!TextUtils.isEmpty(isVideo ? fragment.mSavedVideoUriString : fragment.mSavedPhotoUriString)) {
            fragment.openShareScreen(isVideo);
        } else {
            AsyncTask saveTask = fragment.saveTask;
            // A new save starts only when there is no task yet, or the last one was cancelled or
            // finished. Repeated taps during a running save therefore start no second task. The
            // lock frame is made visible before the task is queued.
            if (saveTask == null || saveTask.isCancelled() || saveTask.getStatus() == AsyncTask.Status.FINISHED) {
                fragment.setLockFrameVisible(1F, true);
                fragment.saveTask = new DrawSaveTask(fragment, isVideo);
                fragment.saveTask.executeOnExecutor(Utils.serialExecutor, new Void[0]);
            }
        }

        dialog.dismiss();
    }
}
