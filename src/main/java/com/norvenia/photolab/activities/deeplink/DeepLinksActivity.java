/*
 * Resolves an incoming link or push intent into a ProcessorResult through DeepLinkProcessor and
 * carries it out. It either starts the result's intent on a cleared task or launches a deep-link
 * job whose LiveData DeepLinkResultObserver watches. A result that waits for config is kept in
 * mResult behind a loading screen. onStart then follows it at once or after a config update, whose
 * ConfigLoadingEndEvent calls followResult. handleInternalLink does the same resolution for in-app
 * links without opening this activity.
 */
package com.norvenia.photolab.activities.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evernote.android.state.State;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.fragments.WebErrorAlertDialog;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeepLinksActivity extends BaseActivity {
    public static final String TAG = UtilsCommon.getTag("DeepLinksActivity");

    /**
     * Guards followResult so that it acts only once, and it survives recreation.
     */
    @State
    protected boolean mFollowed = false;

    /**
     * This is the result waiting to be followed, or the one whose job is running. The observer and
     * retry callback read it.
     */
    @Nullable
    @State
    protected ProcessorResult mResult;

    /**
     * Holds the LiveData of the current job, so openResult can detach the old observers before it
     * launches again.
     */
    public MutableLiveData jobData;

    /**
     * These extras use the keys that onCreate reads back when it calls DeepLinkProcessor.process.
     */
    public static Intent createIntent(@NonNull Context context, String pushAction, String pushV1, String pushV2, boolean pushInForeground, boolean isPush) {
        Intent intent = new Intent(context, DeepLinksActivity.class);
        Bundle extras = new Bundle();
        extras.putString("push_action", pushAction);
        extras.putString("push_v1", pushV1);
        extras.putString("push_v2", pushV2);
        extras.putBoolean("push_in_foreground", pushInForeground);
        extras.putBoolean("is_push", isPush);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Returns true for any URI with the app's deep-link scheme, even when processing yields
     * nothing to open. It returns false for an empty URI or another scheme.
     */
    public static boolean handleInternalLink(@NonNull final Context context, @Nullable LifecycleOwner owner, @Nullable Uri uri) {
        if (UtilsCommon.isEmpty(uri)) return false;
        boolean result = true;
        if (context.getString(R.string.deep_links_scheme).equals(uri.getScheme())) {
            // The observer is made first and then gets the job's LiveData below, so it can react
            // to job results.
            InternalDeepLinkProcessor liveData = new InternalDeepLinkProcessor(context, owner, uri);
            // The push fields are null or false because an internal link never comes from a push.
            ProcessorResult processResult = DeepLinkProcessor.process(context, uri, null, false, null, null, false, null);
            if (!processResult.finishWork) {
                if (processResult.intent != null) {
                    // open activity
                    Utils.startActivityOrService(context, processResult.intent);
                } else if (processResult.deepLinkJobInputData != null) {
                    // launch work
                    processResult.deepLinkJobInputData.async = true;
                    // Unlike openResult, this launch runs the job with async set to true.
                    final LiveData jobData = DeepLinkJobLauncher.Companion.launch(context, processResult.deepLinkJobInputData);
                    liveData.liveData = (MutableLiveData) jobData;
                    // With no lifecycle owner the observer stays registered forever, because
                    // nothing removes it here.
                    if (owner == null) {
                        // without activity (for background processes)
                        jobData.observeForever(liveData);
                    } else {
                        jobData.observe(owner, liveData);
                    }
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    public final void followResult() {
        if (mFollowed) return;
        mFollowed = true;
        // The activity opens the result only if it has an intent or job input. Otherwise following
        // just sets the flag.
        if (mResult != null && (mResult.intent != null || mResult.deepLinkJobInputData != null)) {
            openResult(mResult);
            // A job that waits for config keeps the activity open unless syncFollow is set, so the
            // observer can finish it when the job reports OK.
            if (!mResult.waitConfig || mResult.syncFollow) {
                finish();
            }
        }
    }

    public final void openResult(@NonNull ProcessorResult processResult) {
        if (processResult.intent != null) {
            // CLEAR_TASK with NEW_TASK replaces the whole task, so Back from the target does not
            // return here.
            Utils.startActivityOrService(this, processResult.intent
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else if (processResult.deepLinkJobInputData != null) {
            // This drops the previous job's observer, so a retry does not deliver the results of
            // both jobs.
            if (jobData != null) jobData.removeObservers(this);

            jobData = DeepLinkJobLauncher.Companion.launch(this, processResult.deepLinkJobInputData);
            jobData.observe(this, new DeepLinkResultObserver(this, 0));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingEndEvent event) {
        // Only a result that is waiting for config reacts. followResult then ignores repeat events
        // through mFollowed.
        if (!UtilsCommon.isFinishingOrDestroyed(this) && mResult != null && mResult.waitConfig) {
            followResult();
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            FirebaseDynamicLinks.getInstance(FirebaseApp.getInstance()).getDynamicLink(getIntent());
        } catch (Throwable e) {
            AnalyticsUtils.recordCrash(this, null, e);
            Log.w(TAG, "FirebaseDynamicLinks error", e);
        }

        ProcessorResult deepLinkResult = null;
        final Intent intent = getIntent();
        // A non-null savedInstanceState with a restored mResult means recreation. The intent is
        // not processed again, so the link is not handled twice.
        if (savedInstanceState != null && mResult != null) {
            deepLinkResult = mResult;
            // The job observer does not survive recreation: a followed job without a restored
            // error dialog is launched again.
            if (mFollowed && mResult.deepLinkJobInputData != null && !(getSupportFragmentManager()
                    .findFragmentByTag(WebErrorAlertDialog.TAG) instanceof WebErrorAlertDialog)) {
                openResult(mResult);
            }
        } else if (intent != null) {
            // A fresh start builds the result from the intent data and the push extras that
            // createIntent set.
            deepLinkResult = DeepLinkProcessor.process(this, intent.getData(),
                    intent.getStringExtra("push_action"),
                    intent.getBooleanExtra("is_push", false),
                    intent.getStringExtra("push_v1"),
                    intent.getStringExtra("push_v2"),
                    intent.getBooleanExtra("push_in_foreground", false),
                    intent.getStringExtra("install_time")
            );
        }
        // finishWork means the processor has done everything itself.
        if (deepLinkResult != null && deepLinkResult.finishWork) {
            finish();
        } else if (deepLinkResult != null && (deepLinkResult.intent != null || deepLinkResult.deepLinkJobInputData != null)) {
            // Without waitConfig the result opens at once, so no loading screen is ever shown.
            if (!deepLinkResult.waitConfig) {
                openResult(deepLinkResult);
                finish();
            } else {
                // on start call followResult()

                mResult = deepLinkResult;
                // A waiting result shows the full-screen loading layout until onStart or the
                // config event follows it.
                setTheme(R.style.Theme_Photo_Styled);
                setContentView(R.layout.loading_fullscreen_content);
                findViewById(R.id.fullscreen_loading).setVisibility(View.VISIBLE);
            }
        } else if (!isFinishing()) {
            // If there is nothing to open, the app falls back to the main screen on a cleared
            // task.
            Utils.startActivityOrService(this, MainActivity.createIntent(this)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
        // reattach the retry callback to a restored error dialog
        if (!UtilsCommon.isFinishingOrDestroyed(this)) {
            // A dialog restored after recreation loses its callback field, so the callback is set
            // again here.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebErrorAlertDialog.TAG);
            if (fragment instanceof WebErrorAlertDialog) {
                ((WebErrorAlertDialog) fragment).callback = mWebErrorCallback;
            }
        }
    }

    public final WebErrorAlertDialog.Callback mWebErrorCallback = new WebErrorAlertDialog.Callback() {
        @Override
        public void onRetry() {
            if (UtilsCommon.isFinishingOrDestroyed(DeepLinksActivity.this)) return;

            // Retry reopens the stored result, and for a job this starts a new launch and
            // observer.
            if (mResult != null && (mResult.intent != null || mResult.deepLinkJobInputData != null)) {
                openResult(mResult);
            }
        }
    };

    @Override
    public final void onStart() {
        super.onStart();

        // No result, or one that does not wait for config, needs nothing here. If
        // tryLaunchConfigUpdate returns true, an update has started, and the ConfigLoadingEndEvent
        // handler follows the result later.
        if (mResult == null || !mResult.waitConfig || SyncConfigService.tryLaunchConfigUpdate(this, TAG, true)) // if config update is not needed than follow
        {
            return;
        }

        // If it returns false, no update is needed, so the result is followed at once.
        followResult();
    }
}
