/*
 * Shows a warning dialog that the user can silence for good, and reports how the user left it. The
 * static showNationsWarning checks a Settings flag and the stored "show_nations_warning"
 * preference, logs that the warning was shown, and adds the fragment through a transaction that
 * tolerates state loss. Inside the dialog, the switch writes the opposite of its checked state
 * into that same preference, so checking it stops later calls from showing anything. Each button
 * press, back-key press and cancel logs an outcome, and the buttons and cancel also notify the
 * Callback field when one is set.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

public class NationsWarningDialogFragment extends BaseDialogFragment
        implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag("NationsWarningDialogFragment");
    public Callback callback;
    public String uid;
    public boolean dismissOnPause;

    /**
     * Returns false when either switch is off, and nothing is logged or added in that case. A true
     * result means the add was committed, not that the dialog is already on screen, because the
     * commit runs later on the main thread.
     */
    public static boolean showNationsWarning(FragmentActivity activity, long uid, boolean dismissOnPause, Callback callback) {
        if (!Settings.isShowNationsWarning(activity)) return false;

        SharedPreferences config = activity.getSharedPreferences(PermissionHelper.preferencesName, Context.MODE_PRIVATE);
        // A missing key reads as true, so the warning keeps appearing until the user checks the
        // switch in the dialog.
        if (!config.getBoolean("show_nations_warning", true)) {
            return false;
        }

        AnalyticsEvent.logWarningDialogShown(activity, "un", Long.toString(uid));
        NationsWarningDialogFragment fragment = new NationsWarningDialogFragment();
        Bundle args = new Bundle();
        // Both arguments are read back in onCreateDialog, so they are still available if the
        // fragment is recreated.
        args.putLong(Intent.EXTRA_UID, uid);
        args.putBoolean("dismiss_on_pause", dismissOnPause);
        fragment.setArguments(args);
        // The callback is a plain field and is not stored in the arguments, so it belongs only to
        // this instance.
        fragment.callback = callback;
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(fragment, NationsWarningDialogFragment.TAG);
        ft.commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs only when callback is not null, so a caller that passed no callback gets no notice.
        if (callback != null) callback.onCancelled();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isFragmentDead(this)) return;
        final Context context = requireContext();

        // Any button other than positive is logged as "back".
        AnalyticsEvent.logWarningDialogDone(context, "un", uid, which == DialogInterface.BUTTON_POSITIVE ? "proceed" : "back");

        if (which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_POSITIVE)
            dismissAllowingStateLoss();

        if (callback != null) callback.onButtonClicked(which);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.nations_warning_dialog, null, false);

        Bundle args = getArguments();
        // The id is kept as a string for logging; with no arguments it becomes "-1".
        uid = Long.toString(args != null ? args.getLong(Intent.EXTRA_UID, -1) : -1);
        dismissOnPause = args != null && args.getBoolean("dismiss_on_pause");

        SwitchCompat switchCompat = root.findViewById(R.id.nations_warning_switch);
        // A checked switch means "don't show again": checking writes false, which makes the next
        // showNationsWarning call return false.
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (UtilsCommon.isFragmentDead(this)) return;
            Context c = requireContext();
            AnalyticsEvent.logWarningDialogSwitch(c, "un", uid, isChecked);
            SharedPreferences config = c.getSharedPreferences(PermissionHelper.preferencesName, Context.MODE_PRIVATE);

            config.edit().putBoolean("show_nations_warning", !isChecked)
                    .apply();
        });

        Dialog dialog = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this) {
                    @Override
                    public boolean skipAnalytics() {
                        // Logs "back_button" as the outcome and returns true; if the fragment is
                        // no longer alive, it logs nothing and returns false.
                        if (UtilsCommon.isFragmentDead(NationsWarningDialogFragment.this)) return false;
                        final Context c = requireContext();

                        AnalyticsEvent.logWarningDialogDone(c, "un", uid, "back_button");
                        return true;
                    }
                })
                .setTitle(R.string.nations_warning_title)
                .setView(root)
                .setPositiveButton(R.string.nations_proceed, this)
                .setNegativeButton(R.string.nations_abort, this)
                .create();
        // Taps outside the dialog do nothing, so the user has to leave through a button or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onPause() {
        // dismissOnPause comes from the arguments in onCreateDialog; when it is false, the dialog
        // survives a pause.
        if (dismissOnPause) dismissAllowingStateLoss();
        super.onPause();
    }

    public interface Callback {
        void onButtonClicked(int whichButton);

        void onCancelled();
    }
}
