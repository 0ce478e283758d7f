/*
 * Routes launcher-shortcut actions into the main screen and then closes itself. onCreate maps each
 * known action string to a MainActivity intent with new-task and clear-top flags, sends any other
 * action to the default main intent, and finishes. The feeling-lucky action instead starts an
 * async job and keeps the activity open. A delayed main-thread check and onDestroy both cancel
 * that job if it has not completed, and the delayed check also falls back to the default main
 * screen.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobSupport;

import unnamed.CallbackDispatcher2;
import unnamed.TaskSupplier;

public class ShortcutActivity extends BaseActivity {

    private static final String TAG = UtilsCommon.getTag("ShortcutActivity");
    public static final int DEFAULT_VALUE = 0;
    /**
     * Handle to the feeling-lucky async work; null until that action is seen, and read by the
     * timeout runnable and by onDestroy to cancel it.
     */
    public Job feelingLuckyJob;

    @Override
    public final boolean isExternalEntryPoint() {
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Passes null, so the base class is given no saved state even when the activity is
        // recreated.
        super.onCreate(null);
        // A recreated instance skips all routing and only finishes, so the shortcut is not acted
        // on a second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    // Reset so the switch alone decides the target: it stays null for an
                    // unrecognised action, which the check below turns into the default main
                    // intent.
                    intent = null;
                    switch (action) {
                        case "com.norvenia.photolab.action.my_profile":
                            intent = MainActivity.createIntent(this, 1100, null, null);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            break;
                        case "com.norvenia.photolab.action.tab_tranding":
                            intent = MainActivity.createIntent(this, 1000, FeedFragment.FeedType.TRENDING, null);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            break;
                        case "com.norvenia.photolab.action.tab_best":
                            intent = MainActivity.createIntent(this, 1000, FeedFragment.FeedType.BEST, null);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            break;
                        case "com.norvenia.photolab.action.feeling_lucky":
                            // Bound to the main looper so the timeout check runs on the UI thread;
                            // the same handler is also passed to the job's callback dispatcher.
                            final Handler handler = new Handler(getMainLooper());
                            // Falls back to the main screen if the job is still running after the timeout
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!UtilsCommon.isDead(ShortcutActivity.this)) {
                                        boolean needSkip = false;
                                        try {
                                            // True only when a job exists and has not completed
                                            // after 7000 ms; the cast assumes the Job is a
                                            // JobSupport, and any throw lands in the catch below.
                                            needSkip = feelingLuckyJob != null && !((JobSupport) feelingLuckyJob).isCompleted();
                                            if (needSkip) {
                                                ((JobSupport) feelingLuckyJob).cancel(null);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            // On any failure the fallback is suppressed, so no
                                            // screen is started and the activity is not finished
                                            // here.
                                            needSkip = false;
                                        }
                                        if (needSkip) {
                                            startActivity(MainActivity.createDefaultIntent(ShortcutActivity.this));
                                            finish();
                                        }
                                    }
                                }
                            }, 7000);
                            // Assigned after the timeout is posted; the runnable reads the field
                            // only 7000 ms later.
                            feelingLuckyJob = KtUtils.Companion.executeAsync("feelingLucky", this,
                                    new TaskSupplier(3, this, getApplicationContext()),
                                    new CallbackDispatcher2(5, this, handler));
                            // Returns without finish(), so the activity stays alive while the job
                            // runs; the timeout path above is the one shown that starts a screen
                            // and finishes.
                            return;
                    }

                    if (intent == null) {
                        startActivity(MainActivity.createDefaultIntent(this));
                    } else {
                        startActivity(intent);
                    }
                }
            }
        }
        // Reached on every path except feeling-lucky, including a null intent or empty action,
        // where nothing is started before closing.
        finish();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // Cancels a still-running job when the activity is destroyed so its work does not
            // outlive the screen; exceptions are only printed.
            boolean needSkip = feelingLuckyJob != null && !((JobSupport) feelingLuckyJob).isCompleted();
            if (needSkip) {
                ((JobSupport) feelingLuckyJob).cancel(null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
