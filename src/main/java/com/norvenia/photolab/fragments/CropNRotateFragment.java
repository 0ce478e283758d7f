/*
 * Shows one photo of a template at a time in a MyCropView, where the user can rotate, flip, pan
 * and pick one of up to three template aspect ratios or the original one. Per-photo state lives in
 * models and in the parallel tri-state cropChanged array, both indexed by activeIndex. The image
 * loads through imageListener, which selects the aspect button closest to the image or viewport
 * ratio and releases any postponed enter transition. The next button writes the view's crop into
 * the active model, then either shows the upload wait dialog, whose uploadCallback replaces
 * models, or calls finishWithResult directly. finishWithResult logs a crop event per photo on a
 * background thread, then either returns the models to a calling activity or starts processing and
 * opens a result screen with request code 2001.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evernote.android.state.State;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.informe.barbify.R;
import com.lyft.android.scissors.MyCropView;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.activities.portrait.DollActivityPortrait;
import com.norvenia.photolab.activities.portrait.SimilarResultActivityPortrait;
import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.controls.CenteredRadioButton;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.ToolbarTheme;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the checked-change listener of every aspect button set up by setupCropButton, and
 * supplies the next-action icon to PlusControl through applyIcon.
 */
public class CropNRotateFragment extends ToolbarFragment implements CompoundButton.OnCheckedChangeListener, PlusControl.FabIconProvider {

    public static final String LOG_TAG = UtilsCommon.createLogTag("CropNRotateFragment");

    public TemplateModel template;
    /**
     * One model per photo; the entry at activeIndex is the one shown in cropView and the one
     * writeCropState fills.
     */
    public CropNRotateModel[] models;
    public MyCropView cropView;
    public FloatingActionButton nextButton;
    public CenteredRadioButton aspect1Button;
    public CenteredRadioButton aspect2Button;
    public CenteredRadioButton aspect3Button;
    public CenteredRadioButton aspectOriginalButton;
    /**
     * Id of the aspect radio button to check. It comes from saved state, where it is 0 when the
     * key is absent and -1 when nothing was checked, or from imageListener after an image loads.
     */
    public int aspectSelectionId;
    /**
     * While true, onCheckedChanged ignores checks, so restoring a button in onViewCreated does not
     * reset the scale and viewport of a model that already has a crop.
     */
    public boolean ignoreCheckChanges;
    public RadioGroup aspectRadioGroup;

    @State
    protected int activeIndex = 0;

    /**
     * Parallel to models. null means untouched ("auto" in analytics), false means the default crop
     * set on first display, and true means a touch, rotation, flip or aspect pick.
     */
    public Boolean[] cropChanged;

    /**
     * Checked and pressed tint built from the toolbar theme's accent color; it stays null without
     * an accent color, and then setupCropButton uses the panel icon selector instead.
     */
    public ColorStateList accentTint;

    /**
     * When true, the next button goes through the upload wait dialog before finishing.
     */
    public boolean waitForUpload;
    public boolean highResolution;

