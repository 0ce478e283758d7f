/*
 * Base screen that wraps each subclass's content in a custom toolbar, an optional navigation
 * drawer and an optional adaptive banner, then keeps them in step with theme, config, billing and
 * profile changes. onCreate sets the layout, rebuilds the drawer menu from the sidebar tab
 * LiveData, shows the launch privacy fragment until it is accepted, and wires the title,
 * navigation button and banner. It applies the ToolbarTheme taken from saved state or from the
 * launching intent last. The theme's tint and colors flow through applyTheme to the toolbar views,
 * menu, app bar and status bar, and withExtraTheme passes the same theme bundle to screens started
 * from here. onStart decides whether to show a fullscreen loader for a config update, which
 * ConfigLoadingEndEvent, a config timeout or the 2 s minimum in showLoading hides. Snackbar events
 * arrive through EventBus, and onStop reposts one as sticky for the next screen if it was barely
 * seen.
 */
package com.norvenia.photolab.activities

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.color.MaterialColors
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.maintab.MainTabActivity
import com.norvenia.photolab.activities.portrait.AboutActivityPortrait
import com.norvenia.photolab.adapters.groups.NavigationViewHeader
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.cells.AdMobUtils
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.controls.DrawerWrapper
import com.norvenia.photolab.events.ConfigLoadingEndEvent
import com.norvenia.photolab.events.ConfigSettingsChangedEvent
import com.norvenia.photolab.events.DumpUserPhotosChangedEvent
import com.norvenia.photolab.events.ProfileChangedEvent
import com.norvenia.photolab.fragments.CallbackDispatcher
import com.norvenia.photolab.fragments.DumpUserPhotosDialogFragment
import com.norvenia.photolab.fragments.LaunchPrivacyFragment
import com.norvenia.photolab.fragments.RateUsDialogFragment
import com.norvenia.photolab.fragments.RemoveUserPhotosDialogFragment
import com.norvenia.photolab.fragments.UserFeedFragment
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.livedata.SidebarTabsLiveData
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.models.ToolbarTheme
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sdkeyboard.SdKeyboard
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.GDPRChecker
import com.norvenia.photolab.utils.ShowOnLaunchReasonCallback
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.loadErrorInfo
import com.norvenia.photolab.utils.getLocalizedString
import com.norvenia.photolab.utils.glide.CircleTransform
import com.norvenia.photolab.utils.getMenuItemPosition
import com.norvenia.photolab.utils.network.NetworkTracer
import com.norvenia.stickers.events.ShowSnackbarEvent
import com.norvenia.stickers.utils.CustomBounceInterpolator
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastUtils
import java.util.LinkedList
import java.util.Locale
import kotlin.Pair
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the drawer's item listener and as the snackbar parent provider for ToastUtils.
 */
