package com.norvenia.photolab.models;

import android.text.TextUtils;

import com.norvenia.photolab.diffutil.SameItem;

/**
 * An item of a content list (effects, combos, categories, links, ads...): its id and a type name
 * that tells item kinds apart when their ids coincide.
 */
public abstract class TypedContent implements SameItem {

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

    /**
     * The same item for list diffs: same id and same type.
     */
    @Override
    public boolean areItemTheSame(Object other) {
        return other instanceof TypedContent && id == ((TypedContent) other).id
                && TextUtils.equals(type, ((TypedContent) other).type);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type='" + type + "'}";
    }
}
