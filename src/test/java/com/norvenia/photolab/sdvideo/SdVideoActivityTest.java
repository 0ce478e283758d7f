/*
 * Robolectric tests of SdVideoActivity. The first loads a small media-store table through a
 * registered content provider and checks which ids the chooser fragment lists. The second follows
 * one picked video through the timeline, frame selection, effect processing, rendering and a
 * restore after the process is killed. Shadows of MediaMetadataRetriever supply the video's
 * metadata and frame, and the activity's view model carries the state between screens. Each step
 * idles the main looper or polls through TestHost before asserting, because loading and processing
 * finish after the triggering call returns.
 */
package com.norvenia.photolab.sdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media3.transformer.ExportException;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.fragments.VideoChooserFragment;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.viewmodel.SdVideoViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * A picked video opens its frame timeline; a chosen frame gets an effect from the stand-in
 * server and the result screen opens to render the video.
 */
@RunWith(RobolectricTestRunner.class)
public class SdVideoActivityTest {
    /**
     * JUnit requires a class rule to be public and static, so one server instance serves every
     * test in the class.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    /** The device's media store: a 1 min video (id 1) and a 3 h one (id 2), queried as SQL. */
    public static class DeviceVideos extends ContentProvider {
        /**
         * In-memory database owned by this provider instance; passing null to
         * SQLiteDatabase.create means no custom cursor factory.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column names follow MediaStore's video columns: _id, duration, datetaken and
            // date_modified.
            db.execSQL("CREATE TABLE video (_id INTEGER, duration INTEGER, datetaken INTEGER, date_modified INTEGER)");
            // Durations are in milliseconds: 60000 is 1 minute, and 10800000 is 3 × 3600000, which
            // is three hours.
            db.execSQL("INSERT INTO video VALUES (1, 60000, 1, 1), (2, 10800000, 2, 2)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The Uri is ignored, and the projection, selection, args and sort go straight to
            // SQLite. Every query under the authority therefore hits this one table, and a
            // selection or sort naming a column outside these four throws.
            return db.query("video", projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the same MIME type.
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no Uri, and delete and update below report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chooserListsNoVideoLongerThanItsLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted on the shadow application before the activity is built, so
        // checks made during setup already see them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // DeviceVideos is registered under the media store authority, so the activity's MediaStore
        // queries are answered from the in-memory table.
        Robolectric.setupContentProvider(DeviceVideos.class, MediaStore.AUTHORITY);
        SdVideoActivity activity = Robolectric.buildActivity(SdVideoActivity.class).setup().get();
        TestHost.idle(10);
        VideoChooserFragment chooser = (VideoChooserFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // The screen lists videos of up to 2 h: the 3 h one is left out.
        assertTrue("listed", TestHost.idleUntil(() -> chooser.mediaLoader.getValue() != null));
        // The array holds the listed ids. Only id 1 remains, because 10800000 ms is more than the
        // 2 h limit of 7200000 ms.
        assertEquals("[1]", Arrays.toString(chooser.mediaLoader.getValue().array));
    }

    @Test
    public void pickedVideoFramesGetEffectsAndResultOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.effect(app, 2);
        // The device's part: the picked file is a 5 s 640x360 video whose first frame is blue.
        File file = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // These bytes only give the file some content. The metadata and the frame come from
            // the shadow retriever, keyed by this file's data source.
            out.write(new byte[]{0, 0, 0, 24});
        }
        Uri video = Uri.fromFile(file);
        // Data sources built from a file descriptor resolve to the video's Uri string, so a
        // retriever opened through a descriptor finds the metadata registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> video.toString());
        DataSource source = DataSource.toDataSource(app, video);
        // The retriever reports metadata as strings; 5000 ms is the 5 s that getVideoDuration()
        // must return later.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The blue bitmap is registered at time 0, the start of the video.
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);

        Intent intent = new Intent(app, SdVideoActivity.class);
        // setup() runs create, start, postCreate, resume and visible, so the first screen is
        // already in place when the controller returns.
        ActivityController<SdVideoActivity> controller = Robolectric.buildActivity(SdVideoActivity.class, intent).setup();
        SdVideoActivity activity = controller.get();
        FragmentManager fm = activity.getSupportFragmentManager();
        TestHost.idle(10);
        assertEquals(activity.getString(R.string.sd_video_select_video_title),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        Bundle picked = new Bundle();
        picked.putString("video_uri", video.toString());
        // This posts the result that the chooser posts, under the key video_selected with the Uri
        // as a string. The activity's listener must switch to the timeline and record the video in
        // the view model.
        fm.setFragmentResult("video_selected", picked);
        TestHost.idle(10);
        assertTrue(fm.findFragmentById(R.id.content_frame) instanceof SdVideoTimelineFragment);
        assertEquals(video, activity.getViewModel().getVideoUri());
        // The duration comes from the retriever's metadata, not from any media store row, because
        // the Uri is a file Uri.
        assertEquals(Long.valueOf(5000), activity.getViewModel().getVideoDuration());

        // The user takes the frame under the player's position, then continues.
        activity.findViewById(R.id.previewFrameLayout).performClick();
        TestHost.idle(10);
        // The first frame taken lands in slot 0, which is also the current index checked after the
        // restore.
        SdFrame chosen = activity.getViewModel().getFramesLive().getValue()[0];
        assertNotNull(chosen);
        List<StatedData<String>> renders = new ArrayList<>();
        // The observer is added before continuing, so every value the render LiveData takes is
        // kept in order; null values are skipped by the filters below.
        activity.getViewModel().getRenderedVideoLive().observeForever(renders::add);
        activity.findViewById(R.id.сontinueBtn).performClick();
        // Only the main looper is drained here, without TestHost's polling, so the switch to the
        // result screen is checked while processing may still be running.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = fm.findFragmentById(R.id.content_frame);
        assertTrue("result screen: " + shown, shown instanceof SdVideoResultFragment);
        assertNotNull(chosen.getEffectId());

        // The frame goes to the stand-in with its effect and comes back processed.
        assertTrue("processed: " + chosen, TestHost.idleUntil(() -> chosen.getResult() instanceof ProcessingResultEvent));
        // resultUri is a file Uri, and its path names the downloaded image.
        File result = new File(((ProcessingResultEvent) chosen.getResult()).resultUri.getPath());
        assertTrue(result + " downloaded", result.length() > 0);

        // The processed frame is rendered over the video; the export (media3 transformer, a stand-in
        // here) reports its error, which the result screen shows before going back to the timeline.
        assertTrue(TestHost.idleUntil(() -> renders.stream().anyMatch(r -> r != null && r.state == StatedData.State.ERROR)));
        // Earlier entries in the list can be other states, so the first ERROR entry is taken.
        StatedData<String> failed = renders.stream().filter(r -> r != null && r.state == StatedData.State.ERROR).findFirst().get();
        assertTrue(String.valueOf(failed.error), failed.error instanceof ExportException);
        assertTrue(fm.findFragmentById(R.id.content_frame) instanceof SdVideoTimelineFragment);

        // The app goes to the background and its process is killed; restored, the screen keeps the
        // picked video and its processed frame.
        Bundle saved = new Bundle();
        // Pause and stop come before saving, in the order the system uses when the app goes to the
        // background.
        controller.pause().stop().saveInstanceState(saved);
        // The bundle makes a round trip through a Parcel, so every saved value must really be
        // parcelable. setDataPosition(0) rewinds before reading, and the test's class loader lets
        // the app's parcelables be unmarshalled.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        saved = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // A fresh activity and view model are built from the same intent, so the values asserted
        // below must come back through the saved state.
        SdVideoViewModel restored = Robolectric.buildActivity(SdVideoActivity.class, intent).setup(saved).get().getViewModel();
        TestHost.idle(10);
        assertEquals(video, restored.getVideoUri());
        assertEquals(Long.valueOf(5000), restored.getVideoDuration());
        assertEquals(0, restored.getCurrentIndex());
        SdFrame kept = restored.getFramesLive().getValue()[0];
        // The restored frame is a different object from the chosen one, so they are compared by
        // timestamp and result type.
        assertTrue("frame kept: " + kept, kept != null && kept.getTimestamp() == chosen.getTimestamp()
                && kept.getResult() instanceof ProcessingResultEvent);
    }
}
