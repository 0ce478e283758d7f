package com.norvenia.photolab.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.ump.ConsentInformation;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the home screen the ad consent is settled, then the notification permission is asked. */
@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void consentIsSettledThenNotificationsAreAsked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installedFromStore();
        // the user accepted the launch privacy terms on an earlier start
        app.getSharedPreferences("main_preferences", Context.MODE_PRIVATE).edit().putBoolean("is_launch_privacy_accepted", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 40 && shadowOf(activity).getLastRequestedPermission() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // the stand-in consent service needs no form: ads may be requested, and the next step asks
        assertTrue(GDPRChecker.getConsentManager(app).consentInformation.canRequestAds());
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED,
                GDPRChecker.getConsentManager(app).consentInformation.getConsentStatus());
        assertNotNull("the consent step did not finish", shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
