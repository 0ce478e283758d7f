package com.norvenia.photolab.models;

/**
 * A full-width row of scrolling native ads in a content list.
 */
public class AdScrollModel extends AdModel {

    private static final String TYPE = "ads_scroll";

    public AdScrollModel(long id, AdSource adSource) {
        super(id, TYPE, adSource);
    }
}
