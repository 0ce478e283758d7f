/*
 * Shows the feeds for one hashtag, either as a single FeedFragment or as tabs in a ViewPager.
 * createIntent packs the hashtag, celeb mode, query, custom title and custom tab into extras aimed
 * at the portrait subclass. onCreate reads these on first creation and relies on @State restore
 * after that. A single fragment is used when the Tags config has exactly one valid tab, or when
 * the custom tab is "best" or "recent". Otherwise an inner adapter builds one FeedFragment per
 * page, and a page listener logs each selection and notifies selected and unselected fragments.
 */
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evernote.android.state.State
import com.google.android.material.tabs.TabLayout
import com.informe.barbify.R
import com.norvenia.photolab.activities.portrait.CompositionTagActivityPortrait
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.FeedFragment.FeedType.HASHTAG_BEST
import com.norvenia.photolab.fragments.FeedFragment.FeedType.HASHTAG_RECENT
import com.norvenia.photolab.fragments.FeedFragment.FeedType.HASHTAG_URL
import com.norvenia.photolab.fragments.MainTabsFragment
import com.norvenia.photolab.models.config.Tags
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon

/**
 * Open so the portrait subclass that createIntent targets can extend it.
 */
open class CompositionTagActivity : ToolbarActivity() {
    companion object {
        const val DEFAULT_TAB_INDEX = 0

        fun createIntent(
            context: Context,
            hashTag: String,
            celebQuery: String?,
            customTitle: String?,
            customTab: String?,
            isCelebMode: Boolean
        ): Intent {
            return Intent(
                context,
                CompositionTagActivityPortrait::class.java
            ).apply {
                // Stored under the key "hash_tab", which onCreate reads back.
                putExtra("hash_tab", hashTag)
                putExtra("is_celeb_mode", isCelebMode)
                putExtra("celeb_query", celebQuery)
                putExtra("custom_title", customTitle)
                putExtra("custom_tab", customTab)
            }
        }

        fun createIntentWithDefaults(
            context: Context,
            hashTag: String,
            isCelebMode: Boolean,
            celebQuery: String?
        ): Intent {
            return createIntent(context, hashTag, celebQuery, null, null, isCelebMode)
        }

        /**
         * Java-callable shortcut with no celeb mode, query, title or tab.
         */
        @JvmStatic
        fun buildIntent(context: FragmentActivity, hashTag: String) =
            createIntentWithDefaults(context, hashTag, false, null)
    }

    var tags: Tags? = null

    /**
     * Restored by the state saver after recreation and read from extras on first creation.
     */
    @State
    var mHashTag: String? = ""

    @State
    var mIsCelebMode = false

    @State
    var mCelebQuery: String? = null

    @State
    var mCustomTitle: String? = null

    @State
    var mCustomTab: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appbar = findViewById<View>(R.id.app_bar_layout)
        if (appbar != null) {
            appbar.elevation = 0f
        }
        applyContentBackground()
        val contentFrame = findViewById<ViewGroup>(R.id.content_frame)
        layoutInflater.inflate(R.layout.activity_composition_tag, contentFrame, true)
        val extra = intent.extras
        // Extras are read only on first creation, because after recreation the @State fields
        // already hold them. Without extras the activity closes.
        if (savedInstanceState == null) {
            if (extra == null) {
                finish()
                return
            }
            mHashTag = extra.getString("hash_tab")
            mIsCelebMode = extra.getBoolean("is_celeb_mode")
            mCelebQuery = extra.getString("celeb_query")
            mCustomTitle = extra.getString("custom_title")
            mCustomTab = extra.getString("custom_tab")
        }

        // Read from the current intent every time, so it is also set after recreation.
        tags = Tags.getOrNull(extra)
        // Without a custom title, the hashtag gets a leading '#' only if it lacks one: "cats"
        // becomes "#cats" and "#cats" stays as it is.
        val customTitle = mCustomTitle ?: if (mHashTag!!.startsWith("#")) mHashTag else "#$mHashTag"
        setTitleText(0, customTitle)

        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        val tabsLayout = findViewById<TabLayout>(R.id.tabs)

