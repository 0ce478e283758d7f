package com.norvenia.photolab.models;

/**
 * An item of a content list (effects, combos, categories, links, ads...): its id and a type name
 * that tells item kinds apart when their ids coincide.
 */
public abstract class TypedContent {

    public final long id;
    public final String type;

    protected TypedContent(long id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Config content has positive ids.
     */
    public boolean isValid() {
        return id > 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type='" + type + "'}";
    }
}
