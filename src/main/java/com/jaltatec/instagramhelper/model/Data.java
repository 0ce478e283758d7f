/*
 * Gson fills this holder from a JSON user record: id, username, full name, picture, bio, website
 * and a nested counts object, each bound by its @SerializedName key. Getters return the parsed
 * values, or null for keys missing from the JSON; setters exist only for id, username and counts.
 */
package com.jaltatec.instagramhelper.model;

import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("id")
    private String id;
    @SerializedName("username")
    private String username;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("profile_picture")
    private String profilePicture;
    @SerializedName("bio")
    private String bio;
    @SerializedName("website")
    private String website;
    /**
     * Nested object parsed into Counts; it is null when the JSON has no counts key, so check it
     * before calling its getters.
     */
    @SerializedName("counts")
    private Counts counts;

    public final String getBio() {
        return this.bio;
    }

    public final Counts getCounts() {
        return this.counts;
    }

    public final String getFullName() {
        return this.fullName;
    }

    public final String getId() {
        return this.id;
    }

    public final String getProfilePicture() {
        return this.profilePicture;
    }

    public final String getUsername() {
        return this.username;
    }

    public final String getWebsite() {
        return this.website;
    }

    public final void setCounts(Counts counts) {
        this.counts = counts;
    }

    public final void setId(String string) {
        this.id = string;
    }

    public final void setUsername(String string) {
        this.username = string;
    }
}
