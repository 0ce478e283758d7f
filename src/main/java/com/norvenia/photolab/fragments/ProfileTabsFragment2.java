package com.norvenia.photolab.fragments;

/**
 * Holder that gives the profile tabs' popup menu dismiss callback the tabs fragment as outer.
 */
public class ProfileTabsFragment2 {

    public final ProfileTabsFragment outer;

    public ProfileTabsFragment2(ProfileTabsFragment outer) {
        this.outer = outer;
    }
}
