package com.norvenia.photolab.fragments;

/**
 * Holder that gives the profile tabs' popup menu dismiss callback the tabs fragment as outer.
 */
public class ProfileTabsMenuDismissHolder {

    public final ProfileTabsFragment outer;

    public ProfileTabsMenuDismissHolder(ProfileTabsFragment outer) {
        this.outer = outer;
    }
}
