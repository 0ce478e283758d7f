/*
 * Interface the fragment component is cast to for one-time injection.
 */
package com.norvenia.photolab.fragments.result_progress;

public interface ResultProgressFragment_GeneratedInjector {
    void injectFragment();
}