        val tabs = tags?.validTabs
        // Exactly one valid tab means its URL drives a single feed; zero or several tabs leave
        // this null.
        val customTabUrl: String? = if (tabs != null && tabs.size == 1) {
            tabs.single().getCorrectUrl(this)
        } else {
            null
        }
        val showBest = "best" == mCustomTab
        val showRecent = "recent" == mCustomTab

        // The single-tab URL takes precedence over "best", which takes precedence over "recent",
        // as the branch below shows.
        if (customTabUrl != null || showBest || showRecent) {
            viewPager.visibility = View.GONE
            tabsLayout.visibility = View.GONE

            val fragmentManager = supportFragmentManager
            // After recreation the fragment manager already holds the feed under its tag, so a new
            // one is added only when none is found.
            var feedFragment = fragmentManager.findFragmentByTag(FeedFragment.TAG)
            if (feedFragment !is FeedFragment) {
                val fragment = if (customTabUrl != null) {
                    FeedFragment.newHashtagInstance(HASHTAG_URL, mHashTag!!, customTabUrl, mIsCelebMode, mCelebQuery)
                } else if (showBest) {
                    FeedFragment.newHashtagInstance(HASHTAG_BEST, mHashTag!!, null, mIsCelebMode, mCelebQuery)
                } else {
                    FeedFragment.newHashtagInstance(HASHTAG_RECENT, mHashTag!!, null, mIsCelebMode, mCelebQuery)
                }
                // Adds the forced-page-selected flag to any arguments the factory set, creating a
                // bundle if there were none.
                fragment.apply {
                    val args = arguments ?: Bundle()
                    args.putBoolean("extra_force_page_selected", true)
                    arguments = args
                }
                feedFragment = fragment
                val trn = fragmentManager.beginTransaction()
                trn.add(R.id.tag_root, feedFragment, FeedFragment.TAG)
                trn.commit()
            }
        } else {
            // A missing or empty tab list falls back to the fixed best/recent pair.
            val adapter = if (tabs == null || tabs.isEmpty()) DefaultTagAdapter(supportFragmentManager)
                else CustomTagAdapter(supportFragmentManager, tabs)
            val pageSelectedListener = object : ViewPager.OnPageChangeListener {

                // The fragment last told it was selected, which receives onPageUnselected when
                // another page is chosen.
                var pageSelectedListener: MainTabsFragment.OnPageSelectedListener? = null
                // Stays -1 until the first page is selected.
                var lastPosition: Int = -1

                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    val activity = this@CompositionTagActivity
                    // Skipped once the activity is finishing or destroyed, because the posted call
                    // below can run late.
                    if (UtilsCommon.isFinishingOrDestroyed(activity)) return
                    // The analytics name is the tab id for custom tabs, or the feed type's string
                    // for the default adapter.
                    val feedType = if (adapter is CustomTagAdapter) {
                        adapter.tabs[position].id
                    } else {
                        (adapter as DefaultTagAdapter).feedTypes[position].toString()
                    }

                    AnalyticsEvent.logCompositionList(activity, feedType, mHashTag)

                    val fragmentManager = activity.supportFragmentManager
                    val selectedFragment = Utils.findSwitcherFragment(fragmentManager, viewPager, position.toLong())
                    // If no listener is tracked but an earlier page was selected, that page's
                    // fragment is looked up so it can still be told it lost selection.
                    if (pageSelectedListener == null && lastPosition != -1) {
                        val fragment = Utils.findSwitcherFragment(activity.supportFragmentManager, viewPager, lastPosition.toLong())
                        pageSelectedListener = fragment as? MainTabsFragment.OnPageSelectedListener
                    }
                    if (selectedFragment is MainTabsFragment.OnPageSelectedListener) {
                        // The identity check keeps a fragment that is selected again, such as by
                        // the initial post reporting the current page, from being unselected
                        // first.
                        if (pageSelectedListener != null && pageSelectedListener!! !== selectedFragment) {
                            pageSelectedListener!!.onPageUnselected()
                        }
                        selectedFragment.onPageSelected()
                        pageSelectedListener = selectedFragment
                    }
                    lastPosition = position
                }
            }
            viewPager.addOnPageChangeListener(pageSelectedListener)
            viewPager.adapter = adapter
            // reports the initially shown page once the pager is laid out
            viewPager.post { pageSelectedListener.onPageSelected(viewPager.currentItem) }
            // The tabs take the toolbar background only when the theme has a solid or gradient
            // color. The tint color, if any, then colors the tab text and the indicator.
            if (this.toolbarTheme != null && (this.toolbarTheme?.toolbarColor != null || this.toolbarTheme?.toolbarGradientColors != null)) {
                setBackgroundLikeToolbar(tabsLayout)
                if (this.toolbarTheme?.toolbarTintColor != null) {
                    val toolbarTintColor = this.toolbarTheme?.toolbarTintColor!!
                    // Unselected text keeps the tint's RGB with alpha capped at 0xCC: tint
                    // 0xFF336699 gives 0xCC336699, while selected text uses the full tint.
                    tabsLayout.setTabTextColors(toolbarTintColor and 0xccffffff.toInt(), toolbarTintColor)
                    tabsLayout.setSelectedTabIndicatorColor(toolbarTintColor)
                }
            }
            // Tab titles come from the adapter's getPageTitle.
            tabsLayout.setupWithViewPager(viewPager)
        }
    }

    /**
     * Two fixed pages, best then recent, and only the current page's fragment is resumed.
     */
    inner class DefaultTagAdapter internal constructor(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        internal val feedTypes = arrayOf(
            HASHTAG_BEST,
            HASHTAG_RECENT
        )

        override fun getCount(): Int {
            return feedTypes.size
        }

        /**
         * Called when the pager needs a fragment for a page. Each page is a hashtag feed of its
         * type with no URL.
         */
        override fun getItem(position: Int): Fragment {
            return when (feedTypes[position]) {
                HASHTAG_BEST -> FeedFragment.newHashtagInstance(
                    HASHTAG_BEST,
                    mHashTag!!,
                    null,
                    mIsCelebMode,
                    mCelebQuery
                )
                HASHTAG_RECENT -> FeedFragment.newHashtagInstance(
                    HASHTAG_RECENT,
                    mHashTag!!,
                    null,
                    mIsCelebMode,
                    mCelebQuery
                )
                else -> throw IllegalArgumentException()
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            val context = this@CompositionTagActivity
            // Returns an empty title without touching resources once the activity is finishing or
            // destroyed.
            if (UtilsCommon.isFinishingOrDestroyed(context)) return ""
            return when (feedTypes[position]) {
                HASHTAG_BEST -> context.getString(R.string.mixes_tab_best)
                HASHTAG_RECENT -> context.getString(R.string.mixes_tab_recent)
                else -> throw IllegalArgumentException()
            }
        }
    }

    /**
     * One page per configured tab, and each page is a URL-driven hashtag feed.
     */
    inner class CustomTagAdapter(fm: FragmentManager, internal val tabs: List<Tags.TagTab>) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return tabs.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // A tab without a title gets an empty label.
            return tabs[position].title?.getLocalized(this@CompositionTagActivity.applicationContext) ?: ""
        }

        override fun getItem(position: Int): Fragment {
            val tab = tabs[position]
            // A tab whose URL resolves to null throws here.
            return FeedFragment.newHashtagInstance(
                HASHTAG_URL,
                mHashTag!!,
                tab.getCorrectUrl(applicationContext)!!,
                mIsCelebMode,
                mCelebQuery
            )
        }
    }
}
