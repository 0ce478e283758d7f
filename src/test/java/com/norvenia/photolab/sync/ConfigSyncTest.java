/*
 * Before each test, starts a local server that serves a temporary copy of the bundled config.json,
 * and sets the server's url as the standin.server system property. Each test launches a config
 * update and polls until the stored config version matches, then reads a template title from the
 * database. The second test rewrites the served file with a new version and title, and checks that
 * the next update picks them up. After each test the server is stopped and the file is deleted.
 */
package com.norvenia.photolab.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.server.StandInServer;

/**
 * The remote config is downloaded into the database; CheckNewConfigService's HEAD sees a new
 * config_id on the server and the next update applies the new config.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest {
    private StandInServer server;
    private File configFile;
    private String original;

    @Before
    public void startServer() throws Exception {
        // The path is relative to the working directory the tests run in. The text is kept so each
        // test rewrites the file from the unchanged original.
        original = new String(Files.readAllBytes(new File("src/main/assets/config.json").toPath()), StandardCharsets.UTF_8);
        configFile = File.createTempFile("conf", ".json");
        Files.write(configFile.toPath(), original.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, and url() reports it.
        server = new StandInServer(configFile).start(0);
        System.setProperty("standin.server", server.url());
        SyncConfigService.lastUpdateMillis = 0L; // static: each case starts as a fresh process does
    }

    @After
    public void stopServer() {
        server.stop();
        configFile.delete();
    }

    /** Waits for the version and for the download's job to end: the launcher starts no other while it runs. */
    private static void waitForVersion(Context context, String version) throws InterruptedException {
        SyncConfigJobLauncher launcher = SyncConfigJobLauncher.instanceHolder.getInstance();
        // The loop continues while the version differs or the launcher's job is still active. It
        // stops after 200 rounds, which is at least 200 × 50 ms = 10 s of real sleep, and then
        // asserts the version.
        for (int i = 0; i < 200 && (!version.equals(SyncConfigService.getConfigVersion(context))
                || launcher.getJob() != null && launcher.getJob().isActive()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets work on other threads progress; idling the looper only runs
            // main-thread tasks.
            Thread.sleep(50);
        }
        assertEquals(version, SyncConfigService.getConfigVersion(context));
    }

    private static String effectTitle(Context context, int id) {
        HashMap<Integer, TemplateModel> models = new HashMap<>();
        // The map is filled for the ids asked. A missing template leaves models.get(id) null, and
        // reading its title then throws.
        DbHelper.getInstance(context).loadTemplateModels(new int[]{id}, models);
        return LocalizedString.getLocalized(context, models.get(id).title);
    }

    @Test
    public void aDeviceWithANonAsciiModelNameGetsTheConfig() throws Exception {
        // The device model contains a non-ASCII letter. The test passes if version 1 still
        // arrives.
        ShadowBuild.setModel("Galaxy Ñ");
        Context context = RuntimeEnvironment.getApplication();
        SyncConfigService.tryLaunchConfigUpdate(context, "test", true);
        waitForVersion(context, "1");
    }

    @Test
    public void newConfigIdOnTheServerBringsTheNewConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SyncConfigService.tryLaunchConfigUpdate(context, "test", true);
        waitForVersion(context, "1");
        assertEquals("Invert", effectTitle(context, 1));

        // Version 1 becomes 2, and the title Invert becomes Negative. Each replace matches only
        // the exact spacing and quoting in the bundled file, so the assertions fail if that format
        // changes.
        Files.write(configFile.toPath(), original.replace("\"version\": \"1\"", "\"version\": \"2\"")
                .replace("\"Invert\"", "\"Negative\"").getBytes(StandardCharsets.UTF_8));
        CheckNewConfigService.checkNewConfig(context);
        // The check for a new config records no update time, so lastUpdateMillis stays 0 before
        // the next launch.
        assertEquals(0L, SyncConfigService.lastUpdateMillis);
        SyncConfigService.tryLaunchConfigUpdate(context, "test", true);
        waitForVersion(context, "2");
        assertEquals("Negative", effectTitle(context, 1));
    }
}
