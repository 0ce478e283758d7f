package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.informe.barbify.R;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * "Rate us" from the side menu: a short prompt whose positive answer opens Google Play's in-app
 * review. The review result goes to analytics and, when given, to a GoogleReviewStateCallback.
 */
public class RateUsDialogFragment extends DialogFragment {

    public static final String TAG = UtilsCommon.getTag("RateUsDialogFragment");
    public static final String PREFS_NAME = "rate_us";

    /**
     * How long after the review flow ends the screen is watched for the Play dialog.
     */
    private static final long DETECT_WINDOW_MS = 1000L;

    /**
     * Reported as an ordinal (analytics "nativeState", web callbacks), so the order is fixed.
     */
    public enum GoogleReviewState {
        RequestFail, LaunchFail, Shown, NotShown
    }

    public interface GoogleReviewStateCallback {
        void onStateChanged(GoogleReviewState state);
    }

    /**
     * Does nothing when the screen is closing or the prompt is already shown.
     */
    public static void show(FragmentActivity activity) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG) != null || fm.isStateSaved()) return;
        new RateUsDialogFragment().show(fm, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setTitle(R.string.rate_us_title)
                .setPositiveButton(R.string.ok, (dialog, which) -> requestGoogleReview(requireActivity()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Asks Google Play for a review; MultiCallback2 launches the flow once Play answers.
     */
    public static void requestGoogleReview(FragmentActivity activity) {
        try {
            ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
            Task request = manager.requestReviewFlow();
            request.addOnCompleteListener(new MultiCallback2(activity, 4, null, manager));
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.recordCrash(activity, null, t);
        }
    }

    public static void onReviewFlowLaunched(Activity activity) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("review_flow_launched", System.currentTimeMillis())
                .apply();
    }

    /**
     * Play does not tell whether its dialog appeared. It covers the screen when it does, so the
     * screen being paused within a short window after the flow counts as shown.
     */
    public static void detectGoogleReviewDialog(FragmentActivity activity, @Nullable GoogleReviewStateCallback callback) {
        final Lifecycle lifecycle = activity.getLifecycle();
        final boolean[] paused = {!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)};
        final LifecycleEventObserver observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_PAUSE) paused[0] = true;
        };
        lifecycle.addObserver(observer);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            lifecycle.removeObserver(observer);
            if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
            GoogleReviewState state = paused[0] ? GoogleReviewState.Shown : GoogleReviewState.NotShown;
            AnalyticsEvent.logPleaseRate(activity, state);
            if (callback != null) {
                callback.onStateChanged(state);
            }
        }, DETECT_WINDOW_MS);
    }
}
