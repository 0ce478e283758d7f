/*
 * Declares the single call that injects the main tab activity's members.
 */
package com.norvenia.photolab.activities.maintab;

public interface MainTabActivity_GeneratedInjector {
    void injectMainTabActivity();
}
