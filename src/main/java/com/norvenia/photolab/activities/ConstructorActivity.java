/*
 * Drives a multi-step photo effect builder. The user picks a photo, each applied effect becomes a
 * step, and several variants (the ConstructorModel entries in mVariants) share the same step list
 * while mActiveVariantIndex selects the one shown. Effects are chosen in PostprocessingActivity,
 * while cropping, step photos, mask editing and sharing run in other activities whose answers come
 * back through onActivityResult by request code. Processing outcomes arrive as sticky EventBus
 * events, filtered by mSessionId. Nearly every change ends in updateState, which shows the photo
 * chooser, starts postprocessing at once, or shows the result fragment for the active model.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.state.State;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait;
import com.norvenia.photolab.adapters.ConstructorStepsAdapter;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.controls.tutorial.ConstructorStartTutorialLayout;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ConstructorProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ProcessingVariantEvent;
import com.norvenia.photolab.events.WebComboBuilderShareErrorEvent;
import com.norvenia.photolab.events.WebComboBuilderShareEvent;
import com.norvenia.photolab.events.WebProcessingEvent;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.ConstructorResultFragment;
import com.norvenia.photolab.fragments.ConstructorVariantsFragment;
import com.norvenia.photolab.fragments.LeaveDialogFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.fragments.ResultWebProcessingFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.ConstructorStep;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ProcessingVariantSelection;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.photolab.services.WebComboBuilderShareService;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.photolab.utils.web.WebComboBuilderUtils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.fragments.EditTextDialogFragment;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.ConstructorActivityRunnable;
import unnamed.TaskSupplier;

public class ConstructorActivity extends ToolbarActivity implements EditTextDialogFragment.ToolbarCreator,
        PhotoChooserPagerFragment.PhotoChooserListener {

    public static final String LOG_TAG = UtilsCommon.makeLogTag("ConstructorActivity");

    @State
    protected boolean mVariantTutorialShowed;

    /**
     * Stays -1 only until onCreate draws a random id on a fresh start. Every handle method drops
     * events whose sessionId differs, so drawing a new id (in switchVariant or for a share) makes
     * results from earlier runs ignored.
     */
    @State
    protected double mSessionId = -1;

    /**
     * Variants that share one step list: step additions, edits, deletions, moves, visibility
     * changes, photos and text are applied to each entry. getActiveModel reads from this list, so
     * it must not be empty.
     */
    @State
    protected ArrayList<ConstructorModel> mVariants;

    /**
     * Clamped into [0, size - 1] on every getActiveModel call. removeActiveVariant sets it to -1
     * for a moment so that switchVariant does not treat the target as already active.
     */
    @State
    protected int mActiveVariantIndex;

    /**
     * Step position that the pending postprocessing run refers to. editStep sets the step to
     * replace, editResult sets the result to insert after, and onPhotosChosen sets -1 so that the
     * first effect lands at min(-1 + 1, size) = 0.
     */
    @State
    protected int mActiveIndex;

    /**
     * Read by handlePostprocessingResult: true replaces step mActiveIndex, false inserts a new
     * step after it.
     */
    @State
    protected boolean mIsEdit;

    /**
     * Step the result fragment should show on the next updateState. It is consumed there and reset
     * to -1, and a new fragment treats -1 as 0.
     */
    @State
    protected int mTargetIndex;

    /**
     * Blocks a second launch of PostprocessingActivity. It is set in startPostprocessing and
     * cleared only when request 8345 returns, whatever the result code.
     */
    @State
    protected boolean mStartPostprocessingForResult;

    /**
     * Holds an OK postprocessing result between onActivityResult and its posted handling. If the
     * activity is recreated in between, onCreate replays it. handlePostprocessingResult clears it
     * together with mReturnPostprocessingKind.
     */
    @State
    protected ResultInfo mReturnResultInfo;

    @State
    protected Postprocessing.Kind mReturnPostprocessingKind;

    /**
     * Mask editor result waiting to be merged by applyEditMaskResult. On recreation onCreate runs
     * that merge if the field is still set.
     */
    @State
    protected ProcessingResultEvent mEditMaskResultEvent;

    /**
     * Effect id of the last applied postprocessing, set in handlePostprocessingResult and kept
     * across recreation.
     */
    @State
    protected String mLastPostprocessingTemplateLegacyId = null;

    /**
     * Step whose photos are being replaced through editStepPhotos. -1 means none. An OK answer to
     * request 8462 resets it unless that branch exits early.
     */
    @State
    protected int mEditStepPhotosIndex = -1;

    public Toolbar actionToolbar;

    /**
     * Optional view shown beside the toolbar title; the start tutorial hides it together with the
     * title and shows it again on dismiss. Null while the screen has none.
     */
    public View toolbarExtraView;

    /**
     * Non-null while the start tutorial is shown. showStartTutorial returns early while it is set
     * and the dismiss listener clears it, so only one popup exists at a time.
     */
    public PopupWindow tutorialPopup;

    /**
     * Used as the title click listener only while the help icon is visible (see
     * setHelpIconVisible). It closes result panels and replays the start tutorial, but only once a
     * photo is loaded.
     */
    public final View.OnClickListener backClickListener = v -> {

        if (!UtilsCommon.isActivityDead(this)
                && !getActiveModel().isOriginalEmpty()) {

            this.closeResultPanels();
            showStartTutorial(false);
        }
    };

    @Override
    public final int getBaseContentLayout() {
        return R.layout.constructor;
    }

    @Override
    public final int getContentContainerLayout() {
        return R.layout.constructor_content_container;
    }

    /**
     * Changes the step the result fragment shows and refreshes the screen immediately.
     */
    public final void setTargetIndex(int targetIndex) {
        mTargetIndex = targetIndex;
        updateState();
    }

    /**
     * Applies the change to every variant so their step lists stay aligned. The screen refreshes
     * only when at least one model reports a change.
     */
    public final void setStepVisibility(int position, boolean visible) {
        if (UtilsCommon.isActivityDead(this)) {
            return;
        }

        boolean hasChanges = false;
        for (ConstructorModel model : mVariants) {
            boolean isChanged = model.changeStepVisibility(position, visible);
            hasChanges = hasChanges || isChanged;
        }

        if (hasChanges) {
            updateState();
        }
    }

    /**
     * Wraps the model's cropped original as an image result with no composition steps, tagged with
     * the current session. It serves as the input for the first step whenever no earlier result
     * exists.
     */
    public final ProcessingResultEvent buildCurrentResultEvent(ConstructorModel model) {
        Uri croppedUri = model.getCroppedOriginalUri();
        String trackingId = model.getCroppedTrackingResult();
        int faceFound = model.getOriginalFaceFound();
        return new ProcessingResultEvent(mSessionId, ProcessingResultEvent.Kind.IMAGE, croppedUri, null,
                trackingId, new ArrayList<CompositionStep>(0), faceFound);
    }

    /**
     * Returns null when the content frame holds another fragment, such as the photo chooser, or
     * holds nothing.
     */
    public final ConstructorResultFragment getResultFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        return fragment instanceof ConstructorResultFragment
                ? (ConstructorResultFragment) fragment : null;
    }

    /**
     * Returns a shallow copy, so callers can iterate over or reorder the list without changing
     * mVariants. The models themselves are shared.
     */
    public final ArrayList<ConstructorModel> getVariants() {
        return new ArrayList<>(mVariants);
    }

    /**
     * A non-null result marks a launch from the web combo builder. It changes the postprocessing
     * kind, the handling of a cancelled first effect, and closeActivity.
     */
    public final WebComboBuilderUtils.Data getDeeplinkData() {
        Intent intent = getIntent();
        return intent == null ? null : (WebComboBuilderUtils.Data) intent.getParcelableExtra("deeplink_data");
    }

    /**
     * Logs the deletion with the active model's values before any steps are removed, then deletes
     * the step from each variant that has it. The target becomes the previous step and never goes
     * below 0: deleting position 3 shows step 2, and deleting position 0 shows step 0.
     */
    public final void deleteEffect(int position) {
        if (UtilsCommon.isActivityDead(this)) {
            return;
        }

        ConstructorModel activeModel = getActiveModel();
        String templateLegacyId = activeModel.getStepLegacyId(position);
        int analyticsActiveIndex = mActiveVariantIndex;
        int analyticsMaxStepIndex = activeModel.getAnalyticsMaxStepsIndex();
        VMAnalyticManager manager = AnalyticsWrapper.getManager(this);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("templateLegacyId", AnalyticsEvent.legacyIdParam(templateLegacyId));
        builder.putInt(position, "stepIndex");
        builder.putInt(analyticsActiveIndex, "variantIndex");
        builder.putInt(analyticsMaxStepIndex, "maxStepsIndex");
        manager.logEvent("construct_effect_delete", builder.build(), false);

        for (ConstructorModel model : mVariants) {
            if (model.hasStep(position)) {
                model.deleteStep(position);
            }
        }

        mTargetIndex = Math.max(0, position - 1);
        updateState();
    }

    /**
     * Removes the shown variant and moves to its left neighbour, or to index 0 when the first one
     * is removed. For example, removing index 2 of three variants switches to index 1.
     */
    public final void removeActiveVariant() {
        if (UtilsCommon.isActivityDead(this)) {
            return;
        }

        mVariants.remove(mActiveVariantIndex);

        int activeIndex = Math.max(0, mActiveVariantIndex - 1);
        mActiveVariantIndex = -1; //make switchVariant work
        switchVariant(activeIndex);
    }

    /**
     * Reopens postprocessing to replace step position. It starts from the skippable result before
     * that step, or from the cropped original when there is none. With mIsEdit set,
     * handlePostprocessingResult replaces the step instead of inserting one.
     */
    public final void editStep(int position) {
        ConstructorModel model = getActiveModel();

        if (!UtilsCommon.isActivityDead(this)
                && !isLockedStartNextActivity()) {

            model.setAnalyticsActiveIndex(position);
            mActiveIndex = position;
            mIsEdit = true;

            ProcessingResultEvent event = model.getSkippableActiveResult(position - 1);
            if (event == null) {
                //first step
                event = buildCurrentResultEvent(model);
            }

            startPostprocessing(event, (Pair<View, String>) null);
        }
    }

    /**
     * Only multi-template steps can have their photos swapped. The current contents go to the
     * chooser as an array, and the answer comes back as request 8462.
     */
    public final void editStepPhotos(int index) {
        if (UtilsCommon.isActivityDead(this)
                || isLockedStartNextActivity()) {
            return;
        }

        ConstructorModel model = getActiveModel();
        if (!model.hasStep(index)) {
            return;
        }

        ConstructorStep step = model.getStep(index);
        if (step == null
                || !step.isMultiTemplate()) {
            return;
        }

        CropNRotateModel[] models = step.contents.toArray(new CropNRotateModel[0]);
        mEditStepPhotosIndex = index;

        ImageView thumbnail = null;
        ConstructorResultFragment rf = getResultFragment();
        // Each link from the fragment down to its adapter is checked first.
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, which
        // leaves thumbnail null and the transition without a source view.
        if (rf != null
                && !UtilsCommon.isDead(rf)
                && !UtilsCommon.isDead(rf.stepsPanel)
                && rf.stepsPanel.stepsList != null
                && rf.stepsAdapter != null
                && index >= 0
                && rf.stepsAdapter.getItemCount() > index) {
            RecyclerView.ViewHolder holder = rf.stepsPanel.stepsList.findViewHolderForAdapterPosition(index);
            if (holder instanceof ConstructorStepsAdapter.ViewHolder)
                thumbnail = ((ConstructorStepsAdapter.ViewHolder) holder).thumbnail;
        }

        Intent intent = NewPhotoChooserActivity.newLazyInitIntent(this, step, null, false);
        intent.putExtra(CropNRotateModel.TAG, models);
        withExtraTheme(intent);
        ActivityCompat.startActivityForResult(this,
                intent,
                8462,
                Utils.makeSingleTransitionOptions(thumbnail, this));
        updateLockTime();
    }

    /**
     * Variants with fewer steps than either position are skipped instead of failing. The screen
     * refreshes only if some model actually moved a step.
     */
    public final void moveStep(int fromPosition, int toPosition) {
        if (UtilsCommon.isActivityDead(this)) {
            return;
        }

        boolean isChange = false;
        for (ConstructorModel model : mVariants) {
            if (model.getStepsSize() <= fromPosition
                    || model.getStepsSize() <= toPosition) {
                continue;
            }

            boolean isAnyChange = model.moveStep(fromPosition, toPosition);
            isChange = isChange || isAnyChange;
        }

        if (isChange) {
            updateState();
        }
    }

