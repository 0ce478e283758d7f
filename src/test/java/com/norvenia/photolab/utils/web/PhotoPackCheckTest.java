/*
 * Drives the pack-watch flow end to end under Robolectric. A deep link is turned into a web tab
 * intent, and the tab's WebViewClient is fed a callback URL. The test then polls until the app
 * starts an alert activity, taps that alert's positive button and checks the intent it starts. The
 * class rule keeps one TestHost server up for the whole class, and the pack polling talks to it.
 * The polling loop has to run between the callback and building the alert, because the alert
 * intent appears only once the service reports the pack ready.
 */
package com.norvenia.photolab.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.informe.barbify.R;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.CheckPackAlertActivity;
import com.norvenia.photolab.activities.deeplink.DeepLinkProcessor;
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity;
import com.norvenia.photolab.activities.maintab.DeepLinkWebTabActivityPortrait;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A web page asks the app to watch a photo pack (callback://checkPhotoPack); the app asks the
 * photo pack service until the pack is ready, then an alert offers to open it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPackCheckTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void readyPackIsOfferedInAnAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installedFromStore();
        // Of the processor's result only the intent is used, to build the web tab activity; the
        // other arguments are left null or false.
        Intent tabIntent = DeepLinkProcessor.process(app,
                Uri.parse("barbify://navigate/web?url=https%3A%2F%2Fweb.example%2Fpacks&title=Packs"),
                null, false, null, null, false, null).intent;
        Activity tab = Robolectric.buildActivity(DeepLinkWebTabActivityPortrait.class, tabIntent).setup().get();
        WebView webView = tab.findViewById(R.id.web_view);
        // Passing the URL to the client's shouldOverrideUrlLoading is how the page's request
        // reaches the app here; pack-7 is the id the app then watches.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "callback://checkPhotoPack?id=pack-7");

        Intent alert = null;
        // Each round sleeps 100 ms and then idles the main looper, so 150 rounds give roughly 15
        // s; the sleep lets worker threads progress, and the idle runs whatever they posted.
        for (int i = 0; i < 150 && alert == null; i++) {  // the stand-in makes a pack in 5 s
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            alert = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no alert", alert);
        assertEquals(CheckPackAlertActivity.class.getName(), alert.getComponent().getClassName());

        // The alert intent must become a real activity before it shows its dialog, which
        // ShadowDialog.getLatestDialog then returns.
        CheckPackAlertActivity activity = Robolectric.buildActivity(CheckPackAlertActivity.class, alert).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open it now?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity that hosts the dialog started the follow-up, so its shadow is asked rather
        // than the application's.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeepLinksActivity.class.getName(), open.getComponent().getClassName());
        // push_action carries the target as a query string, and its url is a different page from
        // the one that asked to watch the pack.
        assertEquals("navigate=web&url=https%3A%2F%2Fweb.example%2Fmy-packs&title=Packs", open.getStringExtra("push_action"));
    }
}
