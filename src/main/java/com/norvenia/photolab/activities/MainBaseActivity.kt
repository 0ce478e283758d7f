/*
 * Base behaviour for the main tabbed screens. It reads the feed type and combo id from the
 * launching intent, and again from each new intent. It owns the toolbar menu, offering every click
 * first to an optionally installed external listener before handling buy, search, share and logout
 * itself. Search runs as an overlay in `search_container`: it is revealed or hidden with a
 * circular animation and hosts either the fx search or the tag search fragment, depending on the
 * current tab. `updateMenu` recomputes item visibility and the profile header from the current
 * tab, the login token and settings. A back press closes a visible search first.
 */
package com.norvenia.photolab.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import androidx.appcompat.widget.Toolbar
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.fragments.FeedFragment.FeedType
import com.norvenia.photolab.fragments.FxSearchFragment
import com.norvenia.photolab.fragments.ProfileHeaderFragment
import com.norvenia.photolab.fragments.SearchFragment
import com.norvenia.photolab.fragments.ShareBottomSheetDialogFragment
import com.norvenia.photolab.fragments.TagSearchFragment
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.models.config.Feeds
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.config.Tags
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType

/**
 * Subclasses supply `getCurrentTab`, which decides the search fragment type, the reveal analytics
 * and all of `updateMenu`.
 */
