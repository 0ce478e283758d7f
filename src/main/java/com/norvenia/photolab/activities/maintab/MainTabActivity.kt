/*
 * Shows a single tab screen. onCreate asks getTab for the tab, and every tab it delivers goes to
 * applyTab. The default getTab observes a MainTabLiveData held in MainTabViewModel, keyed by the
 * intent's tab_id. applyTab registers the tab in TabInfo, sets up the toolbar, title and theme
 * from the tab type, and fills content_frame once. Subclasses change the tab source and fragment
 * by overriding getTab and createFragment.
 */
package com.norvenia.photolab.activities.maintab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.informe.barbify.R
import com.norvenia.photolab.activities.MainBaseActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.models.config.Feeds
import com.norvenia.photolab.utils.analytics.data.TabInfo
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
open class MainTabActivity : Hilt_MainTabActivity() {

    companion object {
        const val DEFAULT_TAB_ID: Int = 0

        /**
         * Targets MainTabActivityPortrait, not this class; FLAG_ACTIVITY_CLEAR_TOP closes
         * activities above an already running instance in the task.
         */
        fun createIntent(
            context: Context,
            tabId: Int,
            sideMenuId: Int?,
            feedType: FeedFragment.FeedType?
        ): Intent {
            val intent: Intent = Intent(context, MainTabActivityPortrait::class.java)
            intent.putExtra("tab_id", tabId)
            intent.putExtra("side_menu_id", sideMenuId)
            MainBaseActivity.putFeedType(intent, feedType)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }
    }

    /**
     * Null until the first applyTab; its id tells a new tab apart from a repeated emission of the
     * same tab.
     */
    @JvmField var currentTab: Tab? = null

    final override val contentContainerLayout: Int
        get() = R.layout.main_tab_content_container

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyContentBackground()
        // applyTab may run now or later, and more than once, depending on when the tab source
        // delivers.
        getTab(this::applyTab)
    }

    final override fun updateTitle() {
        showIconButton(R.drawable.stckr_ic_close)
        findViewById<View>(R.id.app_bar_layout)?.elevation = 0f
    }

    final override fun getCurrentTab(): Tab? {
        return currentTab
    }

    open fun createFragment(tab: Tab): Fragment? {
        return tab.getTabFragment(this)
    }

    open fun getTab(callback: (Tab) -> Unit) {
        if (!intent.hasExtra("tab_id")) {
            finish()
            return
        }

        // The -1 default is never used, because hasExtra above guarantees the key.
        val tabId = intent.getIntExtra("tab_id", -1)
        val vm by viewModels<MainTabViewModel>()
        // The view model outlives configuration changes, so the LiveData is reused when its tabId
        // matches. A stored tabId of 3 with an intent tab_id of 5 creates a new one.
        if (vm.liveData?.tabId != tabId) vm.liveData = MainTabLiveData(vm.getApplication(), tabId)
        vm.liveData!!.observe(this) { tab ->
            tab ?: finish()
            tab?.let(callback)
        }
    }

    private fun applyTab(tab: Tab) {
        // On a new tab id, the previous id is removed from TabInfo. On the very first tab, one
        // observer is added instead, which registers and removes whichever tab is current at
        // create and destroy.
        if (currentTab == null || currentTab!!.id != tab.id) {
            if (currentTab != null) {
                TabInfo.removeCurrentTab(currentTab!!.id)
            } else {
                lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onCreate(owner: LifecycleOwner) {
                        currentTab?.let {
                            TabInfo.setCurrentTab(it.id, it.legacyId ?: "")
                        }
                    }

                    override fun onDestroy(owner: LifecycleOwner) {
                        currentTab?.let {
                            TabInfo.removeCurrentTab(it.id)
                        }
                    }
                })
            }
            currentTab = tab
            // When the observer is added it is brought up to the current state while currentTab is
            // still null, so this call does the registration if CREATED is already reached. Before
            // that, the observer's onCreate registers the tab.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                TabInfo.setCurrentTab(currentTab!!.id, currentTab!!.legacyId ?: "")
            }
        }
        val toolbarVisible = Tab.isToolbarVisible(tab.type)
        // Hide-on-scroll applies only when the toolbar is visible.
        val hideOnScroll = toolbarVisible && Tab.hideOnScroll(tab.type)
        setToolbarScrollable(toolbarVisible, hideOnScroll)

        // Type 11 with a stored token uses the profile name as title, plus the picture unless
        // isNewProfile. Type 21 uses a fixed string, and any other type uses the tab title or "".
        if (tab.type == 11 && UserToken.hasToken(this)) {
            setTitleText(0, Profile.getUserName(this))
            if (!ToolbarActivity.isNewProfile(this)) {
                loadUserPic(Profile.getProfilePicture(this))
            }
        } else {
            if (tab.type == 21) {
                setTitleRes(R.string.similar_tab_title)
            } else {
                val title = tab.getTitle(this)
                setTitleText(0, title ?: "")
            }
            clearTitleIcon()
        }

        applyTheme(tab.theme)

        val fm = supportFragmentManager
        // A fragment is only created when content_frame is empty. Repeated emissions or a fragment
        // restored after recreation are kept, and only the toolbar, title and theme are reapplied.
        var fragment = fm.findFragmentById(R.id.content_frame)
        if (fragment == null) {
            fragment = createFragment(tab)
            if (fragment != null) {
                // Arguments set by createFragment are kept; combo extras are added only when
                // comboId is set, with a null feed id if feedType is null.
                val arguments = fragment.arguments ?: Bundle()
                val comboId = comboId
                if (comboId != null) {
                    val feedId = feedType?.toString()
                    Feeds.addExtraComboId(comboId, arguments)
                    Feeds.addExtraComboFeedId(feedId, arguments)
                }

                arguments.putBoolean("extra_force_page_selected", true)
                fragment.arguments = arguments
                val ft = fm.beginTransaction()
                ft.replace(R.id.content_frame, fragment, null)
                ft.commit()
            }
        }
        updateMenu()
    }
}
