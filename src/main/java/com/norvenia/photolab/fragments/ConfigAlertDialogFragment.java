/*
 * Shows an alert dialog described by a parcelable Alert config, with an optional title, HTML
 * message, remotely loaded image and one or two buttons. show adds at most one instance under TAG
 * and passes the alert and options through the fragment arguments. onCreateDialog reads them back,
 * builds the view and fills alert, link, customBtnStyle and mCloseWithoutAction, which onClick and
 * onPause later consult. showWithCallback adds a callback that hears button presses and
 * cancellation. It also makes the dialog stay open on pause and refuse dismissal by back press or
 * outside touch.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.method.LinkMovementMethodCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.config.Alert;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Preview;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;

import unnamed.DialogButtonColorListener;

public class ConfigAlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Fragment tag that show uses to find an instance already added, so repeat calls return that
     * one instead of stacking dialogs.
     */
    public static final String TAG = UtilsCommon.getTag("ConfigAlertDialogFragment");

    public static boolean sEnabled = true;

    /**
     * Read from the arguments in onCreateDialog; when true the layout's own button replaces the
     * builder's positive button and onPause leaves the dialog open.
     */
    public boolean customBtnStyle;
    public Alert alert;
    /**
     * Optional link read from the arguments under LinkModel.TAG; when it is set and the alert also
     * has a cancel button, the positive button opens it instead of notifying the callback.
     */
    public LinkModel link;

    /**
     * Returns the existing instance if one is already added under TAG, and the new alert and
     * options are then ignored. Otherwise everything travels in the arguments, so the dialog can
     * be rebuilt after recreation; commitAllowingStateLoss lets this run even after the activity
     * has saved its state.
     */
    public static ConfigAlertDialogFragment show(@NonNull FragmentActivity activity, @NonNull Alert alert,
                                                 boolean customBtnStyle, @Nullable String msgFormatArg) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment instanceof ConfigAlertDialogFragment) {
            return (ConfigAlertDialogFragment) fragment;
        }

        ConfigAlertDialogFragment f = new ConfigAlertDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(Alert.TAG, alert);
        args.putBoolean("custom_btn_style", customBtnStyle);
        args.putString("message_format_argument", msgFormatArg);
        f.setArguments(args);

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(f, TAG);
        ft.commitAllowingStateLoss();

        return f;
    }

    @Nullable
    public NationsWarningDialogFragment.Callback mCallback;
    /**
     * True unless the arguments say otherwise; it decides cancelability and whether onPause
     * dismisses the dialog.
     */
    public boolean mCloseWithoutAction = true;

    /**
     * The flag can still be written after show returns because the arguments are only read in
     * onCreateDialog, which runs once the committed transaction executes. The callback is not
     * stored in the arguments, so it lives only on this instance.
     */
    public static void showWithCallback(@NonNull FragmentActivity activity, @NonNull Alert alert,
                                        @NonNull NationsWarningDialogFragment.Callback callback) {
        ConfigAlertDialogFragment f = show(activity, alert, false, null);
        f.mCallback = callback;
        Bundle args = f.getArguments();
        if (args != null) {
            args.putBoolean("close_without_action", false);
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mCallback != null) {
            mCallback.onCancelled();
        }
    }

    @Override
    public final void onPause() {
        // With the default buttons and no callback flow, leaving the screen closes the dialog.
        if (!customBtnStyle && mCloseWithoutAction) {
            dismissAllowingStateLoss();
        }

        super.onPause();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Clicks that arrive after the fragment is gone are ignored.
        if (!UtilsCommon.isDead(this)) {
            // A positive click opens the link only when the dialog also has a cancel button, and
            // the callback is then skipped.
            if (which == DialogInterface.BUTTON_POSITIVE && link != null && alert != null && alert.buttonCancel != null) {
                link.onClick((BaseActivity) getActivity(), null, true);
                return;
            }
            // Any button other than positive, including neutral, is reported as negative.
            if (mCallback != null) {
                mCallback.onButtonClicked(which == DialogInterface.BUTTON_POSITIVE
                        ? DialogInterface.BUTTON_POSITIVE
                        : DialogInterface.BUTTON_NEGATIVE);
            }
        }
    }

    @Override
    @NonNull
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without an alert there is nothing to show, so the fragment removes itself and returns
        // the base dialog to meet the non-null contract.
        if (args == null || (alert = args.getParcelable(Alert.TAG)) == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        link = args.getParcelable(LinkModel.TAG);
        customBtnStyle = args.getBoolean("custom_btn_style");
        String msgFormatArg = args.getString("message_format_argument");
        // Defaults to true, so only an explicit false from showWithCallback makes the dialog
        // modal.
        mCloseWithoutAction = args.getBoolean("close_without_action", true);

        final Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without a parent because the dialog builder hosts the view; the suppression
        // silences the lint warning about that.
        @SuppressLint("InflateParams")
        View rootView = inflater.inflate(R.layout.config_alert_dialog, null, false);
        final ImageView icon = rootView.findViewById(android.R.id.icon);
        TextView tvTitle = rootView.findViewById(android.R.id.title);
        TextView tvMsg = rootView.findViewById(android.R.id.text1);

        if (alert.title != null) {
            tvTitle.setText(LocalizedString.getLocalized(context, alert.title));
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        if (alert.message != null) {
            String text = LocalizedString.getLocalized(context, alert.message);
            if (msgFormatArg != null) {
                // With an argument the localized message acts as a format pattern, e.g. "%s photos
                // left" with argument "3" gives "3 photos left"; Locale.US fixes any
                // locale-dependent conversions.
                text = String.format(Locale.US, text, msgFormatArg);
            }
            // The message is parsed as HTML, and the link movement method makes any anchors in it
            // tappable.
            tvMsg.setText(Html.fromHtml(text));
            tvMsg.setMovementMethod(LinkMovementMethodCompat.getInstance());
        } else {
            tvMsg.setVisibility(View.GONE);
        }

        final String imageUrl = alert.image == null ? null : alert.image.url;

        // A missing or empty image URL hides the icon, and nothing is loaded.
        if (TextUtils.isEmpty(imageUrl)) {
            icon.setVisibility(View.GONE);
        } else {
            final ProgressBar progressBar = rootView.findViewById(android.R.id.progress);
            CompatibilityHelper.setProgressColor(progressBar, ContextCompat.getColor(progressBar.getContext(), R.color.gray));

            icon.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            RequestBuilder<Drawable> builder = Glide.with(this)
                    .load(Utils.parseUriOrNull(imageUrl))
                    .error(R.drawable.image_error_placeholder);

            // The config size is in dp, for example 100x50 dp, and is converted with dpToPx for
            // both the view and the Glide request, so the image is decoded at the size it is
            // shown.
            if (alert.image.size != null && alert.image.size.isValid()) {
                // icon and request use the size from the config
                ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
                layoutParams.width = UtilsCommon.dpToPx(alert.image.size.width);
                layoutParams.height = UtilsCommon.dpToPx(alert.image.size.height);
                builder.override(layoutParams.width, layoutParams.height);
                icon.setLayoutParams(layoutParams);
            }

            // Both outcomes hide the spinner, but only while the fragment is alive; returning
            // false lets Glide put the image or the error placeholder into the icon.
            builder.addListener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (!UtilsCommon.isDead(ConfigAlertDialogFragment.this)) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (!UtilsCommon.isDead(ConfigAlertDialogFragment.this)) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return false;
                }
            }).into(icon);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setView(rootView);

        // The custom style uses the layout's own button, so its clicks go to DispatchingClickListener
        // rather than to onClick.
        if (customBtnStyle) {
            Button overrideBtn = rootView.findViewById(android.R.id.button1);
            overrideBtn.setText(LocalizedString.getLocalized(context, alert.buttonOk));
            overrideBtn.setVisibility(View.VISIBLE);
            overrideBtn.setOnClickListener(new DispatchingClickListener(this, 2));
        } else {
            builder.setPositiveButton(LocalizedString.getLocalized(context, alert.buttonOk), this);
        }
        if (alert.buttonCancel != null) {
            builder.setNegativeButton(LocalizedString.getLocalized(context, alert.buttonCancel), this);
        }

        final Integer okTextColor = UtilsCommon.parseColor(alert.buttonOkTextColor);
        final Integer cancelTextColor = UtilsCommon.parseColor(alert.buttonCancelTextColor);

        AlertDialog dialog = builder.create();
        // The show listener is attached only when at least one button color parsed to a non-null
        // value; it runs on show, when the dialog's buttons exist.
        if (okTextColor != null || cancelTextColor != null) {
            dialog.setOnShowListener(new DialogButtonColorListener(this, okTextColor, dialog, cancelTextColor));
        }

        // Both settings follow mCloseWithoutAction, so in the callback flow neither a back press
        // nor an outside touch closes the dialog or triggers onCancel.
        setCancelable(mCloseWithoutAction);
        dialog.setCanceledOnTouchOutside(mCloseWithoutAction);

        return dialog;
    }
}