// ******************** PhotoChooserListener

    @Override
    public final void onPhotosChosen(List<CropNRotateModel> models,
                                     String source,
                                     ImageView imageView,
                                     int position,
                                     String legacyId,
                                     String legacyTabId,
                                     String selectedCategories) {
        if (UtilsCommon.isActivityDead(this)) {
            return;
        }

        // Without a connection the chooser stays open and only a toast is shown.
        if (!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        // models.get(0) requires a non-empty selection. The hash of the first photo's uri and the
        // index mVariants.size() - 1 go to analytics.
        CropNRotateModel firstModel = models.get(0);
        AnalyticsEvent.photoSelected(this, getActiveModel().legacyId, source,
                Utils.getMd5OfUri(firstModel.uriPair.source.getUri()),
                AnalyticsEvent.PhotoSelectedFor.Construct,
                mVariants.size() - 1, position,
                legacyId, legacyTabId, null);

        // Camera captures get no shared-element transition, and neither do picks that have no
        // source view.
        Pair[] transOptions = null;
        if (!"camera".equals(source) && imageView != null) {
            transOptions = new Pair[]{Pair.create(imageView, getString(R.string.transition_image_name))};
        }

        try {
            CropNRotateModel[] models1 = models.toArray(new CropNRotateModel[models.size()]);

            if (!UtilsCommon.isActivityDead(this)
                    && !isLockedStartNextActivity()) {
                // -1 makes handlePostprocessingResult insert the first effect at min(-1 + 1,
                // stepsSize) = 0.
                mActiveIndex = -1;
                ConstructorModel model1 = getActiveModel();

                updateLockTime();

                Intent intent = CropNRotateActivity.createCropIntent(this, mSessionId, model1,
                        1,
                        models1, false, false);
                withExtraTheme(intent);

                // The crop screen answers as request 7684, which is handled by applyCroppedModels.
                ActivityCompat.startActivityForResult(this,
                        intent,
                        7684,
                        Utils.makeTransitionOptions(this, transOptions));
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "onImageSelected", e);
        }
    }

    @Override
    @SafeVarargs
    public final void onRecentChosen(List<CropNRotateModel> models,
                                     Pair<View, String>... transitionViews) {

        //do nothing
    }

    /**
     * Locks the first crop model and stores the crops, the cropped uri and the face value in the
     * active model, so models must be non-empty. The follow-up is posted to the main looper so it
     * runs after the current call returns. With no steps yet, the first effect is chosen right
     * away; otherwise the result screen refreshes.
     */
    public final void applyCroppedModels(CropNRotateModel[] models, Uri result, int faceFound) {
        ConstructorModel currentModel = getActiveModel();

        models[0].setLocked(true);

        currentModel.setCropNRotateModel(models, result, faceFound);
        new Handler(Looper.getMainLooper()).post(() -> {

            if (UtilsCommon.isActivityDead(ConstructorActivity.this)) {
                return;
            }

            if (currentModel.isStepsEmpty()) {
                ProcessingResultEvent event = buildCurrentResultEvent(currentModel);
                mIsEdit = false;
                startPostprocessing(event);
            } else {
                updateState();
            }
        });
    }

    /**
     * Opens postprocessing to insert a step after result index. The input is the last active
     * result up to index, or the cropped original, and mIsEdit false places the new effect at
     * index + 1. A given collage view becomes the shared-element source under its transition name.
     */
    public final void editResult(int index, CollageView collageView) {
        ConstructorModel model = getActiveModel();

        if (!UtilsCommon.isActivityDead(this)
                && model.hasResult(index)
                && !isLockedStartNextActivity()) {

            closeResultPanels();

            model.setAnalyticsActiveIndex(index + 1);
            mActiveIndex = index;
            mIsEdit = false;

            int lastActiveIndex = model.getLastActiveIndex(index);
            ProcessingResultEvent lastResult = model.getSkippableActiveResult(lastActiveIndex);
            if (lastResult == null) {
                //first step
                lastResult = buildCurrentResultEvent(model);
            }

            startPostprocessing(lastResult, collageView == null ? null
                    : Pair.create((View) collageView, ViewCompat.getTransitionName(collageView)));
        }
    }

    /**
     * Launches PostprocessingActivity for the active model with request 8345. The in-flight flag
     * is set before the launch and stays set until that request returns.
     */
    @SafeVarargs
    public final void startPostprocessing(ProcessingResultEvent resultEvent, Pair<View, String>... sharedView) {
        if (UtilsCommon.isActivityDead(this)
                || isLockedStartNextActivity()) {
            return;
        }

        // do not start postprocessing twice before the result returns
        if (mStartPostprocessingForResult) {
            return;
        }
        mStartPostprocessingForResult = true;

        updateLockTime();

        // Deeplink launches flagged effectsOnly get CONSTRUCTOR_EFFECTS; every other launch gets
        // CONSTRUCTOR_ALL.
        Postprocessing.Kind kind = Postprocessing.Kind.CONSTRUCTOR_ALL;
        WebComboBuilderUtils.Data webData = getDeeplinkData();
        if (webData != null && webData.effectsOnly) {
            kind = Postprocessing.Kind.CONSTRUCTOR_EFFECTS;
        }

        Intent intent = PostprocessingActivity.createIntent(this, resultEvent, getActiveModel(), null,
                kind, AdType.NONE, false);
        withExtraTheme(intent);

        // The plain launch uses the same request code, so onActivityResult handles both paths the
        // same way.
        if (Utils.isSharedTransitionsAllowed(this)
                && !UtilsCommon.isEmptyArray(sharedView)) {
            ActivityCompat.startActivityForResult(this,
                    intent,
                    8345,
                    Utils.makeTransitionOptions(this, sharedView));
        } else {
            startActivityForResult(intent, 8345);
        }
    }

    /**
     * The step's action mode is finished only when no opened panel was closed. This matches the
     * order the back handler uses.
     */
    public final void closeResultPanels() {
        ConstructorResultFragment fragment = getResultFragment();
        if (fragment != null) {
            fragment.hideEditorActions();
            if (!UtilsCommon.isDead(fragment) && !fragment.closeOpenedPanel()) {
                fragment.finishActionMode();
            }
        }
    }

    /**
     * Inserts a copy of the active model right after it and makes the copy active. For example,
     * [A, B] with A active becomes [A, A', B] with index 1. The result fragment's current step
     * becomes the target, so the new variant opens on the same step.
     */
    public final void addVariant() {
        if (UtilsCommon.isActivityDead(this)
                || isLockedStartNextActivity()) {
            return;
        }

        closeResultPanels();

        ConstructorResultFragment resultFragment = getResultFragment();
        if (resultFragment != null) {
            mTargetIndex = resultFragment.getActiveIndex();
        }

        ConstructorModel activeModel = getActiveModel();
        activeModel.clearOneShootSelectedVariants();

        ConstructorModel newVariant = new ConstructorModel(activeModel, mVariants.size());
        mVariants.add(++mActiveVariantIndex, newVariant);

        updateState();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.secureWindowIfNeeded(this);

        if (savedInstanceState == null) {
            mVariants = new ArrayList<>(1);
            mSessionId = BaseEvent.nextRandom();

            Intent intent = getIntent();
            if (intent.hasExtra(TemplateModel.EXTRA)) {
                ConstructorModel initialModel = intent.getParcelableExtra(TemplateModel.EXTRA);
                mVariants.add(initialModel);
                // Targets the last step, or one past it when text models exist: 3 steps without
                // text gives 2, and 3 steps with text gives 3.
                mTargetIndex = initialModel.getStepsSize() - (!initialModel.hasTextModels() ? 1 : 0);
            } else {
                mVariants.add(new ConstructorModel(0));
            }

            AnalyticsDeviceInfo.incrementPhotoChooserId(this);
        } else {
            // The cancel listener is a field of this activity, so it is reattached to a progress
            // dialog that survived recreation.
            if (mReturnResultInfo != null) {
                handlePostprocessingResult(mReturnResultInfo, mReturnPostprocessingKind);

                Fragment f = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
                if (f instanceof ProgressDialogFragment) {
                    ((ProgressDialogFragment) f).cancelListener = progressListener;
                }
            } else {
                applyEditMaskResult();
            }
        }

        actionToolbar = findViewById(R.id.action_toolbar);
        actionToolbar.setOnTouchListener((v, event) -> true /* consume all touches */);

        // Back handling in order: an active chooser keeps the press, an open result panel or
        // action mode is closed, and an empty variant among several is removed. Otherwise the
        // close is logged and, if a photo is loaded, the leave dialog is shown. Returning false
        // lets the default back behaviour run, for example for an empty single variant or an empty
        // content frame.
        OnBackPressedListener onBackPressedListener = p -> {
            ConstructorActivity activity = ConstructorActivity.this;
            if (UtilsCommon.isActivityDead(activity)) {
                return false;
            }

            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                if (fragment instanceof ConstructorPhotoChooserFragment) {
                    if (((ConstructorPhotoChooserFragment) fragment).isChooserActive()) {
                        return true;
                    }
                }
                if (fragment instanceof ConstructorResultFragment) {
                    ConstructorResultFragment resultFragment = (ConstructorResultFragment) fragment;
                    if ((!UtilsCommon.isDead(resultFragment)
                            && (resultFragment.closeOpenedPanel() || resultFragment.finishActionMode()))) {
                        return true;
                    }
                }

                ConstructorModel currentModel = activity.getActiveModel();
                boolean originEmpty = currentModel.isOriginalEmpty();
                boolean hasVariants = activity.mVariants.size() > 1;

                if (originEmpty && hasVariants) {
                    activity.removeActiveVariant();
                    return true;
                }

                AnalyticsEvent.sendEvent(activity, "construct_close", null,
                        null, Integer.toString(activity.mActiveVariantIndex),
                        Integer.toString(currentModel.getAnalyticsMaxStepsIndex()), null);

                if (!originEmpty) {
                    LeaveDialogFragment.show(activity, false, p);
                    return true;
                }
            }

            return false;
        };

        backPressedOwner.addListener(onBackPressedListener);

        // External launches, by deeplink or by the extra_from_external_app flag, carry an already
        // picked image that is applied as the original right away. Postprocessing starts at once
        // when the model has no steps.
        if (savedInstanceState == null) {
            boolean externalApp = (getDeeplinkData() != null)
                    || (getIntent() != null && getIntent().getBooleanExtra("extra_from_external_app", false));
            if (externalApp) {
                Intent intent = getIntent();
                ImageUriPair data = intent.getParcelableExtra(ImageUriPair.EXTRA);
                int faceFound = intent.getIntExtra("extra_face_found", 1);
                applyCroppedModels(new CropNRotateModel[]{new CropNRotateModel(data)}, data.cache, faceFound);
            } else {
                updateState();
            }
        } else {
            updateState();
        }

        // Reattaches callbacks to dialog fragments that may have survived recreation, so their
        // answers still reach this instance.
        ProcessingVariantDialogFragment.attachCallback(this, variantDialogCallback);

        ResultWebProcessingFragment.attachCallbacks(this,
                webProcessingCallback, null);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Cached postprocessing files are cleaned only when the activity is really finishing, not
        // on a configuration change.
        if (isFinishing()) {
            PostprocessingCacheCleanerService.enqueueCleanup(this, null);
        }
    }


    @Override
    public final void onResume() {
        super.onResume();

        // Collects every result image path across all variants, each mapped to FALSE, and hands
        // the map to an async task with a ConstructorProgressListener. Duplicate paths collapse
        // into one key.
        HashMap<String, Boolean> paths2Exists = new HashMap<>();
        for (ConstructorModel model : mVariants) {
            for (String path : model.getAllResultsImagesPaths()) {
                paths2Exists.put(path, Boolean.FALSE);
            }
        }

        KtUtils.Companion.executeAsync("ConstructorCheckIsFile",
                this,
                new TaskSupplier(0, this, paths2Exists),
                new ConstructorProgressListener(this));

        ((AdPreloadManager) AdHelper.getPreloadManager(this)).preloadConstructRect();
    }

    @Override
    public final void updateTitle() {
        showIconButton(R.drawable.stckr_ic_close);
    }

    @Override
    public final Toolbar getToolbar() {
        return actionToolbar;
    }

    @Override
    public final void onActivityResult(int requestCode,
                                       int resultCode,
                                       Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code matches one launch in this class: 7867 share, 8345 postprocessing,
        // 1956 mask editor, 7684 crop, and 8462 step photos.
        switch (requestCode) {
            case 7867: {
                ConstructorModel currentModel = getActiveModel();
                // The share screen's watermark flag, downloaded uri, created mix and mix collage
                // are stored on the active model. The collage bundle is read only when a mix came
                // back.
                boolean wmRemoved = data != null && data.getBooleanExtra("wm_removed", false);
                Uri downloadedUri = data != null ? (Uri) data.getParcelableExtra("downloaded_uri") : null;

                CompositionModel createdMix = data != null && data.hasExtra("created_mix")
                        ? (CompositionModel) data.getParcelableExtra("created_mix") : null;

                Bundle collageBundle = data != null && createdMix != null ?
                        data.getBundleExtra("created_mix_collage") : null;
                currentModel.setShareData(collageBundle, createdMix, wmRemoved, downloadedUri);
                break;
            }
            case 8345: {
                // Cleared first, whatever the outcome, so a later postprocessing run can start.
                mStartPostprocessingForResult = false;
                // Both OK and CANCELED are handled as long as a ResultInfo is attached. Any other
                // answer leaves the model unchanged.
                if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
                        && data != null
                        && data.hasExtra(ResultInfo.EXTRA)) {

                    ConstructorModel currentModel = getActiveModel();

                    final int resultCode1 = resultCode;
                    final ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.EXTRA);
                    final Postprocessing.Kind kind = data.getParcelableExtra(Postprocessing.Kind.EXTRA);

                    if (resultCode1 == RESULT_OK) {
                        // Stored in @State fields before the posted handling runs, so onCreate can
                        // replay the result if the activity is recreated in between.
                        mReturnResultInfo = resultInfo;
                        mReturnPostprocessingKind = kind;
                    } else {
                        // A cancel while the model has no steps: a deeplink launch closes through
                        // closeActivity, and any other external launch finishes, removing its task
                        // when this activity is the task root. Other launches fall through.
                        if (currentModel.isStepsEmpty()) {
                            if (getDeeplinkData() != null) {
                                closeActivity();
                                return;
                            }
                            if (getIntent() != null
                                    && getIntent().getBooleanExtra("extra_from_external_app", false)) {
                                if (isTaskRoot()) {
                                    finishAndRemoveTask();
                                } else {
                                    finish();
                                }
                                setResult(RESULT_CANCELED);
                                return;
                            }
                        }
                    }

                    // Runs after onActivityResult returns. On a cancel with no steps, an empty
                    // variant is dropped when others exist; otherwise its original is cleared, so
                    // updateState shows the photo chooser again.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (UtilsCommon.isActivityDead(ConstructorActivity.this)) {
                            return;
                        }

                        if (resultCode1 == RESULT_CANCELED) {
                            if (currentModel.isStepsEmpty()) {
                                if (mVariants.size() > 1) {
                                    removeActiveVariant();
                                } else {
                                    currentModel.setCropNRotateModel(null, null, 0);
                                    updateState();
                                }
                            }
                            return;
                        }

                        ResultFragment rf = getResultFragment();
                        if (rf != null) {
                            rf.releaseResult();
                        }
                        handlePostprocessingResult(resultInfo, kind);
                    });
                }
                break;
            }
            case 1956: {
                if (resultCode == RESULT_OK && data != null && data.hasExtra(ResultInfo.EXTRA)) {
                    final ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.EXTRA);

                    // Share data is reset along with the mask edit, and the editor's last result
                    // event is merged by applyEditMaskResult.
                    ConstructorModel model = getActiveModel();
                    model.setShareData(null, null, false, null);

                    mEditMaskResultEvent = resultInfo.getLastResultEvent();

                    ResultFragment rf = getResultFragment();
                    if (rf != null) {
                        rf.releaseResult();
                    }

                    applyEditMaskResult();
                }
                break;
            }
            case 7684: {
                if (resultCode == RESULT_OK
                        && data != null
                        && data.hasExtra(CropNRotateModel.TAG)) {
                    // The cropped uri and the face value travel as separate extras, and the face
                    // value defaults to 0 when absent.
                    Uri result = data.getParcelableExtra("cropped_original");
                    int faceFound = data.getIntExtra("result_face_found", 0);
                    CropNRotateModel[] models = (CropNRotateModel[]) Utils.getCropModelArray(data.getExtras(),
                            CropNRotateModel.TAG);

                    ResultFragment rf = getResultFragment();
                    if (rf != null) {
                        rf.releaseResult();
                    }
                    applyCroppedModels(models, result, faceFound);
                }
                break;
            }
            case 8462: {
                if (resultCode == RESULT_OK) {
                    // A missing intent or missing extras yield null models, which, like an empty
                    // array, skip the update but still reset mEditStepPhotosIndex.
                    CropNRotateModel[] models = data == null || data.getExtras() == null ? null
                            : (CropNRotateModel[]) Utils.getCropModelArray(data.getExtras(), CropNRotateModel.TAG);
                    if (!UtilsCommon.isEmptyArray(models)
                            && mEditStepPhotosIndex != -1) {
                        ConstructorModel model = getActiveModel();
                        if (!model.hasStep(mEditStepPhotosIndex)) {
                            break;
                        }

                        ConstructorStep step = model.getStep(mEditStepPhotosIndex);
                        if (step == null || !step.isMultiTemplate()) {
                            break;
                        }

                        // Nothing changes when the chosen photos equal the current contents.
                        // Otherwise every variant gets the new photos and the screen moves to that
                        // step.
                        if (step.isContentEquals(models)) {
                            break;
                        }

                        for (ConstructorModel variant : mVariants) {
                            variant.editStepPhotos(mEditStepPhotosIndex, models);
                        }
                        setTargetIndex(mEditStepPhotosIndex);
                    }

                    mEditStepPhotosIndex = -1;
                }
                break;
            }
        }
    }

    /**
     * The start tutorial comes first: when it should show, a runnable is posted after 200 ms.
     * Otherwise a tip toast appears once there are two or more variants and the active one has a
     * result and is idle. mVariantTutorialShowed keeps the toast from repeating, also across
     * recreation.
     */
    public final void showVariantTutorial() {
        if (ConstructorStartTutorialLayout.shouldShow(this)) {
            new Handler(Looper.getMainLooper()).postDelayed(new ConstructorActivityRunnable(this, 0), 200L);
        } else if (!mVariantTutorialShowed
                && mVariants.size() > 1
                && getActiveModel().hasAnyResult()
                && !getActiveModel().isCurrentlyProcessing()) {
            mVariantTutorialShowed = true;
            //show tips
            Context appContext = getApplicationContext();
            ToastCompat toast = ToastUtils.makeToast(appContext,
                    appContext.getString(R.string.constructor_tutorial_switch_photos_to_compare), ToastType.TIP);
            toast.setGravity(Gravity.LEFT | Gravity.TOP, UtilsCommon.dpToPx(8), UtilsCommon.dpToPx(128));
            toast.show();
        }
    }

    /**
     * Records whether the share and mask menu items are visible before the popup covers the
     * toolbar, and passes both to the tutorial layout. When the mask item is visible, the title
     * and toolbarExtraView are hidden, and the captured title is restored on dismiss.
     */
    public final void showStartTutorial(boolean notifyFragment) {
        if (tutorialPopup != null) {
            return;
        }

        Menu menu = getToolbarMenu();
        MenuItem shareItem = menu != null ? menu.findItem(R.id.menu_share) : null;
        boolean shareVisible = shareItem != null && shareItem.isVisible();
        MenuItem editMaskItem = menu != null ? menu.findItem(R.id.edit_mask) : null;
        boolean editMaskVisible = editMaskItem != null && editMaskItem.isVisible();

        setHelpIconVisible(false);
        CharSequence title = getTitleView() != null ? getTitleView().getText() : getTitle();
        if (editMaskVisible) {
            setTitleText(0, "");
            if (toolbarExtraView != null && toolbarExtraView.getVisibility() != View.GONE) {
                toolbarExtraView.setVisibility(View.GONE);
            }
        }

        tutorialPopup = ConstructorStartTutorialLayout.showAsPopup(this,
                new ConstructorStartTutorialLayout(this, shareVisible, editMaskVisible),
                findViewById(R.id.base_content_parent));
        tutorialPopup.setOnDismissListener(() -> {
            tutorialPopup = null;
            if (UtilsCommon.isActivityDead(ConstructorActivity.this)) {
                return;
            }
            setHelpIconVisible(true);
            if (editMaskVisible) {
                setTitleText(0, title);
                if (toolbarExtraView != null && toolbarExtraView.getVisibility() != View.VISIBLE) {
                    toolbarExtraView.setVisibility(View.VISIBLE);
                }
            }
            // Only when the caller asked for it is the result fragment's panel reset after the
            // tutorial closes; the title click passes false.
            if (notifyFragment) {
                ConstructorResultFragment fragment = getResultFragment();
                if (fragment != null) {
                    fragment.resetPanel();
                }
            }
        });
    }

    /**
     * Finishes first, then opens the deeplink's url on a separate thread, but only when URLUtil
     * accepts it as valid.
     */
    public final void closeActivity() {
        finish();
        WebComboBuilderUtils.Data webData = getDeeplinkData();
        if (webData != null && URLUtil.isValidUrl(webData.url)) {
            new Thread(WebComboBuilderUtils.createOpenUrlTask(this, webData.url), "VM-ConstructorA").start();
        }
    }

    /**
     * Every variant gets the same text records; after a video result, null is passed.
     */
    public final void applyTextModels(ArrayList<Bundle> textRecords) {
        for (ConstructorModel model : mVariants) {
            model.setTextModels(textRecords);
        }
    }

    /**
     * Merges the mask editor result into the active model. The first step's alt masks go to the
     * original crop model, which is then stored again through setCropNRotateModel.
     */
    public final void applyEditMaskResult() {
        if (mEditMaskResultEvent == null) {
            return;
        }

        final ConstructorModel model = getActiveModel();

        final CropNRotateModel originalModel = model.getOriginalModel();
        originalModel.altMasks = EditableMask.getFirstStepAltMasks(mEditMaskResultEvent);
        model.setCropNRotateModel(model.getOriginalModels(), model.getCroppedOriginalUri(), model.getOriginalFaceFound());

        // edited steps are matched to active steps and the last step in order
        Iterator<CompositionStep> iterator = mEditMaskResultEvent.steps.iterator();

        // One edited step is consumed per active step, plus the last step even when it is
        // inactive. For example, with steps [active, inactive, active], edited[0] goes to step 0
        // and edited[1] to step 2. Extra edited steps are ignored.
        for (int position = 0; position < model.getStepsSize(); position++) {
            ConstructorStep step = model.getStep(position);
            if (!(step.isActive() || position == model.getStepsSize() - 1)) {
                continue;
            }

            if (!iterator.hasNext()) {
                break;
            }

            CompositionStep edited = iterator.next();

            if (edited.consumedVariantSelection != null) {
                step.setSelectedVariant(0, edited.consumedVariantSelection);
            }

            if (step.isMultiTemplate()) {
                for (int i = 0; i < step.contents.size() && i < edited.contents.size(); i++) {
                    CropNRotateModel content = step.contents.get(i);
                    CropNRotateModel editedContent = edited.contents.get(i);
                    // Fixed contents, locked or result contents, and the first step's slot that
                    // holds the original photo keep their masks; the original's masks were already
                    // set above.
                    if (content.isFixed()
                            || content.isLockedOrResult()
                            || (position == 0 && content.uriPair.source.getUri().equals(originalModel.uriPair.source.getUri()))) {
                        continue;
                    }
                    content.altMasks = editedContent.altMasks;
                }
            }
        }

        // Cleared so that a recreation does not merge the same result a second time.
        mEditMaskResultEvent = null;

        // Further handling is posted to the main looper and runs after this call returns.
        new Handler(Looper.getMainLooper()).post(new ConstructorActivityRunnable(this, 1));
    }

    /**
     * Clamps the index before reading, so a stale index after a removal still picks a valid model:
     * with 2 variants, 5 becomes 1 and -1 becomes 0. On an empty list the clamp yields 0, and
     * get(0) throws.
     */
    public final ConstructorModel getActiveModel() {
        mActiveVariantIndex = Math.max(0, Math.min(mActiveVariantIndex, mVariants.size() - 1));
        return mVariants.get(mActiveVariantIndex);
    }

    /**
     * Central refresh for the active model. The variants strip is updated in place, or added when
     * missing, and is shown only once a photo exists.
     */
    public final void updateState() {
        if (UtilsCommon.isActivityDead(this)) {
            return;
        }

        ConstructorModel model = getActiveModel();

        FragmentManager fm = getSupportFragmentManager();

        boolean originalEmpty = model.isOriginalEmpty();


        Fragment variantsFragment = fm.findFragmentById(R.id.variants_fragment_container);
        if (variantsFragment instanceof ConstructorVariantsFragment) {
            ((ConstructorVariantsFragment) variantsFragment).setVariants(mActiveVariantIndex, mVariants);
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            ConstructorVariantsFragment fragment = new ConstructorVariantsFragment();
            ft.add(R.id.variants_fragment_container, fragment, ConstructorVariantsFragment.TAG);
            ft.commitAllowingStateLoss();
        }

        View containerWrapper = findViewById(R.id.variants_fragment_container);
        containerWrapper.setVisibility(originalEmpty ? View.GONE : View.VISIBLE);
        setHelpIconVisible(!originalEmpty && !model.isCurrentlyProcessing());

        // With no photo yet, the menu is cleared and a photo chooser is shown unless one is
        // already in place. Its categories model is built from the active model's first step.
        if (originalEmpty) {
            // ConstructorPhotoChooserFragment
            clearMenu();

            Fragment prev = fm.findFragmentById(R.id.content_frame);
            if (prev instanceof ConstructorPhotoChooserFragment) {
                return;
            }

            FragmentTransaction ft = fm.beginTransaction();

            if (prev != null) {
                ft.remove(prev);
            }

            String tag = ConstructorPhotoChooserFragment.TAG;
            if (fm.findFragmentByTag(tag) == null) {
                ConstructorModel categoriesModel = new ConstructorModel(-1, model.getFirstStepIWS());
                Fragment newFragment = new ConstructorPhotoChooserFragment();
                Bundle args = new Bundle();
                args.putDouble("session_id", mSessionId);
                args.putParcelable(TemplateModel.EXTRA, categoriesModel);
                args.putBoolean("high_resolution", false);
                newFragment.setArguments(args);
                ft.replace(R.id.content_frame, newFragment, tag);
                ft.commitAllowingStateLoss();
            }
        } else if (model.isStepsEmpty()) {
            // A photo with no steps starts postprocessing for the first effect at once.
            // startPostprocessing's own flag keeps repeated refreshes from launching it twice.
            ProcessingResultEvent event = buildCurrentResultEvent(model);
            mIsEdit = false;
            startPostprocessing(event);
        } else {
            // The target is consumed here, so later refreshes do not jump back to it.
            int targetIndex = mTargetIndex;
            mTargetIndex = -1;
            FragmentTransaction ft = fm.beginTransaction();

            Fragment prev = fm.findFragmentById(R.id.content_frame);
            if (prev != null) {
                // An existing result fragment is reused and given the model, the target and the
                // variant index. A new fragment is built only when none exists.
                if (prev instanceof ConstructorResultFragment) {
                    ((ConstructorResultFragment) prev).setModel(model, targetIndex, mActiveVariantIndex);
                    showVariantTutorial();
                    return;
                }
                ft.remove(prev);
            }

            double sessionId = mSessionId;
            Fragment fragment = new ConstructorResultFragment();
            // -1 means no target was requested, so a new fragment starts at step 0.
            if (targetIndex == -1) {
                targetIndex = 0;
            }
            boolean hideSoundBtn = false;
            ArrayList<EditableMask> masks = null;
            Uri croppedUri = null;
            String trackingId = null;
            int faceFound = 3;

            // When the target has no result, the fragment gets no image and no masks, and
            // faceFound keeps the default set above.
            ProcessingResultEvent resultEvent = model.getResult(targetIndex);
            if (resultEvent != null) {
                hideSoundBtn = resultEvent.isSoundless();
                masks = EditableMask.getBodyMasks(resultEvent);
                croppedUri = resultEvent.imageUri;
                trackingId = resultEvent.trackingResult;
                faceFound = resultEvent.faceFound;
            }

            Bundle args = ResultFragment.newArguments(sessionId, new ConstructorModel(-1),
                    croppedUri, trackingId, null, faceFound,
                    AdType.NONE, null, masks, -1, hideSoundBtn, null);
            args.putInt("active_index", targetIndex);
            fragment.setArguments(args);

            ft.replace(R.id.content_frame, fragment, ConstructorResultFragment.TAG);
            ft.commitAllowingStateLoss();
            showVariantTutorial();
        }
    }

    /**
     * Ignores the already active index and any out-of-range value. It stops tracking the old
     * model's running step and draws a new session id, so late events from that processing no
     * longer match and are dropped.
     */
    public final void switchVariant(int variantIndex) {
        if (UtilsCommon.isActivityDead(this)
                || mActiveVariantIndex == variantIndex
                || variantIndex < 0 || variantIndex >= mVariants.size()) {
            return;
        }

        closeResultPanels();

        getActiveModel().clearCurrentlyProcessing();
        mSessionId = BaseEvent.nextRandom();

        mActiveVariantIndex = variantIndex;
        getActiveModel();
        updateState();
    }

    /**
     * While the result fragment is adding text, the toolbar uses the caller's icon, title and
     * tint. Otherwise it gets a plain look with a grey close icon and no navigation icon, logo or
     * subtitle. The listener is set on the button in both cases.
     */
    @Override
    public final Pair<View, Toolbar> createToolbar(ViewGroup container, int iconRes, View.OnClickListener listener, int titleRes) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.toolbar, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ImageButton button = toolbar.findViewById(android.R.id.button1);
        TextView title = toolbar.findViewById(R.id.toolbar_title);

        button.setOnClickListener(listener);

        ConstructorResultFragment resultFragment = getResultFragment();
        if (resultFragment != null && resultFragment.isInAddText()) {
            button.setImageResource(iconRes);
            title.setText(titleRes);
            setBackgroundLikeToolbar(toolbar);
            title.setTextColor(getTintColor());
            CompatibilityHelper.tintImageView(button, getTintColor());
        } else {
            toolbar.setNavigationIcon(null);
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
            toolbar.setLogo(null);
            toolbar.setBackgroundColor(MaterialColors.getColor(this, R.attr.colorPrimaryContainer, Color.WHITE));
            button.setBackgroundResource(R.drawable.default_borderless_selector);
            button.setImageResource(R.drawable.ic_close_grey);
            title.setTextColor(ContextCompat.getColor(this, R.color.about_text));
            title.setText(titleRes);
        }

        return Pair.create(view, toolbar);
    }

    /**
     * Ties the title click to the help icon, so tapping the title replays the tutorial only while
     * help is shown.
     */
    @Override
    public final void setHelpIconVisible(boolean visible) {
        super.setHelpIconVisible(visible);
        setTitleClickListener(visible ? backClickListener : null);
    }

    /**
     * Logs construct_close with the variant index and the max step index on every finish path,
     * then finishes.
     */
    @Override
    public final void finish() {
        ConstructorModel model = getActiveModel();
        if (model != null) {
            int analyticsActiveIndex = mActiveVariantIndex;
            int analyticsMaxStepsIndex = model.getAnalyticsMaxStepsIndex();
            VMAnalyticManager manager = AnalyticsWrapper.getManager(this);
            EventParams.Builder builder = EventParams.builder();
            builder.putInt(analyticsActiveIndex, "variantIndex");
            builder.putInt(analyticsMaxStepsIndex, "maxStepsIndex");
            manager.logEvent("construct_close", builder.build(), false);
        }
        super.finish();
    }

    /**
     * Accepts failures for the current session only and removes the sticky event so it is not
     * delivered again. A failing step is logged as an unsuccessful step finish. A failure with no
     * step (-1) is shown to the user, and an IOException then closes the screen. In all other
     * cases the error is stored at position and the screen refreshes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingErrorEvent event) {
        if (UtilsCommon.isActivityDead(this)
                || event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event.getClass());
        ConstructorModel model = getActiveModel();
        int position = model.getCurrentlyProcessing();
        boolean hasStep = model.hasStep(position);
        Throwable throwable = event.error;

        if (hasStep) {
            ProcessingResultEvent resultEvent = model.getPreviousResultEvent(position - 1);
            AnalyticsEvent.constructStepFinished(this,
                    model.getStepLegacyId(position),
                    position,
                    null,
                    model.getAnalyticsMaxStepsIndex(),
                    resultEvent,
                    -1,
                    false);
        } else if (position == -1) {
            ErrorLocalization.logAndShowError(getApplicationContext(), LOG_TAG, throwable);
            if (throwable instanceof IOException) {
                finish();
                return;
            }
        }

        model.setError(position, new ConstructorProcessingErrorEvent(event.sessionId, throwable));
        updateState();
    }

    /**
     * Asks the user to pick a processing variant; the choice reaches the processor through
     * variantDialogCallback.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(17)
    public void handle(ProcessingVariantEvent event) {
        if (UtilsCommon.isActivityDead(this)
                || event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(ProcessingVariantEvent.class);
        ProcessingVariantDialogFragment.show(this, event.stateData, variantDialogCallback);
    }

    /**
     * onResult adopts the event's session id first, so the session check in
     * handle(ProcessingResultEvent) accepts it. cancel closes the whole screen.
     */
    public final ProcessingVariantDialogFragment.Callback variantDialogCallback = new ProcessingVariantDialogFragment.Callback() {
        @Override
        public final void onVariantSelected(ProcessorStateData data, ProcessingVariantSelection variant) {
            ProcessingVariantDialogFragment.applyLastStepSelection(data, variant);
            OpeProcessor.processStateData(ConstructorActivity.this, data);
        }

        @Override
        public final void onResult(ProcessingResultEvent event) {
            mSessionId = event.sessionId;
            ConstructorActivity.this.handle(event);
        }

        @Override
        public final void cancel() {
            ConstructorActivity.this.finish();
        }
    };

    /**
     * Shows the web processing step for the active model; its outcome comes back through
     * webProcessingCallback.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(17)
    public void handle(WebProcessingEvent event) {
        if (!UtilsCommon.isActivityDead(this) && event.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(event.getClass());

            ConstructorModel model = getActiveModel();
            ResultWebProcessingFragment.showInActivity(this,
                    event.stateData, model, webProcessingCallback, null);
        }
    }

    /**
     * On success, processing continues with the returned state. Errors become a
     * ProcessingErrorEvent for the current session, with a generic web error when no throwable is
     * given.
     */
    public final ResultWebProcessingFragment.Callback webProcessingCallback = new ResultWebProcessingFragment.Callback() {
        @Override
        public final void onSuccess(ResultWebProcessingFragment f, ProcessorStateData data) {
            OpeProcessor.processStateData(ConstructorActivity.this, data);
        }

        @Override
        public final void onError(Throwable t, ProcessorStateData data) {
            ProcessingErrorEvent processingError = new ProcessingErrorEvent(mSessionId,
                    t == null
                            ? new OpeApiException(null, getString(R.string.web_error_text)) : t);
            ConstructorActivity.this.handle(processingError);
        }

        // Cancelling a step after the first stops tracking it and shows the previous step; for
        // example, cancelling step 2 shows step 1. Cancelling at step 0, or with no valid step, is
        // handled as an error.
        @Override
        public final void onCancelled(ProcessorStateData data) {
            if (UtilsCommon.isActivityDead(ConstructorActivity.this)) {
                return;
            }

            ConstructorModel model = getActiveModel();
            int position = model.getCurrentlyProcessing();
            if (position > 0 && model.hasStep(position)) {

                model.clearCurrentlyProcessing();
                --position;
                setTargetIndex(position);
            } else {
                onError(null, null);
            }
        }
    };

    /**
     * Accepts a result for the current session. It logs a successful step finish when a step is
     * running, clears that position's error, adds the result, ends the processing mark and
     * refreshes the screen.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingResultEvent event) {
        if (UtilsCommon.isActivityDead(this)
                || event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event.getClass());
        ConstructorModel model = getActiveModel();
        int position = model.getCurrentlyProcessing();

        if (model.hasStep(position)) {
            ProcessingResultEvent resultEvent = model.getPreviousResultEvent(position - 1);
            AnalyticsEvent.constructStepFinished(this,
                    model.getStepLegacyId(position),
                    position,
                    null,
                    model.getAnalyticsMaxStepsIndex(),
                    resultEvent,
                    -1,
                    true);
        }

        model.setError(position, null);

        model.addResult(event);
        model.clearCurrentlyProcessing();

        updateState();
    }

    /**
     * A successful web share opens the returned url, dismisses the progress dialog and finishes
     * the screen.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(WebComboBuilderShareEvent event) {
        if (!UtilsCommon.isActivityDead(this)
                && event.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(event.getClass());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.url)));
            ProgressDialogFragment.dismissExisting(getSupportFragmentManager());
            finish();
        }
    }

    /**
     * A failed web share dismisses the progress dialog and shows the error, leaving the screen
     * open.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(WebComboBuilderShareErrorEvent event) {
        if (!UtilsCommon.isActivityDead(this)
                && event.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(event.getClass());
            ProgressDialogFragment.dismissExisting(getSupportFragmentManager());
            ErrorLocalization.logAndShowError(getApplicationContext(), LOG_TAG, event.error);
        }
    }

    /**
     * Single instance, reused as the cancel listener of progress dialogs from the done action and
     * after recreation.
     */
    public final ConstructorProgressListener progressListener = new ConstructorProgressListener(this);

    /**
     * Builds a launch of the portrait screen with the deeplink data, the picked image and the face
     * value; the deeplink data makes onCreate apply the image at once.
     */
    public static Intent createPortraitIntent(Context context, WebComboBuilderUtils.Data webComboData, ImageUriPair data, int faceFound) {
        Intent intent = new Intent(context, ConstructorActivityPortrait.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("deeplink_data", webComboData);
        bundle.putParcelable(ImageUriPair.EXTRA, data);
        bundle.putInt("extra_face_found", faceFound);
        intent.putExtras(bundle);
        return intent;
    }

    public final void handlePostprocessingResult(final ResultInfo resultInfo,
                                                 final Postprocessing.Kind kind) {
        try {
            ProcessingResultEvent event = resultInfo.addLastResult();

            ResultInfo.PostprocessingPosition position = resultInfo.getSelectedEffectPosition();
            mLastPostprocessingTemplateLegacyId = position.effectLegacyId;
            mReturnResultInfo = null;
            mReturnPostprocessingKind = null;
            ConstructorModel model = getActiveModel();
            AnalyticsEvent.constructEffectApplied(this, position.effectLegacyId,
                    model.getAnalyticsActiveIndex(),
                    position.getAnalyticsTabLegacyId(),
                    model.getAnalyticsMaxStepsIndex(),
                    resultInfo.getLastResultEvent().trackingResult,
                    ((AdPreloadManager) AdHelper.getPreloadManager(this)).getConstructPos());

            // A video result drops the text models of every variant.
            if (FileExtension.isMp4(FileExtension.getExtension(event.imageUri))) {
                applyTextModels(null);
            }

            // New first-step alt masks replace the original's masks only when they are non-empty
            // and different, and the original is then stored again.
            HashMap<String, String> masks = EditableMask.getFirstStepAltMasks(event);
            CropNRotateModel origin = model.getOriginalModel();
            if (!UtilsCommon.isEmptyMap(masks)
                    && !UtilsCommon.mapsEqual(origin.altMasks, masks)) {
                origin.altMasks = masks;
                model.setCropNRotateModel(model.getOriginalModels(),
                        model.getCroppedOriginalUri(), model.getOriginalFaceFound());
            }

            if (mIsEdit) {
                mTargetIndex = mActiveIndex;
                for (ConstructorModel variant : mVariants) {
                    variant.editStep(mTargetIndex, event, variant == model);
                }
            } else {
                mTargetIndex = Math.min(mActiveIndex + 1, model.getStepsSize());
                for (ConstructorModel variant : mVariants) {
                    variant.addStep(mTargetIndex, event, variant == model);
                }
            }

            updateState();
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorLocalization.logAndShowError(getApplicationContext(), LOG_TAG, e);
            finish();
        }
    }

    /**
     * Reopens cropping on the current originals with request 7684, animating from the collage
     * view; the answer is applied through applyCroppedModels.
     */
    public final void openCropEditor() {
        if (UtilsCommon.isActivityDead(this)
                || isLockedStartNextActivity()) {
            return;
        }


        closeResultPanels();

        ConstructorModel model = getActiveModel();
        Intent intent = CropNRotateActivity.createCropIntent(this, mSessionId, model, 1,
                model.getOriginalModels(), false, false);
        withExtraTheme(intent);
        ActivityCompat.startActivityForResult(this,
                intent,
                7684,
                Utils.makeTransitionOptions(this, Pair.create(
                        findViewById(R.id.collageView),
                        getString(R.string.transition_image_name))));
    }

    /**
     * Starts processing the next step from position, if there is one. Nothing happens while the
     * model is already processing or has no photo. The input is the previous result, or the
     * cropped original for the first step.
     */
    public final void processNextStep(final int position) {
        final ConstructorModel model = getActiveModel();
        int index = model.getNextProcessingIndex(position);

        if (UtilsCommon.isActivityDead(this)
                || position > model.getStepsSize()
                || index == -1) {
            model.getStepsSize();
            return;
        }

        if (model.isCurrentlyProcessing()) {
            model.getCurrentlyProcessing();
            return;
        }

        if (model.isOriginalEmpty()) {
            return;
        }

        model.setCurrentlyProcessing(index);
        ConstructorStep step = model.getStep(index);

        ProcessingResultEvent previous = model.getPreviousResultEvent(index - 1);
        boolean isFirstStep = previous == null;

        ProcessingResultEvent resultEvent = isFirstStep ? buildCurrentResultEvent(model) : previous;

        AnalyticsEvent.constructStepStarted(this, step.legacyId, index, null,
                model.getAnalyticsMaxStepsIndex(), resultEvent, -1);

        // When the input has a remote uri, a full-frame crop model built from it replaces the
        // original as input. The original's alt masks carry over only when
        // EditableMask.checkVersion accepts the event.
        CropNRotateModel lastCropModel = model.getOriginalModel();
        if (!UtilsCommon.isEmptyUri(resultEvent.remoteUri)) {
            HashMap<String, String> altEditableMasks = !UtilsCommon.isEmptyMap(lastCropModel.altMasks) && EditableMask.checkVersion(resultEvent) ? lastCropModel.altMasks : null;
            CropNRotateBase defProps = new CropNRotateBase();
            // A crop rect of 0 to 1 on both axes covers the whole image.
            defProps.cropRect = new RectF(0, 0, 1f, 1f);
            Uri remoteUri = resultEvent.remoteUri;
            ImageUriPair uriPair = new ImageUriPair(remoteUri, resultEvent.imageUri, remoteUri, null);

            lastCropModel = new CropNRotateModel(uriPair, defProps, true, true, altEditableMasks);
        }

        CropNRotateModel[] models = step.contents.toArray(new CropNRotateModel[step.contents.size()]);

        // Single-photo steps and first steps take the input in slot 0. Multi-photo steps put it in
        // every slot marked as a result and keep their other photos.
        if (models.length == 1 || isFirstStep) {
            models[0] = lastCropModel;
        } else {
            for (int i = 0; i < models.length; i++) {
                if (models[i].isResult()) {
                    models[i] = lastCropModel;
                }
            }
        }

        // Results for this run are accepted only while mSessionId stays unchanged, because every
        // event handler checks it.
        OpeProcessor.processResult(this, mSessionId, step, model, resultEvent, true, models);

        updateState();
    }

    /**
     * When the fragment shows a step before the final one, a dialog first asks whether to share
     * the current step or the whole combo, then calls back with the dialog flag off. The current
     * step shares its own result without stickers, while the whole combo shares the final result
     * with text stickers. A missing result moves the screen to the final step instead.
     */
    public static void showShareOptions(ConstructorActivity activity, boolean showShareVariantsAlertDialog, boolean shareCurrentVariant) {
        if (activity.isLockedStartNextActivity()) {
            return;
        }

        ConstructorResultFragment fragment = activity.getResultFragment();
        if (fragment == null) {
            return;
        }

        activity.closeResultPanels();

        ConstructorModel model = activity.getActiveModel();
        int activeIndex = fragment.getActiveIndex();
        int activeIndex2 = fragment.getSafeActiveIndex();

        // Uses the same last-index rule as onCreate: the step count minus one, or the step count
        // when text models exist.
        boolean isFinal = activeIndex == model.getStepsSize() - (!model.hasTextModels() ? 1 : 0);
        if (!isFinal && showShareVariantsAlertDialog) {
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                if (UtilsCommon.isActivityDead(activity)) {
                    return;
                }

                if (which == DialogInterface.BUTTON_POSITIVE
                        || which == DialogInterface.BUTTON_NEGATIVE) {
                    showShareOptions(activity, false, which == DialogInterface.BUTTON_POSITIVE);
                }
            };

            new MaterialAlertDialogBuilder(activity, R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(R.string.constructor_share_alert)
                    .setPositiveButton(R.string.constructor_share_current_combo, listener)
                    .setNegativeButton(R.string.constructor_share_combo, listener)
                    .show();
            return;
        }

        ProcessingResultEvent resultEvent = shareCurrentVariant ?
                model.getResult(activeIndex2)
                : model.getFinalResult();
        if (resultEvent == null) {
            activity.mTargetIndex = model.getStepsSize() - (!model.hasTextModels() ? 1 : 0);
            activity.updateState();
            return;
        }

        Bundle collageBundle = shareCurrentVariant ? null : CollageView.createStickersBundle(model.getTextModels());
        if (collageBundle != null) {
            collageBundle.putParcelable("image_uri", resultEvent.imageUri);
        }
        activity.updateLockTime();
        model.setAnalyticsActiveIndex(!shareCurrentVariant ? model.getLastActiveIndex() : activeIndex2);
        ProcessingResultEvent shareEvent = new ProcessingResultEvent(resultEvent);
        // Draws a new session id for the share, so events from earlier processing are ignored from
        // then on.
        Intent shareIntent = ShareActivity.createIntent(activity, activity.mSessionId = BaseEvent.nextRandom(), model,
                shareEvent, collageBundle, model.getCreatedCompositionCollageBundle(), model.getCreatedComposition(),
                model.isWatermarkRemoved(), model.getDownloadedUri(), "construct", null, null, null);
        activity.withExtraTheme(shareIntent);
        // Videos open without the collage transition.
        if (resultEvent.kind == ProcessingResultEvent.Kind.VIDEO) {
            activity.startActivityForResult(shareIntent, 7867);
        } else {
            View collageView = activity.findViewById(R.id.collageView);
            ActivityCompat.startActivityForResult(activity, shareIntent, 7867,
                    Utils.makeTransitionOptions(activity,
                            collageView != null ? new Pair[]{new Pair<>(collageView, "collage")} : null));
        }
    }

    /**
     * Menu handling is attached again each time a menu is inflated.
     */
    @Override
    public final void inflateToolbarMenu(int res) {
        super.inflateToolbarMenu(res);

        setToolbarMenuListener(item -> {
            ConstructorActivity activity = this;
            if (UtilsCommon.isActivityDead(activity)) {
                return true;
            }
            int id = item.getItemId();
            if (id == R.id.edit_mask) {
                ConstructorModel model = getActiveModel();
                ConstructorResultFragment fragment = getResultFragment();
                if (fragment == null) {
                    return false;
                }
                activity.closeResultPanels();
                int activeIndex = fragment.getActiveIndex();
                int resultIndex = Math.min(activeIndex, model.getStepsSize() - 1); // block text steps
                ProcessingResultEvent resultEvent = model.getResult(resultIndex);
                if (resultEvent == null || isLockedStartNextActivity()) {
                    return false;
                }

                activity.updateLockTime();
                // Stickers go to the editor only when the shown index is a real step. At the text
                // position (index 3 with 3 steps), step 2's result is edited without them.
                Bundle collageBundle = resultIndex < activeIndex ? null
                        : CollageView.createStickersBundle(model.getTextModels());

                AnalyticsEvent.editMaskOpened(activity, "constructor");

                Intent intent = EditMaskActivity.createIntent(activity, resultEvent, model, collageBundle);
                withExtraTheme(intent);

                activity.startActivityForResult(intent, 1956);
                return true;
            }
            // Shows a progress dialog and queues the web share of the final result's remote url;
            // the outcome arrives as WebComboBuilderShare events.
            if (id == R.id.menu_done) {
                AnalyticsWrapper.getManager(activity).logEvent("combo_builder_done_tapped", EventParams.EMPTY, false);
                if (activity.getIntent() != null) {
                    ProgressDialogFragment progressDialog = ProgressDialogFragment.show(activity, activity.getSupportFragmentManager());
                    if (progressDialog != null) {
                        progressDialog.cancelListener = activity.progressListener;
                    }
                    String url = activity.getActiveModel().getFinalResult().remoteUri.toString();
                    WebComboBuilderShareService.enqueue(activity,
                            activity.mSessionId, activity.getDeeplinkData(), url);
                }
                return true;
            }
            if (id == R.id.menu_share) {
                AnalyticsWrapper.getManager(activity.getApplicationContext())
                        .logEvent("construct_save_and_share_button_tapped", EventParams.builder().build(), false);
                // The first call may show the dialog that chooses between sharing the current step
                // and the whole combo.
                showShareOptions(activity, true, false);
                return true;
            }
            return false;
        });
    }
}
