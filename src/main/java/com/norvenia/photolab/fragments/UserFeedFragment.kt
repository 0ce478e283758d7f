/*
 * Shows a user's profile content inside UserProfileActivity. When community effects are on, it
 * shows two pager tabs: the combos feed and the effects list. Otherwise it shows a single feed
 * page. onViewCreated reads the arguments, decides whether the profile is the signed-in user's
 * own, sets up the activity's toolbar menu, and then wires the ViewPager to either the TabLayout
 * with its arrow or the mode radio group. The child pages report their item counts through
 * onFeedChanged and onCountChanged, and trackPendingTab logs a tab-selection event only once that
 * tab's count is known. setFeedMode switches between all and exclusive feeds, and
 * refreshSelfProfile refetches the own user record on its own.
 */
package com.norvenia.photolab.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evernote.android.state.State
import com.google.android.material.tabs.TabLayout
import com.informe.barbify.R
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.UserProfileActivity
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.controls.TabWithArrow
import com.norvenia.photolab.db.BlockUserClickListener
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserFeedFragment : ToolbarFragment(),
    FeedFragment.FeedChangedListener,
    UserEffectsFragment.UserEffectsChangedListener {

    /**
     * User whose profile is shown, read from Intent.EXTRA_UID. For another user's profile the
     * adapters require it to be at least 1.
     */
    var userId = 0
    var title: String? = null
    var profilePicUrl: String? = null
    var shareUrl: String? = null
    var socialItem: CompositionAPI.SocialItem? = null
    /**
     * Picks the layout in onViewCreated: true gives the two-page TabsAdapter, false the one-page
     * StubAdapter.
     */
    var communityEffects: Boolean = false
    /**
     * True when userId equals the stored own id or the force_me argument is set. It selects the ME
     * page types and the me_profile menu.
     */
    var isMe: Boolean = false
    var viewPager: ViewPager? = null
    var pagerAdapter: FragmentPagerAdapter? = null
    var tabLayout: TabLayout? = null
    /**
     * Whether the all/exclusive choice is offered. onFeedChanged switches it for USER feeds, and
     * updateTabsUi reads it to show the arrow or the radio group.
     */
    @State
    var mFeedModeEnabled = false
    /**
     * Last page seen by onPageSelected, so selecting the same position again logs nothing. It
     * starts at 0, so the first page shown is not logged from there.
     */
    @State
    var mLastTabPosition = 0
    /**
     * Tab waiting to be logged, or null when none is pending. It stays set until trackPendingTab
     * finds a count for that tab.
     */
    @State
    var mTrackTabPosition: Int? = null
    var tabWithArrow: TabWithArrow? = null
    var radioGroup: RadioGroup? = null
    @State
    var mFeedMode = FeedFragment.FeedMode.ALL

    /**
     * Item counts keyed by page position: 0 is the feed and 1 is effects. A missing or null entry
     * means the count is unknown, which makes trackPendingTab wait.
     */
    val tabCounts = HashMap<Int, Int?>(3)

    /**
     * Builds page 0 as a FeedFragment and page 1 as a UserEffectsFragment. Each page is set up
     * either for the own profile or for userId. StubAdapter narrows this to the feed page alone.
     */
    open class TabsAdapter(
        h: UserProfileActivity,
        manager: FragmentManager,
        val isMe: Boolean,
        val userId: Int
    ) : FragmentPagerAdapter(manager, 0) {

        val context: Context = h

        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            return context.getString(if (position == 0) R.string.mixes_combos else R.string.mixes_temlates)
        }

        // Any position other than 1 yields the feed page. For another user, both branches throw
        // IllegalArgumentException when userId is below 1, for example when EXTRA_UID was absent
        // and read as 0.
        override fun getItem(position: Int): Fragment {
            if (position == 1) {
                val fragment: Fragment
                if (isMe) {
                    val type = UserEffectsFragment.Type.ME
                    if (type == UserEffectsFragment.Type.USER) throw IllegalArgumentException("feedType")
                    fragment = UserEffectsFragment()
                    val args = Bundle()
                    type.saveState(args)
                    // The own effects page is given uid 0 instead of the real id, since the ME
                    // type selects the user.
                    args.putInt(Intent.EXTRA_UID, 0)
                    fragment.setArguments(args)
                } else {
                    if (userId < 1) throw IllegalArgumentException("userId")
                    fragment = UserEffectsFragment()
                    val args = Bundle()
                    UserEffectsFragment.Type.USER.saveState(args)
                    args.putInt(Intent.EXTRA_UID, userId)
                    fragment.setArguments(args)
                }
                return fragment
            } else {
                val fragment: Fragment
                if (isMe) {
                    fragment = FeedFragment.newInstance(FeedFragment.FeedType.ME, null)
                } else {
                    if (userId < 1) throw IllegalArgumentException("userId")
                    fragment = FeedFragment()
                    val args = Bundle()
                    FeedFragment.FeedType.USER.saveState(args)
                    // Stores a null mode under FeedMode.EXTRA, matching the null mode that
                    // newInstance receives for the own feed.
                    args.putParcelable(FeedFragment.FeedMode.EXTRA, null)
                    args.putInt(Intent.EXTRA_UID, userId)
                    fragment.setArguments(args)
                }
                return fragment
            }
        }
    }

    /**
     * One-page adapter used when communityEffects is false. Its single page is the inherited feed
     * page from TabsAdapter.getItem(0).
     */
    open class StubAdapter(
        h: UserProfileActivity,
        manager: FragmentManager,
        isMe: Boolean,
        userId: Int
    ) : TabsAdapter(h, manager, isMe, userId) {

        override fun getCount(): Int {
            return 1
        }

        // Fixed item id for the single feed page
        override fun getItemId(position: Int): Long {
            // setFeedMode finds the live feed through getItemId(0). With this adapter the lookup
            // uses this constant, while TabsAdapter keeps the default id, which is the position.
            return 100001L
        }
    }

    /**
     * Receives the feed's type and item count, stores the count for tab 0 and flushes a pending
     * log. For a USER feed, feed mode becomes enabled exactly when the count is positive, but not
     * while EXCLUSIVE is selected. So an empty exclusive feed keeps the selector visible. Example:
     * a USER feed reporting 0 items in ALL mode sets the flag false and hides the arrow or radio
     * group.
     */
    override fun onFeedChanged(type: FeedFragment.FeedType, i: Int) {
        if (UtilsCommon.isFragmentInvalid(this)) return
        tabCounts.set(0, i)
        trackPendingTab()
        val hasVisibleFeed = i > 0
        if (type === FeedFragment.FeedType.USER && hasVisibleFeed != mFeedModeEnabled && mFeedMode != FeedFragment.FeedMode.EXCLUSIVE) {
            mFeedModeEnabled = hasVisibleFeed
            updateTabsUi()
        }
    }

    /**
     * Stores the effects page's count for tab 1 and logs that tab if it was waiting for it.
     */
    override fun onCountChanged(i: Int) {
        if (UtilsCommon.isFragmentInvalid(this)) return
        tabCounts.set(1, i)
        trackPendingTab()
    }

    /**
     * In tab mode, where arrow, pager and tab layout all exist, the arrow marks the current page
     * only when feed mode is enabled and is passed -1 otherwise. Tab 0's title is also reset. In
     * every other case only the radio group, if set, is updated: it is visible while feed mode is
     * enabled and checked on the button of the current mode.
     */
    fun updateTabsUi() {
        val tabWithArrow = this.tabWithArrow
        val viewPager = this.viewPager
        val tabLayout = this.tabLayout
        if (tabWithArrow != null && viewPager != null && tabLayout != null) {
            tabWithArrow.selectTab(if (this.mFeedModeEnabled) viewPager.getCurrentItem() else -1, true)
            val tab = tabLayout.getTabAt(0)
            tab?.setText(R.string.mixes_combos)

        } else {
            val radioGroup = this.radioGroup
            if (radioGroup != null) {
                radioGroup.setVisibility(if (this.mFeedModeEnabled) View.VISIBLE else View.GONE)
                radioGroup.check(if (this.mFeedMode === FeedFragment.FeedMode.EXCLUSIVE) R.id.radioExclusive else R.id.radioAll)
            }
        }
    }

    fun trackPendingTab() {
        val pos = this.mTrackTabPosition
        if (pos == null) return
        // A tab whose count has not arrived returns here, keeping the tab pending. The next count
        // callback for it retries the log.
        val tabCount = tabCounts[pos] ?: return
        val context = getContext()

        // For the own profile the logged id comes from Profile, because with force_me userId need
        // not be the stored own id.
        val userId = if (isMe)
            Profile.getUserId(context)
        else
            this.userId
        // Only the feed tab carries a mode; the effects tab logs null.
        val mode = if (pos == 0) this.mFeedMode else null
        AnalyticsEvent.logProfileTabSelected(
            context,
            if (pos == 0) AnalyticsEvent.ProfileTab.FEED else AnalyticsEvent.ProfileTab.EFFECT,
            isMe, userId, tabCount, mode
        )

        // Clearing the pending tab ensures each selection produces at most one event.
        this.mTrackTabPosition = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_feed_user, container, false)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires arguments and a UserProfileActivity host. The !! and the cast throw otherwise.
        val args = arguments!!
        this.userId = args.getInt(Intent.EXTRA_UID)
        this.title = args.getString(Intent.EXTRA_TITLE)
        this.profilePicUrl = args.getString("user_profile_pic")
        this.shareUrl = args.getString("share_url")
        this.socialItem = args.getParcelable("user_social_item")
        this.communityEffects = args.getBoolean("community_effects")

        val context = getContext()

        val activity = getActivity() as UserProfileActivity
        this.isMe = this.userId == Profile.getUserId(activity) || args.getBoolean("force_me")

        activity.setTitleText(0, this.title)
        val newProfileEnabled = activity.isNewProfileEnabled
        // The profile picture is loaded here only in the old profile layout.
        if (!newProfileEnabled) {
            activity.loadUserPic(this.profilePicUrl)
        }

        activity.inflateToolbarMenu(if (isMe) R.menu.me_profile else R.menu.user_profile)

        // The Instagram item is shown only for another user whose social item is of type IG. Share
        // is hidden when Settings does not allow comments.
        activity.toolbarMenu?.let { menu ->
            if (!isMe) {
                menu.findItem(R.id.instagram_profile)?.let { igItem ->
                    if (this.socialItem?.type == CompositionAPI.SocialItem.Type.IG) {
                        igItem.isVisible = true
                    }
                }
            }

            if (!Settings.isAllowComments(requireContext())) {
                menu.findItem(R.id.menu_share)?.let { it.isVisible = false }
            }
        }

        // Handles the activity's toolbar items. Every path returns false, including after an
        // action runs.
        activity.setToolbarMenuListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (UtilsCommon.isFragmentInvalid(this@UserFeedFragment)) return false
                val ctx = this@UserFeedFragment.context
                if (item.itemId == R.id.menu_share) {
                    ShareBottomSheetDialogFragment.show(this@UserFeedFragment.childFragmentManager, this@UserFeedFragment.shareUrl, null, null)
                } else if (item.itemId == R.id.log_out) {
                    // Logging out clears the client session, then restarts MainActivity with
                    // CLEAR_TOP and finishes this activity.
                    RestClient.logout(ctx)
                    val act = this@UserFeedFragment.requireActivity()
                    val logOutIntent = MainActivity.createIntent(act)
                    logOutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    act.startActivity(logOutIntent)
                    act.finish()
                } else if (item.itemId == R.id.block_user) {
                    val act = this@UserFeedFragment.requireActivity()
                    val userIdToBlock = this@UserFeedFragment.userId
                    AskDialogFragment.show(act, AskDialogFragment.Type.BLOCK_USER, BlockUserClickListener(act, userIdToBlock, null))
                } else if (item.itemId == R.id.abuse) {
                    val client = RestClient.getClient(ctx)
                    // Reports the user with a fixed reason text. Each result shows a toast only
                    // while the fragment is still valid.
                    client.abuseUser(this@UserFeedFragment.userId.toLong(), "I just don't like it").enqueue(object : Callback<Void> {
                        override fun onFailure(call: Call<Void?>, e1: Throwable) {
                            if (UtilsCommon.isFragmentInvalid(this@UserFeedFragment)) return
                            ErrorHandler.showError(ctx, e1)
                        }

                        override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                            if (UtilsCommon.isFragmentInvalid(this@UserFeedFragment)) return
                            if (response.isSuccessful) {
                                Utils.showToast(ctx, R.string.mixes_report_sent, ToastType.MESSAGE)
                            } else {
                                Utils.showToast(ctx, R.string.mixes_error_sending_report, ToastType.ERROR)
                            }
                        }
                    })
                } else if (item.itemId == R.id.instagram_profile) {
                    val socItem = this@UserFeedFragment.socialItem
                    if (socItem != null) {
                        val userName = socItem.username
                        var intent: Intent
                        // Tries the Instagram app first. When no activity handles the
                        // package-bound intent, the thrown exception leads to the catch block,
                        // which opens the plain profile address instead.
                        try {
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/$userName"))
                            intent.setPackage("com.instagram.android")
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            if (!Utils.hasActivityFor(ctx, intent)) throw IllegalArgumentException()
                        } catch (e: Exception) {
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/$userName"))
                        }
                        this@UserFeedFragment.startActivity(intent)
                    }
                }
                return false
            }
        })

        this.viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        // Tab mode: the pager is bound to the activity's TabLayout, which is made visible, and
        // this view's shadow is hidden.
        if (this.communityEffects) {
            this.pagerAdapter = TabsAdapter(activity, childFragmentManager, isMe, userId)
            this.tabLayout = activity.tabLayout
            // The arrow helper exists only with the new profile. Without it, updateTabsUi falls to
            // its radio-group branch, which does nothing here because radioGroup is set only in
            // the one-page branch.
            this.tabWithArrow = if (newProfileEnabled) TabWithArrow(tabLayout, if (!newProfileEnabled) -1 else null) else null
            this.tabLayout!!.setupWithViewPager(this.viewPager)
            this.viewPager!!.setAdapter(this.pagerAdapter)
            this.tabLayout!!.setVisibility(View.VISIBLE)
            this.viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                // A change to a new page marks that page pending and tries to log it at once,
                // using its count if already known.
                override fun onPageSelected(position: Int) {
                    if (!UtilsCommon.isFragmentInvalid(this@UserFeedFragment) && this@UserFeedFragment.mLastTabPosition != position) {
                        this@UserFeedFragment.mLastTabPosition = position
                        this@UserFeedFragment.mTrackTabPosition = position
                        this@UserFeedFragment.trackPendingTab()
                    }
                }

            })
            this.tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (UtilsCommon.isFragmentInvalid(this@UserFeedFragment)) return
                    if (this@UserFeedFragment.tabWithArrow != null)
                        this@UserFeedFragment.tabWithArrow?.selectTab(if (this@UserFeedFragment.mFeedModeEnabled) tab.getPosition() else -1, true)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                // Reselecting the feed tab in the new profile while feed mode is enabled opens a
                // popup anchored on the tab's custom view. The popup lists both modes, with the
                // current one wrapped in a coloured font tag.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    if (UtilsCommon.isFragmentInvalid(this@UserFeedFragment)) return
                    if (newProfileEnabled && tab.getPosition() == 0 && this@UserFeedFragment.mFeedModeEnabled) {
                        val customView = tab.getCustomView()
                        if (customView == null) return
                        val popup = PopupMenu(context!!, customView)
                        val menu = popup.menu
                        var allTitle: CharSequence = context.getString(R.string.profile_all_combos)
                        var originalTitle: CharSequence = context.getString(R.string.profile_original_combos)
                        val exclusive = FeedFragment.FeedMode.EXCLUSIVE
                        // Highlight the currently selected mode
                        val selectedStr = CompatibilityHelper.fromHtml(String.format(Locale.US, "<font color='#05b0ff'>%s</font>", if (this@UserFeedFragment.mFeedMode === exclusive) originalTitle else allTitle))
                        if (this@UserFeedFragment.mFeedMode === exclusive) {
                            originalTitle = selectedStr
                        } else {
                            allTitle = selectedStr
                        }
                        // Item ids are FeedMode ordinals, which FeedMode.create turns back into a
                        // mode when one is picked.
                        menu.add(0, FeedFragment.FeedMode.ALL.ordinal, 0, allTitle)
                        menu.add(0, exclusive.ordinal, 0, originalTitle)
                        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                if (UtilsCommon.isFragmentInvalid(this@UserFeedFragment)) return false
                                val mode = FeedFragment.FeedMode.create(item.itemId)
                                setFeedMode(this@UserFeedFragment, mode)
                                return true
                            }

                        })
                        popup.show()
                    }
                }
            })

            if (tabWithArrow != null) {
                tabWithArrow?.initTabs()
            }
            // Applies the restored mFeedModeEnabled and mFeedMode to the newly built tabs.
            this.updateTabsUi()

            view.findViewById<View>(R.id.shadow).setVisibility(View.GONE)

        } else {
            if (newProfileEnabled) {
                // The radio group belongs to the activity. A checked change calls setFeedMode,
                // which ignores a mode that is already current, so checking it from updateTabsUi
                // does not loop.
                this.radioGroup = activity.modeRadioGroup
                this.radioGroup!!.setOnCheckedChangeListener(
                    object : RadioGroup.OnCheckedChangeListener {
                        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                            if (UtilsCommon.isFragmentInvalid(this@UserFeedFragment)) return
                            setFeedMode(this@UserFeedFragment, if (checkedId == R.id.radioExclusive) FeedFragment.FeedMode.EXCLUSIVE else FeedFragment.FeedMode.ALL)
                        }
                    }
                )
            }
            this.pagerAdapter = StubAdapter(activity, childFragmentManager, isMe, userId)
            this.viewPager!!.setAdapter(this.pagerAdapter)
        }
    }

    companion object {

        @JvmField
        val TAG = UtilsCommon.createTag("UserFeedFragment")

        @JvmStatic
        fun setFeedMode(fragment: UserFeedFragment, mode: FeedFragment.FeedMode) {
            if (mode == fragment.mFeedMode) return
            val viewPager = fragment.viewPager
            val pagerAdapter = fragment.pagerAdapter
            if (viewPager == null || pagerAdapter == null) return
            fragment.mTrackTabPosition = 0
            fragment.tabCounts.set(0, null)
            fragment.trackPendingTab()
            fragment.mFeedMode = mode
            // Finds the existing page-0 fragment by the adapter's item id for position 0, not by
            // creating a new item.
            val feedStub = Utils.findSwitcherFragment(
                fragment.childFragmentManager,
                viewPager,
                pagerAdapter.getItemId(0)
            )
            if (feedStub is FeedFragment) {
                feedStub.setFeedMode(fragment.mFeedMode)
            }
            fragment.updateTabsUi()
        }

        @JvmStatic
        fun refreshSelfProfile(activity: FragmentActivity) {
            // Without a stored token, or when Profile reports a valid version, no request is made.
            if (!UserToken.hasToken(activity)) {
                return
            }

            if (Profile.isValidVersion(activity)) {
                return
            }

            RestClient.getClient(activity.applicationContext).me().enqueue(object : Callback<CompositionAPI.UserResult> {
                override fun onFailure(call: Call<CompositionAPI.UserResult>, e: Throwable) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call<CompositionAPI.UserResult>, response: Response<CompositionAPI.UserResult>) {
                    // A response arriving after the activity is gone is dropped. Failures are only
                    // printed.
                    if (UtilsCommon.isActivityInvalid(activity)) return

                    if (response.isSuccessful) {
                        val result = response.body()
                        if (result == null) {
                            Utils.showToastText(activity, "Empty me UserResult", ToastType.ERROR)
                            return
                        }
                        // On success the social provider and the cached self user are updated from
                        // the body. The migrate dialog is then offered only when
                        // checkedThisSession is true. An empty body shows an error toast and
                        // stores nothing.
                        UserToken.correctSocialProvider(activity, result.user)
                        Profile.setSelfUser(
                            activity,
                            result.user,
                            true
                        )
                        if (FbMigrateDialogFragment.checkedThisSession) {
                            FbMigrateDialogFragment.showMigrateDialogIfNeeded(activity)
                        }
                    }
                }
            })
        }
    }
}
