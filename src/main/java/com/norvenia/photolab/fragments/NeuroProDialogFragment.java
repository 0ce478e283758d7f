/*
 * Shows a pro upsell dialog for neuro portraits that compares two images and routes its buy button
 * into billing. showComparison won't add a second copy while one is already registered under TAG.
 * It logs the shown event and passes the two image strings and the arrow flag as arguments.
 * onCreateDialog rebuilds the view from those arguments. onClick tries a purchase for button1,
 * then logs the close and dismisses for either button.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.controls.tutorial.EffectsListHint;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.processors.BillingProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

public class NeuroProDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = UtilsCommon.createTag("NeuroProDialogFragment");

    /**
     * Returns false without logging anything when a dialog with this tag already exists, so
     * repeated calls leave one dialog.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean showComparison(@NonNull FragmentActivity activity, String img1, String img2, boolean arrow) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) instanceof NeuroProDialogFragment) {
            return false;
        }

        AnalyticsEvent.logProDialogShown(activity, "", "neuro_portraits");

        NeuroProDialogFragment fragment = new NeuroProDialogFragment();
        Bundle args = new Bundle();
        args.putString("img1", img1);
        args.putString("img2", img2);
        args.putBoolean("arrow", arrow);
        fragment.setArguments(args);
        Utils.showDialogFragment(fragmentManager, fragment, TAG);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (UtilsCommon.isDead(this)) return;

        // Only button1 tries a purchase; the underlined button2 goes straight to the close logging
        // and dismiss below.
        if(v.getId() == android.R.id.button1) {

            AnalyticsEvent.logProDialogClicked(getContext(), "", "neuro_portraits");

            if (!UtilsCommon.isDead(this)) {
                FragmentActivity activity = getActivity();
                // Billing starts only when the host is a BaseActivity. Under any other host the
                // tap just closes the dialog.
                if (activity instanceof BaseActivity) {
                    BillingProcessor proc = new BillingProcessor(this, "pro_combo", null, null);
                    // A configured pro action is tried first as a "callback:" uri. When the action
                    // is empty, or handleUriString returns false, the default pro purchase is
                    // requested instead.
                    String action = Settings.getProAction(activity, "neuro_portraits");
                    if(!TextUtils.isEmpty(action)) {
                        if(!WebActionUriParser.Companion.handleUriString(requireContext(), "callback:" + action, proc, null)) {
                            proc.getProPurchase(null);
                        }
                    } else {
                        proc.getProPurchase(null);
                    }
                }
            }
        }

        AnalyticsEvent.logProDialogClosed(getContext(), "", "neuro_portraits");

        dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        Bundle args = getArguments();
        // Without arguments the dialog dismisses itself and returns the base dialog instead of
        // building this view.
        if(args == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        String img1 = args.getString("img1");
        String img2 = args.getString("img2");
        boolean arrow = args.getBoolean("arrow");

        View view = LayoutInflater.from(context).inflate(R.layout.neuro_pro_dialog, null, false);

        view.findViewById(R.id.images_frame);

        TextView title = view.findViewById(android.R.id.title);
        // The arrow flag sets both the title text and whether the arrow view is visible.
        title.setText(arrow ? R.string.neuro_portrait_subscribe_or_split : R.string.neuro_portrait_pro_effect);
        view.findViewById(R.id.arrow).setVisibility(arrow ? View.VISIBLE : View.GONE);

        view.findViewById(android.R.id.button1).setOnClickListener(this);
        TextView button = view.findViewById(android.R.id.button2);
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        button.setOnClickListener(this);

        ImageView imageView1 = view.findViewById(R.id.preview_result);
        ImageView imageView2 = view.findViewById(R.id.preview_original);
        ProgressBar progress1 = view.findViewById(R.id.effects_list_hint_original_progress);
        ProgressBar progress2 = view.findViewById(R.id.effects_list_hint_result_progress);
        CompatibilityHelper.tintProgressBar(progress1);
        CompatibilityHelper.tintProgressBar(progress2);

        RequestManager requestManager = Glide.with(this);
        // Each image loads only when its string is non-null, and its progress bar is made visible
        // first. img1 is drawn into preview_original and img2 into preview_result.
        if(img1 != null) {
            progress1.setVisibility(View.VISIBLE);
            EffectsListHint.loadImage(img1, requestManager, imageView2);
        }
        if(img2 != null) {
            progress2.setVisibility(View.VISIBLE);
            EffectsListHint.loadImage(img2, requestManager, imageView1);
        }

        return new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                .setView(view)
                .create();
    }
}
