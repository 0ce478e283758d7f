/*
 * Base activity that supplies its lifecycle's coroutine scope to ActivityOrFragment and makes the
 * interface's UI-launch methods final.
 */
package com.norvenia.photolab.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import com.norvenia.photolab.utils.launchUi as launchUiInActivity
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

public abstract class BaseKtActivity : AppCompatActivity(), ActivityOrFragment {

    final override val lifecycleScope: LifecycleCoroutineScope
        get() = this.lifecycle.coroutineScope

    /**
     * Runs the ActivityOrFragment default implementation, and subclasses cannot override it.
     */
    final override fun launchUi(state: Lifecycle.State, dispatchNow: Boolean, block: Runnable) {
        super.launchUi(state, dispatchNow, block)
    }

    /**
     * Forwards to the utils launchUi extension, which is imported under another name so it does
     * not clash with the member launchUi.
     */
    final override fun launchWhenState(state: Lifecycle.State, immediate: Boolean, callback: () -> Unit) {
        launchUiInActivity(state, immediate, callback)
    }

}
