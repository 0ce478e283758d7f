/*
 * Asks the user whether to watch a rewarded video. The host activity is finished when the dialog
 * is dismissed through the negative button, the back key or the fragment pausing, but not after
 * the positive button. finishOnDismiss carries that choice from the click, key and pause handlers
 * into onDismiss, which clears it so the finish runs at most once. The positive button shows the
 * chooser activity's video ad only when one is loaded, and logs a rewarded start first.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

public class ProCompositionWatchVideoDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag("ProCompositionWatchVideoDialogFragment");

    /**
     * Starts true, so a dialog left open while the fragment pauses both dismisses itself and
     * finishes the activity.
     */
    public boolean finishOnDismiss = true;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        switch (which) {
            case Dialog.BUTTON_NEGATIVE: {
                finishOnDismiss = true;
                dismissAllowingStateLoss();
                break;
            }

            case Dialog.BUTTON_POSITIVE: {
                // Cleared before dismissing so that onDismiss, and a pause caused by the ad
                // covering the screen, leave the activity running.
                finishOnDismiss = false;

                FragmentActivity activity = getActivity();
                // Only a NewPhotoChooserActivity host provides a client; with any other host, or
                // with no ad loaded, the dialog just closes and no ad is shown.
                VideoAdsClient videoAdsClient = activity instanceof NewPhotoChooserActivity ? ((NewPhotoChooserActivity) activity).videoAdsClient : null;
                if (videoAdsClient != null && videoAdsClient.isAdLoaded()) {
                    AnalyticsEvent.logRewardedStart(
                            activity,
                            "pro_combo",
                            Settings.getAdMobShareVideoId(activity),
                            "pro_combo"
                    );
                    videoAdsClient.show(activity);
                }
                dismissAllowingStateLoss();
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setTitle(R.string.pro_composition_rewarded_title)
                .setMessage(R.string.pro_composition_rewarded_text)
                .setPositiveButton(R.string.watermark_rewarded_yes, this)
                .setNegativeButton(R.string.watermark_rewarded_no, this)
                .create();

        final DialogInterface.OnKeyListener analyticsBackKeyListener = new OnAnalyticsBackKeyListener(this);
        // This listener replaces the one set on the builder. It still forwards each key to a new
        // analytics listener and marks back presses to finish, and returning false keeps the
        // default back handling that dismisses the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                analyticsBackKeyListener.onKey(dialog, keyCode, event);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finishOnDismiss = true;
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onPause() {
        if (finishOnDismiss) {
            dismissAllowingStateLoss();
        }

        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (finishOnDismiss) {
            // Reset before finishing so that a second dismiss callback cannot finish the activity
            // again.
            finishOnDismiss = false;

            // The dialog's owner activity is used when it is an AlertDialog; otherwise the
            // fragment's activity is used, which may be null after detach.
            final Activity activity = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getOwnerActivity() : getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
        super.onDismiss(dialog);
    }
}
