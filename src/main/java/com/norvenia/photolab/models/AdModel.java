package com.norvenia.photolab.models;

/**
 * A native ad cell in a content list. Ads keep their slots when the list is sorted.
 */
public class AdModel extends TypedContent {

    private static final String TYPE = "ads";

    public final AdSource adSource;

    public AdModel(long id, AdSource adSource) {
        this(id, TYPE, adSource);
    }

    protected AdModel(long id, String type, AdSource adSource) {
        super(id, type);
        this.adSource = adSource;
    }

    @Override
    public boolean isValid() {
        return adSource.isValid();
    }
}
