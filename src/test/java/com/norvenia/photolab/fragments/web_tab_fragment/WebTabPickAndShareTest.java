package com.norvenia.photolab.fragments.web_tab_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.deeplink.DeepLinkProcessor;
import com.norvenia.photolab.activities.maintab.DeepLinkWebTabActivityPortrait;
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait;
import com.norvenia.photolab.adapters.groups.ShareDownloadAdapter;
import com.norvenia.photolab.fragments.WebShareListFragment;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A web tab page asks for photos (nativePhotoSelect: the web photo chooser is started) and to
 * share its result (nativeShare: the web share screen opens with its targets; its save is answered as saved).
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabPickAndShareTest {
    /**
     * JUnit starts the ClassRule server once for the class, before the test runs.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void pageOpensThePhotoChooserAndTheShareScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installedFromStore();  // up for longer than the app's lock between two screen starts (5 s)
        // The page address travels percent-encoded in the url parameter; only the resulting intent
        // is used.
        Intent tabIntent = DeepLinkProcessor.process(app,
                Uri.parse("barbify://navigate/web?url=https%3A%2F%2Fweb.example%2Fmaker&title=Maker"),
                null, false, null, null, false, null).intent;
        Activity activity = Robolectric.buildActivity(DeepLinkWebTabActivityPortrait.class, tabIntent).setup().get();
        // Runs main-looper tasks due within the next half second, so the tab is ready for the
        // first callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WebView webView = activity.findViewById(R.id.web_view);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "callback://nativePhotoSelect?func=onPhotos&num_photos=2");
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // share screen.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no photo chooser", chooser);
        assertEquals(WebPhotoChooserActivityPortrait.class.getName(), chooser.getComponent().getClassName());
        // Defaulting to false, this passes only if the chooser intent asks for cropping.
        assertTrue(chooser.getBooleanExtra("web_photo_show_crop", false));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));  // later, past the lock of the last start

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "callback://nativeShare?func=onShared&imageUrl=" + Uri.encode("https://images.example/preview/invert.jpg"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no share screen", share);
        // The target is compared by class name as a string.
        assertEquals("unnamed.WebShareActivityPortrait", share.getComponent().getClassName());
        Activity shareScreen = Robolectric.buildActivity(unnamed.WebShareActivityPortrait.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // hasText searches the whole view tree for the localized download label.
        assertTrue("no download entry", hasText(shareScreen.getWindow().getDecorView(), shareScreen.getString(R.string.download)));

        // Save: the picture lands in the gallery and the page is answered "saved" (the share screen's RESULT_OK)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions are granted so that neither check stops the save.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebShareListFragment list = (WebShareListFragment) ((FragmentActivity) shareScreen).getSupportFragmentManager().findFragmentById(R.id.share_list);
        // Only children already laid out are visited; every one whose section belongs to
        // ShareDownloadAdapter is clicked.
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.recyclerView.getChildViewHolder(list.recyclerView.getChildAt(i));
            // getPositionInfo maps the flat adapter position to the sub-adapter that owns it.
            if (list.adapter.getPositionInfo(holder.getAdapterPosition()).adapter instanceof ShareDownloadAdapter) holder.itemView.performClick();
        }
        // The shadow ContentResolver records inserts, so a non-empty list means the picture was
        // written.
        assertTrue("saved", TestHost.idleUntil(() -> !shadowOf(app.getContentResolver()).getInsertStatements().isEmpty()));
        // The share screen's RESULT_OK is what the page receives as "saved".
        assertTrue("answered", TestHost.idleUntil(() -> shadowOf(shareScreen).getResultCode() == Activity.RESULT_OK));
    }

    /**
     * Depth-first search; contentEquals compares characters, so styled text still matches plain
     * text.
     */
    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        // Reached when neither this view nor any descendant shows the text.
        return false;
    }
}
