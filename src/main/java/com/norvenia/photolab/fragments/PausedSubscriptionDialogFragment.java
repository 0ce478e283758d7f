/*
 * Warns about a paused subscription or a cancelled trial and offers to open the store's
 * subscription page. showPausedWarning logs the shown event under a kind picked by the
 * cancelledTrial flag and passes sku and the flag as arguments. onCreateDialog restores both
 * fields and picks the message, and onClick logs the chosen action under the same kind before
 * dismissing. It has no per-token suppression.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;

public class PausedSubscriptionDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.createTag("PausedSubscriptionDialogFragment");
    public String sku;
    public boolean cancelledTrial;

    public static void showPausedWarning(FragmentActivity fa, String sku, boolean cancelledTrial) {
        AnalyticsEvent.logSubscriptionWarningShown(fa,
                cancelledTrial ? "subscription_cancl_trial" : "subscription_paused",
                sku);
        PausedSubscriptionDialogFragment fragment = new PausedSubscriptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("sku", sku);
        args.putBoolean("isCancelledTrial", cancelledTrial);
        fragment.setArguments(args);
        Utils.showDialogFragment(fa.getSupportFragmentManager(), fragment, TAG);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isDead(this)) return;
        Context context = requireContext();
        // Positive opens the Play Store subscriptions page for this sku and resets
        // BillingWrapper.subscriptionCheckTime to 0. Errors are only printed, and the tap is still
        // logged and the dialog closed.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                String sUri = String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, context.getPackageName());
                Uri uri = Uri.parse(sUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                BillingWrapper.subscriptionCheckTime = 0;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        AnalyticsEvent.logSubscriptionWarningAction(context,
                cancelledTrial ? "subscription_cancl_trial" : "subscription_paused",
                sku,
                which == DialogInterface.BUTTON_POSITIVE ? "settings" : "skip");

        dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        sku = args != null ? args.getString("sku") : null;
        // Missing arguments give a null sku and the paused variant, since cancelledTrial falls
        // back to false.
        cancelledTrial = args != null && args.getBoolean("isCancelledTrial");

        Dialog dialog = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setTitle(R.string.paused_subs_warning_title)
                .setMessage(cancelledTrial
                        ? R.string.cancelled_subs_warning_body
                        : R.string.paused_subs_warning_body)
                .setPositiveButton(R.string.paused_subs_warning_proceed, this)
                .setNegativeButton(R.string.paused_subs_warning_abort, this)
                .create();
        // Only outside touches are blocked. Back can still cancel this dialog, and that path does
        // not go through onClick, so no action is logged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
