/*
 * Base fragment that forwards ActivityOrFragment operations to the host activity when the host is
 * a BaseActivity. These cover back-press listeners, billing calls, placements and the activity
 * lock. When the host is not a BaseActivity, the billing calls return a new LiveData passed
 * through setNotPurchased, the back-press calls do nothing and most boolean queries return false.
 * Launch throttling goes to a per-fragment OnLockNextActivityImpl. It also supplies the child
 * fragment manager, the view lifecycle and a Glide RequestManager bound to the nearest
 * PhotoChooserPagerFragment ancestor.
 */
package com.norvenia.photolab.fragments

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.models.BillingActionResult
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener
import com.norvenia.photolab.utils.lifecycle.OnLockNextActivityImpl
import com.norvenia.stickers.utils.UtilsCommon

abstract class ToolbarFragment : ToolbarKtFragment() {

    /**
     * Created together with the fragment and bound to this instance; all the lock methods below go
     * through it.
     */
    val lockNextActivity = OnLockNextActivityImpl(this)

    /**
     * Returns false when there is no BaseActivity host to remove the listener from.
     */
    override fun removeBackPressedListener(listener: OnBackPressedListener): Boolean {
        var removed = false
        val activity = activity
        if (activity is BaseActivity) {
            removed = activity.backPressedOwner.removeListener(listener)
        }
        return removed
    }

    override fun tryLockNextActivity(): Boolean {
        return lockNextActivity.tryLockNextActivity()
    }

    override fun upgradeApp(
        billingFlowId: String?,
        placement: String?
    ): MutableLiveData<BillingActionResult> {
        // The fallback covers a detached fragment, where activity is null, and any host that is
        // not a BaseActivity.
        return BaseActivity.asBaseActivity(activity)?.upgradeApp(billingFlowId, placement)
            ?: BillingActionResult.setNotPurchased(MutableLiveData())
    }

    override fun withExtraTheme(intent: Intent?): Intent {
        // Never returns null: it gives an empty Intent when withThemeExtra yields null.
        return ToolbarActivity.withThemeExtra(activity, intent) ?: Intent()
    }

    override fun isFragmentAttached(): Boolean {
        return UtilsCommon.isDestroyed(this)
    }

    override fun addBackPressedListener(listener: OnBackPressedListener) {
        val activity = activity
        if (activity is BaseActivity) {
            activity.backPressedOwner.addListener(listener)
        }
    }

    override fun updateLockTime() {
        lockNextActivity.updateLockTime()
    }

    override fun setBackPressedEnabled(enabled: Boolean) {
        val activity = activity
        if (activity is BaseActivity) {
            activity.setBackPressedEnabled(enabled)
        }
    }

    override fun subscribeApp(
        subscriptionProductId: String?,
        basePlanId: String?,
        placement: String?
    ): MutableLiveData<BillingActionResult> {
        return BaseActivity.asBaseActivity(activity)?.subscribeApp(subscriptionProductId, basePlanId, placement)
            ?: BillingActionResult.setNotPurchased(MutableLiveData())
    }

    override fun isPlacementBlocked(placement: String?): Boolean {
        return BaseActivity.asBaseActivity(activity)?.isPlacementBlocked(placement) ?: false
    }

    /**
     * The result is true whenever the host is a BaseActivity, whatever its showPlacement did, and
     * false otherwise.
     */
    override fun showPlacement(placement: String?): Boolean {
        var blocked = false
        BaseActivity.asBaseActivity(activity)?.let {
            it.showPlacement(placement)
            blocked = true
        }
        return blocked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @Deprecated("Deprecated in Java")
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsMenuClosed(menu: Menu) {
        super.onOptionsMenuClosed(menu)
    }

    @Deprecated("Deprecated in Java")
    override fun onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Puts a boolean flag into every saved-state bundle before the superclass writes its own
        // state.
        outState.putBoolean("evernote_stub_key", true)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun purchaseApp(billingFlowId: String?, placement: String?, skuId: String?): MutableLiveData<BillingActionResult> {
        return BaseActivity.asBaseActivity(activity)?.purchaseApp(billingFlowId, placement, skuId)
            ?: BillingActionResult.setNotPurchased(MutableLiveData())
    }

    override fun isLockedStartNextActivity(): Boolean {
        return lockNextActivity.isLockedStartNextActivity()
    }

    @Deprecated("Deprecated in Java")
    override fun setHasOptionsMenu(hasMenu: Boolean) {
        super.setHasOptionsMenu(hasMenu)
    }

    @Deprecated("Deprecated in Java")
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
    }

    override val viewLifecycle: Lifecycle
        // viewLifecycleOwner throws when the fragment has no view, so read this only between
        // onCreateView and onDestroyView.
        get() = viewLifecycleOwner.lifecycle

    /**
     * The child manager, so fragments added through ActivityOrFragment are nested in this
     * fragment.
     */
    override fun getSupportFragmentManager(): FragmentManager = childFragmentManager

    override val requestManager: RequestManager
        get() {
            // Walks up the parentFragment chain. For example, a fragment nested at any depth under
            // a PhotoChooserPagerFragment gets Glide bound to that ancestor, and with no such
            // ancestor Glide is bound to this fragment.
            var fragment: Fragment? = this
            while (fragment != null) {
                if (fragment is PhotoChooserPagerFragment) return Glide.with(fragment)
                fragment = fragment.parentFragment
            }
            return Glide.with(this)
        }

    override fun isActivityLocked(): Boolean {
        // Returns false when the host is not a BaseActivity.
        return BaseActivity.asBaseActivity(activity)?.isActivityLocked() ?: false
    }
}
