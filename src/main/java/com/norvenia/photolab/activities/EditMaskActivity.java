/*
 * Hosts the mask editor and the reprocessing that follows an edit. The launching intent carries
 * either only editable masks, which are edited and handed straight back as the activity result, or
 * a full processing result. In the second case, applying edited masks rewrites the crop models'
 * alternate masks and starts a new processing session. mSessionId ties the screen to that session:
 * the EventBus handlers drop progress, variant, web, error and result events from other sessions.
 * showCurrentState maps the current fields to one of three fragment and toolbar modes and is
 * called again after state changes.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.CancelWorkRunnable;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.portrait.EditMaskActivityPortrait;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ProcessingVariantEvent;
import com.norvenia.photolab.events.WebProcessingEvent;
import com.norvenia.photolab.fragments.EditMaskFragment;
import com.norvenia.photolab.fragments.PostprocessingProgressFragment;
import com.norvenia.photolab.fragments.PostprocessingViewFragment;
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment;
import com.norvenia.photolab.fragments.ResultWebProcessingFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.ProcessingVariantSelection;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditMaskActivity extends ToolbarActivity {

    public static final String TAG = UtilsCommon.getTag("EditMaskActivity");

    /**
     * The position selected while a mask-edit reprocessing runs. Its stub id equals the template
     * id that applyMasks falls back to when the template is not a CompositionModel.
     */
    public static final ResultInfo.PostprocessingPosition EDIT_MASK_POSITION =
            new ResultInfo.PostprocessingPosition(-1, null, 1, "edit_mask", new StubModel(900000007L, "edit_mask"));

    @State
    protected TemplateModel mTemplateModel;
    @State
    protected Postprocessing.Kind mPostprocessingKind;
    @State
    protected ResultInfo mResultInfo;
    // if not null, the edited masks are only returned as the activity result
    @State
    protected ArrayList<EditableMask> mOnlyReturnEditMasks;
    //backup before edit mask
    @State
    ResultInfo.PostprocessingPosition mLastPosition;
    /**
     * Filled together with mLastPosition each time a new result is about to be selected.
     */
    @State
    ProcessingResultEvent mLastEvent;
    @State
    protected Bundle mCollageBundle;
    @State
    protected AdType mAdType;
    public CropNRotateModel[] cropNRotateModels;

    /**
     * Identifies the processing run this screen follows. Every event handler compares
     * event.sessionId with it, and applyMasks draws a fresh random value whenever edited masks are
     * applied.
     */
    @State
    protected double mSessionId;
    /**
     * Non-null while processing runs or while a finished result still waits to be shown.
     * onProcessingFinished treats null as already handled.
     */
    @State
    protected ProcessingProgressEvent mProcessingProgressEvent = null;
    /**
     * Keyed by the legacyId of each result's first step. It is cleared on every back press while a
     * result is loaded.
     */
    @State
    protected HashMap<String, ProcessingResultEvent> mPostprocessingResults = new HashMap<>();
    @State
    protected boolean mPosteffectIsApplied = false;
    /**
     * Set in onPause and cleared in onResume. A result arriving in between is deferred through
     * mNeedShowResult.
     */
    public boolean isPaused;
    /**
     * Cleared by the first cancel in cancelProcessingIfFinishing, so finish, onStop and onDestroy
     * together cancel the session only once.
     */
    public boolean canCancelProcessing = true;
    @State
    protected boolean mNeedShowResult = false;
    @State
    protected boolean mAnyProcessingResult = false;

    public View toolbarPanel;

    /**
     * Builds the launch intent for the portrait variant of this screen. The crop models go on the
     * intent directly as an array under CropNRotateModel.TAG. Everything else is gathered in one
     * Bundle and merged in afterwards.
     */
    public static Intent createIntent(ToolbarActivity activity, ProcessingResultEvent event, TemplateModel templateModel, Bundle collageBundle) {
        Intent intent = new Intent(activity, EditMaskActivityPortrait.class);
        ArrayList<CropNRotateModel> cropModels = event.getCropModels();
        Bundle bundle = new Bundle();
        bundle.putParcelable(TemplateModel.EXTRA, templateModel);
        bundle.putString(Intent.EXTRA_TITLE, templateModel.title);
        bundle.putParcelable(ResultInfo.EXTRA, new ResultInfo(event));
        bundle.putParcelable("EXTRA_COLLAGE", collageBundle);
        AdType adType = null;
        bundle.putParcelable(AdType.EXTRA, adType);
        intent.putExtra(CropNRotateModel.TAG, cropModels.toArray(new CropNRotateModel[cropModels.size()]));
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public final int getContentContainerLayout() {
        return R.layout.activity_mask;
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyContentBackground();
        toolbarPanel = findViewById(R.id.mask_editor_toolbar_panel);
        // On first launch, an EditableMask list takes priority and puts the screen into edit-only
        // mode. Otherwise a ResultInfo extra is required, and without it the activity finishes
        // before any UI is set up.
        if (savedInstanceState == null) {
            final Intent startIntent = getIntent();
            final Bundle extras = startIntent.getExtras();
            if (extras != null && extras.containsKey(EditableMask.EXTRA)) {
                mOnlyReturnEditMasks = extras.getParcelableArrayList(EditableMask.EXTRA);
            } else if (extras == null || !extras.containsKey(ResultInfo.EXTRA)) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            } else {
                cropNRotateModels = (CropNRotateModel[]) Utils.getCropModelArray(extras, CropNRotateModel.TAG);
                mTemplateModel = extras.getParcelable(TemplateModel.EXTRA);
                mPostprocessingKind = extras.getParcelable(Postprocessing.Kind.EXTRA);
                mResultInfo = extras.getParcelable(ResultInfo.EXTRA);

                mCollageBundle = extras.getParcelable("EXTRA_COLLAGE");
                mAdType = extras.getParcelable(AdType.EXTRA);
                // cancel the postprocessing cache cleaner work
                WorkManagerImpl workManager = WorkManagerImpl.getInstance(this);
                // The cancel request runs on the work manager's task executor, not inline.
                CancelWorkRunnable cancelRunnable = CancelWorkRunnable.forTag(PostprocessingCacheCleanerService.LOG_TAG, workManager);
                workManager.getWorkTaskExecutor().executeOnTaskThread(cancelRunnable);

                // Drops any sticky ProcessingResultEvent left from earlier processing, so
                // handle(ProcessingResultEvent) does not receive it again.
                EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
            }
        } else {
            // After recreation the @State fields come back through the state saver. Only the crop
            // models are read here, from the key written by onSaveInstanceState.
            cropNRotateModels = (CropNRotateModel[]) Utils.getCropModelArray(savedInstanceState, CropNRotateModel.TAG);
        }
        showCurrentState();
        addBackPressedListener(new OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean fromSystemKey) {
                // Back handling only acts when a result is loaded. In edit-only mode it returns
                // false without doing anything.
                if (mResultInfo != null) {
                    mPostprocessingResults.clear();
                    // While processing runs, back cancels it and is consumed, so the user stays on
                    // this screen.
                    if (mResultInfo.isInProgress()) {
                        cancelProcessing();
                        return true;
                    }
                    // With nothing on the back stack the editor is showing. Back then closes the
                    // screen with RESULT_CANCELED, but still returns the current result and kind
                    // to the caller.
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        Intent result = new Intent();
                        result.putExtra(ResultInfo.EXTRA, mResultInfo);
                        result.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);
                        setResult(RESULT_CANCELED, result);
                        ActivityCompat.finishAfterTransition(EditMaskActivity.this);
                        return true;
                    }
                    // Otherwise a result or progress fragment sits on the back stack. The
                    // selection reverts to the main result and its session, and returning false
                    // leaves the back press to the default handling.
                    if (mResultInfo != null) {
                        if (mResultInfo.isInProgress())
                            OpeProcessor.cancelProcessing(EditMaskActivity.this, mSessionId);
                        mSessionId = mResultInfo.mainProcessingResult.sessionId;
                        mResultInfo.select(new ResultInfo.PostprocessingPosition(-1, null), mResultInfo.mainProcessingResult);
                        mProcessingProgressEvent = null;
                    }
                    setToolbarState(ToolbarState.EDITOR);
                }
                return false;
            }
        });

        // Connects the variant dialog and web processing fragment callbacks to this activity on
        // every creation, not only on first launch.
        ProcessingVariantDialogFragment.attachCallback(this, processingVariantCallback);

        ResultWebProcessingFragment.attachCallbacks(this, webProcessingCallback, null);
    }

    /**
     * Picks the content fragment from the fields in priority order: edit-only masks first, then
     * nothing when no result is loaded, then the result view or editor when idle, and otherwise
     * the progress screen. Result and progress fragments are added with a back stack entry. The
     * editor replaces the content without one, so popping the stack uncovers an editor that those
     * fragments replaced.
     */
    public final void showCurrentState() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);

        if (mOnlyReturnEditMasks != null) {
            setToolbarState(ToolbarState.EDITOR);
            // A new editor is built only when none is showing and there was nothing to pop. If
            // entries were popped, the pop uncovers the fragment underneath instead.
            if ((!(fragment instanceof EditMaskFragment))
                    && !popAllBackStack(fragmentManager)) {
                EditMaskFragment editMaskFragment = new EditMaskFragment();
                Bundle args = new Bundle();
                args.putParcelableArrayList(EditableMask.EXTRA, mOnlyReturnEditMasks);
                editMaskFragment.setArguments(args);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, editMaskFragment, EditMaskFragment.TAG);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commitAllowingStateLoss();
            }
            return;
        }
        if (mResultInfo == null) {
            return;
        }
        // Idle means no processing in flight and no pending progress event. A non-original
        // selection is shown as a result, while the original opens the editor on the main result's
        // body masks.
        if (!mResultInfo.isInProgress() && mProcessingProgressEvent == null) {
            if (!mResultInfo.isOriginal()) {
                setToolbarState(ToolbarState.RESULT);
                // An existing result view is updated in place rather than replaced.
                if (fragment instanceof PostprocessingViewFragment) {
                    ((PostprocessingViewFragment) fragment).applyResult(mResultInfo, mCollageBundle);
                } else {
                    fragment = PostprocessingViewFragment.newInstance(mResultInfo, mCollageBundle, mPostprocessingKind);
                    popAllBackStack(fragmentManager);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.addToBackStack(PostprocessingViewFragment.TAG);
                    transaction.replace(R.id.content_frame, fragment, PostprocessingViewFragment.TAG);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commitAllowingStateLoss();
                }
            } else {
                setToolbarState(ToolbarState.EDITOR);
                if (!(fragment instanceof EditMaskFragment)
                        && !popAllBackStack(fragmentManager)) {
                    ArrayList<EditableMask> masks = EditableMask.getBodyMasks(mResultInfo.mainProcessingResult);
                    EditMaskFragment editMaskFragment = new EditMaskFragment();
                    Bundle args = new Bundle();
                    args.putParcelableArrayList(EditableMask.EXTRA, masks);
                    editMaskFragment.setArguments(args);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, editMaskFragment, EditMaskFragment.TAG);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commitAllowingStateLoss();
                }
            }
        } else {
            setToolbarState(ToolbarState.PROCESSING);

            // A progress fragment whose last event is not yet DONE is kept and given the newest
            // event. One whose event is DONE or null is replaced with a fresh instance.
            if (fragment instanceof PostprocessingProgressFragment) {
                PostprocessingProgressFragment progressFragment = (PostprocessingProgressFragment) fragment;
                ProcessingProgressEvent event = progressFragment.getProgressEvent();
                if (event != null && event.state != ProcessingProgressState.DONE) {
                    if (mProcessingProgressEvent != null)
                        progressFragment.updateProgress(mProcessingProgressEvent);
                } else {
                    fragment = new PostprocessingProgressFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("is_constructor", false);
                    fragment.setArguments(args);
                    if (mProcessingProgressEvent != null)
                        ((PostprocessingProgressFragment) fragment).updateProgress(mProcessingProgressEvent);
                    popAllBackStack(fragmentManager);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.addToBackStack(PostprocessingProgressFragment.TAG);
                    transaction.replace(R.id.content_frame, fragment, PostprocessingProgressFragment.TAG);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commitAllowingStateLoss();
                }
            } else {
                // Any other fragment in the content frame is replaced by a new progress fragment
                // in the same way.
                fragment = new PostprocessingProgressFragment();
                Bundle args = new Bundle();
                args.putBoolean("is_constructor", false);
                fragment.setArguments(args);
                if (mProcessingProgressEvent != null)
                    ((PostprocessingProgressFragment) fragment).updateProgress(mProcessingProgressEvent);
                popAllBackStack(fragmentManager);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack(PostprocessingProgressFragment.TAG);
                transaction.replace(R.id.content_frame, fragment, PostprocessingProgressFragment.TAG);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Queues one pop per back stack entry and reports whether there was any entry: two entries
     * give two pops and true, none gives false. popBackStack is asynchronous, so the pops run when
     * the fragment manager next executes its pending operations, ahead of transactions committed
     * after this call.
     */
    public static boolean popAllBackStack(FragmentManager fragmentManager) {
        boolean hasRemove = false;
        for (int i = fragmentManager.getBackStackEntryCount(); i > 0; --i) {
            fragmentManager.popBackStack();
            hasRemove = true;
        }
        return hasRemove;
    }

    /**
     * EDITOR shows the mask toolbar panel, a close icon and an empty title. PROCESSING and RESULT
     * hide the panel, show a back icon and use the processing title or the mask title
     * respectively.
     */
    public final void setToolbarState(ToolbarState toolbarState) {
        toolbarPanel.setVisibility(toolbarState == ToolbarState.EDITOR ? View.VISIBLE : View.GONE);
        showIconButton(toolbarState == ToolbarState.EDITOR ? R.drawable.stckr_ic_close : R.drawable.ic_back);
        setTitleText(0, toolbarState == ToolbarState.EDITOR ? "" : getString(toolbarState == ToolbarState.PROCESSING ? R.string.processing_title : R.string.mask_title));
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Intents flagged as coming from the foreground notification are not stored, so getIntent
        // keeps returning the original launch extras.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public final void finish() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Reports how far the session got, taking the highest value that applies: 3 when a result
        // was applied, 2 when any processing result arrived, 1 when the editor holds a painted
        // mask, and 0 otherwise.
        int result;
        if (mPosteffectIsApplied) {
            result = 3;
        } else if (mAnyProcessingResult) {
            result = 2;
        } else if (fragment instanceof EditMaskFragment && ((EditMaskFragment) fragment).hasPaintedMask()) {
            result = 1;
        } else {
            result = 0;
        }
        VMAnalyticManager manager = AnalyticsWrapper.getManager(this);
        EventParams.Builder builder = EventParams.newBuilder();
        builder.putInt(result, "result");
        manager.sendEvent("mask_editor_closed", builder.getEventParams(), false);
        // super.finish() runs first, so isFinishing() is already true when
        // cancelProcessingIfFinishing checks it.
        super.finish();
        cancelProcessingIfFinishing();

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Only a finishing destroy cancels. A destroy for recreation leaves the session running,
        // and mSessionId is restored with the saved state.
        if (isFinishing()) {
            cancelProcessingIfFinishing();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // This call only has an effect once the activity is finishing, and canCancelProcessing
        // limits it to a single cancel.
        cancelProcessingIfFinishing();
    }

    /**
     * Returns the current result with RESULT_OK. mPosteffectIsApplied is set first, so the
     * analytics event sent from finish reports 3.
     */
    public final void finishWithResult(boolean isApplied) {
        if (mResultInfo == null)
            return;
        mPosteffectIsApplied = true;
        Intent result = new Intent();
        result.putExtra(ResultInfo.EXTRA, mResultInfo);
        result.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);
        setResult(RESULT_OK, result);
        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * Does nothing unless processing is in flight. After cancelling, it points mSessionId back to
     * the main result's session and drops the progress event, so showCurrentState falls back to
     * the idle layout.
     */
    public final void cancelProcessing() {
        if (mResultInfo != null && mResultInfo.isInProgress()) {
            OpeProcessor.cancelProcessing(this, mSessionId);
            mResultInfo.cancelProcessing();
            mSessionId = mResultInfo.mainProcessingResult.sessionId;
            mProcessingProgressEvent = null;

            if (!UtilsCommon.isFinishingOrDestroyed(this))
                showCurrentState();
        }
    }

    /**
     * Returns early when no progress event is pending, so a repeated call, for example from
     * onResume, does nothing.
     */
    public final void onProcessingFinished() {
        if (mProcessingProgressEvent == null)
            return;

        mProcessingProgressEvent = null;
        showCurrentState();

        // The hint appears only for the effects kind, when exactly one postprocessing result has
        // been collected and the latest result is not a video.
        if (Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind) && mPostprocessingResults.size() == 1
                && mResultInfo.getLastResultEvent().kind != ProcessingResultEvent.Kind.VIDEO) {
            Utils.showToast(this, R.string.post_process_previous_hint, ToastType.TIP);
        }
    }

    public final void cancelProcessingIfFinishing() {
        if (mResultInfo != null && mResultInfo.isInProgress() && canCancelProcessing
                && isFinishing()) {
            canCancelProcessing = false;
            OpeProcessor.cancelProcessing(this, mSessionId);
        }
    }

    /**
     * In edit-only mode the masks go straight back to the caller. Otherwise masks are matched to
     * cropNRotateModels in order: the current mask is compared with each crop model in turn and
     * moves on to the next mask only after a match. For example, masks [A, B] and models [c1, c2,
     * c3], where A matches c1 and B matches c3, give c1 A's edit, skip c2 and give c3 B's edit.
     * masks must not be empty, because the first next() is unconditional. Returns whether any crop
     * model received an edited mask.
     */
    public final boolean applyMasks(ArrayList<EditableMask> masks) {
        if (mOnlyReturnEditMasks != null) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra(EditableMask.EXTRA, masks);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        Iterator<EditableMask> it = masks.iterator();
        EditableMask editableMask = it.next();
        boolean modelChanged = false;
        for (CropNRotateModel cropModel : cropNRotateModels) {
            if (editableMask == null) break;
            if (editableMask.matchCropNRotateModel(cropModel)) {
                if (!TextUtils.isEmpty(editableMask.mEditedMaskUrl)) {
                    modelChanged = true;
                    HashMap<String, String> masksMap = new HashMap<>(1);
                    masksMap.put("alt_" + editableMask.mMask.name, editableMask.mEditedMaskUrl);
                    // The crop model's alternate masks are replaced by a single entry keyed "alt_"
                    // plus the mask name, pointing at the edited mask URL.
                    cropModel.altMasks = masksMap;
                }
                if (!it.hasNext())
                    break;
                editableMask = it.next();
            }
        }
        // Any change starts a new session: the old one is cancelled, and the fresh random id makes
        // its late events fail the session checks.
        if (modelChanged && mResultInfo != null) {
            OpeProcessor.cancelProcessing(this, mSessionId);
            mSessionId = BaseEvent.nextRandom();

            if (mResultInfo == null) {
                mLastPosition = null;
                mLastEvent = null;
            } else {
                mLastPosition = mResultInfo.getLastResultPosition();
                mLastEvent = mResultInfo.getLastResultEvent();
            }
            // When offline, only a toast is shown. The new session id and the backups are kept,
            // but no processing starts.
            if (!UtilsCommon.isOnline(this)) {
                Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            } else {
                mResultInfo.select(EDIT_MASK_POSITION);
                mProcessingProgressEvent = new ProcessingProgressEvent(mSessionId, ProcessingProgressState.PREPARING);

                // Composition templates reprocess under their own id. Any other template falls
                // back to this fixed id.
                int templateId = 900000007;
                TypedContent templateModel = mTemplateModel;
                if (templateModel instanceof CompositionModel) {
                    templateId = (int) templateModel.id;
                }
                ProcessingResultEvent resultEvent = mResultInfo.mainProcessingResult;
                CompositionModel compositionModel = CompositionModel.create(
                        getApplicationContext(), templateId, resultEvent.steps,
                        "mask");

                // A null composition is reported as an unknown error mentioning bad steps, and no
                // processing starts.
                if (compositionModel == null) {
                    Utils.showToastText(this,
                            getString(R.string.error_unknown, "Bad steps"),
                            ToastType.MESSAGE);
                } else {
                    OpeProcessor.processResult(this, mSessionId, compositionModel,
                            null, mResultInfo.mainProcessingResult,
                            false, cropNRotateModels);

                    showCurrentState();
                }
            }
        }
        return modelChanged;
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Written only for non-empty arrays. onCreate reads the same key back on recreation.
        if (!UtilsCommon.isEmpty(cropNRotateModels)) {
            state.putParcelableArray(CropNRotateModel.TAG, cropNRotateModels);
        }
    }

    /**
     * Sticky main-thread subscriber. Like the other handlers, it ignores events while finishing or
     * from another session, then removes the sticky copy so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(17)
    public void handle(ProcessingVariantEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this))
            return;

        if (event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(ProcessingVariantEvent.class);
        ProcessingVariantDialogFragment.show(this, event.data, processingVariantCallback);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(17)
    public void handle(final WebProcessingEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this))
            return;

        if (event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event.getClass());

        ResultWebProcessingFragment.showInActivity(this, event.data, mTemplateModel, webProcessingCallback, null);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingErrorEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this))
            return;

        if (event.sessionId != mSessionId)
            return;
        EventBus.getDefault().removeStickyEvent(event.getClass());
        if (!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.ERROR);
        } else {
            ErrorLocalization.logAndShowError(getApplicationContext(), TAG, event.error);
        }
        cancelProcessing();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingProgressEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this))
            return;

        if (event.sessionId != mSessionId)
            return;
        // Removes only this event instance, while the other handlers remove sticky events by
        // class.
        EventBus.getDefault().removeStickyEvent(event);

        mProcessingProgressEvent = event;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof PostprocessingProgressFragment) {
            ((PostprocessingProgressFragment) fragment).updateProgress(event);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingResultEvent event) {
        // The result is recorded before the finishing and session checks, so events from any
        // session land in the map. event.steps must hold at least one step.
        mPostprocessingResults.put(event.steps.get(0).legacyId, event);

        if (UtilsCommon.isFinishingOrDestroyed(this))
            return;

        if (event.sessionId != mSessionId)
            return;

        mAnyProcessingResult = true;

        EventBus.getDefault().removeStickyEvent(event.getClass());

        // A result is accepted only while a result is loaded, a template is known and processing
        // is in flight. Otherwise the screen closes.
        if (mResultInfo == null || mTemplateModel == null || !mResultInfo.isInProgress()) {
            String log = mResultInfo == null ? "mResultEvent == null" : (mTemplateModel == null ? "mTemplateModel == null" : "!this.mResultInfo.isInProgress()");
            Log.e(TAG, log);
            ActivityCompat.finishAfterTransition(this);
            return;
        }

        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
        // Turns the progress into DONE, carrying over the last current and total counts, or 0 for
        // each when no progress event was received.
        mProcessingProgressEvent = new ProcessingProgressEvent(event.sessionId, ProcessingProgressState.DONE,
                mProcessingProgressEvent != null ? mProcessingProgressEvent.current : 0,
                mProcessingProgressEvent != null ? mProcessingProgressEvent.total : 0);

        if (mResultInfo == null) {
            mLastPosition = null;
            mLastEvent = null;
        } else {
            mLastPosition = mResultInfo.getLastResultPosition();
            mLastEvent = mResultInfo.getLastResultEvent();
        }

        // The position was read before the backups were taken, and it is now reselected with the
        // new event.
        mResultInfo.select(position, event);

        boolean update = false;
        // For users who have not paid, the progress fragment receives the DONE event first. If its
        // updateProgress returns true, showing the result is left to it.
        if (Utils.isNotPaidUser(this)) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof PostprocessingProgressFragment) {
                update = ((PostprocessingProgressFragment) fragment).updateProgress(mProcessingProgressEvent);
            }
        }
        if (!update) {
            // While paused, mNeedShowResult defers onProcessingFinished until onResume.
            mNeedShowResult = isPaused;
            if (!isPaused) {
                onProcessingFinished();
            }
        }
        AnalyticsDeviceInfo.postprocessingCount.incrementAndGet();

        AdPreloadManager preloadManager = (AdPreloadManager) AdHelper.getPreloadManager(this);
        preloadManager.advancePostprocessing();
        preloadManager.preloadPostprocessingRect();
    }

    @Override
    public final void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    public final void onResume() {
        isPaused = false;
        super.onResume();
        // Shows a result that arrived while paused. Later resumes do not show it again, because
        // onProcessingFinished returns early once the progress event is null.
        if (mNeedShowResult) {
            onProcessingFinished();
        }
    }

    /**
     * Handles the processing variant dialog. A chosen variant resumes processing from the given
     * state data. A direct result is adopted as the current session before going through handle,
     * and cancel stops processing.
     */
    public final ProcessingVariantDialogFragment.Callback processingVariantCallback = new ProcessingVariantDialogFragment.Callback() {
        @Override
        public void onVariantSelected(ProcessorStateData origin, ProcessingVariantSelection selection) {
            ProcessingVariantDialogFragment.applyLastStepSelection(origin, selection);
            OpeProcessor.processStateData(EditMaskActivity.this, origin);
        }

        @Override
        public void onResult(ProcessingResultEvent event) {
            // Adopting the event's session id first lets the event pass handle's session check.
            mSessionId = event.sessionId;
            handle(event);
        }

        @Override
        public void cancel() {
            cancelProcessing();
        }
    };

    /**
     * Handles the web processing fragment. Success resumes processing with the returned state
     * data, and an error or cancellation stops it.
     */
    public final ResultWebProcessingFragment.Callback webProcessingCallback = new ResultWebProcessingFragment.Callback() {
        @Override
        public void onSuccess(ResultWebProcessingFragment dialog, ProcessorStateData result) {
            OpeProcessor.processStateData(EditMaskActivity.this, result);
        }

        @Override
        public void onError(Throwable th, ProcessorStateData data) {
            cancelProcessing();
        }

        @Override
        public void onCancelled(ProcessorStateData data) {
            cancelProcessing();
        }
    };

    /**
     * The three layouts setToolbarState switches between; showCurrentState chooses one for each
     * fragment it shows.
     */
    public enum ToolbarState {
        EDITOR, PROCESSING, RESULT
    }
}
