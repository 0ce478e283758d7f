/*
 * Hosts a tab strip and pager of feed pages whose tabs, go-pro banner style and tag strip all come
 * from a per-content options LiveData. The start page is taken from the activity's target, then
 * from the shared pageByContentId cache, and otherwise left as SERVER until a default-feed request
 * or the default page resolves it. Page changes flow from the ViewPager listener to the child
 * pages' onPageSelected/onPageUnselected and then to this fragment's own onPageSelected. That
 * method shows the tag strip once the current feed has loaded, or sets pendingRefresh so
 * showTagsList can replay the selection later. The strip is visible only while both tagsShown and
 * tagsValid are true.
 */
package com.norvenia.photolab.fragments

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.viewModels
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.loader.app.LoaderManager
import androidx.viewpager.widget.ViewPager
import com.evernote.android.state.State
import com.google.android.material.color.MaterialColors
import com.google.android.material.tabs.TabLayout
import com.informe.barbify.R
import com.norvenia.photolab.activities.MainBaseActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.adapters.groups.TypedContentAdapter
import com.norvenia.photolab.ads.AdCellFetcher
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.controls.GoProFeed
import com.norvenia.photolab.events.ProVersionJustBoughtEvent
import com.norvenia.photolab.livedata.TabOptionsLiveData
import com.norvenia.photolab.loaders.RetrofitLoaderManager
import com.norvenia.photolab.models.ToolbarTheme
import com.norvenia.photolab.models.config.Content
import com.norvenia.photolab.models.config.Feeds
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Tags
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.EventBusUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.viewmodel.FeedsViewModel
import com.norvenia.stickers.utils.UtilsCommon
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.CommonHelpers
import java.util.concurrent.atomic.AtomicBoolean

