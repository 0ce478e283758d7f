/*
 * When invoked, checks whether a file exists at the URI's path for a given postprocessing session.
 * If the activity has moved to another session, it returns null instead of a Boolean, so a stale
 * check yields null rather than false.
 */
package com.norvenia.photolab.activities;

import android.net.Uri;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class PostprocessingSessionCheck implements Function0 {

    public final PostprocessingActivity activity;

    public final double sessionId;

    public final Uri uri;

    public PostprocessingSessionCheck(PostprocessingActivity postprocessingActivity, double d, Uri uri) {
        this.activity = postprocessingActivity;
        this.sessionId = d;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        // The session ids are doubles compared by exact equality.
        if (this.sessionId != this.activity.mSessionId) {
            return null;
        }
        return Boolean.valueOf(new File(this.uri.getPath()).isFile());
    }
}
