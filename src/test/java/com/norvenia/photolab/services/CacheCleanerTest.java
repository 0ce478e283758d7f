/*
 * Drives the portrait result screen into postprocessing and applies two styles, so two processed
 * files land in the cache. It then runs both cleaners' unique work through WorkManager's launcher.
 * A file written into the share cache folder before the flow starts must be removed, along with
 * the first style's file, while the file of the style that was applied must remain. The helpers
 * tap a tile, read the file the postprocessing view shows, start the queued work, and check its
 * state.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.fragments.PostprocessingViewFragment;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The share and postprocessing cache cleaners, enqueued as the app does, remove old cache files and keep the shown result. */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void oldCacheFilesAreRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This file is created first, so it is older than every file the flow writes.
        File oldShare = file(UtilsCommon.getCacheFolder(app), "DollMe_Invert_20240101_120000.jpg");

        // on a result, the plus button's art style action; two styles tried, the second applied
        ResultActivityPortrait result = TestHost.startResult(app, 1, "clean.jpg");
        assertTrue("result shown", TestHost.idleUntil(() -> result.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment));
        ResultFragment editor = (ResultFragment) result.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        result.findViewById(R.id.add).performClick();
        TestHost.idle(10);
        editor.popups.actionButtons[2].performClick();
        // The tap only records the start of the postprocessing activity on the shadow, so the
        // screen is built here from that recorded intent.
        ActivityController<PostprocessingActivityPortrait> screen = Robolectric.buildActivity(PostprocessingActivityPortrait.class,
                shadowOf(result).getNextStartedActivity()).setup();
        PostprocessingActivityPortrait post = screen.get();
        RecyclerView list = post.findViewById(android.R.id.list);
        // The test waits until the list holds three tiles; only positions 1 and 2 are used.
        assertTrue("effects listed", TestHost.idleUntil(() -> list.getChildCount() == 3));
        File grayscale = styled(post, list.getChildAt(1), "grayscale");
        File sepia = styled(post, list.getChildAt(2), "sepia");
        ((PostprocessingViewFragment) post.getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container)).mFab.performClick();
        assertTrue(post.isFinishing());
        screen.pause().stop().destroy();
        // Only the share cleaner is enqueued directly. The postprocessing cleaner must already
        // have unique work queued for runAsScheduled to start it.
        ShareCacheCleanerService.enqueueCleanup(app); // as ShareActivity.finish does

        // Robolectric's process name is not the manifest's, so WorkManager's in-process scheduler ignores the
        // requests (a "secondary process"); its launcher runs them as that scheduler would
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // Each cleaner's LOG_TAG serves as its unique work name.
        runAsScheduled(workManager, ShareCacheCleanerService.LOG_TAG);
        runAsScheduled(workManager, PostprocessingCacheCleanerService.LOG_TAG);
        // Both cleaners must reach SUCCEEDED before the files are checked.
        assertTrue("cleaners ran", TestHost.idleUntil(() -> succeeded(workManager, ShareCacheCleanerService.LOG_TAG)
                && succeeded(workManager, PostprocessingCacheCleanerService.LOG_TAG)));
        assertFalse(oldShare.exists());
        assertFalse(grayscale.exists());
        // Sepia was the style applied, so its file is kept as the shown result.
        assertTrue(sepia.exists());
    }

    /** The style's tile tapped, and the file of its result once shown. */
    private static File styled(PostprocessingActivityPortrait post, View tile, String legacyId) throws InterruptedException {
        // A down and then an up 10 ms later at (5, 5), with no movement in between, form a tap in
        // the tile's touch handling.
        long t = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // The file's name must start with pp_ plus the style id, for example pp_grayscale for the
        // first style tapped.
        assertTrue(legacyId + " shown", TestHost.idleUntil(() -> shown(post) != null && shown(post).getName().startsWith("pp_" + legacyId)));
        assertTrue(shown(post).exists());
        return shown(post);
    }

    /**
     * Returns null while the inner container holds another fragment or the view has no image Uri
     * yet, which keeps the poll in styled waiting.
     */
    private static File shown(PostprocessingActivityPortrait post) {
        Fragment view = post.getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);
        Uri uri = view instanceof PostprocessingViewFragment ? ((PostprocessingViewFragment) view).mCollageView.getImageUri() : null;
        return uri != null ? new File(uri.getPath()) : null;
    }

    /**
     * For each work item under the name, builds a StartStopToken from its id and generation and
     * starts it on WorkManager's own processor and executor. The null argument passes no runtime
     * extras.
     */
    private static void runAsScheduled(WorkManagerImpl workManager, String name) throws Exception {
        WorkLauncherImpl launcher = new WorkLauncherImpl(workManager.getProcessor(), workManager.getWorkTaskExecutor());
        for (WorkInfo info : workManager.getWorkInfosForUniqueWork(name).get()) {
            launcher.startWork(new StartStopToken(new WorkGenerationalId(info.getId().toString(), info.getGeneration())), null);
        }
    }

    /**
     * True only when unique work exists and its first info has succeeded; any other entries are
     * not looked at.
     */
    private static boolean succeeded(WorkManager workManager, String name) {
        try {
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
            return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            // Failures of the future become an AssertionError, so this predicate can be used in a
            // lambda that may not throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static File file(File dir, String name) throws IOException {
        // Creates the folder if it is missing, then writes three bytes so the file exists with
        // content.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }
}
