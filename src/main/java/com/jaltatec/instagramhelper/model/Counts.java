/*
 * Gson maps a JSON object with media, follows and followed_by counts into this holder; a key
 * missing from the JSON leaves its field null, so the Integer getters can return null.
 */
package com.jaltatec.instagramhelper.model;

import com.google.gson.annotations.SerializedName;

public class Counts {

    @SerializedName("media")
    private Integer media;
    @SerializedName("follows")
    private Integer follows;
    @SerializedName("followed_by")
    private Integer followedBy;

    public final Integer getFollowedBy() {
        return this.followedBy;
    }

    public final Integer getFollows() {
        return this.follows;
    }

    public final Integer getMedia() {
        return this.media;
    }

    public final void setMedia(Integer integer) {
        this.media = integer;
    }
}
