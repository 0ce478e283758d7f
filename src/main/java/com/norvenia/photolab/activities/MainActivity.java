package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.evernote.android.state.State;
import com.norvenia.photolab.controls.BottomNavigationView;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.ToolbarTheme;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.ShowOnLaunchReasonCallback;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;

import np.dcc.protect.EntryPoint;

import unnamed.NotificationPermissionCallback;

public class MainActivity extends Hilt_MainActivity {
    public static Integer cachedValue;
    public static final String logTag;
    public AnalyticsEvent.CategorySelectedFrom categorySelectedFrom;
    public Tab currentTab;
    public BottomNavigationView bottomNavigationView;
    public View contentView;

    /**
     * Boxed so that "no content id" survives save and restore as null, not 0.
     */
    @State
    protected Integer mIntentContentId;

    @State
    protected boolean mIsDrawerClosed;

    @State
    protected int mTabId;
    public int counter;
    public ToastCompat toast;
    /**
     * Run at most once, then cleared, and only when mWebBannerStopped is true.
     */
    public Runnable pendingRunnable2;
    public GDPRChecker gdprChecker;
    public boolean isFirstResume;
    public boolean isWebBannerShown;
    /**
     * Only the callback currently stored here acts on a launch reason; a replaced one returns
     * early.
     */
    public ShowOnLaunchReasonCallback showOnLaunchReasonCallback;

    @State
    protected boolean mLoadingState = false;

    @State
    protected boolean mIsToolbarExpanded = true;

    /**
     * Set by the launch-reason callbacks; gates whether pendingRunnable2 may run.
     */
    @State
    protected boolean mWebBannerStopped = false;

    // Cancels the shown toast while the activity is still alive.
    public final Runnable cancelToastRunnable = new Runnable() {
        @Override
        public final void run() {
            MainActivity activity = MainActivity.this;
            // The destroyed check keeps a late run harmless. Clearing the field lets the next
            // toast be tracked on its own.
            if (!UtilsCommon.isDestroyed(activity)) {
                ToastCompat currentToast = activity.toast;
                if (currentToast != null) {
                    currentToast.cancel();
                    activity.toast = null;
                }
            }
        }
    };
    public final PermissionHelper permissionHelper;
    public final NotificationPermissionCallback notificationPermissionCallback;

    static {
        // Binds the native method implementations of this class.
        EntryPoint.stub(20);
        logTag = UtilsCommon.getTag("MainActivity");
    }

    public MainActivity() {
        String tag = PermissionHelper.TAG;
        // Both notification-permission helpers exist only where the platform supports that
        // permission; elsewhere they stay null, so every use needs a null check.
        permissionHelper = !UtilsCommon.supportsNotificationPermission() ? null : new PermissionHelper(this);
        notificationPermissionCallback = UtilsCommon.supportsNotificationPermission() ? new NotificationPermissionCallback(this, 0) : null;
    }

    /**
     * The native methods below get their bodies when the static initializer runs; a missing
     * binding surfaces as UnsatisfiedLinkError on the first call.
     */
    public static native Intent x1(Context context);

    public static native Intent y1(Context context, int id, FeedFragment.FeedType feedType, AnalyticsEvent.CategorySelectedFrom from);

    public final native boolean A1();

    public final native void B1(boolean value);

    public final native void C1(Tab tab);

    public final native void D1(int id);

    @Override
    public final native int E0();

    public final native void E1(int id);

    @Override
    public final native int F0();

    @Override
    public final native String I0();

    @Override
    public final native void Q0();

    @Override
    public final native void R0(AnalyticsEvent.SidebarActionType sidebarActionType);

    @Override
    public final native void V0();

    @Override
    public final native void Z0(boolean value);

    @Override
    public final native void d1(ToolbarTheme toolbarTheme);

    @Override
    public final native void g1(boolean first, boolean second);

    @Override
    public final native boolean k0(boolean value);

    @Override
    public final native void l0();

    @Override
    public final native Intent o0();

    @Override
    public final native void onActivityResult(int requestCode, int resultCode, Intent data);

    @Override
    public final native void onCreate(Bundle bundle);

    @Override
    public final native void onDestroy();

    @Override
    public final native boolean onNavigationItemSelected(MenuItem menuItem);

    @Override
    public final native void onNewIntent(Intent intent);

    @Override
    public final native void onPause();

    @Override
    public final native void onPostCreate(Bundle bundle);

    @Override
    public final native void onRestart();

    @Override
    public final native void onResume();

    @Override
    public final native void onSaveInstanceState(Bundle bundle);

    @Override
    public final native void onStart();

    @Override
    public final native void s1();

    @Override
    public final native boolean t0();

    @Override
    public final native Tab t1();

    @Override
    public final native void v0(String name, boolean first, boolean second, boolean third);

    public final native void w1();

    public final native void z1();
}
