package com.norvenia.photolab.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import com.norvenia.photolab.utils.launchUiInActivity
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

/**
 * Shares the ActivityOrFragment contract; all members are final, so every subclass gets the same
 * lifecycle-gated dispatch.
 */
public abstract class BaseKtActivity : AppCompatActivity(), ActivityOrFragment {

    final override val lifecycleScope: LifecycleCoroutineScope
        get() = this.lifecycle.coroutineScope

    /**
     * Runnable form for Java callers; the lambda form below goes through launchUiInActivity
     * instead.
     */
    final override fun runWhenState(state: Lifecycle.State, immediate: Boolean, runnable: Runnable) {
        ActivityOrFragment.launchUi(this, state, immediate, runnable)
    }

    final override fun launchWhenState(state: Lifecycle.State, immediate: Boolean, callback: () -> Unit) {
        launchUiInActivity(this, state, immediate, callback)
    }

}