class CompositionFragment : ToolbarFragment(), MainTabsFragment.OnPageSelectedListener,
    TypedContentAdapter.OnImageLoadedCallback {

    /**
     * Survives recreation through the State annotation. SERVER marks a page that is not yet known;
     * setPageType replaces it once the type has been decided.
     */
    @State
    @JvmField
    var mPage: FeedFragment.FeedType? = null

    /**
     * Combo id taken from MainBaseActivity. The adapter attaches it only to the page whose type
     * equals mTargetComboPage.
     */
    @State
    @JvmField
    var mTargetComboId: Int? = null
    @State
    @JvmField
    var mTargetComboPage: FeedFragment.FeedType? = null

    private val feedsViewModel: FeedsViewModel by viewModels()

    private var viewPager: ViewPager? = null
    private var adapter: FeedAdapter? = null
    /**
     * The child page that was last told it is selected. It receives onPageUnselected when a
     * different page takes over.
     */
    private var pageListener: MainTabsFragment.OnPageSelectedListener? = null

    /**
     * Kept so the sticky purchase event can re-check the go-pro button against the latest options.
     */
    var tabOptions: TabOptionsLiveData? = null

    private var goProView: View? = null
    private var goProCloseView: ImageView? = null
    private var goProText: TextView? = null
    private var goProStyle: GoProFeed.Style? = null
    private var goProAnimator: ViewPropertyAnimatorCompat? = null
    /**
     * Target state of the slide animation, not the view's visibility. animateGoProButton returns
     * early when the requested state already matches.
     */
    private var goProVisible: Boolean = false

    private var tagsContainer: View? = null
    /**
     * Set once the current feed reports it has loaded. It is combined with tagsValid in
     * updateTagsVisibility.
     */
    @JvmField var tagsShown: Boolean = false
    private var tagsAnimator: ViewPropertyAnimatorCompat? = null
    private var tagsVisible: Boolean = false
    /**
     * Whether the latest options carry tags that pass Tags.isValid. It starts false on every view
     * creation.
     */
    @JvmField val tagsValid = MutableLiveData(false)

    /**
     * Set when onPageSelected finds no FeedFragment as the current page. showTagsList then replays
     * onPageSelected once and clears the flag.
     */
    private var pendingRefresh: Boolean = false

    private var toolbarTheme: ToolbarTheme? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_feed_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration lets handle receive ProVersionJustBoughtEvent.
        EventBusUtils.registerFragment(this)

        val context = requireContext()
        val activity = requireActivity() as ToolbarActivity
        val viewModel = ViewModelProvider(this).get(FeedsViewModel::class.java)
        toolbarTheme = ToolbarTheme.from(arguments?.getBundle("inner_theme_transfer"))

        // Falls back to -1 when the argument is absent. The id keys both pageByContentId and the
        // TabOptionsLiveData.
        val contentId = arguments?.getInt("content_id", -1) ?: -1
        // The page is chosen on a fresh start, or when restored state has no page. The order is
        // the activity target, then the cached type, then SERVER. For example, with no target and
        // BEST cached for content 5, mPage becomes BEST and no request is made.
        if (mPage == null || savedInstanceState == null) {
            val mainActivity = activity as? MainBaseActivity
            val target = mainActivity?.feedType

            mPage = target ?: pageByContentId[contentId] ?: FeedFragment.FeedType.SERVER

            if (target != null) {
                mTargetComboId = mainActivity.comboId
                mTargetComboPage = target
            }
        }

        // The go-pro button lives in the activity's layout, not in this view. That is why it is
        // looked up on the activity and hidden again in onDestroyView.
        goProView = activity.findViewById(R.id.gopro_feed_button)
        goProView?.also { view ->
            goProText = view.findViewById(R.id.gopro_feed_text)
            goProCloseView = view.findViewById(R.id.gopro_feed_close)
            goProCloseView?.setOnClickListener {
                GoProFeed.showDismissDialog(this, view)
            }
            // Matches the untranslated position, so the first animateGoProButton(true) is a no-op
            // and a hide actually moves the button.
            goProVisible = true
            view.translationY = 0f
            view.setOnClickListener {
                GoProFeed.onFeedGoProClicked(this, context)
            }
        }

        viewPager = view.findViewById(R.id.view_pager)
        adapter = FeedAdapter(context, childFragmentManager, mTargetComboId, mTargetComboPage)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)

        // After restoration, selections within the first 500 ms send no analytics. On a fresh
        // start the deadline is 0, so every selection qualifies.
        val ignorePageSelected = if (savedInstanceState != null) SystemClock.uptimeMillis() + 500L else 0L
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private var pendingAction: Runnable? = null
            private var lastPosition = -1

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                if (UtilsCommon.isDead(this@CompositionFragment)) return
                if (adapter == null) return

                animateGoProButton(true)
                animateTags(true)

                val fragment = getCurrentFragment()
                var pageSelected = pageListener
                // When no listener is recorded but a previous position exists, the fragment at
                // lastPosition is looked up so it can still be unselected.
                if (pageSelected == null && lastPosition != -1) {
                    val lastFragment = Utils.findSwitcherFragment(
                        childFragmentManager,
                        viewPager!!, lastPosition.toLong()
                    )
                    if (lastFragment is MainTabsFragment.OnPageSelectedListener)
                        pageListener = (lastFragment as MainTabsFragment.OnPageSelectedListener?)
                            .also { pageSelected = it }
                }

                if (fragment is MainTabsFragment.OnPageSelectedListener) {
                    // The old page is unselected before the new page is selected. This step is
                    // skipped when the listener already is the new page.
                    if (pageSelected != null && pageSelected != fragment) {
                        pageSelected.onPageUnselected()
                    }

                    fragment.onPageSelected()
                    pageListener = fragment
                }

                ErrorHandler.hideSnackbars()
                this@CompositionFragment.onPageSelected()
                // Cancelling the earlier delayed report means fast swipes across several tabs only
                // report the tab that stays for a second.
                viewPager!!.removeCallbacks(pendingAction)
                pendingAction = null
                // Null when the position lies beyond the current pages list.
                val type = adapter!!.pages.getOrNull(position)
                if (SystemClock.uptimeMillis() > ignorePageSelected) {
                    // Runs only if the page stays selected for a second
                    pendingAction = Runnable {
                        AnalyticsUtils.trackFeedTabSelected(this@CompositionFragment, context, type)
                    }.also { viewPager?.postDelayed(it, 1000L) }
                }

                lastPosition = position
            }
        })

        // The tab strip is themed only when the theme carries a color or a gradient. A gradient
        // drawable takes precedence over the plain color.
        if (toolbarTheme?.toolbarColor != null || toolbarTheme?.toolbarGradientColors != null) {
            val gradient = toolbarTheme?.getToolbarGradientDrawable()
            if (gradient != null) {
                tabLayout.background = gradient
            } else {
                tabLayout.setBackgroundColor(toolbarTheme!!.toolbarColor!!)
            }

            toolbarTheme?.also {
                val tintColor = it.toolbarTintColor
                if (tintColor != null) {
                    // Unselected tab text uses the tint with alpha 127 applied, while selected and
                    // pressed tabs use the full tint. The empty state set matches every remaining
                    // state.
                    val defaultTintColor =
                        MaterialColors.compositeARGBWithAlpha(tintColor, 127)
                    tabLayout.setTabTextColors(
                        ColorStateList(
                            arrayOf(
                                intArrayOf(android.R.attr.state_selected),
                                intArrayOf(android.R.attr.state_pressed),
                                intArrayOf()
                            ),
                            intArrayOf(tintColor, tintColor, defaultTintColor)
                        )
                    )
                    tabLayout.tabTextColors
                    tabLayout.setSelectedTabIndicatorColor(tintColor)
                }
            }
        }

        // The tag-strip state is reset for the new view. The old animator belonged to the previous
        // view, and tagsVisible true matches the untranslated container.
        tagsAnimator = null
        tagsVisible = true
        tagsValid.value = false
        tagsContainer = view.findViewById(R.id.tags_container)
        // The tags fragment is added only if the child manager does not already hold one, for
        // example after restoring. This avoids stacking a second copy.
        if (childFragmentManager.findFragmentByTag(TagsListFragment.TAG) !is TagsListFragment) {
            val transaction = childFragmentManager.beginTransaction()
            val args = Bundle()
            args.putInt(Intent.EXTRA_UID, contentId)
            val tagsFragment = TagsListFragment()
            tagsFragment.arguments = args
            transaction.replace(
                R.id.tags_container, tagsFragment,
                TagsListFragment.TAG
            )
            transaction.commitAllowingStateLoss()
        }

        // Ensures the SERVER branch (local default or network request) runs at most once per view,
        // although the observer fires on every options change.
        val enqueue = AtomicBoolean(false)

        // The LiveData is cached in the view model and rebuilt only when the content id differs.
        // It therefore carries over configuration changes for the same content.
        val viewModelOptions = viewModel.tabOptions
        if (viewModelOptions == null || viewModelOptions.tabId != contentId)
            viewModel.tabOptions =
                TabOptionsLiveData(viewModel.getApplication<Application>(), contentId)
        val liveData = viewModel.tabOptions!!
        tabOptions = liveData
        liveData.observe(viewLifecycleOwner, Observer { options ->
            val theme = options?.tags
            val tagsValid = Tags.isValid(theme)
            // Acts only when validity flips. When tags become valid, the strip is also slid into
            // view.
            if ((this@CompositionFragment.tagsValid.value == true) != tagsValid) {
                this@CompositionFragment.tagsValid.value = tagsValid
                updateTagsVisibility()
                if (this@CompositionFragment.tagsValid.value == true)
                    animateTags(true)
            }

            // The style number is 1-based. For example, 2 selects STYLES[1], while 0 gives
            // getOrNull(-1), which is null, so STYLES[0] is used.
            val goProStyle = options?.goProButton?.style ?: 0
            val style = GoProFeed.STYLES.getOrNull(goProStyle - 1) ?: GoProFeed.STYLES[0]
            this@CompositionFragment.goProStyle = style

            val style1 = this@CompositionFragment.goProStyle!!
            val view = goProView
            val text = goProText
            val close = goProCloseView
            if (view != null && text != null && close != null) {
                // The default style takes colors from theme attributes. Other styles use their own
                // tint and background tint.
                val goProColor = if (style1.isDefault)
                    MaterialColors.getColor(view, R.attr.colorOnSecondaryContainer)
                else style1.tint

                val goProBgColor: Int? = if (style1.isDefault)
                    MaterialColors.getColor(view, R.attr.colorSecondaryContainer)
                else style1.bgTint

                text.setTextColor(goProColor)
                CompatibilityHelper.tintImageView(close, goProColor)
                val bgDrawableRes = style1.bgDrawableRes
                // A background drawable resource in the style wins. Otherwise the blue background
                // is tinted after mutate(), so other users of that drawable keep their tint.
                if (bgDrawableRes != null) {
                    view.setBackgroundResource(bgDrawableRes)
                } else if (goProBgColor != null) {
                    val bg = ContextCompat.getDrawable(
                        view.context,
                        R.drawable.gopro_feed_bg_blue
                    )
                    bg?.let { DrawableCompat.setTint(it.mutate(), goProBgColor) }
                    view.background = bg
                }
            }

            updateGoProButton(options)

            val aAdapter = adapter!!
            // Tabs that are null or lack a feed type are skipped, and each title stays paired with
            // its type by index.
            val pages = ArrayList<FeedFragment.FeedType>(3)
            val titles = ArrayList<LocalizedString?>(3)
            options?.feeds?.tabs?.forEach {
                if (it != null) {
                    val feedType = it.feedType
                    if (feedType != null) {
                        pages.add(feedType)
                        titles.add(it.title)
                    }
                }
            }
            // The adapter is refreshed only when the page types or titles actually change.
            if (aAdapter.pages != pages || aAdapter.pageTitles != titles) {
                aAdapter.pages.clear()
                aAdapter.pageTitles.clear()
                aAdapter.pages.addAll(pages)
                aAdapter.pageTitles.addAll(titles)
                aAdapter.notifyDataSetChanged()
            }

            // For a known page, the adapter is attached and the page selected only on the first
            // emission. For SERVER, the first emission either picks defaultPage locally (when
            // there is no startUrl) or asks the server.
            if (mPage != FeedFragment.FeedType.SERVER) {
                if (viewPager!!.adapter != adapter) {
                    viewPager!!.adapter = adapter
                    selectPage(mPage)
                }
            } else if (!enqueue.getAndSet(true)) {
                val startUrl = options?.feeds?.startUrl

                if (startUrl.isNullOrEmpty()) {
                    viewPager?.adapter = adapter
                    setPageType(defaultPage)
                    onPageSelected()
                } else {
                    // The test server is used only when the feeds allow it and the client is set
                    // to the test server.
                    val supportTest =
                        options.feeds?.supportTest == 1
                                && RestClient.isUseTestServer(context)

                    val url = Utils.buildTestingUrl(context, startUrl, supportTest)

                    RestClient.getClient(context)
                        .defaultFeed(url)
                        .enqueue(object : Callback<CompositionAPI.DefaultFeed> {
                            // A network failure falls back to defaultPage.
                            override fun onFailure(call: Call<CompositionAPI.DefaultFeed>, e: Throwable) {
                                applyFeedType(defaultPage)
                            }

                            override fun onResponse(
                                call: Call<CompositionAPI.DefaultFeed>,
                                response: Response<CompositionAPI.DefaultFeed>
                            ) {
                                val type: FeedFragment.FeedType
                                // When handleResponseError returns false the default is used.
                                // Otherwise the body's type is upper-cased into an enum name, so
                                // "best" becomes BEST. A missing body, a missing type or an
                                // unknown name throws; the error is recorded and defaultPage is
                                // used.
                                if (!ErrorHandler.handleResponseError(context, response)) {
                                    type = defaultPage
                                } else
                                    type = try {
                                        FeedFragment.FeedType.valueOf(response.body()!!.type!!.uppercase())
                                    } catch (t: Throwable) {
                                        AnalyticsUtils.recordCrash(context, null, t)
                                        t.printStackTrace()
                                        defaultPage
                                    }

                                applyFeedType(type)
                            }

                            // If this fragment is dead when the reply arrives, the type is only
                            // cached. A later instance for the same content id then picks it up at
                            // view creation without a request.
                            private fun applyFeedType(type: FeedFragment.FeedType) {
                                if (UtilsCommon.isDead(this@CompositionFragment)) {
                                    pageByContentId[contentId] = type
                                } else {
                                    viewPager?.adapter = adapter
                                    setPageType(type)
                                    this@CompositionFragment.onPageSelected()
                                }
                            }
                        })
                }
            }

            // The arguments can force a page selection on every options emission.
            if (CommonHelpers.isForcePageSelected(arguments))
                onPageSelected()
        })
    }

    override fun onDestroyView() {
        goProView?.visibility = View.GONE
        super.onDestroyView()
    }

    /**
     * Forwards selection to the current FeedFragment. A loaded feed shows the tags, a
     * not-yet-loaded one hides them, and a null state leaves them alone. Before the adapter is
     * attached, getCurrentFragment returns null, so only pendingRefresh is set.
     */
    override fun onPageSelected() {
        if (UtilsCommon.isDead(this)) return
        val fragment = getCurrentFragment()
        if (fragment is FeedFragment) {
            pageListener = fragment
            fragment.onPageSelected()
            fragment.mHasLoaded?.also {
                if (it) showTagsList()
                else {
                    tagsShown = false
                    updateTagsVisibility()
                    updateToolbar()
                }
            }
        } else {
            pendingRefresh = true
        }

        updateToolbar()
    }

    /**
     * Clearing pendingRefresh keeps a later showTagsList from re-selecting a page that is no
     * longer shown.
     */
    override fun onPageUnselected() {
        pendingRefresh = false
        val fragment = getCurrentFragment()
        if (fragment is FeedFragment) fragment.onPageUnselected()
    }

    override fun onResume() {
        super.onResume()
        requireActivity()
    }

    /**
     * Sticky, so a purchase posted before registration is still delivered. updateGoProButton
     * re-checks Utils.isFreeVersion.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProVersionJustBoughtEvent) {
        val options = tabOptions?.value
        if (options != null) {
            updateGoProButton(options)
        }
    }

    override fun onPageReselected() {
        if (UtilsCommon.isDead(this)) return
        val fragment = getCurrentFragment()
        if (fragment is FeedFragment) {
            fragment.onPageReselected()
        }
    }

    override fun onImageLoaded(
        holder: TypedContentAdapter.FxDocItemHolder?,
        loadId: Long,
        success: Boolean
    ) {
        if (!success) return
        if (UtilsCommon.isDead(this)) return

        requireActivity()
    }

    /**
     * Does nothing while the button is not VISIBLE or already in the requested state. One animator
     * is reused and cancelled between runs. Hiding moves the button down twice its height, so a
     * height of 56 px gives translationY 112.
     */
    fun animateGoProButton(show: Boolean) {
        val view = goProView
        if (view == null || view.visibility != View.VISIBLE) return
        if (goProVisible == show) return
        goProVisible = show

        var animator = goProAnimator
        if (animator == null) {
            animator = ViewCompat.animate(view)
            animator.setDuration(200L)
            animator.setInterpolator(interpolator)
        } else {
            animator.cancel()
        }
        goProAnimator = animator

        animator.translationY((if (!show) view.height * 2 else 0).toFloat())
        animator.start()
    }

    /**
     * Hiding slides the strip up by its own height. A running slide is cancelled before the new
     * target is set.
     */
    fun animateTags(show: Boolean) {
        val view = tagsContainer
        if (view == null) return
        if (tagsVisible == show) return
        tagsVisible = show

        var animator = tagsAnimator
        if (animator == null) {
            animator = ViewCompat.animate(view)
            animator.setDuration(200L)
            animator.setInterpolator(interpolator)
        } else {
            animator.cancel()
        }
        tagsAnimator = animator

        animator.translationY((if (show) 0 else -tagsContainer!!.height).toFloat())
        animator.start()
    }

    /**
     * pages and pageTitles are parallel lists filled by the options observer.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the shown page resumed.
     */
    class FeedAdapter(
        private val context: Context,
        manager: FragmentManager,
        private val comboId: Int?,
        private val targetPage: FeedFragment.FeedType?
    ) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        val pages = ArrayList<FeedFragment.FeedType>(3)
        val pageTitles = ArrayList<LocalizedString?>(3)

        override fun getCount(): Int {
            return pages.size
        }

        override fun getItem(position: Int): Fragment {
            // Throws when the position is not within pages. The combo id is attached only to the
            // page whose type matches targetPage.
            val type = pages.getOrNull(position)!!
            val fragment = FeedFragment.newInstance(type, null)

            comboId?.let { id ->
                if (targetPage == type)
                    Feeds.addExtraComboId(id, fragment.arguments)
            }

            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            // A missing title shows as an empty string.
            return pageTitles.getOrNull(position)?.getLocalized(context) ?: ""
        }
    }

    /**
     * Always records the type for this content id. Only while mPage is still SERVER does it adopt
     * the type and select that page; later calls just update the cache.
     */
    fun setPageType(type: FeedFragment.FeedType) {
        val contentId = arguments?.getInt("content_id", -1) ?: -1
        pageByContentId[contentId] = type

        if (mPage == FeedFragment.FeedType.SERVER) {
            mPage = type
            selectPage(type)
        }
    }

    fun selectPage(feedType: FeedFragment.FeedType?) {
        val viewPager = viewPager ?: return
        val adapter = adapter ?: return

        // Falls back to the first page when the type is not among the tabs
        val index = adapter.pages.indexOfFirst { feedType == it }.coerceAtLeast(0)
        // Jumps directly to the page without smooth scrolling.
        viewPager.setCurrentItem(index, false)

        val fetcher = AdCellFetcher.getInstance(requireContext())
        // Throws if feedType is null, even though the index has already fallen back to 0. The ad
        // fetcher follows the selected type's adapterId.
        fetcher.adapterId = feedType!!.adapterId
    }

    /**
     * Returns null until an adapter is attached. Otherwise the current item index is used as the
     * id for Utils.findSwitcherFragment.
     */
    fun getCurrentFragment(): Fragment? {
        val viewPager = viewPager
        if (viewPager?.adapter != null) {
            val id = viewPager.currentItem.toLong()
            return Utils.findSwitcherFragment(childFragmentManager, viewPager, id)
        }

        return null
    }

    /**
     * Returns null while the page is still SERVER, and when the current item lies outside pages.
     */
    fun getCurrentFeedType(): FeedFragment.FeedType? {
        if (mPage == FeedFragment.FeedType.SERVER) return null

        val adapter = adapter ?: return null
        val viewPager = viewPager ?: return null

        return adapter.pages.getOrNull(viewPager.currentItem)
    }

    /**
     * A pending selection is replayed first, so the current feed is told it is selected before the
     * tags are shown.
     */
    fun showTagsList() {
        if (pendingRefresh) {
            pendingRefresh = false
            onPageSelected()
        }

        tagsShown = true
        updateTagsVisibility()
        updateToolbar()
        val fragment = childFragmentManager.findFragmentByTag(
            TagsListFragment.TAG) as? TagsListFragment ?: return
        // Starts loading the tags once, unless a loader already exists
        if (!UtilsCommon.isDead(fragment)
            && LoaderManager.getInstance(fragment).getLoader<Any>(563432) == null
        ) {
            RetrofitLoaderManager.load(LoaderManager.getInstance(fragment), 563432, fragment)
        }
    }

    /** True while this fragment is the page its tab host shows. */
    val isTabActive: Boolean
        get() = (parentFragment as? MainTabsFragment)?.currentPageInfo?.fragment === this

    /**
     * The strip is VISIBLE only when the feed has loaded and the tags are valid.
     */
    fun updateTagsVisibility() {
        if (UtilsCommon.isDead(this)) return
        tagsContainer?.visibility =
            if (tagsShown && tagsValid.value == true) View.VISIBLE else View.GONE
    }

    /**
     * Shown only in the free version, with the button enabled (value 1), and either never shown
     * (lastShownTime 0) or dismissTime seconds past lastShownTime. For example, dismissTime 3600
     * requires 3,600,000 ms of uptime since then.
     */
    fun updateGoProButton(options: Content.Screen.Options?) {
        if (UtilsCommon.isDead(this)) return
        val button = goProView ?: return

        val ctx = requireContext()
        val goProButton = options?.goProButton
        button.visibility = if (
            Utils.isFreeVersion(ctx)
            && goProButton != null
            && goProButton.enable == 1
            && (GoProFeed.lastShownTime == 0L
                    || (goProButton.dismissTime > 0
                    && SystemClock.uptimeMillis() - GoProFeed.lastShownTime > goProButton.dismissTime * 1000))
        ) View.VISIBLE else View.GONE
    }

    /**
     * Requires a ToolbarActivity host; the cast throws otherwise.
     */
    fun updateToolbar() {
        val activity = requireActivity() as ToolbarActivity
        activity.setHelpIconVisible(false)
    }

    companion object {

        private val TAG: String = UtilsCommon.getTag("CompositionFragment")

        /**
         * Shared by the go-pro and tag-strip slide animations.
         */
        val interpolator = LinearOutSlowInInterpolator()

        /**
         * Fallback page when there is no startUrl or the server gives no usable type.
         */
        @JvmField
        val defaultPage: FeedFragment.FeedType =
            FeedFragment.FeedType.BEST
        /**
         * A class-wide map from content id to the resolved page type. It outlives fragment
         * instances, so a new instance for the same id can skip the server lookup.
         */
        val pageByContentId = HashMap<Int, FeedFragment.FeedType>()
    }
}
