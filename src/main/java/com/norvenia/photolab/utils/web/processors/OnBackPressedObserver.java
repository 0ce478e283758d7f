package com.norvenia.photolab.utils.web.processors;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.Observer;

/**
 * For each emitted owner, hands the processor's back-press work, with the enabled flag, to that
 * owner's lifecycle scope.
 */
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
        LifecycleOwnerKt.getLifecycleScope(owner).e(
                new OnBackPressedProcessor$onBackPressed$1$1$1(processor, enabled, null));
    }
}
