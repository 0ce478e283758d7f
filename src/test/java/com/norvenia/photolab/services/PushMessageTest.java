/*
 * Feeds one data message straight into the FCM listener service and checks the notification it
 * posts. The title and body data become the notification's title and text. Its content intent
 * targets DeepLinksActivity, carrying the action and the v1 field of the p JSON as extras. The
 * main looper is idled after delivery, so posted work finishes before the shadow notification
 * manager is read.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A data push shows a notification whose tap opens the push's link through DeepLinksActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void pushIsShownAndItsTapOpensTheLink() {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installedFromStore();
        // setupService creates and attaches the service. onMessageReceived is then called
        // directly, so no FCM connection is involved.
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "New effect")
                .addData("body", "Try the new sketch effect")
                .addData("action", "navigate=web&url=https%3A%2F%2Fweb.example%2Fsketch")
                .addData("p", "{\"v1\":\"campaign\",\"v2\":\"7\"}")
                .build());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New effect", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Try the new sketch effect", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow PendingIntent returns the Intent it was built with, so its extras can be
        // checked without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertNotNull(tap);
        assertEquals(DeepLinksActivity.class.getName(), tap.getComponent().getClassName());
        // The action arrives still URL-encoded, exactly as it was in the push data.
        assertEquals("navigate=web&url=https%3A%2F%2Fweb.example%2Fsketch", tap.getStringExtra("push_action"));
        // push_v1 carries the v1 field parsed out of the p data's JSON.
        assertEquals("campaign", tap.getStringExtra("push_v1"));
    }
}
