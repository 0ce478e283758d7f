/*
 * Forwards host-level requests from a dialog fragment to the hosting BaseActivity when there is
 * one, and returns a neutral result when there is none. Billing, placement and lock queries look
 * up the host through BaseActivity.asBaseActivity on each call. The lock-next-activity state lives
 * in an OnLockNextActivityImpl bound to this fragment. Back-press listeners go to the dialog
 * itself when it implements OnBackPressedOwner. OnAnalyticsBackKeyListener logs a back-button
 * event once per release of the back key and lets subclasses decide whether to swallow the key or
 * skip logging.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.AppCompatDialogEx;
import com.norvenia.photolab.models.BillingActionResult;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedOwner;
import com.norvenia.photolab.utils.lifecycle.OnLockNextActivityImpl;
import com.norvenia.stickers.utils.UtilsCommon;

public class BaseDialogFragment extends BaseKtDialogFragment {

    static {
        UtilsCommon.getTag("BaseDialogFragment");
    }

    /**
     * Holds the lock state used by tryLockNextActivity, isLockedStartNextActivity and
     * updateLockTime. It is created with this fragment and shared by those three calls.
     */
    public final OnLockNextActivityImpl lockNextActivity = new OnLockNextActivityImpl(this);

    @Override
    @Deprecated
    public final void dismiss() {
        super.dismiss();
    }

    @Override
    public final boolean isActivityLocked() {
        BaseActivity activity = BaseActivity.asBaseActivity(getActivity());
        // False when the fragment is detached or its activity is not a BaseActivity.
        return activity != null && activity.isActivityLocked();
    }

    @Override
    public final Intent withExtraTheme(Intent intent) {
        return ToolbarActivity.withThemeExtra(getActivity(), intent);
    }

    @Override
    public final void addBackPressedListener(OnBackPressedListener onBackPressedListener) {
        Dialog dialog = getDialog();
        // Only dialogs that implement OnBackPressedOwner accept listeners. When there is no dialog
        // yet, or the dialog is another type, the listener is dropped without notice.
        if (dialog instanceof OnBackPressedOwner) {
            ((OnBackPressedOwner) dialog).addBackPressedListener(onBackPressedListener);
        }
    }

    @Override
    public final boolean removeBackPressedListener(OnBackPressedListener onBackPressedListener) {
        Dialog dialog = getDialog();
        if (dialog instanceof OnBackPressedOwner) {
            return ((OnBackPressedOwner) dialog).removeBackPressedListener(onBackPressedListener);
        }

        // Reports false when there is no dialog or it cannot hold listeners, since no listener
        // could have been registered.
        return false;
    }

    @Override
    public final void setBackPressedEnabled(boolean enabled) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        }
    }

    @Override
    public final boolean tryLockNextActivity() {
        return lockNextActivity.tryLockNextActivity();
    }

    @Override
    public final boolean isLockedStartNextActivity() {
        return lockNextActivity.isLockedStartNextActivity();
    }

    @Override
    public final void updateLockTime() {
        lockNextActivity.updateLockTime();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Subclasses that build their own dialog, such as AskDialogFragment, fall back to this one
        // when they have nothing to show.
        return new AppCompatDialogEx(requireContext(), getTheme());
    }

    @Override
    public final boolean isFragmentAttached() {
        return UtilsCommon.isFragmentAttached(this);
    }

    @Override
    public final Lifecycle getViewLifecycle() {
        // Only valid between the creation and destruction of the fragment's view; outside that
        // window getViewLifecycleOwner throws IllegalStateException.
        return getViewLifecycleOwner().getLifecycle();
    }

    @Override
    public final RequestManager getRequestManager() {
        // Glide requests made through this manager follow the fragment's lifecycle, pausing and
        // clearing with it.
        return Glide.with(this);
    }

    /**
     * The child manager, so fragments added through ActivityOrFragment are nested in this dialog.
     */
    @Override
    public final FragmentManager getSupportFragmentManager() {
        return getChildFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final MutableLiveData<BillingActionResult> upgradeApp(String placementName, @Nullable String selectedPack) {
        BaseActivity activity = BaseActivity.asBaseActivity(getActivity());
        // With no BaseActivity host the purchase cannot start, so callers get a LiveData already
        // set to not purchased instead of null. purchaseApp and subscribeApp follow the same rule.
        if (activity != null) {
            return activity.upgradeApp(placementName, selectedPack);
        } else {
            return BillingActionResult.Companion.setNotPurchased(new MutableLiveData<>());
        }
    }

    @Override
    public final MutableLiveData<BillingActionResult> purchaseApp(String packKey, @Nullable String currentAnalyticsScreenName, @Nullable String currentAnalyticsSource) {
        BaseActivity activity = BaseActivity.asBaseActivity(getActivity());
        if (activity != null) {
            return activity.purchaseApp(packKey, currentAnalyticsScreenName, currentAnalyticsSource);
        } else {
            return BillingActionResult.Companion.setNotPurchased(new MutableLiveData<>());
        }
    }

    @Override
    public final MutableLiveData<BillingActionResult> subscribeApp(String placementName, @Nullable String packKey, @Nullable String offerId) {
        BaseActivity activity = BaseActivity.asBaseActivity(getActivity());
        if (activity != null) {
            return activity.subscribeApp(placementName, packKey, offerId);
        } else {
            return BillingActionResult.Companion.setNotPurchased(new MutableLiveData<>());
        }
    }

    @Override
    public final boolean showPlacement(String placementName) {
        BaseActivity activity = BaseActivity.asBaseActivity(getActivity());
        // Returns true only when the request reached a BaseActivity; it does not report whether
        // the placement was actually shown.
        if (activity != null) {
            activity.showPlacement(placementName);
            return true;
        }
        return false;
    }

    @Override
    public final boolean isPlacementBlocked(String placementName) {
        BaseActivity activity = BaseActivity.asBaseActivity(getActivity());
        // A missing host counts as not blocked.
        return activity != null && activity.isPlacementBlocked(placementName);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Always store a marker value in the saved state
        outState.putBoolean("evernote_stub_key", true);
        super.onSaveInstanceState(outState);
    }

    public static class OnAnalyticsBackKeyListener implements DialogInterface.OnKeyListener {
        @NonNull
        public final Context context;
        @NonNull
        public final String screenName;

        public OnAnalyticsBackKeyListener(@NonNull Fragment fragment) {
            this(fragment, UtilsCommon.getTag(fragment.getClass().getSimpleName()));
        }

        public OnAnalyticsBackKeyListener(@NonNull Fragment fragment, @NonNull String screenName) {
            this.context = fragment.requireContext();
            this.screenName = screenName;
        }

        @CallSuper
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // A destroyed context means the screen is going away, so the key is left to default
            // handling without logging.
            if (UtilsCommon.isContextDestroyed(context)) {
                return false;
            }

            // The key listener sees both down and up events. Accepting only ACTION_UP, or a null
            // event, logs one event per back press.
            boolean processed = keyCode == KeyEvent.KEYCODE_BACK
                    && (event == null || event.getAction() == KeyEvent.ACTION_UP);
            if (!processed) {
                return false;
            }

            if (!skipAnalytics()) {
                AnalyticsEvent.logBackButton(context, screenName, false);
            }

            // Returning false by default lets the dialog continue with its normal back handling. A
            // subclass overrides consumeKey to swallow the key instead.
            return consumeKey();
        }

        public boolean consumeKey() {
            return false;
        }

        public boolean skipAnalytics() {
            return false;
        }
    }
}
