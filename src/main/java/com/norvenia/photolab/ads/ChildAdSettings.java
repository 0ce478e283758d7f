/*
 * Extends ad settings with the chain of ancestor ids that lead to them, built by appending the
 * parent's id to the parent's own chain.
 */
package com.norvenia.photolab.ads;

import com.norvenia.photolab.models.config.Settings;

public class ChildAdSettings extends Settings.Ads.AdSettings {

    public final int[] idPath;
    public final boolean nested;

    public ChildAdSettings(Settings.Ads.AdSettings settings,
                           Settings.Ads.AdSettings parent,
                           boolean nested) {
        super(settings);
        if (parent instanceof ChildAdSettings) {
            int length = ((ChildAdSettings) parent).idPath.length + 1;
            this.idPath = new int[length];
            System.arraycopy(((ChildAdSettings) parent).idPath, 0, this.idPath, 0, ((ChildAdSettings) parent).idPath.length);
        } else {
            this.idPath = new int[1];
        }
        // For a child parent with idPath [3] and id 7 the result is [3, 7]; a plain parent with id
        // 7 gives [7]. parent must not be null.
        this.idPath[this.idPath.length - 1] = parent.id;
        this.nested = nested;
    }
}
