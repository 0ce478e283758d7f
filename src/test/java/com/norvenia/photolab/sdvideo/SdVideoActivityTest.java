package com.norvenia.photolab.sdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Job 32: the video effects screen opens on its video chooser, and a picked video opens its frame timeline. */
@RunWith(RobolectricTestRunner.class)
public class SdVideoActivityTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void pickedVideoOpensTheTimeline() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdVideoActivity.class);
        SdVideoActivity activity = Robolectric.buildActivity(SdVideoActivity.class, intent).setup().get();
        idle();
        assertEquals(activity.getString(R.string.sd_video_select_video_title),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // The device's part: the picked file is a 5 s 640x360 video.
        Uri video = Uri.parse("content://media/external/video/media/7");
        DataSource source = DataSource.toDataSource(activity, video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        Bundle result = new Bundle();
        result.putString("video_uri", video.toString());
        activity.getSupportFragmentManager().setFragmentResult("video_selected", result);
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SdVideoTimelineFragment);
        assertEquals(video, activity.getViewModel().getVideoUri());
        assertEquals(Long.valueOf(5000), activity.getViewModel().getVideoDuration());
    }
}
