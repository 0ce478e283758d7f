package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.activities.portrait.ProBannerActivityPortrait;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.utils.Utils;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Job 27: a user who has not paid gets the pro banner with its buy button; buying without Play billing
 * ends unbought and closes the banner.
 */
@RunWith(RobolectricTestRunner.class)
public class ProBannerTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer().start(0);
        System.setProperty("standin.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void unpaidUserSeesTheProBanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installedFromStore();
        assertTrue(Utils.isFreeVersion(app));
        Intent intent = ProBannerActivity.createIntent(app, 1.0, new StubModel.Builder(900000001L, "sketch").build(),
                ProcessingResultEvent.Kind.IMAGE, Uri.parse("https://images.example/preview/invert.jpg"), null, null, false);
        assertEquals(ProBannerActivityPortrait.class.getName(), intent.getComponent().getClassName());
        ProBannerActivity activity = Robolectric.buildActivity(ProBannerActivityPortrait.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View buy = activity.findViewById(android.R.id.button1);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(activity.getString(R.string.banner3_item4), ((TextView) activity.findViewById(R.id.text_line3)).getText().toString());
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the host has no Play billing: the purchase ends unbought, the banner closes, the user stays free
        assertTrue(activity.isFinishing());
        assertTrue(Utils.isFreeVersion(app));
    }
}