    /**
     * Glide listener attached to cropView. A failed load removes the Uri from recent images, shows
     * an error and closes the activity, and returns true so Glide does not pass the failure on to
     * its target.
     */
    public final RequestListener<Bitmap> imageListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object source, Target<Bitmap> target, boolean b) {
            if (UtilsCommon.isFragmentFinishing(CropNRotateFragment.this)) return true;

            startPostponedTransition();

            // Only a Uri source can be removed from the recent list, and the removal runs on its
            // own thread.
            if (source instanceof Uri) {
                new Thread(new RecentCleaner((Uri) source), "VM-CropNRF.RCl").start();
            }

            Activity activity = getActivity();
            Utils.showToast(activity, R.string.error_no_image, ToastType.ERROR);
            activity.finish();
            return true;
        }

        @Override
        public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
            if (UtilsCommon.isFragmentFinishing(CropNRotateFragment.this)) return true;

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            try {
                float viewportRatio = cropView.getViewportRatio();
                // A zero viewport ratio means none is set yet, so the bitmap's own ratio is used,
                // e.g. a 4000x3000 bitmap gives about 1.333.
                if (viewportRatio == 0.0f) {
                    viewportRatio = (float) w / (float) h;
                }

                int index = activeIndex;
                float asp = 0;
                // With the original-aspect option the original button is chosen and asp stays 0.
                // Otherwise the closest of the active slot's aspects picks the button: index 2
                // maps to asp3, 1 to asp2 and anything else to asp1.
                if (template.isOriginalAsp()) {
                    aspectSelectionId = R.id.aspOriginal;
                } else {
                    float[] aspects = template.getAspectOrLast(index);

                    index = Utils.findClosestIndex(viewportRatio, aspects);
                    switch (index) {
                        case 2:
                            aspectSelectionId = R.id.asp3;
                            break;
                        case 1:
                            aspectSelectionId = R.id.asp2;
                            break;
                        case 0:
                        default:
                            aspectSelectionId = R.id.asp1;
                            break;
                    }
                    asp = aspects[index];
                }

                View aspectRadioGroup = CropNRotateFragment.this.aspectRadioGroup;
                RadioButton rb;
                // Checking a visible button fires onCheckedChanged, which marks the crop as
                // changed, so the stored flag is read first and written back afterwards. When no
                // button is usable, the ratio goes straight to the view.
                if (aspectRadioGroup != null && (rb = aspectRadioGroup.findViewById(aspectSelectionId)) != null
                        && rb.getVisibility() == View.VISIBLE) {
                    Boolean changed = cropChanged == null ? null : cropChanged[activeIndex];
                    rb.setChecked(true);
                    setCropChanged(changed);
                } else {
                    cropView.setViewportRatio(asp);
                }
            } catch (Throwable e) {
                // A failure here is only logged, so the postponed transition below still starts.
                Log.e(LOG_TAG, "crop buttons", e);
            }

            startPostponedTransition();
            // Returning false lets Glide still deliver the bitmap to the crop view's target.
            return false;
        }
    };

    /**
     * True from onCreate until startPostponedTransition first runs, while the activity's enter
     * transition is held back for the image load.
     */
    public boolean postponeEnterTransition = false;
    @State
    protected boolean mShowFabImmediately = false;

    @Override
    @SuppressWarnings("deprecation")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Postpones only on a fresh start with a connection, and never in
        // CropNRotateMultiFragment.
        if (savedInstanceState == null && Utils.isOnline(requireContext())
                && !(this instanceof CropNRotateMultiFragment)) {
            postponeEnterTransition = true;
            getActivity().supportPostponeEnterTransition();
        }

        Bundle args = getArguments();

        template = args.getParcelable(TemplateModel.EXTRA);
        waitForUpload = args.getBoolean("wait_for_upload");
        highResolution = args.getBoolean("high_resolution", false);

        if (savedInstanceState != null) {
            aspectSelectionId = savedInstanceState.getInt("aspect_selection");
            models = (CropNRotateModel[]) Utils.getCropModelArray(savedInstanceState, CropNRotateModel.TAG);

            int[] array = savedInstanceState.getIntArray("crop_changed");
            if (array == null) {
                cropChanged = null;
            } else {
                // Saved flags decode -1 to null, 0 to false and anything else to true, e.g. {-1,
                // 1, 0} becomes {null, true, false}.
                cropChanged = new Boolean[array.length];
                for (int index = 0; index < array.length; index++) {
                    int value = array[index];
                    cropChanged[index] = value == -1 ? null : value != 0;
                }
            }
        } else {
            models = (CropNRotateModel[]) Utils.getCropModelArray(args, CropNRotateModel.TAG);
            // Without models there is nothing to show, so the activity is closed and the rest of
            // setup is skipped.
            if (models == null) {
                String message = "argument '" + CropNRotateModel.TAG + "' = null!";
                Log.e(LOG_TAG, message);
                requireActivity().finish();
                return;
            }

            cropChanged = new Boolean[models.length];

            // For multi templates each photo starts with the first aspect of its own slot, and the
            // reset loop below is skipped. Otherwise, photos without a crop rectangle get aspect
            // 0.
            if (template.isMultiTemplate()) {
                int num = 0;
                while (num < models.length) {
                    models[num].cropNRotate.aspect = template.getAspectOrLast(num)[0];
                    num++;
                }
                return;
            }

            for (CropNRotateModel model : models) {
                if (model.cropNRotate.cropRect == null) {
                    model.cropNRotate.aspect = 0;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crop_n_rotate, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nextButton = view.findViewById(R.id.next_btn);
        FragmentActivity fabActivity = getActivity();
        Integer fabBackgroundColor = ToolbarActivity.getButtonColor(fabActivity);
        // Both the background and icon colors must be present for the button tint to change;
        // otherwise the layout's tint stays.
        if (fabBackgroundColor != null) {
            Integer fabIconColor = ToolbarActivity.getButtonContent(fabActivity);
            if (fabIconColor != null) {
                nextButton.setSupportImageTintList(ColorStateList.valueOf(fabIconColor));
                nextButton.setBackgroundTintList(ColorStateList.valueOf(fabBackgroundColor));
            }
        }
        Activity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
            ToolbarTheme theme = toolbarActivity.toolbarTheme;
            final Integer accentColor = theme == null ? null : theme.accentColor;
            if (accentColor != null) {
                // ColorStateList uses the first matching state set, so the empty set placed last
                // is the color for buttons that are neither checked nor pressed.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                };

                int checkedColor = accentColor;
                int pressedColor = accentColor;
                int defaultColor = MaterialColors.getColor(view, R.attr.colorOnSurfaceVariant);
                int[] colors = new int[]{checkedColor, pressedColor, defaultColor};

                accentTint = new ColorStateList(states, colors);
            }
        }
        TooltipCompat.setTooltipText(nextButton, nextButton.getContentDescription());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click is ignored while the fragment is finishing or not resumed, without an
                // image, offline, or while isLockedStartNextActivity is true; updateLockTime is
                // called before any work starts.
                if (UtilsCommon.isFragmentFinishing(CropNRotateFragment.this)) return;

                if (!isResumed())
                    return;

                if (cropView.getDrawable() == null)
                    return;

                FragmentActivity activity = getActivity();
                if (!UtilsCommon.isNetworkAvailable(activity)) {
                    Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
                    return;
                }

                if (UtilsCommon.isFragmentFinishing(CropNRotateFragment.this) || !isResumed()
                        || isLockedStartNextActivity())
                    return;

                updateLockTime();

                // The view's crop must be copied into the active model before models go to the
                // dialog or to finishWithResult, or the last edits would be lost.
                cropView.writeCropState(models[activeIndex].cropNRotate);

                if (waitForUpload) {
                    FragmentActivity activity1 = getActivity();
                    FragmentActivity activity2 = getActivity();
                    // The session id comes from an UploaderSensitiveActivity when there is one,
                    // else from a fresh random id.
                    double sessionId = activity2 instanceof UploaderSensitiveActivity ? ((UploaderSensitiveActivity) activity2).getSessionId() : BaseEvent.nextRandom();
                    WaitCacheNUploadDialogFragment.showWaitDialog(activity1, true, sessionId, models, uploadCallback, null, highResolution);
                } else {
                    finishWithResult();
                }
            }
        });

        cropView = view.findViewById(android.R.id.primary);
        cropView.setRequestListener(imageListener);

        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch marks the active photo as manually cropped; returning the view's own
                // onTouchEvent result keeps its gesture handling.
                setCropChanged(true);
                return cropView.onTouchEvent(event);
            }
        });

        View panelRoot = view.findViewById(R.id.crop_n_rotate_panel_root);
        // The panel is optional in the layout; without it, no tool buttons, aspect buttons or
        // radio group are set up.
        if (panelRoot != null) {
            Context context = requireContext();
            Resources resources = context.getResources();

            CompatibilityHelper.setSurfaceBackground(context, panelRoot);

            View button = panelRoot.findViewById(R.id.rotate_right);
            button.setOnClickListener(new CropNRotateRotateListener(this));
            TooltipCompat.setTooltipText(button, resources.getString(R.string.crop_hint_rotate));

            button = panelRoot.findViewById(R.id.flip_horizontal);
            button.setOnClickListener(new CropNRotateFlipHorizontalListener(this));
            TooltipCompat.setTooltipText(button, resources.getString(R.string.crop_hint_flip_horizontally));

            button = panelRoot.findViewById(R.id.flip_vertical);
            button.setOnClickListener(new CropNRotateFlipVerticalListener(this));
            TooltipCompat.setTooltipText(button, resources.getString(R.string.crop_hint_flip_vertically));

            aspect1Button = panelRoot.findViewById(R.id.asp1);
            aspect2Button = panelRoot.findViewById(R.id.asp2);
            aspect3Button = panelRoot.findViewById(R.id.asp3);
            aspectOriginalButton = panelRoot.findViewById(R.id.aspOriginal);

            updateAspectButtons();

            ignoreCheckChanges = models != null && models[activeIndex] != null
                    && models[activeIndex].cropNRotate != null && models[activeIndex].cropNRotate.hasCrop();

            if (aspectSelectionId != 0) {
                RadioButton rb = panelRoot.findViewById(aspectSelectionId);
                if (rb != null) {
                    // Same save-and-restore of the flag as in imageListener, since checking the
                    // button may run onCheckedChanged.
                    Boolean changed = cropChanged == null ? null : cropChanged[activeIndex];
                    rb.setChecked(true);
                    setCropChanged(changed);
                }
            }

            // Checks are honoured again once restoration is done; the radio group field is
            // assigned only afterwards.
            ignoreCheckChanges = false;
            aspectRadioGroup = panelRoot.findViewById(R.id.asp_radio_group);
        }

        if (savedInstanceState == null) {
            // On first creation, the first photo that is neither locked nor a result becomes
            // active, or index 0 stays when all are. On restore, the saved index is kept and only
            // the model's saved manual scale and point are queued for the view.
            for (int i = 0; i < models.length; i++) {
                if (!models[i].isLockedOrResult()) {
                    activeIndex = i;
                    break;
                }
            }
            setImageModel(models[activeIndex]);
        } else {
            cropView.setFutureManualScaleAndPosition(models[activeIndex].cropNRotate.lastManualScale,
                    models[activeIndex].cropNRotate.lastManualPoint);
        }

        // Reapplies the ratio stored in the selected button's tag by setupCropButton; a saved id
        // of -1, meaning nothing was checked, skips this.
        if (aspectSelectionId != -1) {
            RadioButton button = aspectRadioGroup.findViewById(aspectSelectionId);
            if (button != null) {
                Object tag = button.getTag();
                if (tag instanceof Float) {
                    Float aspect = (Float) tag;
                    cropView.setViewportRatio(aspect);
                }
            }
        }

        // Passes this instance's uploadCallback to WaitCacheNUploadDialogFragment each time the
        // view is created; it is the same callback that showWaitDialog receives in the next-button
        // handler.
        WaitCacheNUploadDialogFragment.setCallback(getActivity(), uploadCallback, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        startPostponedTransition();
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        // The view's crop state is written into the active model only when an image is loaded.
        if (cropView.getDrawable() != null) {
            cropView.writeCropState(models[activeIndex].cropNRotate);
        }

        out.putParcelableArray(CropNRotateModel.TAG, models);
        int[] array;
        if (cropChanged == null) {
            array = null;
        } else {
            // Encodes null as -1, false as 0 and true as 1, the inverse of the decoding in
            // onCreate.
            array = new int[cropChanged.length];
            for (int index = 0; index < cropChanged.length; index++) {
                Boolean value = cropChanged[index];
                array[index] = value == null ? -1 : value ? 1 : 0;
            }
        }
        out.putIntArray("crop_changed", array);
        super.onSaveInstanceState(out);

        if (aspectRadioGroup != null) {
            // getCheckedRadioButtonId returns -1 when no button is checked, and that value is
            // restored into aspectSelectionId.
            out.putInt("aspect_selection", aspectRadioGroup.getCheckedRadioButtonId());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        nextButton.setVisibility(View.VISIBLE);

        // The next button shows with this animation, and CropNRotateNextShowListener starts a
        // second animation afterwards.
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                template.isMultiTemplate() ? R.anim.fab_multi_crop_show : R.anim.fab_show);
        animation.setInterpolator(new LinearOutSlowInInterpolator());
        animation.setAnimationListener(new CropNRotateNextShowListener(this));
        nextButton.startAnimation(animation);
    }

    /**
     * Clearing the flag runs the activity's postponed transition at most once per postponement;
     * nothing happens once the fragment is finishing.
     */
    public final void startPostponedTransition() {
        if (UtilsCommon.isFragmentFinishing(this)) return;

        if (postponeEnterTransition) {
            getActivity().supportStartPostponedEnterTransition();
            postponeEnterTransition = false;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a screen started with request code 2001 returns RESULT_FIRST_USER, this activity
        // closes as well.
        if (requestCode == 2001 && resultCode == Activity.RESULT_FIRST_USER) {
            getActivity().finish();
        }
    }

    public final void setImageModel(CropNRotateModel model) {
        // With no models or no view nothing can load, so the transition is released right away.
        if (UtilsCommon.isEmpty(models) || cropView == null) {
            startPostponedTransition();
            return;
        }

        if (model.isResult()) {
            return;
        }

        // Scale and position are queued from the model at activeIndex rather than from the model
        // passed in, so callers set activeIndex first.
        synchronized (CropNRotateFragment.class) {
            cropView.setFutureManualScaleAndPosition(models[activeIndex].cropNRotate.lastManualScale,
                    models[activeIndex].cropNRotate.lastManualPoint);
            cropView.setImage(model, postponeEnterTransition);

            // A photo shown for the first time gets false ("default" in analytics); a flag that is
            // already set is kept.
            Boolean changed = cropChanged == null ? null : cropChanged[activeIndex];
            if (changed == null) {
                setCropChanged(false);
            }
        }
    }

    /**
     * Receives models from WaitCacheNUploadDialogFragment; when they are ready they replace the
     * fragment's array in list order, and then finishWithResult runs.
     */
    public final WaitCacheNUploadDialogFragment.Callback uploadCallback = new WaitCacheNUploadDialogFragment.Callback() {

        @Override
        public void onModelsReady(ArrayList<CropNRotateModel> models) {
            if (UtilsCommon.isFragmentFinishing(CropNRotateFragment.this))
                return;

            CropNRotateFragment.this.models = models.toArray(new CropNRotateModel[models.size()]);
            finishWithResult();
        }

        @Override
        public void onError() {
        }

        @Override
        public void onBackPressed() {
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressLint("StaticFieldLeak")
    public final void finishWithResult() {
        if (UtilsCommon.isFragmentFinishing(this)) return;

        FragmentActivity activity = requireActivity();
        // The analytics runnable holds the application context and the current arrays, so it can
        // outlive the fragment.
        new Thread(new AnalyticsPhotoCropEventRunnable(activity, template, models, cropChanged), "VM-CropNRF.Evnt").start();

        ComponentName callingActivity = activity.getCallingActivity();
        // When this activity was started for a result, the caller gets the models.
        // ConstructorModel templates first run the async CreateCropped task with progress shown;
        // other templates return the models with RESULT_OK at once.
        if (callingActivity != null) {
            boolean toVideoListActivity = template instanceof ConstructorModel;
            if (toVideoListActivity) {
                Context appContext = requireContext();
                ToolbarActivity fragmentActivity = (ToolbarActivity) requireActivity();
                fragmentActivity.setProgressVisible(true);

                String estimateKey = ((ConstructorModel) template).getCroppedSourceFilename();
                Log.i(LOG_TAG, "Start executeAsync to prepare cropped original and face detect");
                KtUtils.Companion.executeAsync("CreateCropped", this, new FragmentTaskFunction(this, 1, appContext, estimateKey),
                        new MultiCallback2(this, 1, fragmentActivity, appContext));
            } else {
                Intent intent = new Intent();
                intent.putExtra(CropNRotateModel.TAG, models);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
            return;
        }

        Context appContext = getContext();
        FragmentActivity activity1 = getActivity();
        UploaderSensitiveActivity uploaderSensitive;
        // The current session id is read before the activity gets a new random one, so this run
        // uses the old id and a later run gets a fresh id.
        double sessionId = activity1 instanceof UploaderSensitiveActivity ? ((UploaderSensitiveActivity) activity1).getSessionId() : BaseEvent.nextRandom();
        FragmentActivity activity2 = getActivity();
        if (activity2 instanceof UploaderSensitiveActivity) {
            uploaderSensitive = (UploaderSensitiveActivity) activity2;
            uploaderSensitive.sessionId = BaseEvent.nextRandom();
        }

        boolean portraitTemplate = template.id == 900000008L;
        // This branch opens DollActivityPortrait with only the first photo and the template's
        // extra params, and starts no processing here.
        if (portraitTemplate) {
            WebSpinnerPreloadManager preloadManager = (WebSpinnerPreloadManager) AdHelper.getPreloadManager(appContext);
            AdType adType = preloadManager.getAdType();

            TemplateModel template = this.template;
            CropNRotateModel model = models[0];
            Intent intent = new Intent(appContext, DollActivityPortrait.class);
            Bundle templateExra = template.extraParams;
            if (templateExra != null) {
                intent.putExtras(templateExra);
            }
            intent.putExtra(TemplateModel.EXTRA, template);
            intent.putExtra(CropNRotateModel.TAG, model);
            intent.putExtra(AdType.EXTRA, (Parcelable) adType);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            withExtraTheme(intent);
            // Animation is turned off when the interstitial ad type is chosen and the processing
            // interstitial is ready.
            if (adType == AdType.INTERSTITIAL && preloadManager.isProcessingInterstitialAdReady()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            startActivityForResult(intent, 2001);
            return;
        }

        boolean similarTemplate = template.id == 900000001L;
        if (similarTemplate) {
            // Removes any sticky ProcessingSimilarResultEvent from an earlier run before
            // processTemplateAlt starts. It then opens SimilarResultActivityPortrait with no ad,
            // using options from Utils.makeSingleTransitionOptions.
            EventBus.getDefault().removeStickyEvent(ProcessingSimilarResultEvent.class);

            OpeProcessor.processTemplateAlt(appContext, sessionId, template, models);

            TemplateModel template = this.template;
            CropNRotateModel[] models = this.models;
            AdType adType = AdType.NONE;

            Intent intent = new Intent(appContext, SimilarResultActivityPortrait.class);
            intent.putExtra("session_id", sessionId);
            intent.putExtra(TemplateModel.EXTRA, template);
            intent.putExtra(CropNRotateModel.TAG, models);
            intent.putExtra(AdType.EXTRA, (Parcelable) adType);
            withExtraTheme(intent);
            startActivityForResult(intent, 2001, Utils.makeSingleTransitionOptions(null, activity));
            return;
        }

        // Every other template starts processTemplate and opens ResultActivity with the preload
        // manager's ad type.
        OpeProcessor.processTemplate(appContext, sessionId, template, models);

        WebSpinnerPreloadManager preloadManager = (WebSpinnerPreloadManager) AdHelper.getPreloadManager(appContext);
        AdType adType = preloadManager.getAdType();
        Intent intent = ResultActivity.createIntent(appContext, sessionId, template, models, adType, false, null);
        withExtraTheme(intent);
        if (adType == AdType.INTERSTITIAL && preloadManager.isProcessingInterstitialAdReady()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(intent, 2001);
    }

    /**
     * Picks the icon and hint from the aspect: original; wider than 1.1 as horizontal; narrower
     * than 0.9 as vertical; otherwise square. E.g. 1.777 is horizontal, 1.0 square and 0.75
     * vertical. The aspect goes into the tag, which onCheckedChanged and onViewCreated read back
     * as the ratio.
     */
    public final void setupCropButton(CenteredRadioButton button, float aspect) {
        int iconRes, textRes;
        if (TemplateModel.isOrigAsp(aspect)) {
            iconRes = R.drawable.push_button_crop_original;
            textRes = R.string.crop_hint_original_asp;
        } else {
            if (aspect > 1.1f) {
                iconRes = R.drawable.push_button_crop_hor;
                textRes = R.string.crop_hint_horizontal;
            } else if (aspect < 0.9f) {
                iconRes = R.drawable.push_button_crop_vert;
                textRes = R.string.crop_hint_vertical;
            } else {
                iconRes = R.drawable.push_button_crop_square;
                textRes = R.string.crop_hint_square;
            }
        }

        Context context = button.getContext();
        ColorStateList accentTint = this.accentTint;
        Drawable iconDrawable;
        // Without an accent tint, the icon uses the panel action selector resolved against the
        // current theme.
        if (accentTint == null) {
            iconDrawable = ContextCompat.getDrawable(context, iconRes);
            DrawableCompat.setTintList(iconDrawable,
                    ResourcesCompat.getColorStateList(
                            context.getResources(),
                            R.color.panel_action_icon_selector,
                            context.getTheme()
                    )
            );
        } else {
            iconDrawable = ContextCompat.getDrawable(context, iconRes);
            DrawableCompat.setTintList(iconDrawable, accentTint);
        }
        button.setTag(aspect);
        button.setButtonDrawable(iconDrawable);
        button.setOnCheckedChangeListener(this);
        button.setVisibility(View.VISIBLE);
        TooltipCompat.setTooltipText(button, context.getString(textRes));
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a newly checked button with a Float tag acts; unchecks and checks made during
        // restoration are ignored.
        if (!isChecked || ignoreCheckChanges) return;
        Object tag = buttonView.getTag();
        if (!(tag instanceof Float)) return;
        Float value = (Float) tag;

        final MyCropView cw = cropView;
        if (cw != null) {
            // Reset the manual scale before applying the new aspect ratio
            cw.setFutureManualScaleAndPosition(cw.scale = cw.minimumScale, null);
            cw.setViewportRatio(value);
            // Picking an aspect counts as a manual crop.
            setCropChanged(Boolean.TRUE);
        }
    }

    /**
     * Hides all four buttons and shows only those the active slot's aspects fill. E.g. one aspect
     * with original allowed shows original plus asp1; one aspect without it shows none; three
     * aspects show asp1 to asp3.
     */
    public final void updateAspectButtons() {
        aspect1Button.setVisibility(View.GONE);
        aspect2Button.setVisibility(View.GONE);
        aspect3Button.setVisibility(View.GONE);
        aspectOriginalButton.setVisibility(View.GONE);

        float[] aspects = template.getAspectOrLast(activeIndex);
        int aspectSize = aspects.length;

        // The original button appears only when the template allows it and its first aspect is not
        // itself the original one.
        boolean has_orig_aspect = template.isOriginalAsp()
                && aspectSize > 0 && !TemplateModel.isOrigAsp(aspects[0]);

        if (has_orig_aspect) {
            setupCropButton(aspectOriginalButton, 0);

            if (aspectSize == 1) {
                setupCropButton(aspect1Button, aspects[0]);
            }
        }

        if (aspectSize > 1) {
            setupCropButton(aspect1Button, aspects[0]);
            setupCropButton(aspect2Button, aspects[1]);
        }

        if (aspectSize > 2) {
            setupCropButton(aspect3Button, aspects[2]);
        }
    }

    @Override
    public final void applyIcon(PlusControl.ResSetter setter) {
        setter.setIconAndDescription(R.drawable.ic_forward_crop, R.string.editor_hint_apply);
    }

    public final void setCropChanged(Boolean value) {
        // Does nothing when cropChanged is null; otherwise the value goes into the slot at
        // activeIndex, so activeIndex must be set before calling.
        if (cropChanged != null) {
            cropChanged[activeIndex] = value;
        }
    }

    /**
     * Logs one photo_crop event per model with its position, aspect name, crop rectangle, rotation
     * and flip, crop mode and an MD5 of the source Uri. It blocks on Glide's get(), so it runs on
     * its own thread.
     */
    public static class AnalyticsPhotoCropEventRunnable implements Runnable {
        public final Context appContext;

        public final TemplateModel template;
        public final CropNRotateModel[] models;
        public final Boolean[] cropChanged;
        /**
         * Both helpers are created on first need and reused for all models in the same run.
         */
        public RequestBuilder<Size> glideSizeRequest;
        public RecentImageSource recentImageSource;

        public AnalyticsPhotoCropEventRunnable(FragmentActivity activity,
                                               TemplateModel template,
                                               CropNRotateModel[] model,
                                               Boolean[] cropChanged) {
            this.appContext = activity.getApplicationContext();
            this.template = template;
            this.models = model;
            this.cropChanged = cropChanged;
        }

        @Override
        public void run() {
            for (int i = 0; i < models.length; i++) {
                CropNRotateModel model = models[i];

                float[] asp = template.getAspectInMaxPhoto(i);
                Size size = null;
                // Source size: from the model, then from recent images, then decoded by Glide
                try {
                    if (model.cropNRotate != null
                            && model.uriPair.source.getSize() != null
                            && model.uriPair.source.getSize().getWidth() > 0
                            && model.uriPair.source.getSize().getHeight() > 0) {
                        size = model.uriPair.source.getSize();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    AnalyticsUtils.recordCrash(appContext, null, throwable);
                }
                if (size == null) {
                    try {
                        if (recentImageSource == null) {
                            recentImageSource = RecentImageSource.getInstance(appContext);
                        }
                        SizedImageUri recent = recentImageSource.getSizedImage(model.uriPair.source.getUri());
                        if (recent != null
                                && recent.getSize() != null
                                && recent.getSize().getWidth() > 0
                                && recent.getSize().getHeight() > 0) {
                            size = recent.getSize();
                        }
                    } catch (Throwable throwable2) {
                        throwable2.printStackTrace();
                        AnalyticsUtils.recordCrash(appContext, null, throwable2);
                    }
                }
                if (size == null) {
                    try {
                        if (glideSizeRequest == null) {
                            glideSizeRequest = GlideUtils.createSizeRequest(appContext);
                        }
                        size = glideSizeRequest
                                .clone()
                                .load(UtilsCommon.isEmptyUri(model.uriPair.cache) ? model.uriPair.source.getUri() : model.uriPair.cache)
                                .submit()
                                .get();
                        // A non-positive size from Glide counts as unknown.
                        if (size != null && (size.getWidth() <= 0 || size.getHeight() <= 0)) {
                            size = null;
                        }
                    } catch (Throwable throwable3) {
                        throwable3.printStackTrace();
                        AnalyticsUtils.recordCrash(appContext, null, throwable3);
                        size = null;
                    }
                }

                RectF crop = model.cropNRotate.cropRect;
                // Without a saved crop rectangle, the center crop for the template aspect closest
                // to the image ratio is used.
                if (crop == null && size != null) {
                    int width = size.getWidth();
                    int height = size.getHeight();
                    int index = -1;

                    if (width > 0 && height > 0) {
                        index = Utils.findClosestIndex((float) width / height, asp);
                    }

                    crop = Utils.getCenterCropRect(size, asp[index]);
                }

                int rotate = model.cropNRotate.rotateDegrees;
                String aspectName = "null";
                // Crop values are multiplied by the source size, and width and height swap for 90
                // or 270 degrees. E.g. a 0.5 by 1.0 crop of 4000x3000 gives 2000/3000, about
                // 0.667, or 1.5 when rotated 90. The result snaps to the closest template aspect
                // before it is named.
                if (size != null && crop != null) {
                    float cw = crop.width() * size.getWidth();
                    float ch = crop.height() * size.getHeight();
                    float ratio;
                    if (rotate % 180 == 0) {
                        ratio = cw / ch;
                    } else {
                        ratio = ch / cw;
                    }
                    ratio = asp[Utils.findClosestIndex(ratio, asp)];
                    aspectName = ratio < 1f ? "portrait" : ratio > 1f ? "landscape" : "square";
                }

                Boolean cr = cropChanged[i];
                // null becomes "auto", true "manual" and false "default".
                String cropMode = cr == null ? "auto" : cr ? "manual" : "default";

                String localId = Utils.getMd5OfUri(model.uriPair.source.getUri());
                Integer rotationDegrees = model.cropNRotate.rotateDegrees;
                int flip = model.cropNRotate.flip;

                VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(appContext);
                EventParams.Builder builder = EventParams.builder();
                builder.putInt(i, "position");
                builder.putString("aspect", aspectName);

                // A missing crop is logged as the full rectangle [0;0;1;1]; an existing one is
                // normalized first.
                if (crop == null) {
                    crop = new RectF(0, 0, 1, 1);
                } else {
                    Utils.normalizeCropRect(crop);
                }
                builder.putString("crop", "[" + crop.left + ";" + crop.top + ";" + crop.right + ";" + crop.bottom + "]");
                // Rotation is zero-padded to three digits, followed by bit 2 and then bit 1 of
                // flip as 0 or 1, e.g. 90 degrees with flip 1 gives "090_0_1"; Locale.US keeps the
                // digits ASCII.
                String rotationAndFlip = String.format(Locale.US, "%1$03d_%2$d_%3$d", //NON-NLS
                        rotationDegrees == null ? 0 : rotationDegrees, (flip & 2) != 0 ? 1 : 0, (flip & 1) != 0 ? 1 : 0);
                builder.putString("rotationAndFlip", rotationAndFlip);
                builder.putString("cropMode", cropMode);
                builder.putString("localId", localId);
                analyticManager.logEvent("photo_crop", builder.params, false);
            }
        }
    }

    /**
     * It keeps the application context, so it still runs after the fragment has finished.
     */
    public class RecentCleaner implements Runnable {

        public final Uri mUri;
        private final Context mAppContext;

        /**
         * Calls requireContext, so a RecentCleaner must be built while the fragment is attached.
         */
        public RecentCleaner(Uri uri) {
            mUri = uri;
            mAppContext = requireContext().getApplicationContext();
        }

        @Override
        public void run() {
            Uri uri = mUri;

            // A failure to remove the Uri is only logged.
            try {
                RecentImageSource recentSource = RecentImageSource.getInstance(mAppContext);
                recentSource.removeRecent(uri);
            } catch (Throwable e) {
                Log.e("RecentCleaner", "url:" + uri, e);
            }
        }
    }
}
