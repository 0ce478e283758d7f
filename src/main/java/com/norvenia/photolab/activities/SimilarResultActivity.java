/*
 * Shows the result of a similar-template processing run for one session, and closes when that run
 * fails. Session id, template and ad type come from the intent on first launch, while crop models
 * travel separately through the instance bundle. Sticky EventBus events for the matching session
 * reach handle(), which stores the result and pushes it into a single SimilarResultFragment
 * through showResultFragment; errors are shown at once or deferred until resume. onStop, finish
 * and onDestroy call cancelProcessing, which asks OpeProcessor to cancel the session's work once
 * the activity is finishing without a result for that session.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.fragments.SimilarResultFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SimilarResultActivity extends ToolbarActivity {
    public static final String LOG_TAG = UtilsCommon.getTag("SimilarResultActivity");

    @State
    protected double mSessionId;
    @State
    protected TemplateModel mTemplate;
    @State
    protected ProcessingErrorEvent mErrorEvent;
    @State
    protected AdType mAdType;

    /**
     * Latest result for mSessionId; non-null means the run succeeded, which sets RESULT_FIRST_USER
     * on finish and skips cancellation.
     */
    public ProcessingSimilarResultEvent similarResultEvent;
    /**
     * Set in onPause and cleared in onResume; while true, error events are parked in mErrorEvent
     * instead of being shown.
     */
    public boolean paused;
    /**
     * One-shot guard so cancelProcessing sends the cancel at most once.
     */
    public boolean closeOnStop = true;
    /**
     * Marks that finishing has started, so repeated finish calls do not set the result again.
     */
    public boolean finished;
    public CropNRotateModel[] cropModels;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyContentBackground();

        if (savedInstanceState != null) {
            // Crop models are not a @State field, so they are read back from the key that
            // onSaveInstanceState wrote.
            cropModels = (CropNRotateModel[]) Utils.getCropModelArray(savedInstanceState, CropNRotateModel.TAG);
            if (similarResultEvent != null) {
                setResult(RESULT_FIRST_USER);
            }
            boolean handled = similarResultEvent != null;
            if (!handled) {
                ProcessingSimilarResultEvent event = EventBus.getDefault().getStickyEvent(ProcessingSimilarResultEvent.class);
                if (event != null) {
                    handle(event);
                    handled = true;
                }
            }
            // Restarts processing under a fresh session id when no result is held and OpeProcessor
            // reports nothing running; the new id means events for the old id no longer match.
            if ((!handled || similarResultEvent == null) && !OpeProcessor.isRunning(this)) {
                mSessionId = BaseEvent.nextRandom();
                OpeProcessor.processTemplateAlt(this, mSessionId, mTemplate, cropModels);
                // Returns before showing the fragment; it appears on resume or when handle()
                // receives the result for the new session.
                return;
            }
            if (similarResultEvent != null) {
                showResultFragment();
            }
        } else {
            Bundle extras = getIntent().getExtras();
            // session_id is required because every event is matched against it; without it the
            // activity closes at once.
            if (extras == null || !extras.containsKey("session_id")) {
                Log.e(LOG_TAG, "Empty intent extras!");
                finish();
                return;
            }
            mSessionId = extras.getDouble("session_id");
            mTemplate = extras.getParcelable(TemplateModel.EXTRA);
            cropModels = (CropNRotateModel[]) Utils.getCropModelArray(extras, CropNRotateModel.TAG);
            // Ad type is kept only for users that Utils reports as not paid; everyone else gets
            // null.
            mAdType = Utils.isNotPaidUser(this) ? extras.getParcelable(AdType.EXTRA) : null;

            boolean handled = similarResultEvent != null;
            if (!handled) {
                ProcessingSimilarResultEvent event = EventBus.getDefault().getStickyEvent(ProcessingSimilarResultEvent.class);
                if (event != null) {
                    handle(event);
                    handled = true;
                }
                // A sticky result already delivered has gone through handle(), which showed the
                // fragment, so returning avoids a second call.
                if (handled && similarResultEvent != null) {
                    return;
                }
            }
            showResultFragment();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents marked from_foreground_notification do not replace the stored launch intent.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArray(CropNRotateModel.TAG, cropModels);
    }

    @Override
    public final void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public final void onResume() {
        paused = false;
        super.onResume();
        // An error that arrived while paused is shown now and then cleared so it is handled only
        // once.
        if (mErrorEvent != null) {
            handle(mErrorEvent);
            mErrorEvent = null;
        }
        showResultFragment();
    }

    @Override
    public final void onStop() {
        super.onStop();
        cancelProcessing();
    }

    @Override
    public final void finishAfterTransition() {
        // The result is set only before the flag flips, so a repeated call does not set it again.
        if (similarResultEvent != null && !finished) {
            setResult(RESULT_FIRST_USER);
        }
        finished = true;
        // With a result in hand the shared-element transition is skipped and the activity finishes
        // directly.
        if (similarResultEvent != null) {
            finish();
        } else {
            super.finishAfterTransition();
        }
    }

    @Override
    public final void finish() {
        if (similarResultEvent != null && !finished) {
            setResult(RESULT_FIRST_USER);
        }
        finished = true;
        super.finish();
        cancelProcessing();
        // Drops the sticky result so it is no longer delivered to later subscribers.
        EventBus.getDefault().removeStickyEvent(ProcessingSimilarResultEvent.class);
    }

    @Override
    public final void onDestroy() {
        cancelProcessing();
        super.onDestroy();
    }

    public final void cancelProcessing() {
        // Cancels only when finishing, the guard is still set, and no result exists for this exact
        // session; for example, finishing with similarResultEvent null and mSessionId 0.42 cancels
        // session 0.42 once, while a result whose sessionId is 0.42 skips the cancel.
        if (closeOnStop && isFinishing() &&
                (similarResultEvent == null || mSessionId != similarResultEvent.sessionId)) {
            closeOnStop = false;
            OpeProcessor.cancelProcessing(this, mSessionId);
        }
    }

    @Override
    public final void updateTitle() {
        super.updateTitle();
        setTitleRes(R.string.similar_result_title);
    }

    public final void showResultFragment() {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        String TAG = SimilarResultFragment.TAG;
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
        SimilarResultFragment resultFragment;
        // Reuses a fragment already registered under the tag, as after recreation, and builds
        // arguments only for a new one.
        if (fragment instanceof SimilarResultFragment) {
            resultFragment = (SimilarResultFragment) fragment;
        } else {
            resultFragment = new SimilarResultFragment();
            Bundle args = new Bundle();
            args.putDouble("session_id", mSessionId);
            args.putParcelable(TemplateModel.EXTRA, mTemplate);
            args.putParcelableArray(CropNRotateModel.TAG, cropModels);
            args.putParcelable(AdType.EXTRA, mAdType);
            resultFragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            // replace removes whatever else sits in content_frame.
            ft.replace(R.id.content_frame, resultFragment, TAG);
            ft.commit();
        }
        // Pushes the event only when it differs from the fragment's copy, so the repeated calls
        // from onResume do not refresh for nothing.
        if (similarResultEvent != resultFragment.event) {
            resultFragment.event = this.similarResultEvent;
            resultFragment.refreshContent();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingErrorEvent event) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // Events for other sessions are ignored and stay sticky.
        if (event.sessionId != mSessionId) {
            return;
        }
        // Removed before the paused check so the error is consumed even when its display is
        // deferred.
        EventBus.getDefault().removeStickyEvent(event.getClass());

        // Deferred until the activity is resumed
        if (paused) {
            mErrorEvent = event;
            return;
        }

        ErrorLocalization.logAndShowError(getApplicationContext(), LOG_TAG, event.error);
        // ActivityCompat routes to finishAfterTransition on newer platforms and to finish
        // otherwise, and both end in the finish logic above.
        ActivityCompat.finishAfterTransition(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProcessingSimilarResultEvent event) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        if (event.sessionId != mSessionId) {
            return;
        }

        // Stored before the fragment update so showResultFragment can pass it on; the sticky copy
        // is removed only in finish.
        this.similarResultEvent = event;
        showResultFragment();
    }
}
