/*
 * Gives activity and fragment hosts one interface for lifecycle, saved state, view models,
 * activity results, back handling, billing calls and image loading, so shared helpers can accept
 * either kind of host. UI work goes through launchWhenState. launchUi and the companion helpers
 * only fill in defaults and forward to it.
 */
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

interface ActivityOrFragment :
    LifecycleOwner,
    OnLockNextActivity,
    OnExtraTheme,
    ActivityResultCaller,
    SavedStateRegistryOwner,
    ViewModelStoreOwner,
    OnBackPressedOwner {

    /**
     * In the fragment implementation this scope belongs to the view lifecycle, so its jobs end
     * when the view is destroyed.
     */
    val lifecycleScope: LifecycleCoroutineScope

    fun getActivity(): FragmentActivity?

    fun getContext(): Context?

    fun getSupportFragmentManager(): FragmentManager

    fun getViewLifecycleOwner(): LifecycleOwner

    fun getViewLifecycleOwnerLiveData(): LiveData<LifecycleOwner>

    fun isFragmentAttached() : Boolean

    fun upgradeApp(sku: String?, placement: String?): MutableLiveData<BillingActionResult>

    fun subscribeApp(sku: String?, placement: String?, tag: String?): MutableLiveData<BillingActionResult>

    fun showPlacement(placement: String?) : Boolean

    fun isPlacementBlocked(placement: String?) : Boolean

    fun purchaseApp(sku: String?, placement: String?, tag: String?): MutableLiveData<BillingActionResult>?

    fun isActivityLocked(): Boolean

    fun requireActivity(): FragmentActivity

    fun requireContext(): Context


    /**
     * Every launchUi and post call ends here, with state and dispatchNow passed through unchanged.
     */
    fun launchWhenState(state: Lifecycle.State, dispatchNow: Boolean, block: () -> Unit)

    val viewLifecycle: Lifecycle

    val requestManager: RequestManager

    /**
     * Java-friendly form that takes a Runnable. With the defaults it waits for STARTED and does
     * not ask for immediate dispatch.
     */
    fun launchUi(state: Lifecycle.State = Lifecycle.State.STARTED, dispatchNow: Boolean = false, block: Runnable) {
        launchWhenState(state, dispatchNow) { block.run() }
    }

    /**
     * Static forms for callers that hold only an ActivityOrFragment reference, such as Java code.
     * Both end in the instance's launchWhenState.
     */
    companion object {
        /**
         * Static form of launchUi, with the same defaults.
         */
        fun launchUi(
            activityOrFragment: ActivityOrFragment,
            state: Lifecycle.State = Lifecycle.State.STARTED,
            dispatchNow: Boolean = false,
            block: Runnable
        ) = activityOrFragment.launchUi(state, dispatchNow, block)

        /**
         * Runs task on the main thread once the host is at least STARTED.
         */
        fun post(activityOrFragment: ActivityOrFragment, task: () -> Unit) =
            activityOrFragment.launchWhenState(Lifecycle.State.STARTED, false, task)
    }
}
