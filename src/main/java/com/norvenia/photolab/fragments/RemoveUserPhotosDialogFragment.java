/*
 * Asks the user to confirm removing their photos and, if they confirm, schedules a background
 * worker to do it. The dialog texts come from Settings and fall back to resources; if they are
 * still invalid, the fragment dismisses itself at once. Pressing the positive button records dump
 * state 2 and enqueues unique network-bound work for DumpUserPhotosWorker.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.workers.DumpUserPhotosWorker;
import com.norvenia.stickers.utils.UtilsCommon;

public class RemoveUserPhotosDialogFragment extends BaseDialogFragment implements
        DialogInterface.OnClickListener {
    public static final String TAG = UtilsCommon.createTag("DumpUserPhotosDialogFragment");

    /**
     * The resource fallback is used when the settings texts are missing or invalid; the result can
     * still be invalid, and onCreateDialog checks for that.
     */
    @NonNull
    public static Settings.DumpUserPhotos.RemoveCustomTexts loadRemoveTexts(@NonNull Context ctx) {
        Settings.DumpUserPhotos.RemoveCustomTexts texts = Settings.getRemoveUserPhotosCustomTexts(ctx);

        if (texts == null || !texts.isValid()) {
            texts = Settings.DumpUserPhotos.RemoveCustomTexts.fromRes(ctx);
        }

        return texts;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isFragmentInvalid(this)) return;
        final Context context = getContext();
        // The state is recorded before the work request is built, so it is set even if enqueuing
        // fails.
        DumpUserPhotosDialogFragment.setDumpState(2, context);

        Data.Builder dataBuilder = new Data.Builder();
        // The worker receives -1 as its count input.
        dataBuilder.putInt("count", -1);
        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(DumpUserPhotosWorker.class);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // The work waits until any network connection is available.
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        requestBuilder.setConstraints(constraints);
        OneTimeWorkRequest request = requestBuilder.setInputData(data).addTag(DumpUserPhotosWorker.TAG).build();

        // With a unique name and REPLACE, confirming again cancels any pending or running job with
        // this name and enqueues the new one.
        WorkManagerImpl.getInstance(context).enqueueUniqueWork("norvenia_dump_user_photos_unique_work_id",
                ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        Settings.DumpUserPhotos.RemoveCustomTexts customText = loadRemoveTexts(context);

        // onCreateDialog must return a Dialog, so an empty one is returned while the dismissal
        // removes the fragment.
        if (!customText.isValid()) {
            this.dismissAllowingStateLoss();
            return new Dialog(context);
        }

        return new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setTitle(customText.title)
                .setMessage(customText.body1)
                .setPositiveButton(customText.buttonOk, this)
                .setNegativeButton(customText.buttonCancel, null)
                .create();
    }
}
