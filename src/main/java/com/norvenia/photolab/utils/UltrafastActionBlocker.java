/*
 * Allows an action only when blocked is false and more than 300 ms have passed since the last
 * allowed one; a refused call leaves the timer unchanged.
 */
package com.norvenia.photolab.utils;

public class UltrafastActionBlocker {

    public long lastActionTime;
    public boolean blocked;

    public final boolean isAllowed() {
        if (blocked) {
            return false;
        }

        final long cur = System.currentTimeMillis();
        if (cur - lastActionTime > 300) {
            lastActionTime = cur;
            return true;
        }

        return false;
    }
}
