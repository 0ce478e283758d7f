package com.norvenia.photolab.utils;

import androidx.annotation.CallSuper;

/**
 * Callbacks that hand a source object and a value to their owner.
 */
public class CallbackDispatcher {

    /**
     * A callback for a source of type T and a value of type U; subclasses override
     * {@link #callback(Object, Object)}.
     */
    public abstract static class CallbackImpl<T, U> {

        @CallSuper
        public void callback(T obj, U value) {
        }
    }
}
