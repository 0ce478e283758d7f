package com.norvenia.photolab.loaders;

import android.net.Uri;

import com.norvenia.photolab.utils.Utils;

/**
 * Content uris of the profile activities: a change on activitiesUri, or on JUST_FOLLOWED below
 * it after a new follow, tells observers of the activities to reload.
 */
public final class ProfileActivitiesLoader {
    public static final Uri activitiesUri = Utils.getContentUri("activities");
    public static final Uri JUST_FOLLOWED = Utils.getContentUri("activities/just_followed");

    private ProfileActivitiesLoader() {
    }
}
