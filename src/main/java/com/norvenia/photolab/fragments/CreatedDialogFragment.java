package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.events.ShowCreatedComboEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Shown after a composition is published. It offers a one-tap share of the link to a single target
 * app when possible, plus "see post" and "close" buttons, and all button events are logged.
 */
public class CreatedDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = UtilsCommon.getTag("CreatedDialogFragment");

    public CompositionModel compositionModel;
    public String shareType;

    /**
     * The model travels in the fragment arguments so it survives recreation. Nothing is shown if
     * the activity is already gone.
     */
    public static void show(ToolbarActivity activity, CompositionModel compositionModel) {

        if (UtilsCommon.isActivityDead(activity)) return;

        CreatedDialogFragment dialog = new CreatedDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("created_mix", compositionModel);
        dialog.setArguments(args);

        FragmentManager fm = activity.getSupportFragmentManager();
        Utils.showDialogFragment(fm, dialog, "created_dialog");
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // If the arguments or the model are missing, the dialog dismisses itself but still returns
        // a dialog, because onCreateDialog must not return null.
        if (args == null || !args.containsKey("created_mix") || (compositionModel = args.getParcelable("created_mix")) == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        final Context context = requireContext();
        FragmentActivity activity = requireActivity();
        Intent shareIntent = null;

        // The targeted share intent is built only when there is a share URL and the setting allows
        // it. Any failure leaves shareIntent null, and the plain-message layout is used instead.
        if (!TextUtils.isEmpty(compositionModel.docShareUrl)
                && Settings.isShowTagsOnShare(context)) {
            try {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.facebook.katana");
                shareIntent.putExtra(Intent.EXTRA_TEXT, compositionModel.docShareUrl);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no installed app handles the intent, throwing sends it through the same catch
                // path, so the case is recorded and the intent falls back to null.
                if (!Utils.hasActivityFor(context, shareIntent)) {
                    throw new IllegalArgumentException();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.recordCrash(context, null, e);
                shareIntent = null;
            }
        }

        // Every analytics event from this dialog carries this value, so it must match the layout
        // actually chosen below.
        shareType = shareIntent != null ? "fb" : "default";

        MaterialAlertDialogBuilder builder;

        if (shareIntent != null) {
            @SuppressLint("InflateParams")
            View twoTextView = LayoutInflater.from(activity).inflate(R.layout.dialog_share_combo_to_fb, null, false);
            String message = Utils.getStringWithAppName(getResources(), R.string.mixes_mix_published_new);
            String shareMessage = context.getString(R.string.mixes_share_to_fb_text);
            ((TextView) twoTextView.findViewById(R.id.textShareToFb)).
                    setText(String.format(Locale.US, "%s %s", message, shareMessage));

            // Copied into a final local so the anonymous click listener can capture it.
            final Intent shareIntentFinal = shareIntent;
            twoTextView.findViewById(R.id.btnShareToFb)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click can arrive after the fragment is detached, and startActivity
                            // would then fail.
                            if (UtilsCommon.isFragmentDead(CreatedDialogFragment.this))
                                return;
                            try {
                                AnalyticsEvent.logShareDialogDone(context, "facebook",
                                        compositionModel.id, shareType);
                                startActivity(shareIntentFinal);
                                dismissAllowingStateLoss();
                            } catch (Throwable e) {
                                AnalyticsUtils.recordCrash(context, null, e);
                                e.printStackTrace();
                            }
                        }
                    });

            builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog_FbShare)
                    .setOnKeyListener(new OnAnalyticsBackKeyListener(CreatedDialogFragment.this))
                    .setView(twoTextView);
        } else {
            builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(Utils.getStringWithAppName(getResources(), R.string.mixes_mix_published_new));
        }

        builder.setOnKeyListener(new OnAnalyticsBackKeyListener(CreatedDialogFragment.this))
                .setPositiveButton(R.string.mixes_mix_published_see_post_new, this)
                .setNeutralButton(R.string.mixes_mix_published_close, this);

        // Only on first creation, so recreating the dialog after a configuration change does not
        // log "share_dialog_shown" a second time.
        if (savedInstanceState == null) {
            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder params = EventParams.newBuilder();
            params.putLong(compositionModel.id, "compositionId");
            params.putString("type", shareType);
            manager.sendEvent("share_dialog_shown", params.eventParams, false);
        }

        return builder.create();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isFragmentDead(this))
            return;

        FragmentActivity activity = requireActivity();

        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                EventBus.getDefault().postSticky(new ShowCreatedComboEvent());
                AnalyticsEvent.logShareDialogDone(activity, "show_in_feed",
                        compositionModel.id, shareType);
                AnalyticsEvent.logOpenProfile(
                        0,
                        activity,
                        "other",
                        null,
                        true
                );
                UserProfileActivity.launchProfileOrMain(activity, activity, null, null);
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                AnalyticsEvent.logShareDialogDone(activity, "close", compositionModel.id,
                        shareType);
                break;
        }
    }
}
