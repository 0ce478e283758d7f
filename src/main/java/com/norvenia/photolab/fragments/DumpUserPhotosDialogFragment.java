package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.photolab.events.DumpUserPhotosChangedEvent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.workers.DumpUserPhotosWorker;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

import unnamed.DialogShowListener;

/**
 * Asks whether user photos may be dumped. The answer is kept in "firstrun" preferences as 0 (not
 * asked yet), 1 (accepted) or 2 (declined).
 */
public class DumpUserPhotosDialogFragment extends BaseDialogFragment
        implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag("DumpUserPhotosDialogFragment");

    public final PermissionHelper permissionHelper = new PermissionHelper(this);

    /**
     * Schedules nothing unless the state is 1, files permission is granted and the configured
     * count is positive. The work also requires a connected network.
     */
    public static void scheduleDump(Context context) {
        if (!(getDumpState(context) == 1) ||
                !PermissionHelper.Companion.hasImagePermission(context)) return;

        int count = Settings.getDumpUserPhotosCount(context);
        if (count <= 0) return;

        Data mContentUris = new Data.Builder()
                .putInt("count", count)
                .build();

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(DumpUserPhotosWorker.class);

        Constraints.Builder constraintsBuilder = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED);
        constraintsBuilder.setRequiresBatteryNotLow(true);
        Constraints constraints = constraintsBuilder.build();
        requestBuilder.setConstraints(constraints);

        OneTimeWorkRequest request = requestBuilder
                .setInputData(mContentUris)
                .addTag(DumpUserPhotosWorker.TAG)
                .build();

        WorkManagerImpl instance = WorkManagerImpl.getInstance(context);
        instance.enqueueUniqueWork("norvenia_dump_user_photos_unique_work_id",
                ExistingWorkPolicy.KEEP, request);
    }

    public static int getDumpState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("firstrun",
                Context.MODE_PRIVATE);
        return prefs.getInt("dump_user_photos_state", 0);
    }

    /**
     * apply() writes asynchronously, but getDumpState in this process sees the new value
     * immediately.
     */
    public static void setDumpState(int state, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("firstrun",
                Context.MODE_PRIVATE);
        prefs.edit().putInt("dump_user_photos_state", state).apply();
        EventBus.getDefault().post(new DumpUserPhotosChangedEvent());
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isFragmentDead(this)) return;

        Context context = requireContext();
        // Every button other than positive counts as declining and stores state 2.
        boolean yes = which == DialogInterface.BUTTON_POSITIVE;

        setDumpState(yes ? 1 : 2, context);
        AnalyticsEvent.logDialogButtonClick(context,
                yes ? "ok" : "cancel",
                "dump_photo_dialog");
        // While permission is being requested, the method returns before dismissing, so the dialog
        // stays open for the result.
        if (yes) {
            if (PermissionHelper.Companion.hasImagePermission(context)) {
                scheduleDump(context);
            } else {
                AnalyticsWrapper.getManager(requireContext())
                        .sendEvent("permission_files_dialog_shown", EventParams.newBuilder().eventParams, false);
                String permission = PermissionHelper.Companion.getStoragePermission();
                FragmentListener requestPermissionListener = new FragmentListener(this, 6);
                this.permissionHelper.requestPermission(permission, true, (ActivityResultCallback) requestPermissionListener);
                return;
            }
        }
        dismissAllowingStateLoss();
    }

    @Override
    @NonNull
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        int count = Settings.getDumpUserPhotosCount(context);
        Settings.DumpUserPhotos.CustomTexts texts =
                Settings.getDumpUserPhotosCustomTexts(context);

        // Without valid custom texts nothing is asked. The fragment dismisses itself but still
        // returns a non-null empty Dialog.
        if (texts == null || !texts.isValid()) {
            dismissAllowingStateLoss();
            return new Dialog(context);
        }

        // body1 is a format string that receives the count. Back and outside touches cannot cancel
        // the dialog, so the user has to answer with a button.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setCancelable(false)
                .setTitle(texts.title)
                .setMessage(String.format(texts.body1, count))
                .setPositiveButton(texts.buttonOk, null)
                .setNegativeButton(texts.buttonCancel, this)
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogShowListener(this, dialog, 1));

        return dialog;
    }
}
