/*
 * Shows a dialog that cannot be cancelled. It either asks a user signed in through Facebook to log
 * in again, or tells the user that their data is being moved during a Google or Huawei merge.
 * showMigrateDialogIfNeeded decides by itself whether the Facebook prompt is due, and showDialog
 * builds the fragment with its Type stored as an ordinal in the arguments. onCreateDialog reads
 * that ordinal back to choose the text and buttons. A button press reaches onClick, which records
 * a "not now" time in static state, then passes the press to the Callback if one is set, and
 * otherwise opens the login screen itself.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

public class FbMigrateDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Wall-clock time in milliseconds of the last "not now" press on the Facebook prompt. It stays
     * zero until the first such press, so the first check always passes the one-hour gate. Being
     * static, it lasts only as long as the process.
     */
    public static long notNowTimestamp;
    public static final String TAG = UtilsCommon.getTag("FbMigrateDialogFragment");
    /**
     * Set to true by each showMigrateDialogIfNeeded call on a live activity, even when no dialog
     * follows.
     */
    public static boolean checkedThisSession;

    /**
     * The dialog button passed to Callback.onMigrateDialogClosed: the merge dialog's OK goes on
     * with the Google login, the negative button declines the merge.
     */
    public static final int ACTION_LOGIN_GOOGLE = DialogInterface.BUTTON_POSITIVE;
    public static final int ACTION_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    public static final AnalyticsEvent.MethodOfReturn NOT_MERGE = AnalyticsEvent.MethodOfReturn.NotMerge;

    /**
     * Receives the dialog type and the pressed button constant. When a callback is set, it
     * replaces the default handling in onClick.
     */
    public interface Callback {
        void onMigrateDialogClosed(Type type, int which);
    }

    public enum Type {
        LOGGED_IN_FB, MERGE_GOOGLE, MERGE_HUAWEI
    }

    /**
     * Set in onCreateDialog from the argument ordinal; null until then.
     */
    public Type type;
    /**
     * Not stored in the arguments, so it is lost when the fragment is recreated; setCallback puts
     * it back.
     */
    public Callback callback;

    public static void showMigrateDialogIfNeeded(FragmentActivity context) {
        if (UtilsCommon.isFinishingOrDestroyed(context)) return;
        checkedThisSession = true;
        // Only users signed in through Facebook whose profile passes the version check are
        // prompted.
        boolean validForFb = SocialProvider.Facebook.equals(UserToken.getSocialProvider(context)) && Profile.isValidVersion(context);
        if (!validForFb)
            return;
        Fragment f;
        // Looks for an instance already shown under TAG, so that a second dialog is never stacked
        // on top of the first.
        FbMigrateDialogFragment migrateFragment = (!UtilsCommon.isFinishingOrDestroyed(context) && (f = context.getSupportFragmentManager().findFragmentByTag(TAG)) instanceof FbMigrateDialogFragment) ? (FbMigrateDialogFragment) f : null;
        if (migrateFragment != null)
            return;
        // One-hour gate. With notNowTimestamp at 0 the difference is huge, so the dialog shows.
        // Thirty minutes after "not now" the difference is 1,800,000, which is below 3,600,000, so
        // nothing is shown.
        if ((System.currentTimeMillis() - notNowTimestamp) > 1000 * 60 * 60) {
            showDialog(context, Type.LOGGED_IN_FB, null);
        }
    }

    public static void showDialog(FragmentActivity context, Type type, Callback callback) {
        if (UtilsCommon.isFinishingOrDestroyed(context)) return;
        FbMigrateDialogFragment fragment = new FbMigrateDialogFragment();
        Bundle args = new Bundle();
        // The type travels as an ordinal so that it survives recreation. Reordering the Type
        // constants would change what a saved ordinal means.
        args.putInt("type", type.ordinal());
        fragment.setArguments(args);
        if (callback != null) {
            fragment.callback = callback;
        }
        Utils.showDialogFragment(context.getSupportFragmentManager(), fragment, TAG);
    }

    /**
     * Gives a dialog that survived recreation (shown under TAG) its callback again; does nothing
     * when none is shown.
     */
    public static void setCallback(FragmentActivity context, Callback callback) {
        if (UtilsCommon.isFinishingOrDestroyed(context)) return;
        Fragment f = context.getSupportFragmentManager().findFragmentByTag(TAG);
        if (f instanceof FbMigrateDialogFragment) {
            ((FbMigrateDialogFragment) f).callback = callback;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // A missing argument reads as -1, which the range check below rejects.
        int type = arguments == null ? -1 : arguments.getInt("type", -1);
        // An out-of-range ordinal dismisses the fragment, but the base dialog is still returned,
        // because onCreateDialog must hand back a Dialog.
        if (type < 0 || type >= Type.values().length) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        this.type = Type.values()[type];

        Context appContext = getContext();
        FragmentActivity activity = getActivity();
        Resources resources = getResources();
        View customView = LayoutInflater.from(activity).inflate(R.layout.dialog_migrate_fb, null, false);
        TextView title = customView.findViewById(android.R.id.title);
        TextView message = customView.findViewById(android.R.id.message);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(appContext, R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(null) {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        super.onKey(dialog, keyCode, event);
                        return true;
                    }
                })
                .setView(customView);
        switch (this.type) {
            case LOGGED_IN_FB: {
                title.setText(R.string.migrate_fb_dialog1_title);
                String desc = Utils.getStringWithAppName(resources, R.string.migrate_fb_dialog1_message);
                message.setText(desc);
                builder.setPositiveButton(R.string.migrate_fb_dialog1_login_via_fb, this)
                        .setNegativeButton(R.string.migrate_fb_dialog1_not_now, this);
                break;
            }
            // Both merge types share a dialog with only a message and a single OK button, so
            // onClick sees only BUTTON_POSITIVE for them.
            case MERGE_HUAWEI:
            case MERGE_GOOGLE: {
                title.setVisibility(View.GONE);
                String desc = Utils.getStringWithAppName(resources, R.string.migrate_fb_dialog6_transferring_data);
                message.setText(desc);
                builder.setPositiveButton(R.string.ok, this);
                break;
            }
        }
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ignores clicks that arrive after the fragment has become invalid.
        if (UtilsCommon.isFragmentInvalid(this)) return;

        Activity activity = getActivity();
        // Only "not now" on the Facebook prompt starts the one-hour pause checked in
        // showMigrateDialogIfNeeded.
        if (type == Type.LOGGED_IN_FB && which == DialogInterface.BUTTON_NEGATIVE) {
            // "Not Now", shown again in 1hr
            notNowTimestamp = System.currentTimeMillis();
        }

        // A callback takes over completely and the default navigation below is skipped. The
        // not-now time above has already been recorded by then.
        if (callback != null) {
            callback.onMigrateDialogClosed(type, which);
            return;
        }

        switch (type) {
            case MERGE_HUAWEI:
            case MERGE_GOOGLE: {
                // don't care on click
                break;
            }
            case LOGGED_IN_FB: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Opens the login activity in its migration mode, with Migrate as the entry
                    // point.
                    activity.startActivity(CompositionLoginActivity.createIntentWithMigration(activity, CompositionLoginActivity.From.Migrate, -1L, false, true));
                }
                break;
            }
        }
    }
}
