/*
 * Hosts a rect ad inside a bare FrameLayout fragment. The owner assigns rectAd, and optionally
 * callback, before the view is created. onViewCreated then hands the frame to the ad's showAd,
 * using the callback overload for WebViewBaseRectAd. With no ad set, the fragment removes itself
 * through the companion's remove, which finds it by TAG, releases the ad's view and commits the
 * removal.
 */
package com.norvenia.photolab.ads.rect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.commit
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

class FragmentRectAd : ToolbarFragment() {

    @JvmField
    var rectAd: RectAd? = null

    @JvmField
    var callback: WebViewBaseRectAd.Callback? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return FrameLayout(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rectAd = rectAd
        if (rectAd == null) {
            // The parent fragment is tried before the activity, so a nested instance is removed
            // through its parent's fragment manager.
            val activityOrFragment = parentFragment as? ActivityOrFragment
                ?: activity as? ActivityOrFragment
            activityOrFragment?.let { Companion.remove(it) }
            return
        }
        if (rectAd is WebViewBaseRectAd) {
            rectAd.showAd(this, view as ViewGroup, callback)
        } else {
            rectAd.showAd(this, view as ViewGroup)
        }
    }

    companion object {
        @JvmField
        val TAG = KtUtils.tagOf(FragmentRectAd::class)

        fun remove(activityOrFragment: ActivityOrFragment) {
            val fragmentManager = activityOrFragment.getSupportFragmentManager()
            val fragment = fragmentManager.findFragmentByTag(TAG) ?: return
            val adView by lazy { fragment.view as? ViewGroup }
            // The type check runs first, so the lazy view is only read for a FragmentRectAd.
            if (fragment is FragmentRectAd && adView != null) {
                fragment.rectAd?.releaseView(adView!!)
            }
            // The fragment is removed even when it is not a FragmentRectAd or has no view.
            fragmentManager.commit {
                remove(fragment)
            }
        }
    }
}
