package com.norvenia.photolab.fragments;

import androidx.lifecycle.DefaultLifecycleObserver;

/**
 * Base of the share list's view-lifecycle observer. It keeps the fragment as outer, so the
 * background app-list task and its result callback can reach the fragment through the observer
 * they are handed.
 */
public abstract class ShareListLifecycleObserver implements DefaultLifecycleObserver {

    public final ShareListFragment outer;

    public ShareListLifecycleObserver(ShareListFragment outer) {
        this.outer = outer;
    }
}
