/*
 * Shows a processed neuro portrait beside the cropped source photo and asks the user to vote on
 * it. onCreateView reads the style, processing result and crop models from the arguments and
 * decides whether mask editing is on. onActivityCreated uses that flag to build the toolbar menu,
 * and onViewCreated sizes the image frame, loads both images and logs the poll screen on first
 * creation. A yes vote opens postprocessing with request code 4656, and any return from it
 * finishes the host. A no vote opens a web banner and finishes the host at once.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.web_banner.WebBannerActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.glide.Crop;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

/**
 * Both answer buttons share this fragment as their click listener, and onClick tells them apart by
 * view id.
 */
public class NeuroPortraitPreviewFragment extends ToolbarFragment implements View.OnClickListener {

    public static final String TAG = UtilsCommon.createTag("NeuroPortraitPreviewFragment");

    /**
     * Filled from the arguments in onCreateView; onViewCreated and onClick read them without null
     * checks.
     */
    public NeuroPortraitStyleModel styleModel;
    public ProcessingResultEvent processingEvent;
    public CropNRotateModel[] cropModels;
    public ImageView resultView;

    /**
     * True only when the processing result has body masks and the settings enable mask editing; it
     * controls both the toolbar menu and the hint toast.
     */
    public boolean maskEditEnabled;
    // the mask edit hint is shown only once per process
    public static boolean maskHintShown = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // Toolbar setup runs only under a ResultActivity host, so under any other host the mask
        // flag adds no menu.
        if (activity instanceof ResultActivity) {
            ResultActivity resultActivity = (ResultActivity) activity;
            resultActivity.clearMenu();
            resultActivity.setTitleRes(R.string.result_title);
            resultActivity.showBackIcon();

            // The menu is set after clearMenu so that the clear does not discard it.
            if(maskEditEnabled) {
                resultActivity.inflateToolbarMenu(R.menu.mask_edit_only);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // 4656 is the request code onClick uses to start postprocessing, so any result for it,
        // whatever the result code, closes the host and the user does not come back to the poll.
        if (requestCode == 4656) {
            getActivity().finish(); //close parent
        }
    }

    @Override
    public void onClick(View v) {
        // Returns early when UtilsCommon.isDead reports this fragment, so such taps log and start
        // nothing.
        if(UtilsCommon.isDead(this)) return;

        // Only button1 counts as yes; button2, or any other view routed here, counts as no.
        final boolean yes = v.getId() == android.R.id.button1;
        final Activity activity = getActivity();

        // The vote is logged before branching, for both answers, with the style id, combo id and
        // the result's tracking info.
        VMAnalyticManager manager = AnalyticsWrapper.getManager(activity);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("result", yes ? "yes" : "no");
        builder.putString("styleId", AnalyticsEvent.toStyleId(styleModel.legacyId));
        builder.putInt(styleModel.mComboId, "comboId");
        builder.putString("trackingInfo", processingEvent.trackingInfo);
        manager.logEvent("neuro_portraits_vote_done", builder.params, false);

        // Moves the flow marker to step 2; onViewCreated sets step 1 when the screen first
        // appears.
        AnalyticsEvent.setNeuroPortraitStep(2);

        if (yes) {
            // While the start lock is held the tap starts nothing, but the vote above is still logged
            // again.
            if (!UtilsCommon.isDead(this) && !isLockedStartNextActivity()) {
                final Activity context = getActivity();
                // With invalid neuro portrait settings the user gets an error toast naming the
                // reason, and the host closes instead of continuing.
                if (!Settings.isValidNeuroPortrait(context)) {
                    final String error = "InvalidNeuroPortrait Settings";
                    Log.e(TAG, error);
                    Utils.showToastText(context, getString(R.string.error_unknown, error), ToastType.ERROR);
                    context.finish();
                    return;
                }

                VMAnalyticManager tracker = AnalyticsWrapper.getManager(context);
                tracker.logEvent("neuro_portraits_style_screen_shown", EventParams.builder().params, false);

                Settings.preloadNeuroOverlays(context);
                updateLockTime();
                Intent intent = PostprocessingActivity.createIntent(context, processingEvent, styleModel,
                        null, Postprocessing.Kind.NEURO_PORTRAIT, null, true);
                withExtraTheme(intent);
                // The result view is passed as the shared element named "collage" for the
                // transition into postprocessing.
                ActivityCompat.startActivityForResult(context, intent, 4656,
                        Utils.makeTransitionOptions(context, Pair.create(resultView, "collage")));
            }
        } else {
            // A no vote starts the try-another web banner and then closes the activity hosting
            // this poll.
            Banner banner = new Banner("ai-drawing__try-another", activity);
            activity.startActivity(WebBannerActivity.createIntent(activity, banner, null, true));
            // activity close
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getArguments must return a Bundle here, otherwise these reads throw before any view
        // exists.
        styleModel = args.getParcelable(TemplateModel.EXTRA);
        processingEvent = args.getParcelable(ProcessingResultEvent.EXTRA);
        cropModels = (CropNRotateModel[]) Utils.getCropModelArray(args, CropNRotateModel.TAG);
        // Computed in onCreateView, which runs before onActivityCreated reads the flag to pick the
        // menu.
        maskEditEnabled = EditableMask.hasBodyMasks(processingEvent) && Settings.isNeuroPortraitEditMaskEnable(getContext());
        return inflater.inflate(R.layout.fragment_neuro_portrait_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();

        resultView = view.findViewById(R.id.preview_result);
        ImageView originalView = view.findViewById(R.id.preview_original);
        Size size = processingEvent.getResultSize();
        // The frame is resized only when the result size is known and there is at least one crop
        // model. Otherwise the layout keeps its own height.
        if(size != null && !UtilsCommon.isEmpty(cropModels)) {
            Resources resources = this.getResources();
            int devider = resources.getDimensionPixelOffset(R.dimen.combo_comment_divider);
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            // In landscape the two images share a fixed 500 dp width instead of the full screen
            // width.
            int screenWidth = resources.getBoolean(R.bool.landscape) ? UtilsCommon.dpToPx(500) : displayMetrics.widthPixels;
            // Each image gets half the width minus the divider, and the height follows the aspect
            // ratio. Example: width 1080, divider 20, ratio 0.75 if sanitizeScale leaves it
            // unchanged, gives (1060 / 2) / 0.75 = 706 px.
            int imageHeight = (int) ((screenWidth - devider) / 2 / Utils.sanitizeScale((float) size.getWidth() / size.getHeight()));
            View imageFrame = view.findViewById(R.id.images_frame);
            ViewGroup.LayoutParams params = imageFrame.getLayoutParams();
            params.height = imageHeight;
            // The width is overridden only in landscape, to match that 500 dp; in portrait it
            // keeps the layout's width.
            params.width = resources.getBoolean(R.bool.landscape) ? screenWidth : params.width;
            imageFrame.setLayoutParams(params);
        }

        // Using the tracking info as the Glide signature keys the cache per result, so a new
        // result at the same uri is not served an older cached bitmap.
        Glide.with(this).asBitmap().load(processingEvent.resultUri)
                .format(UtilsCommon.getPlaceholder(context))
                .signature(new ObjectKey(processingEvent.trackingInfo))
                .into(resultView);

        // Only the first crop model is shown as the original. Its cache uri is preferred, and the
        // source uri is used when the cache uri is empty.
        if (!UtilsCommon.isEmpty(cropModels)) {
            CropNRotateModel cropModel = cropModels[0];
            Uri uri = UtilsCommon.isEmptyUri(cropModel.uriPair.cache)
                    ? cropModel.uriPair.source.getUri()
                    : cropModel.uriPair.cache;

            // Disk caching is off for the original. It is cropped with the model's cropNRotate and
            // then passed through GlideUtils.FitCenterOnlyDownscale.
            Glide.with(this).asBitmap().load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .format(UtilsCommon.getPlaceholder(context))
                    .transform(new Crop(cropModel.cropNRotate, false), new GlideUtils.FitCenterOnlyDownscale())
                    .into(originalView);
        }

        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setOnClickListener(this);

        // The step marker, screen event and hint run only on first creation, not when the fragment
        // is restored from saved state.
        if(savedInstanceState == null) {
            AnalyticsEvent.setNeuroPortraitStep(1);
            VMAnalyticManager tracker = AnalyticsWrapper.getManager(context);
            tracker.logEvent("neuro_portraits_poll_screen_shown", EventParams.builder().params, false);

            if(maskEditEnabled && !maskHintShown) {
                // The hint toast is placed in the top right corner, offset 36 dp on both axes.
                int offset = UtilsCommon.dpToPx(36);
                ToastCompat toast = ToastUtils.makeToast(context, context.getString(R.string.mask_edit_hint), ToastType.TIP);
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, offset, offset);
                toast.show();
                maskHintShown = true;
            }
        }
    }
}
