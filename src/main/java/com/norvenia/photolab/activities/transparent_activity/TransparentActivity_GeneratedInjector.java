/*
 * Declares the single call that injects the transparent activity's members.
 */
package com.norvenia.photolab.activities.transparent_activity;

public interface TransparentActivity_GeneratedInjector {
    void injectTransparentActivity();
}
