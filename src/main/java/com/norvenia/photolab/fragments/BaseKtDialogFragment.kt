/*
 * Base dialog fragment that satisfies ActivityOrFragment by exposing its lifecycle coroutine scope
 * and two ways to run UI work gated on a lifecycle state. launchUi defers to the interface's
 * default body, while launchWhenState hands its block to the aliased utils helper.
 */
package com.norvenia.photolab.fragments

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import com.norvenia.photolab.utils.launchUi as launchUiInFragment
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

abstract class BaseKtDialogFragment : AppCompatDialogFragment(), ActivityOrFragment {

    /**
     * Read from the fragment's own lifecycle, not from its view lifecycle owner.
     */
    override val lifecycleScope: LifecycleCoroutineScope
        get() = lifecycle.coroutineScope

    override fun launchUi(state: Lifecycle.State, dispatchNow: Boolean, block: Runnable) {
        super.launchUi(state, dispatchNow, block)
    }

    override fun launchWhenState(
        state: Lifecycle.State,
        immediate: Boolean,
        block: Function0<Unit>
    ) {
        // The import alias keeps this call from resolving to the member launchUi above; note the
        // helper takes the block before the immediate flag.
        launchUiInFragment(state, block, immediate)
    }
}
