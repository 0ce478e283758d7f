/*
 * Adds a second effect to a finished processing result: a list of effects sits at the bottom, with
 * a progress or a preview fragment above it. Tapping an effect runs selectPostEffect, which works
 * through warning dialogs, cancels the running session, draws a fresh random mSessionId and starts
 * async work. Results come back through sticky EventBus handlers, which drop any event whose
 * sessionId differs. ResultInfo holds the selection and progress state, mPostprocessingResults
 * caches results by effect legacy id, and updateFragments redraws the screen from both. A result
 * that arrives while paused waits for onResume; finishing hands ResultInfo back to the caller and
 * may queue cache cleanup.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.controls.tutorial.EffectsListTutorial;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ProcessingVariantEvent;
import com.norvenia.photolab.events.WebProcessingEvent;
import com.norvenia.photolab.fragments.ConfigAlertDialogFragment;
import com.norvenia.photolab.fragments.NationsWarningDialogFragment;
import com.norvenia.photolab.fragments.NeuroProDialogFragment;
import com.norvenia.photolab.fragments.PostprocessingAnimatedDialogFragment;
import com.norvenia.photolab.fragments.PostprocessingListFragment;
import com.norvenia.photolab.fragments.PostprocessingProgressFragment;
import com.norvenia.photolab.fragments.PostprocessingViewFragment;
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment;
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment;
import com.norvenia.photolab.fragments.ResultWebProcessingFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.ProcessingVariantSelection;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Alert;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.ProcessingTask;

public class PostprocessingActivity extends ToolbarActivity implements ProcessingServerErrorDialogFragment.ErrorFinalizer {

    public static final String TAG = UtilsCommon.getTag("PostprocessingActivity");

    /**
     * Intent extra keys that createIntent writes and onCreate reads back on a fresh start.
     */
    public static final String EXTRA_COLLAGE_BUNDLE = "EXTRA_COLLAGE";
    public static final String EXTRA_USE_CLEANER = "use_cleaner";

    @State
    protected TemplateModel mTemplateModel;
    @State
    protected ResultInfo mResultInfo;
    @State
    ResultInfo.PostprocessingPosition mLastPosition;
    @State
    ProcessingResultEvent mLastEvent;

    @State
    protected Bundle mCollageBundle;
    @State
    protected Postprocessing.Kind mPostprocessingKind;
    /**
     * Id of the one processing session whose events this screen accepts. selectPostEffect replaces
     * it with a new random value, while cancelProcessing and selectTabPosition reset it to the
     * main result's session so that late events from abandoned work are dropped.
     */
    @State
    protected double mSessionId;
    @State
    protected boolean mUseCleaner;
    @State
    protected AdType mAdType;
    @State
    protected ProcessingResultEvent mEditMaskResultEvent;

    @State
    protected ProcessingProgressEvent mProcessingProgressEvent = null;
    /**
     * Results cached by the legacy id of each result's first step. onDestroy queues cleanup only
     * when this map is non-empty, and showPendingResult shows its hint only when it holds exactly
     * one entry.
     */
    @State
    protected HashMap<String, ProcessingResultEvent> mPostprocessingResults = new HashMap<>();

    /**
     * Set only by finishWithResult when it returns RESULT_OK. onDestroy then passes the last
     * result uri to the cleaner instead of null.
     */
    @State
    protected boolean mPosteffectIsApplied = false;

    // saved in instance state
    public CropNRotateModel[] mCropModels;
    /**
     * Effect that is waiting for the multi-photo chooser. openMultiPhotoChooser sets it, and
     * onActivityResult uses it for request 8462 and then clears it.
     */
    @State
    ResultInfo.PostprocessingPosition mMultiPendingPosition;
    /**
     * Becomes true once the nations warning has been accepted, so later selections on this screen
     * skip that dialog.
     */
    @State
    protected boolean mSkipNationsWarning;

    /**
     * Set by showResultIfNeeded when a result arrives while mPaused is true; onResume then calls
     * showPendingResult.
     */
    @State
    protected boolean mNeedShowResult = false;

    /**
     * Toggled in onPause and onResume; showResultIfNeeded reads it to decide whether to show a
     * result now or later.
     */
    public boolean mPaused;

    /**
     * Legacy id of the effect whose result was last shown or retried. selectPostEffect clears it
     * when a different effect is picked, and onResultUriError compares against it so that a file
     * missing twice for the same effect does not trigger endless reprocessing.
     */
    public String mCurrentEffectLegacyId;
    public PostprocessingListFragment mListFragment;
    /**
     * Non-null while the tutorial popup is open. showTutorial will not open a second popup, and
     * the popup's dismiss listener resets this field.
     */
    public PopupWindow mTutorialPopup;

    /**
     * Always targets the portrait subclass. templateModel must not be null because its title is
     * read. The result event is wrapped in a new ResultInfo, which is the extra onCreate requires.
     */
    public static Intent createIntent(Context context, ProcessingResultEvent resultEvent,
                                      TemplateModel templateModel, Bundle collageBundle,
                                      Postprocessing.Kind postprocessingKind, AdType adType, boolean useCleaner) {
        Intent intent = new Intent(context, PostprocessingActivityPortrait.class);

        Bundle extras = new Bundle();
        extras.putParcelable(TemplateModel.EXTRA, templateModel);
        extras.putString(Intent.EXTRA_TITLE, templateModel.title);

        extras.putParcelable(ResultInfo.EXTRA, new ResultInfo(resultEvent));

        extras.putParcelable(EXTRA_COLLAGE_BUNDLE, collageBundle);
        extras.putParcelable(Postprocessing.Kind.EXTRA, postprocessingKind);
        extras.putParcelable(AdType.EXTRA, adType);
        extras.putBoolean(EXTRA_USE_CLEANER, useCleaner);

        intent.putExtras(extras);

        return intent;
    }

    @Override
    public int getBaseContentLayout() {
        return R.layout.postprocessing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.secureWindowIfNeeded(this);

        // A fresh start takes every field from the intent. After recreation the @State fields are
        // already back from the StateSaver, so only the crop models need reading here.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // Without a ResultInfo there is nothing to show, so the screen closes before any
            // fragment is created.
            if (extras == null || !extras.containsKey(ResultInfo.EXTRA)) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }

            mUseCleaner = extras.getBoolean(EXTRA_USE_CLEANER);
            mTemplateModel = extras.getParcelable(TemplateModel.EXTRA);
            mPostprocessingKind = extras.getParcelable(Postprocessing.Kind.EXTRA);
            mResultInfo = extras.getParcelable(ResultInfo.EXTRA);
            mCollageBundle = extras.getParcelable(EXTRA_COLLAGE_BUNDLE);
            mAdType = extras.getParcelable(AdType.EXTRA);

            // In neuro-portrait mode the main result is cached under the template's own legacy id
            // and the first configured style is preselected. If no first style is configured, the
            // screen cannot run and finishes.
            if (isNeuroPortraitMode()) {
                mPostprocessingResults.put(mTemplateModel.getProcessingLegacyId(), mResultInfo.mainProcessingResult);
                //select first style
                if (!selectNeuroFirstStyle()) {
                    finish();
                    return;
                }
            }

            // onDestroy of a finishing instance may have queued cache cleanup under this unique
            // name. Cancelling it here keeps that cleanup from running while this instance uses
            // the cache.
            WorkManager.getInstance(this).cancelUniqueWork(PostprocessingCacheCleanerService.LOG_TAG);

            // Removes the sticky result that led to this screen, so handle(ProcessingResultEvent)
            // does not receive it again once this activity subscribes.
            EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);

        } else {
            // Crop models are not a @State field; onSaveInstanceState stores them under
            // CropNRotateModel.TAG.
            mCropModels = (CropNRotateModel[]) Utils.getCropModelArray(savedInstanceState, CropNRotateModel.TAG);
        }

        final FragmentManager fm = getSupportFragmentManager();

        // After recreation the FragmentManager has already restored the list fragment. Reusing it
        // avoids adding a second copy to the same container.
        Fragment listFragment = fm.findFragmentById(R.id.bottom_fragment_container);
        if (listFragment instanceof PostprocessingListFragment) {
            mListFragment = (PostprocessingListFragment) listFragment;
        } else {
            mListFragment = PostprocessingListFragment.newInstance(mTemplateModel,
                    mResultInfo, mPostprocessingKind);
            fm.beginTransaction().add(R.id.bottom_fragment_container, mListFragment,
                    PostprocessingListFragment.TAG)
                    .commit();
        }

        CompatibilityHelper.setSurfaceBackground(this, findViewById(R.id.bottom_fragment_container));

        updateFragments();

        // Returns false when there is no ResultInfo, so default back handling proceeds. From the
        // back dispatcher, or when nothing is running, the screen returns RESULT_CANCELED with the
        // current ResultInfo and kind. Otherwise the press only cancels the running processing and
        // the screen stays open.
        backPressedOwner.addListener(new OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean fromBackPressedDispatcher) {
                if (mResultInfo == null) {
                    return false;
                }

                if (fromBackPressedDispatcher || !mResultInfo.isInProgress()) {
                    Intent intent = new Intent();
                    intent.putExtra(ResultInfo.EXTRA, mResultInfo);
                    intent.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);
                    setResult(Activity.RESULT_CANCELED, intent);

                    ActivityCompat.finishAfterTransition(PostprocessingActivity.this);
                    return true;
                }

                cancelProcessing();
                return true;
            }
        });

        // Listener fields of a dialog restored after recreation are not saved with it, so a
        // restored confirm dialog gets its listener back here. Without this, its positive button
        // would do nothing.
        final DialogInterface.OnClickListener confirmClickListener = mConfirmClickListener;
        final String tag = PostprocessingAnimatedDialogFragment.TAG;
        if (!UtilsCommon.isDestroyed(this)) {
            final Fragment df = getSupportFragmentManager().findFragmentByTag(tag);
            if (df instanceof PostprocessingAnimatedDialogFragment) {
                ((PostprocessingAnimatedDialogFragment) df).positiveListener = confirmClickListener;
            }
        }

        // The edit-mask menu is inflated only in neuro-portrait mode, when settings allow mask
        // editing and the main result has body masks. updateEditMaskMenuItem works only when this
        // menu exists.
        if (isNeuroPortraitMode() && Settings.isNeuroPortraitEditMaskEnable(this)
                && EditableMask.hasBodyMasks(mResultInfo.mainProcessingResult)) {
            inflateToolbarMenu(R.menu.mask_edit_only);
            setToolbarMenuListener(new ToolbarMenuItemListener(this, 0));
        }
        // Reapplies an edit-mask result that survived recreation in mEditMaskResultEvent. It is a
        // no-op when there is none.
        applyEditMaskResult();

        //postprocessing callbacks
        ProcessingVariantDialogFragment.attachCallback(this, mVariantCallback);
        // Dialogs and fragments restored after recreation need these callback objects again, since
        // the callbacks are not saved with them.
        ProcessingServerErrorDialogFragment.attachFinalizer(this, this);
        ResultWebProcessingFragment.attachCallbacks(this, mWebCallback, null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents marked from_foreground_notification do not replace the current intent, whose
        // extras updateTitle falls back to.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The array is written only when it is non-empty. onCreate reads it back with
        // Utils.getCropModelArray under the same key.
        if (!UtilsCommon.isEmpty(mCropModels)) {
            outState.putParcelableArray(CropNRotateModel.TAG, mCropModels);
        }
    }

    @Override
    public void updateTitle() {
        clearMenu();
        // Falls back to the intent's extras while the fields are still null. Template and kind
        // then pick the title: the constructor, neuro-portrait, GIF kind, and any other kind each
        // get their own string.
        if (mTemplateModel == null) {
            mTemplateModel = getIntent().getParcelableExtra(TemplateModel.EXTRA);
        }

        int id;
        if (mTemplateModel instanceof ConstructorModel) {
            id = R.string.constructor_select_effect;
        } else if (isNeuroPortraitMode()) {
            id = R.string.neuro_portrait_select_style;
        } else {
            Postprocessing.Kind kind = mPostprocessingKind;
            if (kind == null) {
                kind = getIntent().getParcelableExtra(Postprocessing.Kind.EXTRA);
            }
            id = kind == Postprocessing.Kind.GIF ? R.string.add_animate : R.string.add_art_style;
        }
        setTitleRes(id);
        showBackIcon();
    }

    /**
     * Read-only view backed by the live map, so entries added or removed later show through it.
     */
    public Set<String> getPostprocessingResultKeys() {
        return Collections.unmodifiableSet(mPostprocessingResults.keySet());
    }

    /**
     * Ignored once the screen is destroyed or before its state is set.
     */
    public void onResultUriError(Uri uri, Exception e) {
        if (UtilsCommon.isDestroyed(this) || mTemplateModel == null || mResultInfo == null) {
            return;
        }

        // If the main result cannot be loaded, no effect can be applied, so the flow restarts at
        // photo choice with CLEAR_TOP. Constructor templates go to MainActivity instead.
        if (mResultInfo.mainProcessingResult.resultUri.equals(uri)) {
            // main result is unavailable - start over from photo choosing
            ErrorLocalization.logAndShowError(getApplicationContext(), TAG, e);
            Intent intent;
            if (mTemplateModel instanceof ConstructorModel) {
                intent = MainActivity.createIntent(this);
            } else {
                intent = NewPhotoChooserActivity.newIntent(this, mTemplateModel);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Only a failure of the finished last result is handled. A missing file for a different
        // effect drops that cache entry and reprocesses it. Any other case, including a second
        // failure of the same effect, falls back to the plain tab. Example: the first
        // FileNotFoundException for effect X reprocesses X and records X here; a second failure
        // for X goes to selectTabPosition.
        if (!mResultInfo.isInProgress() && mResultInfo.getLastResultEvent().resultUri.equals(uri)) {
            ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
            if (!position.effectLegacyId.equals(mCurrentEffectLegacyId) && e instanceof FileNotFoundException) {
                // cached result file is gone - process the effect again
                mPostprocessingResults.remove(position.effectLegacyId);
                mResultInfo.select(position);
                selectPostEffect(position, false, null);
            } else {
                selectTabPosition(position);
            }
            mCurrentEffectLegacyId = position.effectLegacyId;
        }
    }

    /**
     * Selects the configured first neuro style, paired with the main result, using the fixed tab
     * and position values shown. Returns false, changing nothing, when no such style exists.
     */
    public boolean selectNeuroFirstStyle() {
        TemplateModel first = Settings.getNeuroFirstStyleEffect(this);
        if (first == null) {
            return false;
        }
        mResultInfo.select(new ResultInfo.PostprocessingPosition(-1, null, 1, first.legacyId, first),
                mResultInfo.mainProcessingResult);
        return true;
    }

    /**
     * Returns to the unprocessed main result on the given tab. It cancels any running session and
     * resets mSessionId to the main result's session, so pending events from the cancelled work
     * are dropped. Clearing the progress event lets updateFragments show the view fragment.
     */
    public void selectTabPosition(ResultInfo.PostprocessingTabPosition resultTabPosition) {
        if (mResultInfo == null) {
            return;
        }

        if (mResultInfo.isInProgress()) {
            OpeProcessor.cancelProcessing(PostprocessingActivity.this, mSessionId);
        }
        mSessionId = mResultInfo.mainProcessingResult.sessionId;

        if (isNeuroPortraitMode()) {
            selectNeuroFirstStyle();
        } else {
            mResultInfo.select(
                    new ResultInfo.PostprocessingPosition(resultTabPosition.tabPosition, resultTabPosition.tabLegacyId),
                    mResultInfo.mainProcessingResult);
        }
        mProcessingProgressEvent = null;

        if (!UtilsCommon.isDestroyed(this)) {
            updateFragments();
        }
    }

    /**
     * Applies the snapshot taken by saveLastResult once, then clears it so it cannot be applied
     * twice. Passing false for updateList skips the redraw; openProBanner relies on this. With no
     * snapshot, the method falls back to selectTabPosition, which redraws whenever the activity is
     * alive.
     */
    public void restoreLastSelection(boolean updateList) {
        if (mResultInfo == null) {
            return;
        }

        if (mLastPosition != null && mLastEvent != null) {
            mResultInfo.select(mLastPosition, mLastEvent);
            mLastPosition = null;
            mLastEvent = null;
            mProcessingProgressEvent = null;

            if (updateList) {
                updateFragments();
            }

            return;
        }

        //no saved last result - select tab of the last result
        ResultInfo.PostprocessingTabPosition resultTabPosition = mResultInfo.getLastResultPosition();
        selectTabPosition(resultTabPosition);
    }

    /**
     * Returns early when there is no ResultInfo or the clicked position has no template.
     */
    public void selectPostEffect(final ResultInfo.PostprocessingPosition clickPos, final boolean isEdit, final ImageView collageView) {
        if (mResultInfo == null || clickPos.templateModel == null) {
            return;
        }

        TemplateModel templateModel = clickPos.templateModel;

        // A constructor result may hold at most 8 photos. The effect replaces one photo with its
        // own maxPhotos. Example: a 6-photo result plus a 3-photo effect gives 6+3-1=8 and is
        // allowed; a 4-photo effect gives 9 and is refused with a toast.
        if (mTemplateModel instanceof ConstructorModel) {
            int photoCount = templateModel.maxPhotos;
            int nextPhotoCount = mResultInfo.mainProcessingResult.getPhotoCount() + photoCount - 1;
            if (nextPhotoCount > 8) {
                Utils.showToastText(this, getString(R.string.post_process_max_photos, 8), ToastType.MESSAGE);
                return;
            }
        }

        // Each warning dialog returns early, and on confirmation its callback calls
        // selectPostEffect again with the same arguments. The flag set first, mSkipNationsWarning
        // here and sEnabled below, keeps the retry from showing the same dialog again.
        if (!mSkipNationsWarning && clickPos.templateModel.hasNationsWarning()) {
            NationsWarningDialogFragment.Callback callback = new NationsWarningDialogFragment.Callback() {
                @Override
                public void onButtonClicked(int resultCode) {
                    if (UtilsCommon.isDestroyed(PostprocessingActivity.this)) {
                        return;
                    }

                    if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                        mSkipNationsWarning = true;
                        selectPostEffect(clickPos, isEdit, collageView);
                    }
                }

                @Override
                public void onCancelled() {
                    // nothing
                }

            };

            // A false return means no dialog was shown, so selection continues to the next check.
            if (NationsWarningDialogFragment.showNationsWarning(this, templateModel.id, true, callback)) {
                return;
            }
        }

        // The age alert appears only while the static sEnabled flag is on and the alert is
        // configured. Dismissing the dialog goes through onCancelled, which counts as confirming.
        if (clickPos.templateModel.has18ageWarning() && ConfigAlertDialogFragment.sEnabled) {
            Alert alert = Settings.getAlert(this, "aa");
            if (alert != null) {
                ConfigAlertDialogFragment.showWithCallback(this, alert, new NationsWarningDialogFragment.Callback() {

                    @Override
                    public void onButtonClicked(int resultCode) {
                        if (UtilsCommon.isDestroyed(PostprocessingActivity.this)) {
                            return;
                        }

                        AnalyticsEvent.configAlertAction(PostprocessingActivity.this, "aa",
                                Long.toString(clickPos.templateModel.id),
                                resultCode == DialogInterface.BUTTON_POSITIVE ? "confirm" : "go_back");

                        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                            ConfigAlertDialogFragment.sEnabled = false;
                            selectPostEffect(clickPos, isEdit, collageView);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        onButtonClicked(DialogInterface.BUTTON_POSITIVE);
                    }

                });

                return;
            }
        }

        // In neuro-portrait mode every style tap is logged. Free users who tap a pro style get a
        // comparison dialog instead of processing.
        if (isNeuroPortraitMode()) {
            final int styleId = (int) (templateModel.id);
            VMAnalyticManager manager = AnalyticsWrapper.getManager(PostprocessingActivity.this);
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putInt(styleId, "id");
            manager.sendEvent("neuro_portraits_style_selected", builder.build(), false);
            if (Utils.isFreeVersion(this) && templateModel.isPro) {
                NeuroProDialogFragment.showComparison(this, templateModel.originalUrl, templateModel.resultUrl, false);
                return;
            }
        }

        // Crop models are captured now because the async callback runs later, after these fields
        // may have changed.
        final CropNRotateModel[] cropModels = mCropModels;
        // The previous session is cancelled before a new id is drawn. Any of its events that still
        // arrive fail the session check anyway.
        OpeProcessor.cancelProcessing(this, mSessionId);

        // Clearing the current effect id when the effect changes lets onResultUriError tell a new
        // effect from a retry of the same one.
        if (!clickPos.effectLegacyId.equals(mCurrentEffectLegacyId)) {
            mCurrentEffectLegacyId = null;
        }

        // The new random id goes into both the field and the final copy handed to the async check
        // and callback. If another selection replaces mSessionId meanwhile, this session's events
        // no longer match.
        final double sessionId = mSessionId = BaseEvent.nextRandom();

        Uri resultUrl = mResultInfo.mainProcessingResult.resultUri;
        KtUtils.Companion.executeAsync("selectPostEffectCheckIsFile", this,
                new PostprocessingSessionCheck(this, sessionId, resultUrl),
                new PostprocessingResultCallback(this, sessionId, clickPos, isEdit, templateModel, cropModels, collageView));
    }

    /**
     * Snapshots the current result before a new one is selected, so restoreLastSelection can
     * return to it. It also clears the pending multi-photo position and crop models, ending that
     * flow.
     */
    public void saveLastResult() {
        if (mResultInfo == null) {
            mLastPosition = null;
            mLastEvent = null;
        } else {
            mLastPosition = mResultInfo.getLastResultPosition();
            mLastEvent = mResultInfo.getLastResultEvent();
        }
        mMultiPendingPosition = null;
        mCropModels = null;
    }

    public void updateEditMaskMenuItem(boolean forceDisabled) {
        Menu menu = getToolbarMenu();
        // Does nothing until the edit-mask menu has been inflated in onCreate. Visibility requires
        // the argument to be true, mask editing enabled, and body masks on the last result.
        // updateFragments passes false while processing and true in view mode.
        if (menu != null && menu.size() > 0) {
            MenuItem menuItem = menu.findItem(R.id.edit_mask);
            if (menuItem != null) {
                boolean enable = forceDisabled && Settings.isNeuroPortraitEditMaskEnable(this)
                        && EditableMask.hasBodyMasks(mResultInfo.getLastResultEvent());
                menuItem.setVisible(enable);
            }
        }
    }

    public boolean isNeuroPortraitMode() {
        return NeuroPortraitHelper.isNeuroPortrait(mTemplateModel);
    }

    /**
     * Has effect only for free-version users and pro effects. After opening the banner it restores
     * the previous snapshot without redrawing, then posts a runnable to the main looper with a
     * 1000 ms delay.
     */
    public void openProBanner(@NonNull ResultInfo.PostprocessingPosition clickPos,
                              @NonNull ProcessingResultEvent resultEvent) {

        if (!Utils.isFreeVersion(this)) {
            return;
        }

        TemplateModel templateModel = clickPos.templateModel;
        if (templateModel != null && templateModel.isPro) {
            Intent intent = ProBannerActivity.createIntent(this, mSessionId, templateModel,
                    resultEvent.kind, resultEvent.resultUri, resultEvent.analyticsInfo, mAdType, false);
            withExtraTheme(intent);
            startActivity(intent);

            //restore previous state
            restoreLastSelection(false);
            new Handler(Looper.getMainLooper()).postDelayed(new ActivityActionRunnable(this, 2), 1000L);
        }
    }

    /**
     * No-op without a pending edit-mask result. Otherwise it needs mResultInfo to be set, because
     * the last result's uri is passed to the async task.
     */
    public void applyEditMaskResult() {
        if (mEditMaskResultEvent == null) {
            return;
        }

        KtUtils.Companion.executeAsync("ApplyEditMaskResult", this,
                new ProcessingTask(this, mEditMaskResultEvent, mResultInfo.getLastResultEvent().resultUri, 1),
                new ActivityResultHandler(this, 2));
    }

    public void finishWithResult(boolean forceFinish) {
        if (mResultInfo == null) {
            return;
        }

        ProcessingResultEvent resultEvent = mResultInfo.getLastResultEvent();

        // Image results, or any result when forced, finish here. Other kinds first show a
        // confirmation dialog whose positive button calls finishWithResult(true).
        if (forceFinish || resultEvent.kind == ProcessingResultEvent.Kind.IMAGE) {
            // In neuro-portrait mode the screen does not finish. It needs a connection and a
            // selected style, logs the style, and opens the layout screen with the last result.
            if (isNeuroPortraitMode()) {

                if (!UtilsCommon.isOnline(this)) {
                    Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
                    return;
                }

                TemplateModel checkModel = mResultInfo.getSelectedEffectPosition().templateModel;
                if (checkModel == null) {
                    return;
                }

                final int styleId = (int) checkModel.id;

                VMAnalyticManager manager = AnalyticsWrapper.getManager(PostprocessingActivity.this);
                EventParams.Builder builder = EventParams.newBuilder();
                builder.putInt(styleId, "id");
                manager.sendEvent("neuro_portraits_style_applied", builder.build(), false);
                AnalyticsEvent.updateMaxSteps(3);
                AnalyticsWrapper.getManager(PostprocessingActivity.this).sendEvent("neuro_portraits_layout_screen_shown",
                        EventParams.newBuilder().build(), false);

                ContextCompat.startActivity(this,
                        NeuroPortraitLayoutActivity.createIntent(this, mTemplateModel, styleId,
                                NeuroPortraitStyleModel.getCleanStyleResultEvent(mResultInfo.getLastResultEvent())),
                        Utils.makeSingleTransitionOptions(findViewById(R.id.collageView), this));
                return;
            }

            // Marks the result as applied so onDestroy keeps its file out of cleanup, then returns
            // RESULT_OK with ResultInfo and the kind. Constructor templates finish without the
            // exit transition.
            mPosteffectIsApplied = true;
            Intent intent = new Intent();
            intent.putExtra(ResultInfo.EXTRA, mResultInfo);
            intent.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);
            setResult(Activity.RESULT_OK, intent);

            if (mTemplateModel instanceof ConstructorModel) {
                finish();
            } else {
                ActivityCompat.finishAfterTransition(PostprocessingActivity.this);
            }
        } else {
            boolean isConstructor = mTemplateModel instanceof ConstructorModel;
            DialogInterface.OnClickListener confirmClickListener = mConfirmClickListener;
            String tag = PostprocessingAnimatedDialogFragment.TAG;
            if (!UtilsCommon.isDestroyed(this)) {
                FragmentManager fm = getSupportFragmentManager();
                // The tag lookup keeps a second confirmation dialog from stacking on a visible
                // one.
                if (fm.findFragmentByTag(tag) == null) {
                    PostprocessingAnimatedDialogFragment df = new PostprocessingAnimatedDialogFragment();
                    df.positiveListener = confirmClickListener;
                    Bundle args = new Bundle();
                    args.putBoolean("is_constructor", isConstructor);
                    df.setArguments(args);
                    com.norvenia.photolab.utils.Utils.showDialogFragment(fm, df, tag);
                }
            }
        }
    }

    /**
     * Redraws the title, the list and the inner container from ResultInfo and
     * mProcessingProgressEvent. It does nothing until both ResultInfo and the list fragment exist.
     */
    public void updateFragments() {
        if (mResultInfo == null || mListFragment == null) {
            return;
        }

        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();

        String title;
        // The title uses the selected effect's localized name. Without one it uses the same
        // fallback strings as updateTitle.
        if (isNeuroPortraitMode()) {
            title = getString(R.string.neuro_portrait_select_style);
        } else {
            title = position.templateModel != null
                    ? LocalizedString.getLocalized(this, position.templateModel.title)
                    : getString((mTemplateModel instanceof ConstructorModel)
                    ? R.string.constructor_select_effect
                    : mPostprocessingKind == Postprocessing.Kind.GIF
                    ? R.string.add_animate
                    : R.string.add_art_style);
        }

        setTitleText(0, title);

        mListFragment.updateResultInfo(mResultInfo);

        final FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentById(R.id.inner_fragment_container);
        ToolbarFragment newFragment;
        String newTag;

        // A kept progress event, even a DONE one still waiting for showPendingResult, keeps the
        // progress fragment on screen. An existing progress fragment only takes the new progress,
        // unless it has none or is already DONE; then a fresh fragment replaces it.
        if (mResultInfo.isInProgress() || mProcessingProgressEvent != null) {//processing
            updateEditMaskMenuItem(false);
            if (fragment instanceof PostprocessingProgressFragment) {
                PostprocessingProgressFragment pf = (PostprocessingProgressFragment) fragment;
                ProcessingProgressEvent progress = pf.getProgressEvent();
                if (progress == null || progress.state == ProcessingProgressState.DONE) {
                    newFragment = PostprocessingProgressFragment.newInstance(mTemplateModel instanceof ConstructorModel);
                    if (mProcessingProgressEvent != null) {
                        ((PostprocessingProgressFragment) newFragment).updateProgress(mProcessingProgressEvent);
                    }
                    newTag = PostprocessingProgressFragment.TAG;
                } else {
                    if (mProcessingProgressEvent != null) {
                        pf.updateProgress(mProcessingProgressEvent);
                    }
                    return;
                }
            } else {
                boolean isConstructor = mTemplateModel instanceof ConstructorModel;
                PostprocessingProgressFragment progressFragment = PostprocessingProgressFragment.newInstance(isConstructor);
                if (mProcessingProgressEvent != null) {
                    progressFragment.updateProgress(mProcessingProgressEvent);
                }
                newTag = PostprocessingProgressFragment.TAG;
                newFragment = progressFragment;
            }
        } else {//view
            // In view mode an existing view fragment is updated in place through applyResult
            // instead of being replaced.
            updateEditMaskMenuItem(true);
            if (fragment instanceof PostprocessingViewFragment) {
                ((PostprocessingViewFragment) fragment).applyResult(mResultInfo, mCollageBundle);
                return;
            }
            newFragment = PostprocessingViewFragment.newInstance(mResultInfo, mCollageBundle, mPostprocessingKind);
            newTag = PostprocessingViewFragment.TAG;
        }

        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Fades only when an old fragment is being replaced; the first insert appears without a
        // transition.
        if (fragment != null) {
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        fragmentTransaction
                .replace(R.id.inner_fragment_container, newFragment, newTag)
                .commit();
    }

    @Override
    public void onProVersionBought(String packageId, boolean restored, boolean fromInApp, boolean newPurchase) {
        super.onProVersionBought(packageId, restored, fromInApp, newPurchase);

        // With no waiting result, the purchase reverts to the last snapshot. With a result
        // waiting, it goes back through showResultIfNeeded.
        if (mResultInfo == null || mProcessingProgressEvent == null) {
            restoreLastSelection(true);
        } else {
            showResultIfNeeded();
        }
    }

    /**
     * No-op unless processing is running. It stops the service session, marks ResultInfo
     * cancelled, and resets mSessionId to the main result's session, so later events from the
     * cancelled work are ignored.
     */
    public void cancelProcessing() {
        if (mResultInfo == null || !mResultInfo.isInProgress()) {
            return;
        }

        OpeProcessor.cancelProcessing(this, mSessionId);

        mResultInfo.cancelProcessing();

        mSessionId = mResultInfo.mainProcessingResult.sessionId;
        mProcessingProgressEvent = null;
        if (!UtilsCommon.isDestroyed(this)) {
            updateFragments();
        }
    }

    @Override
    public void finish() {
        // super.finish() runs first, so isFinishing() is already true when
        // cancelProcessingIfFinishing checks it.
        super.finish();
        cancelProcessingIfFinishing();
    }

    @Override
    public void finishAfterTransition() {
        // Neuro-portrait mode finishes without the shared-element exit transition.
        if (!isNeuroPortraitMode()) {
            super.finishAfterTransition();
        } else {
            super.finish();
        }
    }

    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        mPaused = false;
        super.onResume();

        // Shows a result that arrived while the screen was paused. The flag is not cleared here,
        // but showPendingResult returns at once when nothing is waiting.
        if (mNeedShowResult) {
            showPendingResult();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Covers finishing paths that did not go through finish(), as long as the activity is
        // finishing by the time it stops.
        cancelProcessingIfFinishing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            cancelProcessingIfFinishing();
            //clear cache
            if (mUseCleaner && !mPostprocessingResults.isEmpty()) {
                PostprocessingCacheCleanerService.enqueueCleanup(this,
                        mPosteffectIsApplied ? mResultInfo.getLastResultEvent().resultUri : null);
            }
        }
    }

    /**
     * finish, onStop and onDestroy can all call this. mProcessingCancellable makes sure the
     * service is asked to cancel at most once.
     */
    public void cancelProcessingIfFinishing() {
        if (mResultInfo != null && mResultInfo.isInProgress() &&
                mProcessingCancellable && isFinishing()) {
            // do not allow cancel processing more than once
            mProcessingCancellable = false;

            OpeProcessor.cancelProcessing(PostprocessingActivity.this, mSessionId);
        }
    }

    public boolean mProcessingCancellable = true;

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(final ProcessingVariantEvent event) {
        // Events from any session other than mSessionId are dropped and stay sticky. The matching
        // event is removed so it is not delivered again when the activity subscribes again.
        if (UtilsCommon.isDestroyed(this) || !(event.sessionId == mSessionId)) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event.getClass());

        ProcessingVariantDialogFragment.show(this, event.processorState, mVariantCallback);
    }

    /**
     * A chosen variant is written into the processor state, which then goes back to the processor.
     * onResult adopts the result's session id before calling handle, so the session check there
     * passes.
     */
    public final ProcessingVariantDialogFragment.Callback mVariantCallback = new ProcessingVariantDialogFragment.Callback() {
        @Override
        public void onVariantSelected(ProcessorStateData state, ProcessingVariantSelection selection) {
            ProcessingVariantDialogFragment.applyLastStepSelection(state, selection);

            Context context = PostprocessingActivity.this;

            OpeProcessor.processStateData(context, state);
        }

        @Override
        public void onResult(@NonNull ProcessingResultEvent resultEvent) {
            mSessionId = resultEvent.sessionId;
            handle(resultEvent);
        }

        @Override
        public void cancel() {
            finish();
        }
    };

    /**
     * Same session filter and sticky removal as the variant event; it shows the web processing
     * step with mWebCallback.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(final WebProcessingEvent event) {
        if (UtilsCommon.isDestroyed(this) || !(event.sessionId == mSessionId)) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event.getClass());

        ResultWebProcessingFragment.showInActivity(this, event.processorState, mTemplateModel, mWebCallback, null);
    }

    /**
     * A finished web step resumes processing. An error or a cancel gives up the postprocessing
     * through cancelProcessing.
     */
    public final ResultWebProcessingFragment.Callback mWebCallback = new ResultWebProcessingFragment.Callback() {
        @Override
        public void onSuccess(ResultWebProcessingFragment fragment, ProcessorStateData state) {
            Context context = PostprocessingActivity.this;
            OpeProcessor.processStateData(context, state);
        }

        @Override
        public void onError(Throwable error, ProcessorStateData state) {
            cancelProcessing();
        }

        @Override
        public void onCancelled(ProcessorStateData state) {
            cancelProcessing();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 8462 is the multi-photo chooser started by openMultiPhotoChooser. A cancel
        // restores the snapshot. New crop models that match the last step of the cached result for
        // the pending effect lead to reprocessing with isEdit false. Empty models reprocess
        // nothing. The pending position is cleared in every case.
        if (requestCode == 8462) {
            if (resultCode == Activity.RESULT_CANCELED) {
                restoreLastSelection(true);
            } else {
                boolean isEdit = true;
                CropNRotateModel[] models = data == null || data.getExtras() == null
                        ? null
                        : (CropNRotateModel[]) Utils.getCropModelArray(data.getExtras(), CropNRotateModel.TAG);
                if (!UtilsCommon.isEmpty(models)) {
                    mCropModels = models;
                    if (mMultiPendingPosition != null) {
                        ProcessingResultEvent lastEvent = mPostprocessingResults.get(mMultiPendingPosition.effectLegacyId);
                        if (lastEvent != null) {
                            CompositionStep prevStep = lastEvent.getLastStep();
                            if (prevStep != null && prevStep.isContentEquals(models)) {
                                isEdit = false;
                            }
                        }
                        selectPostEffect(mMultiPendingPosition, isEdit, null);
                    }
                }
            }

            mMultiPendingPosition = null;
        } else if (requestCode == 1956 && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra(ResultInfo.EXTRA)) {
            ResultInfo newResultInfo = data.getParcelableExtra(ResultInfo.EXTRA);
            mEditMaskResultEvent = newResultInfo.getLastResultEvent();

            Fragment progressFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.inner_fragment_container);

            if (progressFragment instanceof PostprocessingViewFragment) {
                PostprocessingViewFragment viewFragment = (PostprocessingViewFragment) progressFragment;
                if (viewFragment.mCollageView != null) {
                    viewFragment.mCollageView.setImageUri(null);
                    Glide.with(viewFragment)
                            .clear(viewFragment.mCollageView);
                }
            }

            applyEditMaskResult();
        }
    }

    /**
     * Reports a failed postprocessing to analytics, then shows an error. Whatever the error, it
     * ends by cancelling processing so the view fragment comes back.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(final ProcessingErrorEvent event) {
        if (UtilsCommon.isDestroyed(this) || !(event.sessionId == mSessionId)) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event.getClass());

        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();

        final Postprocessing.Kind postprocessingKind = mPostprocessingKind;
        // The effects and constructor kinds report the position's analytics tab. Every other kind
        // reports the lowercase GIF name.
        final String tabLegacyId = (Postprocessing.Kind.EFFECTS.equals(postprocessingKind) ||
                Postprocessing.Kind.CONSTRUCTOR_EFFECTS.equals(postprocessingKind) ||
                Postprocessing.Kind.CONSTRUCTOR_ALL.equals(postprocessingKind) ? position.getAnalyticsTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(Locale.US));
        if (mTemplateModel instanceof ConstructorModel) {
            AnalyticsEvent.constructorPostprocessingResult(PostprocessingActivity.this,
                    position.effectLegacyId,
                    ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex(),
                    tabLegacyId,
                    ((ConstructorModel) mTemplateModel).getAnalyticsMaxStepsIndex(),
                    mResultInfo.getLastResultEvent(),
                    ((AdPreloadManager) AdHelper.getPreloadManager(PostprocessingActivity.this)).getConstructPos(),
                    false
            );
        } else if (!isNeuroPortraitMode()) {
            AnalyticsEvent.postprocessingResult(PostprocessingActivity.this,
                    mTemplateModel.getProcessingLegacyId(),
                    position.effectLegacyId,
                    position.effectPosition,
                    false,
                    tabLegacyId,
                    (mTemplateModel instanceof CompositionModel) ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX,
                    mResultInfo.getLastResultEvent().analyticsInfo);
        }

        // Offline, only the no-connection toast is shown. Online, the server-error dialog gets the
        // first chance; if it does not handle the error, a localized message is logged and shown.
        if (!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.ERROR);
        } else {
            Throwable error = event.error;
            boolean processed = ProcessingServerErrorDialogFragment.showIfNeeded(this, error, this);
            if (!processed) {
                ErrorLocalization.logAndShowError(getApplicationContext(), TAG, error);
            }
        }

        cancelProcessing();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingProgressEvent progressEvent) {
        if (UtilsCommon.isDestroyed(this) || !(progressEvent.sessionId == mSessionId)) {
            return;
        }

        // Removes this exact event instance rather than every event of its class.
        EventBus.getDefault().removeStickyEvent(progressEvent);

        // Kept so that updateFragments can seed a newly created progress fragment with the latest
        // progress.
        mProcessingProgressEvent = progressEvent;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);
        if (fragment instanceof PostprocessingProgressFragment) {
            ((PostprocessingProgressFragment) fragment).updateProgress(progressEvent);
        }
    }

    @Override
    public void finalizeError(Throwable fatalError) {
        // A null fatal error leaves the screen open; otherwise it closes.
        if (UtilsCommon.isDestroyed(this) || fatalError == null) {
            return;
        }

        finishAfterTransition();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingResultEvent resultEvent) {
        // Every result is cached under its first step's legacy id before the session check, so
        // results from replaced sessions also fill the cache. steps must not be empty.
        mPostprocessingResults.put(resultEvent.steps.get(0).legacyId, resultEvent);

        if (UtilsCommon.isDestroyed(this) || !(mSessionId == resultEvent.sessionId)) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(resultEvent.getClass());

        // A matching result that arrives without a template, without ResultInfo, or with nothing
        // in progress closes the screen after logging which condition failed.
        if (mResultInfo == null || mTemplateModel == null || !mResultInfo.isInProgress()) {
            String error = mResultInfo == null
                    ? "mResultEvent == null"
                    : mTemplateModel == null ? "mTemplateModel == null" : "!this.mResultInfo.isInProgress()";
            Log.e(TAG, error);

            ActivityCompat.finishAfterTransition(this);
            return;
        }

        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();

        final Postprocessing.Kind postprocessingKind = mPostprocessingKind;
        final String tabLegacyId = (Postprocessing.Kind.EFFECTS.equals(postprocessingKind) ||
                Postprocessing.Kind.CONSTRUCTOR_EFFECTS.equals(postprocessingKind) ||
                Postprocessing.Kind.CONSTRUCTOR_ALL.equals(postprocessingKind) ? position.getAnalyticsTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(Locale.US));
        if (mTemplateModel instanceof ConstructorModel) {
            ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex();
            AnalyticsEvent.constructorPostprocessingResult(PostprocessingActivity.this,
                    position.effectLegacyId,
                    ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex(),
                    tabLegacyId,
                    ((ConstructorModel) mTemplateModel).getAnalyticsMaxStepsIndex(),
                    mResultInfo.getLastResultEvent(),
                    ((AdPreloadManager) AdHelper.getPreloadManager(PostprocessingActivity.this)).getConstructPos(),
                    true
            );
        } else if (!isNeuroPortraitMode()) {
            AnalyticsEvent.postprocessingResult(PostprocessingActivity.this,
                    mTemplateModel.getProcessingLegacyId(),
                    position.effectLegacyId,
                    position.effectPosition,
                    true,
                    tabLegacyId,
                    (mTemplateModel instanceof CompositionModel) ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX,
                    mResultInfo.getLastResultEvent().analyticsInfo);
        }

        // A DONE progress event keeps the last counts, for example 3 of 3, or 0 of 0 when no
        // progress was seen. This keeps the result pending until showPendingResult consumes it.
        this.mProcessingProgressEvent = new ProcessingProgressEvent(resultEvent.sessionId,
                ProcessingProgressState.DONE, (mProcessingProgressEvent != null ? mProcessingProgressEvent.current : 0), (mProcessingProgressEvent != null ? mProcessingProgressEvent.total : 0));

        //save last result
        saveLastResult();

        //select result for update list
        mResultInfo.select(position, resultEvent);
        mCurrentEffectLegacyId = null;

        Fragment fragment;
        // For users who have not paid, when the progress fragment is showing and its
        // updateProgress returns true, only the list is refreshed. The result then stays pending
        // in mProcessingProgressEvent. Otherwise it is shown now, or after resume if paused.
        if (Utils.isNotPaidUser(this)
                && (fragment = getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container)) instanceof PostprocessingProgressFragment
                && ((PostprocessingProgressFragment) fragment).updateProgress(mProcessingProgressEvent)) {
            if (mListFragment != null) {
                mListFragment.updateResultInfo(mResultInfo);
            }
        } else {
            showResultIfNeeded();
        }

        // Counts the result and moves the ad preload position forward, on the constructor or the
        // postprocessing track.
        AnalyticsDeviceInfo.postprocessingCount.incrementAndGet();
        IAdPreloadManager adManager = AdHelper.getPreloadManager(PostprocessingActivity.this);
        if (mTemplateModel instanceof ConstructorModel) {
            ((AdPreloadManager) adManager).advanceConstruct();
            ((AdPreloadManager) adManager).preloadConstructRect();
        } else {
            ((AdPreloadManager) adManager).advancePostprocessing();
            ((AdPreloadManager) adManager).preloadPostprocessingRect();
        }
    }

    public void showResultIfNeeded() {
        // While paused, the result is only marked. onResume then calls showPendingResult.
        mNeedShowResult = mPaused;
        if (!mNeedShowResult) {
            showPendingResult();
        }
    }

    public void showPendingResult() {
        // The pending progress event is consumed once; a second call returns at once.
        if (mProcessingProgressEvent == null) {
            return;
        }

        mProcessingProgressEvent = null;

        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();

        // A free user whose selected effect is pro gets the pro banner instead of the result.
        if (Utils.isFreeVersion(this)
                && (position.templateModel != null && position.templateModel.isPro)) {
            openProBanner(position, mResultInfo.getLastResultEvent());
            return;
        }

        updateFragments();

        // The hint appears only for the effects kind, when the cache holds exactly one result and
        // the last result is not a video.
        if (Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind) && mPostprocessingResults.size() == 1
                && mResultInfo.getLastResultEvent().kind != ProcessingResultEvent.Kind.VIDEO) {
            Utils.showToast(this, R.string.post_process_previous_hint, ToastType.TIP);
        }
    }

    @Override
    public void setHelpIconVisible(boolean visible) {
        super.setHelpIconVisible(visible);
        // Tapping the title opens the tutorial only while the help icon is visible.
        setTitleClickListener(visible ? mShowTutorialClickListener : null);
    }

    public final View.OnClickListener mShowTutorialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isDestroyed(PostprocessingActivity.this)) {
                return;
            }

            showTutorial();
        }
    };

    public void showTutorialIfNeeded() {
        if (isNeuroPortraitMode()) {
            return;
        }

        // With no record of the tutorial, the short-circuit makes the help icon visible without
        // calling showTutorial. Once the tutorial has been shown before, showTutorial is tried,
        // and the icon stays hidden only if a popup actually opened.
        String blockId = mTemplateModel instanceof ConstructorModel ? ConstructorActivity.LOG_TAG : TAG;
        boolean alreadyShown = EffectsListTutorial.isTutorialShown(this, blockId);
        boolean showTutorial = !alreadyShown || !showTutorial();
        setHelpIconVisible(showTutorial);
    }

    public boolean showTutorial() {
        // Refuses while a popup is open or the list fragment is missing, because the popup is
        // anchored on that fragment's effect list.
        if (mTutorialPopup != null) {
            return false;
        }

        Fragment bottomFragment = getSupportFragmentManager().findFragmentById(R.id.bottom_fragment_container);
        if (!(bottomFragment instanceof PostprocessingListFragment)) {
            return false;
        }

        String tag = mTemplateModel instanceof ConstructorModel ? ConstructorActivity.LOG_TAG : TAG;
        mTutorialPopup = EffectsListTutorial.showTutorial(this,
                findViewById(R.id.base_content_parent),
                ((PostprocessingListFragment) bottomFragment).effectList, tag);
        if (mTutorialPopup == null) {
            return false;
        }
        setHelpIconVisible(false);
        // The help icon hides while the popup is open and reappears on dismiss, unless the
        // activity is gone.
        mTutorialPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mTutorialPopup = null;
                if (!UtilsCommon.isDestroyed(PostprocessingActivity.this)) {
                    setHelpIconVisible(true);
                }
            }
        });
        return true;
    }

    public void openMultiPhotoChooser(@NonNull ResultInfo.PostprocessingPosition clickPos, CropNRotateModel[] cropModels,
                                      boolean isEdit, ImageView collageView) {
        TemplateModel templateModel = clickPos.templateModel;
        // Only multi-photo templates open the chooser. The pending position and the passed crop
        // models are returned through onActivityResult under request 8462.
        if (templateModel != null && templateModel.isMultiTemplate()) {
            mMultiPendingPosition = clickPos;

            String templateLegacyId = mTemplateModel.getProcessingLegacyId();
            String multiLegacyId = templateModel.getProcessingLegacyId();

            VMAnalyticManager manager = AnalyticsWrapper.getManager(this);
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putString("templateLegacyId", AnalyticsEvent.sanitizeLegacyId(templateLegacyId));
            builder.putString("postprocessingTemplateLegacyId", AnalyticsEvent.sanitizeLegacyId(multiLegacyId));
            builder.putInt(isEdit ? 1 : 0, "isEdit");
            manager.sendEvent("postprocessing_photo_chooser_shown", builder.build(), false);

            Intent intent = NewPhotoChooserActivity.newLazyInitIntent(this, templateModel, null, false);
            intent.putExtra(CropNRotateModel.TAG, cropModels);
            withExtraTheme(intent);

            ActivityCompat.startActivityForResult(this, intent, 8462, Utils.makeSingleTransitionOptions(collageView, this));

            updateLockTime();
        }
    }

    /**
     * A positive answer forces finishWithResult to finish even for non-image results. Taps that
     * arrive after the activity is destroyed are ignored.
     */
    public final DialogInterface.OnClickListener mConfirmClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (UtilsCommon.isDestroyed(PostprocessingActivity.this)) {
                return;
            }

            if (which == DialogInterface.BUTTON_POSITIVE) {
                finishWithResult(true);
            }
        }
    };

}
