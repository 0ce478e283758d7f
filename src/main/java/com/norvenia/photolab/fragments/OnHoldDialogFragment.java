/*
 * Warns that a subscription is on hold, offers to open the store's subscription page, and lets the
 * user stop the warning for one purchase token. showIfNotSuppressed checks a per-token flag in the
 * TAG shared preferences, logs the shown event and passes sku and token as arguments.
 * onCreateDialog reads them back and shows the switch only when there is a token. onClick writes
 * the flag when the switch is checked, so later calls for the same token return false.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;

import unnamed.FragmentCheckedChangeListener;

public class OnHoldDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.createTag("OnHoldDialogFragment");

    public String sku;
    public String token;
    public SwitchCompat dontShowSwitch;

    public static boolean showIfNotSuppressed(FragmentActivity fa, String sku, String token) {
        // A null or empty token is never suppressed, because the flag is keyed by the token.
        boolean suppressed = !TextUtils.isEmpty(token)
                && fa.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getBoolean(token, false);
        if (suppressed) {
            // user requested us to not show this message anymore
            return false;
        }

        AnalyticsEvent.logSubscriptionWarningShown(fa, "subscription_onhold", sku);

        OnHoldDialogFragment fragment = new OnHoldDialogFragment();
        Bundle args = new Bundle();
        args.putString("sku", sku);
        args.putString("token", token);
        fragment.setArguments(args);
        Utils.showDialogFragment(fa.getSupportFragmentManager(), fragment, TAG);
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isDead(this)) return;

        Context context = getContext();

        // Positive opens the Play Store subscriptions page for this sku and the app package and
        // resets BillingWrapper.subscriptionCheckTime to 0. Any failure, such as no app to handle
        // the uri, is only printed.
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

        // The flag is saved for either button as long as the switch exists and is checked. The
        // switch exists only when the token was non-empty.
        if (dontShowSwitch != null && dontShowSwitch.isChecked() && token != null) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(token, true).apply();
            AnalyticsEvent.logOnHoldAction(context, sku, token, "dont_show_anymore");
        }

        // Any button other than positive is logged as skip.
        AnalyticsEvent.logSubscriptionWarningAction(context, "subscription_onhold", sku, which == DialogInterface.BUTTON_POSITIVE ? "settings" : "skip");

        dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.on_hold_warning_dialog, null, false);

        Bundle args = getArguments();
        // sku and token are restored from the arguments on every creation, so onClick still has
        // them after the dialog is recreated.
        sku = args != null ? args.getString("sku") : null;
        token = args != null ? args.getString("token") : null;

        if (TextUtils.isEmpty(token)) {
            view.findViewById(R.id.on_hold_warning_switch_container).setVisibility(View.GONE);
        } else {
            dontShowSwitch = view.findViewById(R.id.on_hold_warning_switch);
            dontShowSwitch.setOnCheckedChangeListener(new FragmentCheckedChangeListener(this, 1));
        }

        // Neither back nor an outside touch can cancel it, so it closes only through its two
        // buttons, and both reach onClick.
        Dialog dialog = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setCancelable(false)
                .setTitle(R.string.on_hold_warning_title)
                .setView(view)
                .setPositiveButton(R.string.on_hold_warning_proceed, this)
                .setNegativeButton(R.string.on_hold_warning_abort, this)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
