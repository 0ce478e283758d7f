package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evernote.android.state.State;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.color.MaterialColors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity;
import com.norvenia.photolab.activities.web_banner.WebBannerActivity;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.controls.BottomNavigationView;
import com.norvenia.photolab.controls.DrawerWrapper;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.livedata.TabsLiveData;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.ToolbarTheme;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.ShowOnLaunchReasonCallback;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.analytics.data.TabInfo;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.util.List;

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
    public Runnable afterWebBannerRunnable;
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
     * Set by the launch-reason callbacks; gates whether afterWebBannerRunnable may run.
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
        // The protector runtime call is kept; every method of this class has a Java body now.
        EntryPoint.stub(20);
        logTag = UtilsCommon.getTag("MainActivity");
    }

    public MainActivity() {
        // Both notification-permission helpers exist only where the platform supports that
        // permission; elsewhere they stay null, so every use needs a null check.
        permissionHelper = !UtilsCommon.supportsNotificationPermission() ? null : new PermissionHelper(this);
        notificationPermissionCallback = UtilsCommon.supportsNotificationPermission() ? new NotificationPermissionCallback(this, 0) : null;
    }

    /**
     * An intent for the home screen on the default tab. The extras of the long form: "tab_id"
     * (the tab to show), the feed type (MainBaseActivity.putFeedType) and
     * "category_selected_from" (where the tab was chosen, for analytics).
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    public static Intent createIntent(Context context, int id, FeedFragment.FeedType feedType, AnalyticsEvent.CategorySelectedFrom from) {
        Intent intent = createIntent(context);
        intent.putExtra("tab_id", id);
        MainBaseActivity.Companion.putFeedType(intent, feedType);
        if (from != null) {
            intent.putExtra("category_selected_from", from.name());
        }
        return intent;
    }

    public static Intent createDefaultIntent(Context context) {
        return createIntent(context);
    }

    public static Intent getStartIntent(Context context) {
        return createIntent(context);
    }

    public static Intent getLaunchIntent(Context context) {
        return createIntent(context);
    }

    public static Intent newIntent(Context context) {
        return createIntent(context);
    }

    public static Intent createLaunchIntent(Context context, int id, FeedFragment.FeedType feedType, AnalyticsEvent.CategorySelectedFrom from) {
        return createIntent(context, id, feedType, from);
    }

    /**
     * Content counts as seen only once the launch checks are over and neither the side menu, the
     * search nor the privacy overlay covers it. Lists report their shown items only then.
     */
    public final boolean isContentVisible() {
        View search = getSearchContainer();
        return !mLoadingState && mIsDrawerClosed && !privacyShown
                && (search == null || search.getVisibility() != View.VISIBLE);
    }

    /**
     * True while the launch checks (launch banner) are running.
     */
    public final void setLoadingState(boolean loading) {
        mLoadingState = loading;
    }

    /**
     * Makes tab the current one: toolbar, theme, menu and bottom navigation follow it. Called by
     * MainTabsFragment whenever a page becomes selected.
     */
    public final void setCurrentTab(Tab tab) {
        if (UtilsCommon.isDestroyed(this)) return;
        Tab previous = currentTab;
        if (previous == null || previous.id != tab.id) {
            if (previous != null) {
                TabInfo.Companion.removeCurrentTab(previous.id);
                // A search belongs to the tab it was opened on.
                View search = getSearchContainer();
                if (search != null && search.getVisibility() == View.VISIBLE) {
                    showSearch(false, false);
                }
            }
            TabInfo.setCurrentTab(tab.id, tab.legacyId != null ? tab.legacyId : "");
            AnalyticsEvent.logCategorySelected(this, tab.legacyId,
                    categorySelectedFrom != null ? categorySelectedFrom : AnalyticsEvent.CategorySelectedFrom.TAB);
        }
        currentTab = tab;
        mTabId = tab.id;
        categorySelectedFrom = AnalyticsEvent.CategorySelectedFrom.TAB;
        MainTabsFragment tabsFragment = getMainTabsFragment();
        if (bottomNavigationView != null && tabsFragment != null) {
            int index = tabsFragment.indexOfTab(tab.id);
            if (index >= 0) bottomNavigationView.setSelectedItem(index);
        }
        boolean toolbarVisible = Tab.isToolbarVisible(tab.type);
        setToolbarScrollable(toolbarVisible, toolbarVisible && Tab.hideOnScroll(tab.type));
        // Sticker tabs bring their own header, so the home toolbar goes.
        if (toolbar != null) toolbar.setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);
        updateTitle();
        applyTheme(tab.theme);
        updateMenu();
    }

    /**
     * Shows the tab with this id, else the default tab, else the first one. Before the tabs are
     * loaded the id is kept for when they are.
     */
    public final void showTab(int tabId) {
        MainTabsFragment tabsFragment = getMainTabsFragment();
        if (tabsFragment == null || tabsFragment.tabs.isEmpty()) {
            mIntentContentId = tabId;
            return;
        }
        int index = tabsFragment.indexOfTab(tabId);
        if (index < 0) index = tabsFragment.indexOfTab(Settings.getDefaultTab(this));
        tabsFragment.setCurrentPage(Math.max(index, 0), false);
    }

    /**
     * The container (main_content) holds the tabs' frame itself, below the toolbar.
     */
    @Override
    public final int getBaseContentLayout() {
        return 0;
    }

    /**
     * A bottom navigation item chosen by the user.
     */
    public final void onBottomNavigationItemSelected(int index) {
        MainTabsFragment tabsFragment = getMainTabsFragment();
        if (tabsFragment == null) return;
        categorySelectedFrom = AnalyticsEvent.CategorySelectedFrom.TAB;
        tabsFragment.setCurrentPage(index, true);
    }

    /**
     * The bottom navigation lies below the coordinator, so the toolbar scrolling away never moves
     * it off the screen.
     */
    @Override
    public final int getContentContainerLayout() {
        return R.layout.main_content;
    }

    @Override
    public final String getAdPlacement() {
        return "main";
    }

    /**
     * The title is the current tab's; the navigation button opens the side menu.
     */
    @Override
    public final void updateTitle() {
        setNavigationIcon(R.drawable.ic_menu_hamburger_gray,
                v -> openDrawer(AnalyticsEvent.SidebarActionType.button_sidebar));
        Tab tab = currentTab;
        if (tab == null) {
            setTitleText(0, null);
            return;
        }
        // 11 is the profile tab: with a signed-in user it shows the user's name.
        if (tab.type == 11 && UserToken.hasToken(this)) {
            setTitleText(0, Profile.getUserName(this));
            if (!ToolbarActivity.isNewProfile(this)) {
                loadUserPic(Profile.getProfilePicture(this));
            }
        } else {
            String title = tab.getTitle(this);
            setTitleText(0, title != null ? title : "");
            clearTitleIcon();
        }
    }

    @Override
    public final void openSidebarLog(AnalyticsEvent.SidebarActionType sidebarActionType) {
        mIsDrawerClosed = false;
        super.openSidebarLog(sidebarActionType);
    }

    /**
     * The config loading overlay is gone: the launch reason is decided again, now with the new
     * config (LoadingHiddenLaunchReasonCallback also frees the drawer and runs the deferred step).
     */
    @Override
    public final void onLoadingHidden() {
        super.onLoadingHidden();
        // Under the privacy overlay the check waits for its acceptance (pendingRunnable).
        if (UtilsCommon.isDestroyed(this) || isWebBannerShown || privacyShown) return;
        setLoadingState(true);
        showOnLaunchReasonCallback = new LoadingHiddenLaunchReasonCallback(this);
        new Handler(getMainLooper()).post(new ActivityActionRunnable(this, 1));
    }

    /**
     * No banner ad while the launch checks run.
     */
    @Override
    public final void loadAdBanner(boolean tryToShow) {
        super.loadAdBanner(tryToShow && !mLoadingState);
    }

    /**
     * The bottom navigation takes the theme's tab bar colors.
     */
    @Override
    public final void applyTheme(ToolbarTheme toolbarTheme) {
        super.applyTheme(toolbarTheme);
        if (bottomNavigationView != null) {
            int background = toolbarTheme != null && toolbarTheme.tabBarBackground != null
                    ? toolbarTheme.tabBarBackground
                    : MaterialColors.getColor(this, R.attr.colorSurface, Color.WHITE);
            bottomNavigationView.setBackgroundColor(background);
            bottomNavigationView.setTheme(toolbarTheme, background);
        }
    }

    @Override
    public final void setAppBarExpanded(boolean expanded, boolean animate) {
        super.setAppBarExpanded(expanded, animate);
        mIsToolbarExpanded = expanded;
    }

    /**
     * Back on the home screen, when nothing else takes it, goes through onRootBackPressed.
     */
    @Override
    public final boolean onBackPressHandled(boolean force) {
        if (super.onBackPressHandled(force)) return true;
        if (!force && isTaskRoot()) {
            onRootBackPressed();
            return true;
        }
        return false;
    }

    /**
     * The first Back shows a hint for 2 s; a second Back while it shows leaves.
     */
    @Override
    public final void onRootBackPressed() {
        View anchor = contentView != null ? contentView : getWindow().getDecorView();
        anchor.removeCallbacks(cancelToastRunnable);
        if (toast != null) {
            cancelToastRunnable.run();
            counter = 0;
            super.onRootBackPressed();
            return;
        }
        counter++;
        toast = ToastUtils.makeToast(this, getString(R.string.main_press_back_again), ToastType.TIP);
        toast.show();
        anchor.postDelayed(cancelToastRunnable, 2000L);
    }

    /**
     * This is the main screen: Up has nowhere further to go.
     */
    @Override
    public final Intent getMainActivityIntent() {
        return null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 382: the launch banner started by either launch-reason callback is closed. The drawer is free again
        // and the deferred step runs once.
        if (requestCode == 382) {
            isWebBannerShown = true;
            mWebBannerStopped = true;
            if (drawerWrapper != null) {
                drawerWrapper.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            Runnable runnable = afterWebBannerRunnable;
            if (runnable != null) {
                afterWebBannerRunnable = null;
                runnable.run();
            }
        }
    }

    /**
     * A fresh start reads the tab asked for by the intent, looks for a deferred deep link and
     * prepares the consent request. The tabs come from the config (main tab bar); the launch
     * checks start at the first resume after the privacy overlay is accepted.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (isFinishing()) return;
        applyContentBackground();

        final Intent intent = getIntent();
        if (bundle == null) {
            mIsDrawerClosed = true;
            isFirstResume = true;
            if (intent != null && intent.hasExtra("tab_id")) {
                mIntentContentId = intent.getIntExtra("tab_id", 0);
            }
            categorySelectedFrom = getCategorySelectedFrom(intent);
            // Lets the launch-banner check know that this start came from a deep link.
            if (categorySelectedFrom == AnalyticsEvent.CategorySelectedFrom.DEEPLINK) {
                cachedValue = System.identityHashCode(this);
            }
            // Ad consent, then the notification permission; run once no launch banner is up.
            afterWebBannerRunnable = () -> {
                if (UtilsCommon.isDestroyed(this) || gdprChecker == null) return;
                gdprChecker.requestConsent(this, notificationPermissionCallback != null
                        ? notificationPermissionCallback : canRequestAds -> { });
            };
            try {
                FirebaseDynamicLinks.getInstance(FirebaseApp.getInstance()).getDynamicLink(intent)
                        .addOnSuccessListener(this, new PendingDynamicLinkListener(this));
            } catch (Throwable t) {
                Log.w(logTag, "FirebaseDynamicLinks error", t);
            }
            // A deferred app link exists only for the install, so only the first session asks.
            Integer sessionIndex = AnalyticsEvent.getSessionIndexOrNull(this);
            if (sessionIndex != null && sessionIndex == 1) {
                AppLinkData.fetchDeferredAppLinkData(this, new DeferredAppLinkHandler(this));
            }
        }

        contentView = findViewById(R.id.main_content_frame);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        if (bottomNavigationView != null) {
            // Selections made in code arrive with user false and are not acted on.
            bottomNavigationView.setOnNavigationItemSelectedListener((itemIndex, user) -> {
                if (user) onBottomNavigationItemSelected(itemIndex);
                return true;
            });
        }
        View appBar = findViewById(R.id.app_bar_layout);
        if (appBar instanceof AppBarLayout) {
            ((AppBarLayout) appBar).addOnOffsetChangedListener(new AppBarOffsetListener(this));
            if (bundle != null) setAppBarExpanded(mIsToolbarExpanded, false);
        }
        if (drawerWrapper != null) {
            drawerWrapper.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    mIsDrawerClosed = true;
                }
            });
        }
        gdprChecker = new GDPRChecker(this);

        FragmentManager fm = getSupportFragmentManager();
        if (!(fm.findFragmentByTag(MainTabsFragment.TAG) instanceof MainTabsFragment)) {
            fm.beginTransaction()
                    .replace(R.id.main_content_frame, new MainTabsFragment(), MainTabsFragment.TAG)
                    .commitNow();
        }

        new TabsLiveData(this, Tab.TabPlace.MAIN_TAB).observe(this, tabs -> {
            MainTabsFragment tabsFragment = getMainTabsFragment();
            if (tabs == null || tabsFragment == null || UtilsCommon.isDestroyed(this)) return;
            tabsFragment.setTabs((List<Tab>) tabs);
            BottomNavigationView.MenuItem[] items = new BottomNavigationView.MenuItem[tabs.size()];
            for (int i = 0; i < items.length; i++) {
                Tab tab = tabs.get(i);
                String icon = tab.theme != null ? tab.theme.icon : null;
                String title = tab.getTitle(this);
                items[i] = new BottomNavigationView.MenuItem(R.drawable.bottom_navigation_placeholder,
                        TextUtils.isEmpty(icon) ? null : Uri.parse(icon), title != null ? title : "");
            }
            if (bottomNavigationView != null) {
                bottomNavigationView.setItems(items);
                // One tab needs no navigation.
                bottomNavigationView.setVisibility(items.length > 1 ? View.VISIBLE : View.GONE);
            }
            if (tabs.isEmpty()) return;
            // A tab asked for by the intent, else the tab shown before (a restored one included),
            // else the default tab.
            Integer requested = mIntentContentId;
            mIntentContentId = null;
            showTab(requested != null ? requested
                    : currentTab != null ? currentTab.id
                    : mTabId > 0 ? mTabId : Settings.getDefaultTab(this));
        });

        // Runs at the first resume, and again when the privacy overlay is accepted
        // (ActivityActionRunnable 4). The check itself answers only while the screen is resumed.
        pendingRunnable = () -> {
            if (isFirstResume && !privacyShown && !UtilsCommon.isFinishingOrDestroyed(this)) {
                isFirstResume = false;
                startLaunchReasonCheck();
            }
        };
    }

    @Override
    public final void onDestroy() {
        if (contentView != null) contentView.removeCallbacks(cancelToastRunnable);
        showOnLaunchReasonCallback = null;
        afterWebBannerRunnable = null;
        if (currentTab != null) TabInfo.Companion.removeCurrentTab(currentTab.id);
        super.onDestroy();
    }

    /**
     * Home selects the default tab here instead of starting this screen again.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        boolean handled = super.onNavigationItemSelected(menuItem);
        if (menuItem.getItemId() == R.id.home && !UtilsCommon.isFinishingOrDestroyed(this)) {
            categorySelectedFrom = AnalyticsEvent.CategorySelectedFrom.DRAWER;
            showTab(Settings.getDefaultTab(this));
        }
        return handled;
    }

    /**
     * An intent with a tab (shortcut, deep link, "go home" from another screen) switches to that
     * tab, and a feed type given with it to that feed.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!intent.hasExtra("tab_id")) return;
        categorySelectedFrom = getCategorySelectedFrom(intent);
        showTab(intent.getIntExtra("tab_id", 0));
        FeedFragment.FeedType feedType = getFeedType();
        MainTabsFragment tabsFragment = getMainTabsFragment();
        MainTabsFragment.PageFragmentInfo info = tabsFragment != null ? tabsFragment.getCurrentPageInfo() : null;
        if (feedType != null && info != null && info.fragment instanceof CompositionFragment) {
            ((CompositionFragment) info.fragment).selectPage(feedType);
        }
    }

    @Override
    public final void onPause() {
        // A pending "press Back again" hint ends when the screen is left.
        if (toast != null) {
            if (contentView != null) contentView.removeCallbacks(cancelToastRunnable);
            cancelToastRunnable.run();
            counter = 0;
        }
        super.onPause();
    }

    /**
     * The drawer restores its own open state; the flag follows it.
     */
    @Override
    public final void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        mIsDrawerClosed = drawerWrapper == null || !drawerWrapper.drawerLayout.isOpen();
    }

    /**
     * Back from the background the launch checks run again, as other screens do on each start.
     */
    @Override
    public final void onRestart() {
        super.onRestart();
        isFirstResume = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (pendingRunnable != null) pendingRunnable.run();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        if (currentTab != null) mTabId = currentTab.id;
        super.onSaveInstanceState(bundle);
    }

    /**
     * Sign-in may have changed while another screen was on top.
     */
    @Override
    public final void onStart() {
        super.onStart();
        updateMenu();
    }

    @Override
    public final void updateMenu() {
        if (UtilsCommon.isDestroyed(this)) return;
        super.updateMenu();
    }

    /**
     * The launcher screen, so the splash screen is installed.
     */
    @Override
    public final boolean isExternalEntryPoint() {
        return true;
    }

    @Override
    public final Tab getCurrentTab() {
        return currentTab;
    }

    @Override
    public final void onProVersionBought(String productId, boolean purchased, boolean restored, boolean hasPro) {
        super.onProVersionBought(productId, purchased, restored, hasPro);
        // Pro drops the buy items and the ad banner.
        updateMenu();
        updateGoProItems();
        hideAdBanner(true);
    }

    /**
     * Starts the launch-banner check (ResumeLaunchReasonCallback) for this start.
     */
    public final void startLaunchReasonCheck() {
        if (UtilsCommon.isDestroyed(this) || isWebBannerShown) return;
        setLoadingState(true);
        mWebBannerStopped = true;
        showOnLaunchReasonCallback = new ResumeLaunchReasonCallback(this);
        new Handler(getMainLooper()).post(new ActivityActionRunnable(this, 1));
    }

    /**
     * The launch reason is settled: content counts as visible and the banner ad may load.
     */
    public final void onLaunchReasonSettled() {
        setLoadingState(false);
        loadAdBanner(true);
    }

    public final MainTabsFragment getMainTabsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainTabsFragment.TAG);
        return fragment instanceof MainTabsFragment ? (MainTabsFragment) fragment : null;
    }

    public static AnalyticsEvent.CategorySelectedFrom getCategorySelectedFrom(Intent intent) {
        String name = intent != null ? intent.getStringExtra("category_selected_from") : null;
        if (name != null) {
            try {
                return AnalyticsEvent.CategorySelectedFrom.valueOf(name);
            } catch (IllegalArgumentException e) {
                Log.w(logTag, "Unknown category_selected_from: " + name);
            }
        }
        return null;
    }

    /**
     * Handles a pending dynamic link. If the result carries a link, this screen is replaced by the
     * deep-link screen opened on that link.
     */
    static final class PendingDynamicLinkListener implements OnSuccessListener<PendingDynamicLinkData> {
        public final MainActivity activity;

        public PendingDynamicLinkListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
            // A null result means there is no pending link; it is logged as null and ignored.
            Uri uri = pendingDynamicLinkData != null ? pendingDynamicLinkData.getLink() : null;
            Log.i(MainActivity.logTag, "FirebaseDynamicLinks onSuccess: " + uri);
            if (UtilsCommon.isEmpty(uri)) {
                return;
            }
            // The fifth argument is true when the analytics wrapper is not idle.
            Intent intent = DeepLinksActivity.createIntent(this.activity, null, null, null, !AnalyticsWrapper.getInstance(this.activity).isIdle(), false);
            intent.setData(uri);
            MainActivity mainActivity = this.activity;
            // startActivity after finish still launches the deep-link screen, and the main screen
            // leaves the back stack.
            mainActivity.finish();
            mainActivity.startActivity(intent);
        }
    }

    /**
     * Handles a deferred app link the same way as a dynamic link: this screen is replaced by the
     * deep-link screen on the target URI.
     */
    static final class DeferredAppLinkHandler implements AppLinkData.CompletionHandler {
        public final MainActivity activity;

        public DeferredAppLinkHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            // Any throwable is recorded as a crash and swallowed, so this callback never throws back
            // into the SDK.
            try {
                Uri targetUri = appLinkData != null ? appLinkData.getTargetUri() : null;
                // A missing link data object or an empty target only logs and stops.
                if (UtilsCommon.isEmpty(targetUri)) {
                    Log.i(MainActivity.logTag, "onDeferredAppLink: AppLinkData is Null");
                    return;
                }
                Intent intent = DeepLinksActivity.createIntent(this.activity, null, null, null, !AnalyticsWrapper.getInstance(this.activity).isIdle(), false);
                intent.setData(targetUri);
                MainActivity mainActivity = this.activity;
                mainActivity.finish();
                mainActivity.startActivity(intent);
                // The ref is logged only after the deep-link screen has been started.
                Log.i(MainActivity.logTag, "onDeferredAppLink: " + appLinkData.getRef());
            } catch (Throwable th) {
                AnalyticsUtils.recordCrash(this.activity, null, th);
                th.printStackTrace();
            }
        }
    }

    static final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
        public final MainActivity activity;
        /**
         * Starts at Integer.MIN_VALUE so the first reported offset always differs from it and is
         * recorded.
         */
        public int lastOffset;

        public AppBarOffsetListener(MainActivity activity) {
            this.activity = activity;
            this.lastOffset = Integer.MIN_VALUE;
        }

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
            if (i == this.lastOffset) {
                return;
            }
            this.lastOffset = i;
            // Only an offset of exactly 0 counts as expanded; any partial collapse is stored as
            // collapsed.
            activity.mIsToolbarExpanded = i == 0;
        }
    }

    /**
     * Launch-reason handler that, with no reason to show a banner, locks the drawer while loading is
     * visible.
     */
    static final class ResumeLaunchReasonCallback implements ShowOnLaunchReasonCallback {
        public final MainActivity activity;

        public ResumeLaunchReasonCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onLaunchReason(ShowOnLaunchReason reason) {
            // Ignored after destroy or once another callback has replaced this one. Clearing the field
            // first makes it act only once.
            if (UtilsCommon.isDestroyed(this.activity) || this.activity.showOnLaunchReasonCallback != this) {
                return;
            }
            this.activity.showOnLaunchReasonCallback = null;
            // No reason: when loading is not shown, afterWebBannerRunnable runs only if the banner was
            // already stopped. Otherwise the stopped flag is reset and the drawer is locked closed.
            if (reason == null || reason == ShowOnLaunchReason.NO) {
                if (!this.activity.loadingVisible) {
                    this.activity.onLaunchReasonSettled();
                    Runnable runnable = this.activity.afterWebBannerRunnable;
                    if (runnable != null && this.activity.mWebBannerStopped) {
                        runnable.run();
                        this.activity.afterWebBannerRunnable = null;
                    }
                    return;
                }
                this.activity.mWebBannerStopped = false;
                DrawerWrapper drawerWrapper = this.activity.drawerWrapper;
                if (drawerWrapper != null) {
                    drawerWrapper.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                return;
            }
            this.activity.onLaunchReasonSettled();
            // With a reason, the web banner is started for result with request code 382.
            WebBannerActivity.startFromLaunch(this.activity, 382, reason);
        }
    }

    /**
     * Launch-reason handler that always marks the banner as stopped and unlocks the drawer, whether or
     * not a banner was started.
     */
    static final class LoadingHiddenLaunchReasonCallback implements ShowOnLaunchReasonCallback {
        public final MainActivity activity;

        public LoadingHiddenLaunchReasonCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onLaunchReason(ShowOnLaunchReason reason) {
            if (UtilsCommon.isDestroyed(this.activity) || this.activity.showOnLaunchReasonCallback != this) {
                return;
            }
            this.activity.showOnLaunchReasonCallback = null;
            // A null reason or NO starts no banner, but the steps below still run.
            if (reason != null && reason != ShowOnLaunchReason.NO) {
                MainActivity mainActivity = this.activity;
                WebBannerActivity.startFromLaunch(mainActivity, 382, reason);
            }
            this.activity.onLaunchReasonSettled();
            this.activity.mWebBannerStopped = true;
            DrawerWrapper drawerWrapper = this.activity.drawerWrapper;
            if (drawerWrapper != null) {
                drawerWrapper.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            // Runs the deferred action once and clears it so it cannot run again.
            Runnable runnable = this.activity.afterWebBannerRunnable;
            if (runnable != null && this.activity.mWebBannerStopped) {
                runnable.run();
                this.activity.afterWebBannerRunnable = null;
            }
        }
    }
}