abstract class ToolbarActivity :
    BaseActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    ToastUtils.SnackbarParentViewProvider {
    /**
     * Current toolbar theme. onCreate reads it from saved state or the intent, applyTheme replaces
     * it, onSaveInstanceState saves it and withExtraTheme forwards it. Null means the default
     * surface colors.
     */
    @JvmField var toolbarTheme: ToolbarTheme? = null
    var navigationButton: ImageButton? = null
    var titleView: TextView? = null
    var handler: Handler? = null
    @JvmField var toolbar: Toolbar? = null
    var progressBar: ProgressBar? = null
    var toolbarTitle: String? = null
    /**
     * True only from a fresh onCreate (no saved state) to the end of the first onStart. It makes
     * that start count as a first session and lets loadingShown become true.
     */
    var firstLaunch = false
    /**
     * Set when the loader is shown during the first start, so that hiding it later calls
     * onLoadingHidden once.
     */
    var loadingShown = false
    /**
     * Mirrors whether the fullscreen loader is currently requested. onStart uses it to hide a
     * leftover loader at once, without the 2 s minimum.
     */
    @JvmField var loadingVisible = false
    var fullscreenLoadingView: View? = null
    var coordinatorLayout: CoordinatorLayout? = null
    var adView: AdManagerAdView? = null
    var adContainer: ViewGroup? = null
    /**
     * Set in onCreate when the launch privacy fragment is added because no acceptance is stored
     * yet.
     */
    @JvmField var privacyShown = false
    /**
     * True once a banner has loaded while its container was visible. It is reset before each
     * request and on destroy. A load failure hides the banner only while this is still false.
     */
    var adLoaded = false

    @JvmField var drawerWrapper: DrawerWrapper? = null
    var navigationView: NavigationView? = null
    /**
     * The theme's colorOnSurface, with a white fallback, resolved in onCreate. It is the toolbar
     * tint whenever no theme override is set, and it is also passed to menu tinting.
     */
    @ColorInt
    var defaultIconColor = 0
    /**
     * Tint from the applied ToolbarTheme. Null falls back to defaultIconColor through tintColor.
     */
    @ColorInt
    var toolbarTintOverride: Int? = null
    /**
     * Last snackbar event shown here, kept so onStop can hand it on if it was barely seen. It is
     * cleared in every onStop.
     */
    var stickySnackbarEvent: ShowSnackbarEvent? = null
    /**
     * Uptime in ms when that snackbar was shown.
     */
    var snackbarShownTime: Long = 0L
    /**
     * Time the snackbar was on screen before onPause. It stays Long.MAX_VALUE while the snackbar
     * is still showing, so the min in onStop then falls back to the time since it was shown.
     */
    var snackbarDuration = Long.MAX_VALUE
    /**
     * Drawer items looked up again after every menu rebuild. Each stays null when there is no
     * drawer or the inflated menu lacks the item, and the update methods then skip it.
     */
    var removeUserPhotoMenuItem: MenuItem? = null
    var proMenuItem: MenuItem? = null
    var restoreMenuItem: MenuItem? = null
    var homeMenuItem: MenuItem? = null
    var navigationHeader: NavigationViewHeader? = null
    var drawerToggleAnimator: ValueAnimator? = null
    open fun getToolbar(): Toolbar?
        {
            return null
        }

    /**
     * Layout inflated into base_content_parent in onCreate. A subclass returning 0 or less skips
     * that step.
     */
    open val baseContentLayout: Int
        @LayoutRes get() = R.layout.activity_base_content

    /**
     * Layout holding the toolbar and content. It becomes the content view, or the drawer's main
     * child when the side panel exists.
     */
    open val contentContainerLayout: Int
        @LayoutRes get() = R.layout.activity_content_container

    @JvmField var pendingRunnable: Runnable? = null

    /**
     * One shared instance, so removeCallbacks in showLoading can cancel it. It is posted both as
     * the config-timeout fallback and to finish a deferred hide, and it does nothing on a
     * finishing screen.
     */
    val hideLoadingRunnable = Runnable {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return@Runnable
        showLoading(false)
    }

    /**
     * Placement key for the banner id lookup. Null by default.
     */
    open val adPlacement: String?
        get() = null

    /**
     * Snackbars from ToastUtils attach here, and subclasses can redirect them by overriding
     * coordinatorView.
     */
    override fun getParentView(): CoordinatorLayout? = coordinatorView

    open val coordinatorView: CoordinatorLayout?
        get() = coordinatorLayout

    val toolbarMenu: Menu?
        get() = toolbar?.menu

    /**
     * The theme override wins, otherwise defaultIconColor. Every tinting call reads it at call
     * time, so it must be current before views are tinted.
     */
    val tintColor: Int
        @ColorInt get() = toolbarTintOverride ?: defaultIconColor

    /**
     * No support action bar is ever returned. The toolbar is driven through its own custom views
     * and menu instead.
     */
    @Deprecated("Unsupported")
    final override fun getSupportActionBar(): ActionBar? = null

    /**
     * Uptime when the loader was last shown, or 0 after it hides. The 2 s minimum in showLoading
     * counts from here, and 0 makes any hide go through at once.
     */
    var loadingVisibilityShownAt: Long = 0L
    /**
     * Pairs of (tab.id, drawer item id) for the dynamic sidebar tabs, rebuilt on each tab list
     * change. The last pair's item id seeds the next id.
     */
    val tabPairs = LinkedList<Pair<Int, Int>>()
    /**
     * Both platform setTitle overloads are routed to the custom title view.
     */
    final override fun setTitle(titleId: Int) {
        setTitleRes(titleId)
    }

    fun setTitleRes(@StringRes resId: Int) {
        setTitleText(0, getString(resId))
    }

    final override fun setTitle(title: CharSequence) {
        setTitleText(0, title)
    }

    /**
     * Puts the title in the custom title view and hides the view when the title is empty, so no
     * blank space remains. It shifts the view vertically by translatedBy pixels. Visibility is
     * written only when it changes. Does nothing when the toolbar has no title view.
     */
    fun setTitleText(translatedBy: Int, title: CharSequence?) {
        if (titleView != null) {
            titleView!!.text = title
            val visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
            if (titleView!!.visibility != visibility) {
                titleView!!.visibility = visibility
            }
            titleView!!.translationY = translatedBy.toFloat()
        }
    }

    /**
     * Resolves toolbarTitle through LocalizedString, then always shows the back icon. A screen
     * that wants another navigation icon must set it after this runs.
     */
    open fun updateTitle() {
        setTitleText(
            0, LocalizedString.getLocalized(this, toolbarTitle, true)
        )
        showBackIcon()
    }

    /**
     * Sets the toolbar's title and back button again, for screens that set them up after creation.
     */
    fun initToolbar() {
        updateTitle()
    }

    /**
     * Logs a switch of the sound of the shown video under this screen's name.
     */
    open fun onSoundStateChanged(audioEnable: Boolean) {
        AnalyticsEvent.soundSwitched(this, AnalyticsUtils.getScreenName(this), audioEnable)
    }

    /**
     * Ignored when there is no toolbar.
     */
    open fun setToolbarMenuListener(listener: Toolbar.OnMenuItemClickListener?) {
        toolbar?.setOnMenuItemClickListener(listener)
    }

    /**
     * When this screen is the task root, up navigation always recreates the task, since no parent
     * screen sits below it in the back stack.
     */
    final override fun shouldUpRecreateTask(targetIntent: Intent?): Boolean {
        return isTaskRoot || super.shouldUpRecreateTask(targetIntent)
    }

    /**
     * Action modes are refused: returning null starts none.
     */
    @Deprecated("Unsupported")
    final override fun startActionMode(callback: ActionMode.Callback?): ActionMode? = null

    fun showBackIcon() {
        showIconButton(R.drawable.ic_back)
    }

    /**
     * Any icon shown through here acts as back via setBackPressedEnabled(true), which closes an
     * open drawer first.
     */
    fun showIconButton(@DrawableRes resId: Int) {
        setNavigationIcon(
            resId
        ) { setBackPressedEnabled(true) }
    }

    /**
     * The icon is tinted with the current tintColor, and applyTheme re-tints it when the tint
     * changes later. The button is made visible only if it is not already visible.
     */
    fun setNavigationIcon(@DrawableRes drawableRes: Int, listener: View.OnClickListener?) {
        if (navigationButton != null) {
            navigationButton!!.setImageResource(drawableRes)
            CompatibilityHelper.tintImageView(navigationButton, tintColor)
            navigationButton!!.setOnClickListener(listener)
            if (navigationButton!!.visibility != View.VISIBLE) {
                navigationButton!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Requires the toolbar to contain toolbar_progress_bar, since progressBar is dereferenced
     * without a check.
     */
    fun setProgressVisible(visible: Boolean) {
        progressBar!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A non-null listener also gives the title the borderless selector background, and null
     * removes both.
     */
    fun setTitleClickListener(listener: View.OnClickListener?) {
        if (titleView != null) {
            titleView!!.setBackgroundResource(if (listener != null) R.drawable.default_borderless_selector else 0)
            titleView!!.setOnClickListener(listener)
        }
    }

    /**
     * Compound drawable slots are left, top, right, bottom. Only slot 2 (the help icon) is
     * touched, so the user picture in slot 0 stays.
     */
    open fun setHelpIconVisible(visible: Boolean) {
        if (titleView == null) return
        val drawables: Array<Drawable?> = titleView!!.getCompoundDrawables()

        if (!visible) {
            titleView!!.setCompoundDrawablesWithIntrinsicBounds(
                drawables[0], drawables[1], null, drawables[3]
            )
            return
        }

        val helperDrawable: Drawable = ContextCompat.getDrawable(this, R.drawable.ic_help_scaled)!!
        // Starts at the top level of 10000, and the animation below lowers it to 5000.
        helperDrawable.setLevel(10000)

        // Animate only when the icon is newly added
        val animate = drawables[2] == null
        // The drawable is mutated first, so the tint does not spread to other drawables sharing
        // the same resource state.
        DrawableCompat.setTint(helperDrawable.mutate(), tintColor)

        titleView!!.setCompoundDrawablesWithIntrinsicBounds(
            drawables[0], drawables[1], helperDrawable, drawables[3]
        )

        if (animate) {
            // After a 200 ms delay, the level falls from 10000 to 5000 over 1.5 s with a bounce
            // interpolator. Each frame sets the level on the drawable already placed in the title
            // view.
            val animator: ValueAnimator = ValueAnimator.ofInt(
                10000,
                5000
            )
            animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener setUpdateListener@{ animation: ValueAnimator ->
                val value = animation.getAnimatedValue() as Int
                helperDrawable.setLevel(value)
            })
            animator.setInterpolator(CustomBounceInterpolator())
            animator.startDelay = 200L
            animator.setDuration(1500L).start()
        }
    }

    /**
     * Applies only when the toolbar's layout params are AppBarLayout params, that is, when the
     * toolbar sits directly in an AppBarLayout.
     */
    fun setToolbarScrollable(expand: Boolean?, scrollable: Boolean) {
        if (toolbar != null) {
            val layoutParams = toolbar!!.layoutParams
            if (layoutParams is AppBarLayout.LayoutParams) {
                // Scroll, enter-always and snap let the toolbar scroll away, come back on any
                // upward scroll and settle fully in or out. 0 pins it in place.
                layoutParams.setScrollFlags(
                    if (scrollable) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP else 0
                )
                // Reassigning the params makes the new flags take effect.
                toolbar!!.layoutParams = layoutParams
                // Null leaves the app bar as it is. Otherwise it is expanded or collapsed without
                // animation.
                if (expand != null) {
                    setAppBarExpanded(expand, false)
                }
            }
        }
    }

    /**
     * Does nothing unless the toolbar's direct parent is an AppBarLayout.
     */
    open fun setAppBarExpanded(expanded: Boolean, animate: Boolean) {
        val toolbar = this.toolbar
        if (toolbar == null) return

        val parent = toolbar.getParent()
        if (parent is AppBarLayout) {
            parent.setExpanded(expanded, animate)
        }
    }

    /**
     * Ignored on a finishing screen. With the drawer open, back closes the drawer instead of
     * reaching the base class. enabled=true is recorded as a sidebar button action, false as a
     * back action.
     */
    final override fun setBackPressedEnabled(enabled: Boolean) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return

        if (drawerWrapper != null && drawerWrapper!!.drawerLayout.isOpen) {
            onDrawerBackPressed(enabled)
            drawerWrapper!!.recordSidebarAction(
                if (enabled)
                    AnalyticsEvent.SidebarActionType.button_sidebar
                else
                    AnalyticsEvent.SidebarActionType.back
            )
            return
        }

        super.setBackPressedEnabled(enabled)
    }

    /**
     * Back while the drawer is open closes the drawer instead of leaving the screen.
     */
    open fun onDrawerBackPressed(enabled: Boolean) {
        drawerWrapper?.drawerLayout?.close()
    }

    /**
     * If the drawer is already open, only the action is recorded. Otherwise the time and type are
     * stored on the wrapper before opening. Without a drawer, nothing happens.
     */
    fun openDrawer(actionType: AnalyticsEvent.SidebarActionType) {
        val drawerWrapper = this.drawerWrapper
        if (drawerWrapper != null) {
            val drawerLayout = drawerWrapper.drawerLayout
            if (drawerLayout.isOpen) {
                drawerWrapper.recordSidebarAction(actionType)
            } else {
                drawerWrapper.lastActionTime = System.currentTimeMillis()
                drawerWrapper.lastActionType = actionType
                drawerLayout.open()
            }
        }
    }

    /**
     * Cancels any Glide request bound to the title view and removes only the start drawable,
     * keeping the help icon.
     */
    fun clearTitleIcon() {
        if (titleView != null) {
            Glide.with(this).clear(titleView!!)
            val drawables = titleView!!.compoundDrawables
            titleView!!.setCompoundDrawablesWithIntrinsicBounds(
                null,
                drawables[1],
                drawables[2],
                drawables[3]
            )
        }
    }

    /**
     * Created in onCreate only when a title view exists. Its results become the title's start
     * drawable, and it ignores results once the screen is finishing.
     */
    var userpicTarget: CustomViewTarget<TextView, Bitmap>? = null
    /**
     * Needs userpicTarget, which onCreate creates together with titleView. An empty or null url
     * cancels any pending load and shows the default picture at once.
     */
    fun loadUserPic(url: String?) {
        if (titleView == null) return
        if (TextUtils.isEmpty(url)) {
            Glide.with(this).clear(userpicTarget)
            setTitleDrawable(getDrawable(R.drawable.userpic_default_small))
            return
        }
        // The picture is center-cropped, made circular and sized to toolbar_userpic_size in
        // pixels. The default picture shows while loading and on error, and Glide caches it on
        // disk.
        val size = resources.getDimensionPixelSize(R.dimen.toolbar_userpic_size)
        Glide.with(this)
            .asBitmap()
            .load(Utils.parseUriOrNull(url))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transform(CenterCrop(), CircleTransform())
            .placeholder(R.drawable.userpic_default_small)
            .error(R.drawable.userpic_default_small)
            .override(size)
            .into(userpicTarget!!)
    }

    /**
     * Replaces only slot 0 and keeps the top, end (help icon) and bottom drawables.
     */
    fun setTitleDrawable(drawable: Drawable?) {
        if (titleView != null) {
            val drawables = titleView!!.compoundDrawables
            titleView!!.setCompoundDrawablesWithIntrinsicBounds(
                drawable, drawables[1], drawables[2], drawables[3]
            )
        }
    }

    /**
     * Order matters: the views must be found before updateTitle and the banner setup use them.
     * applyTheme runs last so its tint reaches the navigation button, title and menu.
     */
    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over the intent, so a recreated screen keeps a theme applied after
        // launch.
        toolbarTheme =
            if (savedInstanceState != null) ToolbarTheme.from(savedInstanceState.getBundle(INNER_THEME_TRANSFER_NAME)) else getThemeFromIntent(
                intent
            )
        defaultIconColor = MaterialColors.getColor(this, R.attr.colorOnSurface, Color.WHITE)
        firstLaunch = savedInstanceState == null
        val contentContainerLayout = contentContainerLayout

        // The side panel layout is set first. If it has no side_panel view, the content container
        // replaces it as the content view and no drawer exists.
        setContentView(R.layout.activity_side_panel)

        val sidePanelView = window.findViewById<View>(R.id.side_panel)
        drawerWrapper = if (sidePanelView != null) DrawerWrapper(sidePanelView as DrawerLayout) else null
        if (drawerWrapper == null) {
            setContentView(contentContainerLayout)
        } else {
            val inflater = LayoutInflater.from(this)
            val drawerLayout = drawerWrapper!!.drawerLayout
            // The content goes at index 0 at full size, since DrawerLayout treats its first child
            // as the main content and later children as drawers.
            drawerLayout.addView(
                inflater.inflate(
                    contentContainerLayout,
                    drawerLayout,
                    false
                ),
                0,
                DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            navigationView = findViewById(R.id.navigationView)
            navigationView!!.setNavigationItemSelectedListener(this)
            navigationHeader = NavigationViewHeader(this, navigationView!!)
            navigationHeader!!.headerClickListener = ToolbarClickListener(this, 2)

            UserFeedFragment.refreshSelfProfile(this)
            // Each new tab list rebuilds the whole drawer menu from scratch. The observer is bound
            // to this activity's lifecycle.
            SidebarTabsLiveData.getInstance(this).observe(this,
                Observer<List<Tab>?> setOnChanged@{ tabs: List<Tab>? ->
                    homeMenuItem = null
                    removeUserPhotoMenuItem = null
                    proMenuItem = null
                    restoreMenuItem = null

                    val menu = navigationView!!.menu

                    // Removes items from the last index down so the remaining indices stay valid.
                    // Icons are nulled before removal.
                    var i = menu.size()
                    while (--i >= 0) {
                        val menuItem = menu.getItem(i)
                        menuItem.icon = null
                        menu.removeItem(menuItem.itemId)
                    }

                    // Item ids restart from 1 on every rebuild because the pairs are cleared.
                    val pairs = tabPairs
                    pairs.clear()

                    // An empty or null tab list uses the plain menu. Otherwise the grouped menu is
                    // used, which must contain R.id.home for the tab items below.
                    navigationView!!.inflateMenu(
                        if (UtilsCommon.isEmptyCollection(tabs))
                            R.menu.navigation_menu
                        else
                            R.menu.navigation_menu_groups
                    )

                    val menu1 = navigationView!!.menu
                    homeMenuItem = menu1.findItem(R.id.home)
                    removeUserPhotoMenuItem = menu1.findItem(R.id.remove_user_photo)
                    proMenuItem = menu1.findItem(R.id.pro)
                    restoreMenuItem = menu1.findItem(R.id.restore)

                    //clear old selection (if any)
                    val size = menu1.size()
                    // Unchecks every inflated item and makes it non-checkable, so no entry stays
                    // highlighted.
                    for (index in size - 1 downTo 0) {
                        menu1.getItem(index).isCheckable = false
                        menu1.getItem(index).isChecked = false
                    }

                    // Item visibility is set on the freshly inflated items from the current config
                    // and pro state.
                    updateRemoveUserPhotosItem()
                    updateGoProItems()

                    if (!UtilsCommon.isEmptyCollection(tabs)) {
                        // Tabs go right after Home, in Home's group, in list order.
                        var order = homeMenuItem!!.order + 1
                        for (tab in tabs!!) {
                            // The first tab gets id 1 and each next tab the previous id plus 1,
                            // skipping any id already in the menu. Example: with no clash, three
                            // tabs get 1, 2 and 3; if id 2 were taken, they get 1, 3 and 4.
                            var itemId = if (pairs.isEmpty()) 1 else pairs.last.second + 1
                            while (navigationView!!.menu.findItem(itemId) != null) itemId++
                            val item = menu1.add(
                                homeMenuItem!!.groupId,
                                itemId,
                                order++,
                                tab.getTitle(this)
                            )
                            // The side icon is preferred, and the regular icon is used when it is
                            // empty or null. The target sets the loaded icon on the item and
                            // clears it when the load is cleared.
                            val request = Glide.with(this)
                                .load(if (!TextUtils.isEmpty(tab.theme?.sideIcon)) tab.theme?.sideIcon else tab.theme?.icon)
                            request.into(object : CustomTarget<Drawable>() {
                                override fun onResourceReady(
                                    resource: Drawable,
                                    transition: Transition<in Drawable>?
                                ) {
                                    item.setIcon(resource)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                    item.setIcon(null)
                                }
                            })
                            val intent: Intent?
                            when (tab.type) {
                                19, 20 -> intent =
                                    packageManager.getLaunchIntentForPackage(packageName)
                                23 -> intent = SdKeyboard.createLaunchIntent(this)
                                else -> intent =
                                    MainTabActivity.createIntent(this, tab.id, itemId, null)
                            }
                            // The legacy id travels on the intent so onNavigationItemSelected can
                            // log and record it on tap.
                            intent!!.putExtra("side_tab_legacy_id", tab.legacyId)
                            item.setIntent(intent)
                            pairs.add(Pair(tab.id, itemId))
                        }
                    }
                })

            // Drawer open and close events are passed to drawerListener for logging.
            drawerWrapper!!.attachToActivity(this, drawerListener)
        }

        val launchPrivacyFragmentTag = LaunchPrivacyFragment.TAG
        // Runs until the is_launch_privacy_accepted flag in main_preferences is true.
        if (!getSharedPreferences(
                "main_preferences",
                Context.MODE_PRIVATE
            ).getBoolean("is_launch_privacy_accepted", false)
        ) {
            privacyShown = true
            val splashScreen = this.splashScreen
            val callback = ActivityActionRunnable(this, 4)
            val manager = AnalyticsWrapper.getAnalyticManager(this)
            val builder = EventParams.builder()
            builder.put("dialogName", "terms_and_privacy")
            // The dialog is logged as shown before the fragment is added.
            manager.logEvent("dialog_shown", builder.params, false)
            if (splashScreen != null) {
                try {
                    // Keeps the splash on screen for at most 5 s from this point, and its exit
                    // only removes the splash view. Any failure here is logged, and the privacy
                    // fragment is still added.
                    val startTime = SystemClock.elapsedRealtime()
                    splashScreen.setKeepOnScreenCondition(SplashScreen.KeepOnScreenCondition {
                        (SystemClock.elapsedRealtime() - startTime) < 5000L
                    })
                    splashScreen.setOnExitAnimationListener(SplashScreen.OnExitAnimationListener { splashScreenViewProvider: SplashScreenViewProvider ->
                        splashScreenViewProvider.remove()
                    })
                } catch (t: Throwable) {
                    Log.w(LaunchPrivacyFragment.TAG, "setOnExitAnimationListener", t)
                }
            }
            val supportFragmentManager = supportFragmentManager
            // Acceptance arrives as the key_accepted fragment result and is handed to the
            // dispatcher with the callback. The listener is bound to this activity's lifecycle.
            supportFragmentManager.setFragmentResultListener(
                "key_accepted",
                this,
                CallbackDispatcher(3, this, callback))

            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            // An old copy found by tag, for example one restored after recreation, is removed in
            // the same transaction that adds the new one, so a single instance ends up over
            // android.R.id.content.
            var launchPrivacyFragment =
                fragmentManager.findFragmentByTag(launchPrivacyFragmentTag)
            if (launchPrivacyFragment != null) {
                fragmentTransaction.remove(launchPrivacyFragment)
            }
            launchPrivacyFragment = LaunchPrivacyFragment()
            fragmentTransaction.add(
                android.R.id.content,
                launchPrivacyFragment,
                launchPrivacyFragmentTag
            )
            fragmentTransaction.commit()
        }

        var layoutId = baseContentLayout
        if (layoutId > 0) {
            val layoutParent =
                findViewById<View?>(R.id.base_content_parent)
            // Inflated only when base_content_parent exists and is a ViewGroup.
            if (layoutParent is ViewGroup) {
                layoutInflater.inflate(
                    layoutId,
                    layoutParent,
                    true
                )
            }
        }

        fullscreenLoadingView = findViewById(R.id.fullscreen_loading)
        coordinatorLayout = findViewById(R.id.coordinator_layout)
        toolbar = findViewById(R.id.toolbar)
        if (toolbar != null) {
            // Clears the platform toolbar's own icon, title, subtitle and logo, so only the custom
            // button and title views show.
            toolbar!!.navigationIcon = null
            toolbar!!.title = null
            toolbar!!.subtitle = null
            toolbar!!.logo = null
            navigationButton = toolbar!!.findViewById(android.R.id.button1)
            titleView = toolbar!!.findViewById(R.id.toolbar_title)
            if (titleView != null) {
                // Each callback returns early on a finishing screen, so no drawable is set on a
                // dead view.
                userpicTarget = object : CustomViewTarget<TextView, Bitmap>(titleView!!) {
                    override fun onResourceCleared(placeholder: Drawable?) {
                        if (UtilsCommon.isFinishingOrDestroyed(this@ToolbarActivity)) return
                        setTitleDrawable(null)
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        if (!UtilsCommon.isFinishingOrDestroyed(this@ToolbarActivity)) {
                            setTitleDrawable(BitmapDrawable(resources, resource))
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        if (UtilsCommon.isFinishingOrDestroyed(this@ToolbarActivity)) return
                        setTitleDrawable(errorDrawable)
                    }
                }
                titleView!!.setTextColor(tintColor)
            }
            progressBar = toolbar!!.findViewById(R.id.toolbar_progress_bar)
            // The title comes from saved state when it was saved there, otherwise from the
            // intent's EXTRA_TITLE.
            toolbarTitle = if (savedInstanceState != null && savedInstanceState.containsKey(Intent.EXTRA_TITLE))
                savedInstanceState.getString(Intent.EXTRA_TITLE) else intent.getStringExtra(Intent.EXTRA_TITLE)
            // This also shows the back icon, so every toolbar screen starts with it.
            updateTitle()
        }

        // The container is looked up only when ads are on, so it stays null otherwise and every
        // banner method then does nothing.
        if (Utils.isAdsEnabled(this)) {
            adContainer = findViewById(R.id.admob_smart)
        }
        if (Utils.isAdsEnabled(this) && adContainer != null) {
            // An empty or null id for this placement skips the whole banner setup.
            val id = Settings.getSmartBannerId(this, adPlacement)
            if (!TextUtils.isEmpty(id)) {
                CompatibilityHelper.setSurfaceBackground(this, adContainer!!)
                val display = windowManager.defaultDisplay

                val outMetrics = DisplayMetrics()
                display.getMetrics(outMetrics)
                val density = outMetrics.density

                val adWidthPixels = outMetrics.widthPixels
                // Converts the width to dp for the adaptive size. Example: 1080 px at density 2.75
                // gives 392 dp.
                val adWidth = (adWidthPixels / density).toInt()
                val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    this, adWidth
                )

                val layoutParams = adContainer!!.layoutParams
                // The container height is fixed to the banner height now, before any ad loads.
                layoutParams.height = adSize.getHeightInPixels(this)
                adContainer!!.layoutParams = layoutParams

                // When banners should be hidden, no ad view is created, so loadAdBanner later
                // returns early.
                if (Utils.shouldHideBanners(this)) {
                    hideAdBanner(true)
                } else {
                    // Created here but not requested: loadAdBanner sends the request.
                    adView = AdManagerAdView(this)
                    adView!!.setAdSizes(adSize)
                    adView!!.adUnitId = id
                    adView!!.adListener = object : AdListener() {
                        // Empty string once the ad view has been destroyed.
                        val unitId: String?
                            get() = if (adView == null) "" else adView!!.adUnitId

                        override fun onAdClicked() {
                            AnalyticsEvent.logBannerClicked(
                                this@ToolbarActivity,
                                AnalyticsUtils.getScreenName(this@ToolbarActivity),
                                unitId,
                                null,
                                null,
                                null,
                                null
                            )
                        }

                        override fun onAdFailedToLoad(error: LoadAdError?) {
                            if (UtilsCommon.isFinishingOrDestroyed(this@ToolbarActivity)) return
                            if (adView == null) return

                            AdMobUtils.logLoadError(TAG, unitId, "Banner", error)
                            // Hidden and destroyed only when no ad has loaded yet, so a failed
                            // refresh keeps the banner already shown.
                            if (!adLoaded) {
                                hideAdBanner(true)
                            }

                            // Category and description come from the error info pair, and a null
                            // error logs both as null. Result 0 marks a failure.
                            val pair = if (error == null) null else error.loadErrorInfo
                            val category = pair?.first?.toString()
                            val description = pair?.second
                            AnalyticsEvent.logBannerLoadResult(
                                this@ToolbarActivity,
                                unitId,
                                0,
                                category,
                                description,
                                null,
                                null
                            )
                        }

                        override fun onAdLoaded() {
                            if (UtilsCommon.isFinishingOrDestroyed(this@ToolbarActivity)) return
                            // Counts as loaded only while the ad view exists and the container is
                            // visible. Only then is success (result 1) logged.
                            adLoaded = adView != null && adContainer != null && adContainer!!.visibility == View.VISIBLE
                            if (adLoaded) {
                                AnalyticsEvent.logBannerLoadResult(
                                    this@ToolbarActivity,
                                    unitId,
                                    1,
                                    "",
                                    null,
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onAdOpened() {
                            AnalyticsEvent.logBannerOpened(
                                this@ToolbarActivity,
                                unitId,
                                null,
                                null,
                                null,
                                null,
                                null
                            )
                        }
                    }
                    val relativeLayout = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    relativeLayout.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    adContainer!!.addView(adView, relativeLayout)
                }
            }
        }

        // Applied last, after all views it tints exist.
        val theme = toolbarTheme
        if (theme != null) applyTheme(theme)
    }

    /**
     * Acts only while the container is visible: it becomes GONE and, with destroy, the ad view is
     * released for good. An already hidden container is left as it is, and destroy is skipped
     * then.
     */
    @CallSuper
    open fun hideAdBanner(destroy: Boolean) {
        if (adContainer != null && adContainer!!.visibility == View.VISIBLE) {
            adContainer!!.visibility = View.GONE
            if (destroy) destroyAdView()
        }
    }

    /**
     * tryToShow false, ads off or no banner id hides the banner but keeps the ad view for a later
     * call.
     */
    @CallSuper
    open fun loadAdBanner(tryToShow: Boolean) {
        if (!tryToShow || !Utils.isAdsEnabled(this) || Settings.getSmartBannerId(
                this,
                adPlacement
            ) == null
        ) {
            hideAdBanner(false)
            return
        }
        if (!Utils.isAdsEnabled(this) || adView == null) return
        // A visible container means a request was already sent, so repeated calls do not reload.
        if (adContainer == null || adContainer!!.visibility == View.VISIBLE) return

        try {
            val builder = AdManagerAdRequest.Builder()
            val adRequest: AdManagerAdRequest? =
                if (!GDPRChecker.getConsentManager(this).consentInformation.canRequestAds()) null else builder
                    .build()
            if (adRequest != null) {
                // adLoaded is reset and the container made visible before loadAd, since onAdLoaded
                // counts a load only while the container is visible.
                adLoaded = false
                adContainer!!.visibility = View.VISIBLE
                adView!!.loadAd(adRequest)
                AnalyticsEvent.logBannerRequested(
                    this,
                    adView!!.adUnitId
                )
            }
        } catch (t: Throwable) {
            // Any failure building or sending the request hides the banner and destroys the ad
            // view.
            hideAdBanner(true)
        }
    }

    /**
     * Hides the banner while keeping the view, and recreates the screen unless the change came
     * from code.
     */
    override fun onProVersionBought(
        inAppId: String?, proMode: Boolean,
        nightMode: Boolean, runFromCode: Boolean
    ) {
        loadAdBanner(false)
        if (!runFromCode) recreate()
    }

    /**
     * Returns null when the intent is null or carries no theme bundle.
     */
    open fun getThemeFromIntent(intent: Intent?): ToolbarTheme? {
        return if (intent != null && intent.hasExtra(INNER_THEME_TRANSFER_NAME))
            ToolbarTheme.from(intent.getBundleExtra(INNER_THEME_TRANSFER_NAME)) else null
    }

    /**
     * Stores the theme first, so tintColor and applyStatusBarTheme read the new one.
     */
    open fun applyTheme(theme: ToolbarTheme?) {
        this.toolbarTheme = theme
        val newTint =
            if (theme == null) null else theme.toolbarTintColor
        // Tint work runs only when the tint changes, for example from null to a theme color or
        // back. The background and status bar below are always reapplied.
        if (!UtilsCommon.areEqual(toolbarTintOverride, newTint)) {
            toolbarTintOverride = newTint
            val tintColor = tintColor
            CompatibilityHelper.tintImageView(navigationButton, tintColor)
            if (titleView != null) {
                titleView!!.setTextColor(tintColor)
                val drawables = titleView!!.compoundDrawables
                // The end drawable (help icon) is mutated before tinting, so the shared resource
                // state stays untinted.
                val endDrawable = drawables[2]
                if (endDrawable != null) {
                    DrawableCompat.setTint(
                        endDrawable.mutate(),
                        tintColor
                    )
                }
                titleView!!.setCompoundDrawablesWithIntrinsicBounds(
                    drawables[0], drawables[1], endDrawable, drawables[3]
                )
            }
            applyMenuTint(toolbarMenu)
        }

        // The gradient takes precedence, then the theme color, and with neither colorSurface with
        // a white fallback.
        val gradientDrawable = if (theme == null) null else theme.toolbarGradientDrawable
        if (gradientDrawable != null) {
            setAppBarBackground(gradientDrawable)
        } else {
            val toolbarColor: Int? = if (theme == null) null else theme.toolbarColor
            setAppBarColor(
                toolbarColor ?: MaterialColors.getColor(
                    this,
                    R.attr.colorSurface,
                    Color.WHITE
                )
            )
        }

        applyStatusBarTheme(theme)
    }

    /**
     * onLoadingHidden fires only when hiding a loader that was shown during the first launch,
     * because loadingShown is set only for a show while firstLaunch is true.
     */
    open fun applyLoadingState(show: Boolean) {
        if (loadingShown && !show) onLoadingHidden()
        loadingShown = firstLaunch && show
        loadingVisible = show
        if (fullscreenLoadingView != null) {
            fullscreenLoadingView!!.visibility = if (!show) View.GONE else View.VISIBLE
        }
    }

    /**
     * Hook for subclasses, called once the first-launch loader goes away.
     */
    open fun onLoadingHidden() {}

    /**
     * No-op when the layout has no app_bar_layout.
     */
    open fun setAppBarColor(@ColorInt color: Int) {
        val appBarLayout = findViewById<View?>(R.id.app_bar_layout) ?: return
        appBarLayout.setBackgroundColor(color)
    }

    /**
     * No-op when the layout has no app_bar_layout.
     */
    open fun setAppBarBackground(drawable: GradientDrawable) {
        val appBarLayout = findViewById<View?>(R.id.app_bar_layout) ?: return
        appBarLayout.background = drawable
    }

    /**
     * The gradient check reads the stored toolbarTheme, while the plain status bar color comes
     * from the argument. applyTheme passes the same object, so both agree there.
     */
    fun applyStatusBarTheme(theme: ToolbarTheme?) {
        val window = window
        val currentTheme = toolbarTheme
        val gradientDrawable = if (currentTheme == null) null else currentTheme.toolbarGradientDrawable
        if (gradientDrawable != null) {
            @ColorInt val color =
                if (currentTheme == null || UtilsCommon.isEmptyArray(currentTheme.toolbarGradientColors))
                    getSurfaceColor(this) else currentTheme.toolbarGradientColors!![0]
            // Clearing the alpha gives a fully transparent status bar color, e.g. 0xFF3366CC
            // becomes 0x003366CC. The window background is then set to the gradient. Without
            // gradient colors, the surface color is used.
            applyStatusBarColor(color and 0x00ffffff)
            window.setBackgroundDrawable(gradientDrawable)
        } else {
            // The theme's status bar color, or the surface color when there is no theme or it sets
            // none.
            @ColorInt val color = theme?.statusBarColor ?: getSurfaceColor(this)
            applyStatusBarColor(color)
        }
    }

    /**
     * firstSession is worked out before super.onStart. A fresh creation always counts. Otherwise a
     * session index different from the one last stored, or an idle analytics wrapper, counts.
     */
    override fun onStart() {
        val firstSession: Boolean
        if (firstLaunch) {
            firstSession = true
        } else {
            val session = AnalyticsEvent.getSessionIndex(this)
            val lastSession = AnalyticsEvent.lastSessionIndex
            val sessionChanged: Boolean
            if (lastSession != null && session == lastSession) {
                sessionChanged = false
            } else {
                // Stores the new index so later starts in the same session see no change.
                AnalyticsEvent.lastSessionIndex = session
                sessionChanged = true
            }
            firstSession = sessionChanged || AnalyticsWrapper.getInstance(this).isIdle
        }

        super.onStart()

        // Every screen except MainActivity starts the async on-launch check here.
        if (this !is MainActivity) {
            ShowOnLaunchReasonCallback.canOnLaunchStartAsync(
                this, false,
                ActivityResultHandler(this, 0)
            )
        }

        // Rebinds the drawer header on every start.
        refreshNavigationHeader()

        // The overlay is shown only when a sync was actually requested: on a first session, or in
        // session 1 when the config version is null or starts with "_". tryLaunchConfigUpdate runs only if that
        // first check passes. Otherwise a visible overlay is hidden directly, without the 2 s
        // minimum.
        if (!(firstSession || (AnalyticsEvent.getSessionIndexOrNull(this) == 1 && SyncConfigService.getConfigVersion(
                this
            ).let { it == null || it.startsWith("_") }))
            || !SyncConfigService.tryLaunchConfigUpdate(
                this,
                UtilsCommon.getTag(javaClass.simpleName),
                true
            )
        ) {
            if (loadingVisible) applyLoadingState(false)
        } else {
            // Goes through showLoading, so the config-timeout fallback hide is scheduled too.
            showLoading(true)
        }

        // Cleared only after the loader decision, so a first-start show can set loadingShown.
        firstLaunch = false
    }

    /**
     * Calls super first, then decides on the snackbar handover.
     */
    override fun onStop() {
        super.onStop()
        val snackbarEvent = stickySnackbarEvent
        if (snackbarEvent != null) {
            // Hand a barely shown snackbar over to the next screen
            if (Math.min(
                    snackbarDuration,
                    SystemClock.uptimeMillis() - snackbarShownTime
                ) < 1000L
            ) {
                // Example: shown at 10,000 ms, paused at 10,400, so the duration is 400; a stop at
                // 12,000 gives min(400, 2,000) = 400 < 1,000, and the event is reposted.
                EventBus.getDefault().postSticky(
                    snackbarEvent
                )
            }
        }
        // Reset so a later stop does not repost the same event.
        stickySnackbarEvent = null
        snackbarDuration = 0L
    }

    fun showLoading(show: Boolean) {
        // The main-thread handler is created lazily on the first call.
        if (handler == null) handler = Handler(mainLooper)
        val hideLoadingRunnable = hideLoadingRunnable
        // Keep the loader visible for at least 2 seconds
        if (!show && SystemClock.uptimeMillis() - loadingVisibilityShownAt < 2000L) {
            // Example: shown at 5,000 ms and hide requested at 5,800, the runnable runs 1,200 ms
            // later at 7,000, when 2,000 ms have passed and the hide goes through.
            handler!!.postDelayed(
                hideLoadingRunnable,
                (2000L - (SystemClock.uptimeMillis() - loadingVisibilityShownAt))
            )
            return
        }

        // Cancels a pending timeout or deferred hide before acting.
        handler!!.removeCallbacks(hideLoadingRunnable)
        if (show) {
            // While shown, a hide is scheduled after the config timeout from Settings, so the
            // loader goes away even if ConfigLoadingEndEvent never arrives.
            handler!!.postDelayed(
                hideLoadingRunnable,
                Settings.getConfigTimeouts(this).getTimeoutForUpdatingDefaultConfig.toLong()
            )
        }
        applyLoadingState(show)
        // Records when the loader appeared, or resets to 0 on hide.
        loadingVisibilityShownAt = if (show) SystemClock.uptimeMillis() else 0L
    }


    /**
     * Sticky subscription, so an event posted before this screen registered is still delivered.
     * Without a parent view the event stays sticky for another screen. Removal is by class, so any
     * sticky event of that class is dropped.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun handle(event: ShowSnackbarEvent) {
        val snackbarParent = getParentView() ?: return
        EventBus.getDefault().removeStickyEvent(
            event.javaClass
        )
        stickySnackbarEvent = event
        snackbarShownTime = SystemClock.uptimeMillis()
        // Marks the snackbar as still showing until onPause measures it.
        snackbarDuration = Long.MAX_VALUE
        val length =
            if (event.shortDuration) Snackbar.LENGTH_SHORT else Snackbar.LENGTH_LONG
        val snackbar = Snackbar.make(snackbarParent, event.message, length)
        snackbar.show()
    }

    /**
     * Records how long the snackbar was visible before the pause, for onStop. Ad view errors are
     * printed and ignored.
     */
    override fun onPause() {
        if (stickySnackbarEvent != null) snackbarDuration =
            SystemClock.uptimeMillis() - snackbarShownTime

        if (adView != null) {
            try {
                adView!!.pause()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        super.onPause()
    }

    /**
     * Uses mainBgColor resolved from the view's own theme. No-op without content_frame.
     */
    fun applyContentBackground() {
        val view = findViewById<View?>(R.id.content_frame)
        if (view != null) view.setBackgroundColor(
            MaterialColors.getColor(
                view,
                R.attr.mainBgColor
            )
        )
    }

    /**
     * Refreshes the pro items, clears the recorded launch time and resumes the banner. Ad view
     * errors are printed and ignored.
     */
    override fun onResume() {
        super.onResume()
        updateGoProItems()

        AnalyticsDeviceInfo.launchTime = 0L
        if (adView != null) {
            try {
                adView!!.resume()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * An empty title is not saved, so onCreate then falls back to the intent's title. The theme
     * goes under the same key the intent uses.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!TextUtils.isEmpty(toolbarTitle)) outState.putString(Intent.EXTRA_TITLE, toolbarTitle)
        val theme = toolbarTheme
        if (theme != null) outState.putBundle(
            INNER_THEME_TRANSFER_NAME,
            theme.bundle
        )
    }

    /**
     * The ad view is destroyed before the base class tears down.
     */
    override fun onDestroy() {
        destroyAdView()
        super.onDestroy()
    }

    /**
     * adLoaded and adView are reset only when destroy does not throw.
     */
    fun destroyAdView() {
        if (adView != null) {
            try {
                adView!!.destroy()
                adLoaded = false
                adView = null
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Clears first, since inflating adds to the existing items, then tints the new items. Does
     * nothing without a toolbar.
     */
    open fun inflateToolbarMenu(@MenuRes resId: Int) {
        if (toolbar == null) return
        clearMenu()
        toolbar!!.inflateMenu(resId)
        applyMenuTint(toolbarMenu)
    }

    /**
     * Passes both the current tint and the default icon color to CompatibilityHelper.
     */
    fun applyMenuTint(menu: Menu?) {
        CompatibilityHelper.tintMenu(menu, tintColor, defaultIconColor)
    }

    fun clearMenu() {
        val toolbar = this.toolbar
        if (toolbar != null && toolbar.menu != null) toolbar.menu.clear()
    }

    final override fun isFragmentAttached(): Boolean = UtilsCommon.isFinishingOrDestroyed(this)

    /**
     * Same precedence as the app bar: gradient, then theme color, then colorSurface with a white
     * fallback.
     */
    open fun setBackgroundLikeToolbar(view: View) {
        val theme = toolbarTheme
        val gradientDrawable = if (theme == null) null else theme.toolbarGradientDrawable
        if (gradientDrawable != null) {
            view.background = gradientDrawable
        } else {
            @ColorInt val color =
                theme?.toolbarColor ?: MaterialColors.getColor(
                    this,
                    R.attr.colorSurface,
                    Color.WHITE
                )
            view.setBackgroundColor(color)
        }
    }

    /**
     * Ends the config load: the loader hide still honors the 2 s minimum, then settings-based
     * items refresh, network tracing starts and, with ads on and preload allowed, processing ads
     * are preloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun handle(event: ConfigLoadingEndEvent?) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        showLoading(false)
        refreshSettings()
        NetworkTracer.startTracing(this)
        if (Utils.isAdsEnabled(this) && !UtilsCommon.isAdPreloadDisabled(this, false)) {
            (AdHelper.getPreloadManager(this) as AdPreloadManager).preloadProcessingAds()
        }
    }

    /**
     * Config changes can change both the remove-photos item and the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun handle(event: ConfigSettingsChangedEvent?) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        updateRemoveUserPhotosItem()
        refreshNavigationHeader()
    }

    /**
     * Ignored on a finishing screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun handle(event: DumpUserPhotosChangedEvent?) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        updateRemoveUserPhotosItem()
    }

    /**
     * Brings the drawer items that depend on the config up to date after a config load.
     */
    open fun refreshSettings() {
        updateGoProItems()
        updateRemoveUserPhotosItem()
    }

    /**
     * No-op without a drawer header.
     */
    open fun refreshNavigationHeader() {
        if (navigationHeader != null) {
            navigationHeader!!.bindHeader()
        }
    }

    /**
     * Visible only when settings allow it, the removal texts are valid and the dump state is 1.
     * The title is then the texts' drawerTitle. Does nothing before the drawer menu exists.
     */
    fun updateRemoveUserPhotosItem() {
        if (removeUserPhotoMenuItem != null) {
            val visible =
                Settings.isShowRemoveUserPhotos(this) && RemoveUserPhotosDialogFragment.loadRemoveTexts(this).isValid() && DumpUserPhotosDialogFragment.getDumpState(
                    this
                ) == 1
            removeUserPhotoMenuItem!!.setVisible(visible)
            if (visible) {
                val remove = RemoveUserPhotosDialogFragment.loadRemoveTexts(this)
                removeUserPhotoMenuItem!!.title = if (remove.isValid()) remove.drawerTitle else ""
            }
        }
    }

    /**
     * A stored pro state hides both items. The pro item also needs the side button setting.
     */
    fun updateGoProItems() {
        val isVisible = !BillingWrapper.loadProState(this)
        if (proMenuItem != null) {
            proMenuItem!!.setVisible(isVisible && Settings.isShowGoProButtonSide(this))
        }
        if (restoreMenuItem != null) {
            restoreMenuItem!!.setVisible(isVisible)
        }
    }

    /**
     * The platform options menu is turned off: these return false, and toolbar menus go through
     * inflateToolbarMenu.
     */
    @Deprecated("Unsupported")
    final override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return false
    }

    @Deprecated("Unsupported")
    final override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return false
    }

    @Deprecated("Unsupported")
    final override fun onOptionsItemSelected(item: MenuItem): Boolean = false

    /**
     * Ignored on a finishing screen. Each tap is logged as sidebar_tap with screen, auth state,
     * button name and position before the action runs, and every path returns true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return true

        // The drawer closing that follows a tap is recorded as a code action.
        drawerWrapper?.recordSidebarAction(AnalyticsEvent.SidebarActionType.code)

        val itemId = item.itemId
        // Fixed items log US English strings, so the value does not depend on the user's language.
        // Tab items log their legacy id, or error when they carry no intent.
        val buttonName: String? = when (itemId) {
            R.id.home -> getLocalizedString(Locale.US, R.string.page_home)
            R.id.pro -> getLocalizedString(Locale.US, R.string.side_buy_pro)
            R.id.remove_user_photo -> "remove_user_photo"
            R.id.restore -> getLocalizedString(Locale.US, R.string.restore_inapp)
            R.id.rate -> getLocalizedString(Locale.US, R.string.rate_us_title)
            R.id.share -> getLocalizedString(Locale.US, R.string.side_tell_others)
            R.id.about -> getLocalizedString(Locale.US, R.string.about)
            else -> {
                val intent = item.intent
                if (intent != null) intent.getStringExtra("side_tab_legacy_id") else "error"
            }
        }

        // Position of the tapped item within the current drawer menu.
        val indexInOrder = navigationView!!.menu.getMenuItemPosition(item)

        val manager = AnalyticsWrapper.getAnalyticManager(this)
        val builder = EventParams.builder()
        builder.put("tabLegacyId", AnalyticsEvent.formatParam(AnalyticsUtils.getScreenName(this)))
        builder.put("userAuth", if (UserToken.hasToken(this)) "1" else "0")
        // Spaces become underscores, e.g. a name such as Buy Pro is logged as Buy_Pro.
        builder.put("sidebarButton", AnalyticsEvent.formatParam(buttonName!!.replace(' ', '_')))
        builder.putInt(indexInOrder, "sidebarButtonIndex")
        manager.logEvent("sidebar_tap", builder.params, false)

        when (itemId) {
            R.id.pro -> isPlacementBlocked("navdraw")
            R.id.restore -> {
                AnalyticsEvent.sendInappRestore(
                    applicationContext, "restore",
                    AnalyticsUtils.getActivityScreenName(this)
                )
                isActivityLocked()
            }

            // Not started again from the about screen itself.
            R.id.about -> if (this !is AboutActivity) {
                startActivity(Intent(this, AboutActivityPortrait::class.java))
            }

            R.id.home -> {
                // Already on the main screen, so nothing more to do.
                if (this is MainActivity) return true

                val defaultTab = Settings.getDefaultTab(applicationContext)
                val from = AnalyticsEvent.CategorySelectedFrom.DRAWER
                val startIntent = MainActivity.createIntent(this, defaultTab, null, from)
                AnalyticsEvent.logCategorySelected(
                    this, "Home",
                    from.toString()
                )
                // CLEAR_TOP brings an existing main screen forward and drops the screens above it.
                // This screen finishes as well.
                startIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(startIntent)
                finish()
            }

            R.id.rate -> RateUsDialogFragment.show(this)

            R.id.share -> {
                try {
                    val shareBuilder = ShareCompat.IntentBuilder(this)
                    shareBuilder.setType("text/plain")
                    shareBuilder.setChooserTitle(R.string.side_tell_others)
                    // Shares a store link built from this app's package name. Failures are printed
                    // and ignored.
                    shareBuilder.setText("https://play.google.com/store/apps/details?id=" + packageName)
                    shareBuilder.startChooser()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            R.id.remove_user_photo -> {
                // Opens the dialog only when the dump state is 1 and no dialog with the tag
                // exists, so a double tap does not add a second one.
                if (DumpUserPhotosDialogFragment.getDumpState(this) != 1) {
                    return true
                }

                val m = supportFragmentManager
                val tag = RemoveUserPhotosDialogFragment.TAG
                if (m.findFragmentByTag(tag) != null) {
                    return true
                }

                val dialog = RemoveUserPhotosDialogFragment()
                val ft = m.beginTransaction()
                ft.add(dialog, tag)
                ft.commit()
            }

            else -> {
                // Dynamic tab items store the last side tab, log the category choice and start the
                // intent built during the menu rebuild.
                val intent = item.intent
                if (intent != null) {
                    val modelLegacyId = intent.getStringExtra("side_tab_legacy_id")
                    AnalyticsDeviceInfo.setLastSideTab(this, modelLegacyId)
                    AnalyticsEvent.logCategorySelected(
                        this, modelLegacyId,
                        AnalyticsEvent.CategorySelectedFrom.DRAWER.toString()
                    )
                    startActivity(intent)
                }
            }
        }

        return true
    }

    /**
     * Initialized with the instance, so it exists before onCreate passes it to attachToActivity.
     */
    val drawerListener = object : DrawerWrapper.DrawerListener {
        override fun onSidebarOpened(actionType: AnalyticsEvent.SidebarActionType) {
            openSidebarLog(actionType)
        }

        // Logs sidebar_close with screen, auth state and how the drawer was closed. Ignored on a
        // finishing screen.
        override fun onSidebarClosed(actionType: AnalyticsEvent.SidebarActionType) {
            val activity = this@ToolbarActivity
            if (UtilsCommon.isFinishingOrDestroyed(activity)) return
            val manager = AnalyticsWrapper.getAnalyticManager(activity)
            val builder = EventParams.builder()
            builder.put("tabLegacyId", AnalyticsEvent.formatParam(AnalyticsUtils.getScreenName(activity)))
            builder.put("userAuth", if (UserToken.hasToken(activity)) "1" else "0")
            builder.put("sidebarType", actionType.name)
            manager.logEvent("sidebar_close", builder.params, false)
        }
    }

    /**
     * Logs sidebar_open with screen, auth state and how the drawer was opened. Ignored on a
     * finishing screen.
     */
    @TargetApi(17)
    open fun openSidebarLog(actionType: AnalyticsEvent.SidebarActionType) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        val manager = AnalyticsWrapper.getAnalyticManager(this)
        val builder = EventParams.builder()
        builder.put("tabLegacyId", AnalyticsEvent.formatParam(AnalyticsUtils.getScreenName(this)))
        builder.put("userAuth", if (UserToken.hasToken(this)) "1" else "0")
        builder.put("sidebarType", actionType.name)
        manager.logEvent("sidebar_open", builder.params, false)
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("ToolbarActivity")
        /**
         * Key for the theme bundle in intents and in saved state alike.
         */
        private const val INNER_THEME_TRANSFER_NAME = "inner_theme_transfer"

        /**
         * Returns the content only when the theme also sets a button color, so callers get both
         * values or neither.
         */
        @JvmStatic
        fun getButtonContent(activity: FragmentActivity?): Int? {
            val theme =
                if (activity is ToolbarActivity) activity.toolbarTheme else null
            return if (theme != null && theme.buttonColor != null) theme.buttonContent else null
        }

        /**
         * Returns the color only when the theme also sets button content, matching
         * getButtonContent.
         */
        @JvmStatic
        fun getButtonColor(activity: FragmentActivity?): Int? {
            val theme =
                if (activity is ToolbarActivity) activity.toolbarTheme else null
            return if (theme != null && theme.buttonContent != null) theme.buttonColor else null
        }

        /**
         * A null intent gives null. A context that is not a ToolbarActivity gets the intent back
         * unchanged.
         */
        @JvmStatic
        fun withThemeExtra(context: Context?, intent: Intent?): Intent? {
            return if (intent == null) null else
                if (context is ToolbarActivity) context.withExtraTheme(intent) else intent
        }

        /**
         * False for null and for any activity that is not a ToolbarActivity.
         */
        @JvmStatic
        fun isNewProfile(activity: Activity?): Boolean {
            return activity is ToolbarActivity && activity.isNewProfileEnabled
        }
    }

    /**
     * Holds the first read of the new-profile setting.
     */
    var newProfileCache: Boolean? = null
    /**
     * Reads the setting once per instance and reuses the cached value afterwards, so later setting
     * changes are not seen by this screen.
     */
    val isNewProfileEnabled: Boolean
        get() {
            var newProfile = newProfileCache
            if (newProfile == null) newProfile = Settings.isShowNewProfile(this)
            newProfileCache = newProfile
            return newProfile
        }

    /**
     * Profile changes rebind the drawer header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun handle(userProfileChangedEvent: ProfileChangedEvent?) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        refreshNavigationHeader()
    }

    /**
     * Adds the theme bundle when both the intent and a theme exist. A null intent yields a new
     * empty Intent without the theme.
     */
    final override fun withExtraTheme(intent: Intent?): Intent {
        val theme = toolbarTheme
        if (intent != null && theme != null) {
            intent.putExtra(
                INNER_THEME_TRANSFER_NAME,
                theme.bundle
            )
        }
        return intent ?: Intent()
    }
}
