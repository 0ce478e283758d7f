/*
 * Declares the single injection call for MainActivity, injectMainActivity, which takes no
 * arguments.
 */
package com.norvenia.photolab.activities;

public interface MainActivity_GeneratedInjector {
    void injectMainActivity();
}
