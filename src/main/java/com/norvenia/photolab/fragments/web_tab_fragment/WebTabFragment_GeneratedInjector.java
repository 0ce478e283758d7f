/*
 * Declares a single no-argument, no-result method that implementers supply for fragment injection.
 */
package com.norvenia.photolab.fragments.web_tab_fragment;

public interface WebTabFragment_GeneratedInjector {
    void injectFragment();
}
