package com.norvenia.photolab.models;

import androidx.annotation.NonNull;

/**
 * A full-width row of scrolling native ads in a content list.
 */
public class AdScrollModel extends AdModel {

    private static final String TYPE = "ads_scroll";

    public AdScrollModel(long id, @NonNull AdSource adSource) {
        super(id, TYPE, adSource);
    }
}
