/*
 * Observes lifecycle owners and, for each owner delivered, calls the processor's jsIgnoreBack with
 * the enabled flag fixed at construction. The call runs in a coroutine on that owner's lifecycle
 * scope, so it is cancelled if the owner is destroyed first.
 */
package com.norvenia.photolab.utils.web.processors;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

@SuppressWarnings("java:S110")
public final class OnBackPressedObserver implements Observer<LifecycleOwner> {

    public final OnBackPressedProcessor processor;
    public final boolean enabled;

    public OnBackPressedObserver(OnBackPressedProcessor processor, boolean enabled) {
        this.processor = processor;
        this.enabled = enabled;
    }

    @Override
    public void onChanged(LifecycleOwner owner) {
        // The lifecycle scope runs on the main dispatcher, so jsIgnoreBack is called on the main
        // thread.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(owner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> { processor.jsIgnoreBack(enabled); return Unit.INSTANCE; });
    }
}
