package com.norvenia.photolab.fragments;

/**
 * Holder that gives the web share list's result callback the fragment as outer; the callback
 * installs the loaded group adapter into outer's list.
 */
public class WebShareListResultHolder {

    public final WebShareListFragment outer;

    public WebShareListResultHolder(WebShareListFragment outer) {
        this.outer = outer;
    }
}
