/*
 * Offers to restore the user's previous subscription. onCreateDialog reads the token and sku from
 * SubscriptionState, logs "resubscribe_shown" on a fresh creation, and builds a non-cancelable
 * dialog from texts in Settings. Both buttons call onClick. On accept, onClick starts a purchase
 * through the host BaseActivity and resets the billing inventory timestamp. In every case it then
 * logs "resubscribe_done" and dismisses the dialog.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.SubscriptionState;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.CameraPreviewHelper;
import unnamed.DialogShowListener;

public class ResubscribeDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.createTag("ResubscribeDialogFragment");

    public static boolean wasShown = false;
    /**
     * currentSku and token are set in onCreateDialog and read in onClick; after recreation they
     * are read again from SubscriptionState.
     */
    public String currentSku;
    public String token;

    public ResubscribeDialogFragment() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = getActivity();
        // subscribeApp needs a BaseActivity, so any other host is ignored.
        if (UtilsCommon.isFragmentInvalid(this) || !(activity instanceof BaseActivity)) return;

        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.subscribeApp(currentSku, null, "resubscribe-dialog");
                // This reset runs only when subscribeApp returns without throwing.
                BillingWrapper.lastInventoryQueryMillis = 0;
            } catch (Throwable e) {
                // A purchase failure is swallowed, so the event is still logged and the dialog
                // still dismissed.
                e.printStackTrace();
            }
        }
        // Any button other than the positive one is recorded as "cancel".
        boolean accepted = which == DialogInterface.BUTTON_POSITIVE;
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("result", accepted ? "ok" : "cancel");
        builder.putString("currentSku", currentSku);
        // promoteSku is given the same value as currentSku.
        builder.putString("promoteSku", currentSku);
        builder.putString("token", token);
        manager.sendEvent("resubscribe_done", builder.eventParams, false);
        dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();

        token = SubscriptionState.getToken(context);
        currentSku = SubscriptionState.getSku(context);

        // savedInstanceState is null only on the first creation, so recreating the dialog, for
        // example on rotation, does not log "resubscribe_shown" again.
        if (savedInstanceState == null) {
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            EventParams.Builder builder = CameraPreviewHelper.paramsOf("currentSku", currentSku, "promoteSku", currentSku);
            builder.putString("token", token);
            manager.sendEvent("resubscribe_shown", builder.eventParams, false);
        }

        Settings.ResubscribeTexts texts = Settings.getResubscribeTexts(context);

        // Missing or invalid texts, or an empty sku, dismiss the fragment and fall back to the
        // superclass dialog.
        if (texts == null || !texts.isValid() || TextUtils.isEmpty(currentSku)) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setCancelable(false)
                .setMessage(texts.resubscribeRestoreMessage)
                .setPositiveButton(texts.resubscribeAccept, this)
                .setNegativeButton(texts.resubscribeDecline, this)
                .create();

        dialog.setOnShowListener(new DialogShowListener(this, dialog, 2));

        // Together with setCancelable(false), this means the dialog is closed through its buttons,
        // which run onClick.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

}
