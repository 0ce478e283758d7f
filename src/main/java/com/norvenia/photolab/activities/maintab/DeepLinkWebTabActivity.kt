/*
 * Opens a web tab described entirely by intent extras. getTab passes the parcelable tab extra
 * straight to the callback, synchronously during onCreate. createFragment builds a WebTabFragment
 * carrying that tab and the tab_url extra. Each method finishes the activity when its extra is
 * absent.
 */
package com.norvenia.photolab.activities.maintab

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment
import com.norvenia.photolab.models.Tab

open class DeepLinkWebTabActivity : MainTabActivity() {

    companion object {
        const val DEFAULT_TAB_ID: Int = 0
    }

    final override fun createFragment(tab: Tab): Fragment? {
        // Returning null makes applyTab skip the fragment transaction while the activity finishes.
        if (!intent.hasExtra("tab_url")) {
            finish()
            return null
        }

        val arguments = Bundle()
        arguments.putParcelable("tab", tab)
        arguments.putString("tab_url", intent.getStringExtra("tab_url")!!)
        val fragment = WebTabFragment()
        fragment.arguments = arguments
        return fragment
    }

    final override fun getTab(callback: (Tab) -> Unit) {
        if (!intent.hasExtra("tab")) {
            finish()
            return
        }

        val tab = intent.getParcelableExtra<Tab>("tab")!!
        callback(tab)
    }
}
