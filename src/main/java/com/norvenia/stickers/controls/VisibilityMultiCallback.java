/*
 * Extends the GIF library's MultiCallback to track, through weak references, which views currently
 * show the shared drawable as visible. The drawable counts as visible while at least one live view
 * remains in the list. Views that are garbage-collected drop out on the next update.
 */
package com.norvenia.stickers.controls;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.droidsonroids.gif.MultiCallback;

public class VisibilityMultiCallback extends MultiCallback {
    /**
     * A copy-on-write list lets updateCallbacks remove entries while it iterates over them.
     */
    public final CopyOnWriteArrayList<CallbackWeakReference> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public final void removeView(Drawable.Callback callback) {
        super.removeView(callback);
        // Removing a view also withdraws its visibility.
        updateCallbacks(callback, false);
    }

    /**
     * Records whether the drawable is visible in the given view and returns whether it is visible
     * in any live view, which is the visibility the shared drawable gets.
     */
    public final boolean resolveVisibility(Drawable.Callback view, boolean visible) {
        return updateCallbacks(view, visible);
    }

    /**
     * Prunes every cleared reference. When addNew is false it also removes the given callback;
     * when addNew is true it adds the callback. It returns whether any entry remains.
     */
    public final boolean updateCallbacks(Drawable.Callback callback, boolean addNew) {
        for (CallbackWeakReference callbackWeakReference : callbacks) {
            Drawable.Callback storedCallback = callbackWeakReference.get();
            if (storedCallback == null || (storedCallback == callback && !addNew)) {
                callbacks.remove(callbackWeakReference);
            }
        }
        if (addNew) {
            // addIfAbsent relies on the referent-based equals, so the same view is never listed
            // twice.
            callbacks.addIfAbsent(new CallbackWeakReference(callback));
        }
        return !callbacks.isEmpty();
    }

    public static final class CallbackWeakReference extends WeakReference<Drawable.Callback> {

        public CallbackWeakReference(Drawable.Callback callback) {
            super(callback);
        }

        /**
         * Two references are equal when they point to the same object. Two cleared references
         * therefore also compare equal.
         */
        @Override
        public final boolean equals(Object obj) {
            return this == obj ||
                    obj != null && CallbackWeakReference.class == obj.getClass() && get() == ((CallbackWeakReference) obj).get();

        }

        @Override
        public final int hashCode() {
            // Matches equals, but the hash drops to 0 once the referent is cleared.
            Object obj = get();
            return obj != null ? obj.hashCode() : 0;
        }
    }
}
