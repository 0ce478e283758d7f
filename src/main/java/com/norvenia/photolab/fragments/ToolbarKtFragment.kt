/*
 * Provides ActivityOrFragment's coroutine helpers. The scope comes from the view lifecycle,
 * launchWhenState goes through the launchUi extension, and launchUi keeps the interface default.
 */
package com.norvenia.photolab.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import com.norvenia.photolab.utils.launchUi as launchUiInFragment
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

abstract class ToolbarKtFragment : Fragment(), ActivityOrFragment {

    override val lifecycleScope: LifecycleCoroutineScope
        get() = (this as ToolbarFragment).viewLifecycle.coroutineScope

    override fun launchUi(
        state: Lifecycle.State,
        dispatchNow: Boolean,
        block: Runnable
    ) {
        super.launchUi(state, dispatchNow, block)
    }

    override fun launchWhenState(
        state: Lifecycle.State,
        mainDispatcher: Boolean,
        block: () -> Unit
    ) {
        launchUiInFragment(state, block, mainDispatcher)
    }
}
