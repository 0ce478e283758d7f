/*
 * Static one-call wrappers around Android builders for the media metrics TrackChangeEvent and
 * PlaybackStateEvent and for the view ContentInfo, so callers can create a builder or set a single
 * field through a plain static method. Each method passes its arguments on unchanged, except
 * setTrackStateOff, which passes 0.
 */
package unnamed;

import android.content.ClipData;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public final class MediaBuilderHelper2 {
    public static void setLanguageRegion(TrackChangeEvent.Builder builder, String languageRegion) {
        builder.setLanguageRegion(languageRegion);
    }

    public static PlaybackStateEvent.Builder newPlaybackStateEventBuilder() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The int becomes the track type of the event this builder makes.
     */
    public static TrackChangeEvent.Builder newTrackChangeEventBuilder(int i) {
        return new TrackChangeEvent.Builder(i);
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    /**
     * 0 is TrackChangeEvent.TRACK_STATE_OFF, so the built event reports the track as off.
     */
    public static void setTrackStateOff(TrackChangeEvent.Builder builder) {
        builder.setTrackState(0);
    }

    public static void setVideoFrameRate(TrackChangeEvent.Builder builder, float frameRate) {
        builder.setVideoFrameRate(frameRate);
    }

    public static void setAudioSampleRate(TrackChangeEvent.Builder builder, int i) {
        builder.setAudioSampleRate(i);
    }

    public static void setLanguage(TrackChangeEvent.Builder builder, String str) {
        builder.setLanguage(str);
    }

    public static void setFlags(ContentInfo.Builder builder, int i) {
        builder.setFlags(i);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
