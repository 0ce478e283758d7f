/*
 * Handles a button press on the delete-composition confirmation dialog. The positive button logs a
 * composition_delete event with the formatted analytic id, then builds the delete request for the
 * stored id. It shows a progress dialog and enqueues the request with a DeleteCompositionCallback
 * that keeps this listener. Any other button does nothing.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.DialogInterface;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import retrofit2.Call;

class DeleteCompositionDialogListener implements DialogInterface.OnClickListener {
    public final NewPhotoChooserMenuItemClickListener menuListener;
    public final Context context;
    public final CompositionModel model;
    /**
     * This is the server id passed to deleteDoc; the model is kept separately for the local
     * history deletion after success.
     */
    public final long id;

    public DeleteCompositionDialogListener(NewPhotoChooserMenuItemClickListener listener, Context context, CompositionModel compositionModel, long j) {
        this.menuListener = listener;
        this.context = context;
        this.model = compositionModel;
        this.id = j;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // -1 is the positive button
        if (which == -1) {
            String analyticId = this.model.getAnalyticId();
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(this.context);
            EventParams.Builder builder = EventParams.builder();
            builder.putString("compositionId", AnalyticsEvent.formatAnalyticId(analyticId));
            manager.logEvent("composition_delete", builder.build(), false);
            Call<Void> call = RestClient.getClient(this.context).deleteDoc(this.id);
            // The progress dialog is shown before enqueue, so it already exists when the callback
            // dismisses it on an error; enqueue returns at once and the result arrives later.
            ProgressDialogFragment.show(this.context, this.menuListener.activity.getSupportFragmentManager());
            call.enqueue(new DeleteCompositionCallback(this));
        }
    }
}
