package com.norvenia.photolab.utils.lifecycle

import android.content.Context
import androidx.activity.result.ActivityResultCaller
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import com.bumptech.glide.RequestManager
import com.norvenia.photolab.models.BillingActionResult

/**
 * Common surface for an activity or a fragment, so lifecycle, result, saved-state and back-press
 * helpers can take either one.
 */
interface ActivityOrFragment :
    LifecycleOwner,
    OnLockNextActivity,
    OnExtraTheme,
    ActivityResultCaller,
    SavedStateRegistryOwner,
    ViewModelStoreOwner,
    OnBackPressedOwner {

    /**
     * In the fragment wrapper this scope and viewLifecycle follow the fragment's view lifecycle,
     * so they are valid only while its view exists.
     */
    val lifecycleScope: LifecycleCoroutineScope

    val activity: FragmentActivity?

    val context: Context?

    fun getSupportFragmentManager(): FragmentManager

    val viewLifecycleOwner: LifecycleOwner

    val viewLifecycleOwnerLiveData: LiveData<LifecycleOwner>

    fun isFragmentAttached() : Boolean

    fun upgradeApp2(sku: String?, placement: String?): MutableLiveData<BillingActionResult>

    fun subscribeApp2(sku: String?, placement: String?, tag: String?): MutableLiveData<BillingActionResult>

    fun showPlacement(placement: String?) : Boolean

    fun isPlacementBlocked(placement: String?) : Boolean

    fun purchaseApp(sku: String?, placement: String?, tag: String?): MutableLiveData<BillingActionResult>?

    fun isActivityLocked(): Boolean

    fun requireActivity(): FragmentActivity

    fun requireContext(): Context


    fun launchWhenState(state: Lifecycle.State, dispatchNow: Boolean, block: () -> Unit)

    val viewLifecycle: Lifecycle

    val requestManager: RequestManager

    /**
     * Defaults: wait for STARTED and do not dispatch immediately; the Runnable runs through
     * launchWhenState.
     */
    fun launchUi(state: Lifecycle.State = Lifecycle.State.STARTED, dispatchNow: Boolean = false, block: Runnable) {
        launchWhenState(state, dispatchNow) { block.run() }
    }
}