abstract class MainBaseActivity protected constructor(
) : ToolbarActivity(),
    Toolbar.OnMenuItemClickListener {

    // Feed type passed in the launching intent
    var feedType: FeedType? = null
    /**
     * Read with `Feeds.getComboId` in `onCreate` and refreshed in `onNewIntent`.
     */
    var comboId: Int? = null
    /**
     * The search overlay; its visibility is the state that back handling and the hide animation
     * check.
     */
    var searchContainer: View? = null
    /**
     * The external listener is stored here instead of being set on the toolbar, so this activity
     * stays the toolbar's real listener and can delegate to it.
     */
    var menuItemClickListener: Toolbar.OnMenuItemClickListener? = null

    /**
     * Final, so subclasses cannot replace this activity as the toolbar listener; the listener
     * passed in only gets first refusal on clicks.
     */
    final override fun setToolbarMenuListener(listener: Toolbar.OnMenuItemClickListener?) {
        menuItemClickListener = listener
    }

    abstract fun getCurrentTab(): Tab?

    override fun onBackPressHandled(insideSubActivity: Boolean): Boolean {
        // While search is visible, back hides it with animation and consumes the press instead of
        // leaving the screen.
        searchContainer?.let {
            if (it.visibility == View.VISIBLE) {
                showSearch(show = false, animate = true)
                return true
            }
        }
        return super.onBackPressHandled(insideSubActivity)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        feedType = getFeedType(intent)
        comboId = Feeds.getComboId(intent)
        searchContainer = findViewById(R.id.search_container)

        // After recreation the fragment manager restores the search fragment, so the container is
        // made visible again to match it.
        if (savedInstanceState != null &&
            supportFragmentManager.findFragmentById(R.id.search_container) is SearchFragment
        ) {
            searchContainer?.visibility = View.VISIBLE
        }

        inflateToolbarMenu(R.menu.main_with_profile)
        // This calls the super version on purpose, because this class's override would only store
        // `this` in `menuItemClickListener` and never register it.
        super.setToolbarMenuListener(this)

        // The attention icon follows the live value for as long as this activity is alive;
        // `updateMenu` also applies the current value.
        EasterEggDialogFragment.showIconStateAlias.observe(this) { show ->
            toolbarMenu?.findItem(R.id.attention_icon)?.isVisible = show
        }
    }

    final override fun onMenuItemClick(item: MenuItem): Boolean {
        if (UtilsCommon.isDestroyed(this)) return false

        // A true result from the external listener consumes the click; false or no listener falls
        // through to the built-in items.
        if (menuItemClickListener?.onMenuItemClick(item) == true) return true

        when (item.itemId) {

            R.id.buy -> {
                // The result of the placement check is ignored, and the click always counts as
                // handled.
                isPlacementBlocked("navbarbut")
            }

            R.id.search -> {
                showSearch(show = true, animate = true)
            }

            R.id.menu_share -> {
                val shareUrl = Profile.getShareUrl(applicationContext)

                // With no share URL, the click is reported as not handled and no sheet is shown.
                if (TextUtils.isEmpty(shareUrl)) return false

                ShareBottomSheetDialogFragment.show(supportFragmentManager, shareUrl, null, null)
            }

            R.id.log_out -> {
                RestClient.logout(applicationContext)
                // The profile, share and logout items depend on `UserToken.hasToken`, so the menu
                // is refreshed right after logout.
                updateMenu()
            }

            else -> return false
        }

        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.feedType = getFeedType(intent)
        this.comboId = Feeds.getComboId(intent)
    }

    fun showSearch(show: Boolean, animate: Boolean) {
        if (UtilsCommon.isDestroyed(this)) return
        // Connectivity is required only to open search; hiding always proceeds.
        if (show && !UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE)
            return
        }

        if (animate) {
            val container = searchContainer
            // Hiding a container that is already hidden skips the animation, but the fragment
            // removal below still runs.
            if (container != null && (show || container.visibility == View.VISIBLE)) {
                try {
                    val resources = resources
                    val displayMetrics = resources.displayMetrics
                    // The end radius is the screen diagonal, so the circle covers the whole screen
                    // from any centre; for example, 1080×1920 gives about 2202 px.
                    val finalRadius =
                        Math.hypot(displayMetrics.widthPixels.toDouble(), displayMetrics.heightPixels.toDouble())
                            .toInt()
                    val menu = toolbarMenu
                    val buySize = if (menu?.findItem(R.id.buy)?.isVisible ?: false) 1 else 0
                    // This is the reveal centre's distance from the right edge: half of 50 dp with
                    // buy hidden, or one and a half with buy shown. If `dpToPx(50)` is 150, that
                    // is 75 or 225 px.
                    val SIZE = ((buySize + 0.5f) * UtilsCommon.dpToPx(50)).toInt()
                    // The vertical centre is half the toolbar height.
                    val centerY = resources.getDimensionPixelOffset(R.dimen.toolbar_height) shr 1
                    val animator = if (show) {
                        // When showing, the view is made visible before the reveal starts so the
                        // animation has something to draw; when hiding, it becomes `GONE` only in
                        // `onAnimationEnd`.
                        container.visibility = View.VISIBLE
                        ViewAnimationUtils.createCircularReveal(
                            container, displayMetrics.widthPixels - SIZE, centerY, 0f,
                            finalRadius.toFloat()
                        )
                    } else {
                        ViewAnimationUtils.createCircularReveal(
                            container, displayMetrics.widthPixels - SIZE, centerY,
                            finalRadius.toFloat(), 0f
                        )
                    }
                    animator.duration = 400
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // The view is left alone if the activity was destroyed during the 400
                            // ms animation.
                            if (!show && !UtilsCommon.isDestroyed(this@MainBaseActivity)) {
                                container.visibility = View.GONE
                            }
                        }
                    })
                    animator.start()
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    AnalyticsUtils.recordCrash(this, null, ex)
                    container.visibility = if (show) View.VISIBLE else View.GONE
                }
            }

        } else {
            searchContainer?.visibility = if (show) View.VISIBLE else View.GONE
        }

        // Fragment changes run whether or not the change was animated.
        val fm = supportFragmentManager
        if (show) {
            val tab = getCurrentTab()
            // Any tab other than a fx tab (type 6), or a null tab, gets the tag search, built from
            // the tab's search tags, which may be null.
            val showFxSearch = tab != null && tab.type == 6
            if (showFxSearch) {
                AnalyticsWrapper.wrap(this).sendEvent(
                    "categories_search_start",
                    EventParams.newBuilder().build(),
                    false
                )
            } else {
                val manager = AnalyticsWrapper.wrap(this)
                val bundle = EventParams.newBuilder()
                    .putString("screenName", AnalyticsUtils.getActivityScreenName(this))
                    .build()
                manager.sendEvent("search_tapped", bundle, false)
            }
            val search = if (showFxSearch) FxSearchFragment() else {
                val tags = getCurrentTab()?.options?.search
                // The tab's search tags go into the fragment arguments even when they are null.
                TagSearchFragment().apply { arguments = Tags.put(Bundle(), tags) }
            }
            // `replace` with `SearchFragment.TAG` puts a single search fragment in the container,
            // so opening search again swaps it instead of stacking another.
            fm.beginTransaction()
                .replace(R.id.search_container, search, SearchFragment.TAG)
                .commit()
        } else {
            val searchFragment = fm.findFragmentById(R.id.search_container)
            if (searchFragment != null) {
                fm.beginTransaction()
                    .remove(searchFragment)
                    .commit()
            }
        }
    }

    open fun updateMenu() {
        // With no current tab, the menu and header are left as they are.
        val curTab = getCurrentTab() ?: return
        val isPhotoTab = curTab.type == 11
        val isFxTab = curTab.type == 6

        // The profile items need the type-11 tab and a stored token. Share also needs comments to
        // be allowed, and the header also needs `isNewProfileEnabled`.
        val showProfile = isPhotoTab && UserToken.hasToken(this)
        val showShare = showProfile && Settings.isAllowComments(this)
        val showProfileHeader = showProfile && isNewProfileEnabled


        val fm = supportFragmentManager

        val headerFragment = fm.findFragmentById(R.id.app_bar_extra_container)
        // The fragment manager changes only when the state differs. It adds a header when one is
        // wanted but absent or of another type, and removes whatever is there when none is wanted.
        // This also makes `headerFragment` non-null in the remove branch.
        if (if (showProfileHeader) headerFragment !is ProfileHeaderFragment else headerFragment != null) {
            if (showProfileHeader) {
                fm.beginTransaction()
                    .replace(
                        R.id.app_bar_extra_container,
                        ProfileHeaderFragment().apply { arguments = Bundle() },
                        ProfileHeaderFragment.TAG
                    )
                    .commit()
            } else {
                fm.beginTransaction()
                    .remove(headerFragment!!)
                    .commit()
            }
        }

        toolbarMenu?.run {
            // An empty menu, for example one not yet inflated, is skipped entirely.
            if (size() > 0) {
                val showGoPro = !isPhotoTab && Utils.isFreeVersion(this@MainBaseActivity)
                        && Settings.isShowGoProButtonToolbar(this@MainBaseActivity)

                // Fx tabs offer search only when settings enable the fx search filter. Other tabs
                // offer it only when their search tags are valid, which also drives the item title
                // below.
                val showSearch =
                    if (isFxTab) Settings.hasFxSearchFilter(this@MainBaseActivity) else Tags.isValid(
                        curTab.options?.search
                    )

                findItem(R.id.buy)?.isVisible = showGoPro
                findItem(R.id.menu_share)?.isVisible = showShare

                findItem(R.id.log_out)?.isVisible = showProfile
                findItem(R.id.search)?.run {
                    isVisible = showSearch
                    if (showSearch) {
                        setTitle(if (isFxTab) R.string.search_fx else R.string.search_tags)
                    }
                }
                findItem(R.id.attention_icon)?.let {
                    CompatibilityHelper.tintMenuItem(
                        it,
                        this@MainBaseActivity.resources.getColor(
                            android.R.color.holo_red_dark, theme
                        )
                    )
                    // The icon is hidden unless the live value is exactly true, so a null value
                    // before the first emission hides it.
                    it.isVisible = EasterEggDialogFragment.showIconStateAlias.value == true
                }
            }
        }
    }

    companion object {

        private const val KEY_FEED_TYPE = "feed_type"

        /**
         * A missing extra or null intent gives null. The default ordinal applies only when the
         * extra is present but is not an Int.
         */
        fun getFeedType(intent: Intent?): FeedType? {
            var type: FeedType? = null

            if (intent?.hasExtra(KEY_FEED_TYPE) == true) {
                type = FeedType.create(
                    intent.getIntExtra(
                        KEY_FEED_TYPE,
                        CompositionFragment.defaultPage.ordinal
                    )
                )
            }

            return type
        }

        /**
         * A null type leaves the intent without the extra, so `getFeedType` later returns null
         * instead of a default.
         */
        fun putFeedType(intent: Intent, type: FeedType?) {
            if (type != null) {
                intent.putExtra(KEY_FEED_TYPE, type.ordinal)
            }
        }
    }
}
