/*
 * Adapts a Fragment to ActivityOrFragment so helpers written for hosts can run inside fragments.
 * Lifecycle, saved state, view models, result registration and context come from the fragment.
 * Billing, placements and the activity lock come from the parent BaseActivity, which is captured
 * once at construction. The coroutine scope and viewLifecycle follow the fragment's view, not the
 * fragment itself. Back handling goes to the fragment when it owns back listeners and to the
 * activity otherwise.
 */
package com.norvenia.photolab.utils.lifecycle

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.coroutineScope
import androidx.savedstate.SavedStateRegistry
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.models.BillingActionResult
import com.norvenia.photolab.utils.launchUi as launchUiInFragment
import com.norvenia.stickers.utils.UtilsCommon

class FragmentOfBaseActivity(private val fragment: Fragment) : ActivityOrFragment {

    /**
     * Construction fails unless the fragment is currently attached to a BaseActivity, because
     * fragment.activity is null when the fragment is detached. Build this wrapper only while the
     * fragment is attached.
     */
    private val activity: BaseActivity = (fragment.activity as? BaseActivity)
        ?: throw IllegalArgumentException("Activity mast have a parent BaseActivity!")

    override fun getActivity(): BaseActivity = activity
    /**
     * Declared after activity, so a wrong host throws before the lock helper starts its coroutine
     * on the fragment's lifecycle.
     */
    private val lockNextActivity = OnLockNextActivityImpl(this)

    override val lifecycle: Lifecycle
        get() = fragment.lifecycle

    override val savedStateRegistry: SavedStateRegistry
        get() = fragment.savedStateRegistry

    override val viewModelStore: ViewModelStore
        get() = fragment.viewModelStore

    /**
     * Reading this before the fragment's view exists, or after it is destroyed, fails, because the
     * view lifecycle owner is not available then.
     */
    override val lifecycleScope: LifecycleCoroutineScope
        get() = viewLifecycle.coroutineScope

    override fun tryLockNextActivity() = lockNextActivity.tryLockNextActivity()

    override fun updateLockTime() = lockNextActivity.updateLockTime()

    override fun isLockedStartNextActivity() = lockNextActivity.isLockedStartNextActivity()

    /**
     * The activity-wide lock, separate from the five-second next-activity lock kept in
     * lockNextActivity.
     */
    override fun isActivityLocked() = activity.isActivityLocked()

    override fun upgradeApp(sku: String?, placement: String?): MutableLiveData<BillingActionResult> {
        return activity.upgradeApp(sku, placement)
    }

    override fun subscribeApp(sku: String?, placement: String?, tag: String?): MutableLiveData<BillingActionResult> {
        return activity.subscribeApp(sku, placement, tag)
    }

    override fun isPlacementBlocked(placement: String?) = activity.isPlacementBlocked(placement)

    /**
     * Reports true whatever the activity does with the placement.
     */
    override fun showPlacement(placement: String?): Boolean {
        activity.showPlacement(placement)
        return true
    }

    override fun purchaseApp(sku: String?, placement: String?, tag: String?): MutableLiveData<BillingActionResult>? {
        return activity.purchaseApp(sku, placement, tag)
    }

    override fun getContext(): Context? = fragment.context

    /**
     * Returns the child manager, so fragments added through this interface nest inside the
     * fragment rather than the activity.
     */
    override fun getSupportFragmentManager(): FragmentManager = fragment.childFragmentManager

    override fun getViewLifecycleOwner(): LifecycleOwner = fragment.viewLifecycleOwner

    override fun getViewLifecycleOwnerLiveData(): LiveData<LifecycleOwner> = fragment.viewLifecycleOwnerLiveData

    override fun isFragmentAttached(): Boolean = UtilsCommon.isFragmentAttached(fragment)

    /**
     * Listeners go to the fragment when it implements OnBackPressedOwner, otherwise to the
     * activity's shared owner. Remove and setBackPressedEnabled use the same test, so each add and
     * remove pair reaches the same list.
     */
    override fun addBackPressedListener(listener: OnBackPressedListener) {
        if (fragment is OnBackPressedOwner) fragment.addBackPressedListener(listener)
        else activity.backPressedOwner.addListener(listener)
    }

    override fun removeBackPressedListener(listener: OnBackPressedListener): Boolean {
        return if (fragment is OnBackPressedOwner) fragment.removeBackPressedListener(listener)
        else activity.backPressedOwner.removeListener(listener)
    }

    override fun setBackPressedEnabled(enabled: Boolean) {
        if (fragment is OnBackPressedOwner) fragment.setBackPressedEnabled(enabled)
        else activity.setBackPressedEnabled(enabled)
    }

    /**
     * Falls back to an empty Intent when withThemeExtra returns null, so callers always get a
     * non-null intent.
     */
    override fun withExtraTheme(intent: Intent?): Intent {
        return ToolbarActivity.withThemeExtra(activity, intent) ?: Intent()
    }

    /**
     * Registration goes through the fragment itself, so the fragment's own timing rules for
     * registerForActivityResult apply.
     */
    override fun <I : Any?, O : Any?> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> = fragment.registerForActivityResult(contract, callback)

    override fun <I : Any?, O : Any?> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        registry: ActivityResultRegistry,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> = fragment.registerForActivityResult(contract, registry, callback)

    /**
     * Returns the activity cached at construction instead of asking the fragment, so it does not
     * throw after the fragment detaches.
     */
    override fun requireActivity(): FragmentActivity = activity

    override fun requireContext(): Context = fragment.requireContext()

    /**
     * The aliased extension takes the block before dispatchNow, unlike this method's order.
     */
    override fun launchWhenState(state: Lifecycle.State, dispatchNow: Boolean, block: () -> Unit) {
        fragment.launchUiInFragment(state, block, dispatchNow)
    }

    override val viewLifecycle: Lifecycle
        get() = fragment.viewLifecycleOwner.lifecycle

    /**
     * Binds image requests to the fragment, so Glide pauses and clears them with the fragment's
     * lifecycle.
     */
    override val requestManager: RequestManager
        get() = Glide.with(fragment)

}
