/*
 * Top-level Gson envelope: the user record sits under the JSON key data and is read through
 * getData.
 */
package com.jaltatec.instagramhelper.model;

import com.google.gson.annotations.SerializedName;

public class InstagramUser {

    @SerializedName("data")
    private Data data;

    public final Data getData() {
        return this.data;
    }

    public final void setData(Data data) {
        this.data = data;
    }
}
