package com.norvenia.photolab.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.norvenia.photolab.TestHost;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 34: the share and postprocessing cache cleaners, enqueued as the app does, remove old cache files and keep the fresh ones. */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {

    @Test
    public void oldCacheFilesAreRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cache = UtilsCommon.getCacheFolder(app);
        File oldShare = file(cache, "DollMe_Invert_20240101_120000.jpg");
        File oldResult = file(cache, "pp_1.jpg");
        File shownResult = file(cache, "pp_2.jpg");
        File photo = file(cache, "photo.jpg");

        // as ShareActivity.finish and PostprocessingActivity.onDestroy (keeping the applied result) do
        ShareCacheCleanerService.enqueueCleanup(app);
        PostprocessingCacheCleanerService.enqueueCleanup(app, Uri.fromFile(shownResult));

        // Robolectric's process name is not the manifest's, so WorkManager's in-process scheduler ignores the
        // requests (a "secondary process"); its launcher runs them as that scheduler would
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        runAsScheduled(workManager, ShareCacheCleanerService.LOG_TAG);
        runAsScheduled(workManager, PostprocessingCacheCleanerService.LOG_TAG);
        assertTrue("cleaners ran", TestHost.idleUntil(() -> succeeded(workManager, ShareCacheCleanerService.LOG_TAG)
                && succeeded(workManager, PostprocessingCacheCleanerService.LOG_TAG)));
        assertFalse(oldShare.exists());
        assertFalse(oldResult.exists());
        assertTrue(shownResult.exists());
        assertTrue(photo.exists());
    }

    private static void runAsScheduled(WorkManagerImpl workManager, String name) throws Exception {
        WorkLauncherImpl launcher = new WorkLauncherImpl(workManager.getProcessor(), workManager.getWorkTaskExecutor());
        for (WorkInfo info : workManager.getWorkInfosForUniqueWork(name).get()) {
            launcher.startWork(new StartStopToken(new WorkGenerationalId(info.getId().toString(), info.getGeneration())), null);
        }
    }

    private static boolean succeeded(WorkManager workManager, String name) {
        try {
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
            return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static File file(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }
}
