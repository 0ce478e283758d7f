/*
 * Tests the app's external entry points by resolving each intent through the manifest, as the
 * system would, building the resolved activity, and then polling for the intent that activity
 * starts. open() pins the intent to the app's package, resolves it and builds the named class.
 * startedBy() advances the main looper until a started intent appears. home() builds MainActivity
 * from a shortcut's result and waits for its tabs. Before each test the app is marked as installed
 * from the store.
 */
package com.norvenia.photolab.activities.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.ExternalAppEntryPointActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.maintab.DeepLinkWebTabActivityPortrait;
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.FeedFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The doors into the app from outside, routed by the manifest: a link (VIEW), a launcher
 * shortcut, and a photo shared to the app (SEND).
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();
    /**
     * Robolectric's application, used for the package name, the package manager and the cache
     * directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installed() {
        StartApp.installedFromStore();
    }

    @Test
    public void linkOpensItsWebTab() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("barbify://navigate/web?url=https%3A%2F%2Fweb.example%2Fnews&title=News"));
        Intent next = startedBy(open(view));
        assertEquals(DeepLinkWebTabActivityPortrait.class.getName(), next.getComponent().getClassName());
        assertEquals("https://web.example/news", next.getStringExtra("tab_url"));
    }

    @Test
    public void shortcutsOpenTheirTabs() throws Exception {
        // The action string must match a filter in the manifest exactly, or resolveActivity
        // returns null and open() fails.
        MainActivity home = home(startedBy(open(new Intent("com.norvenia.photolab.action.tab_tranding"))));
        assertEquals("community", home.getCurrentTab().legacyId);
        // The feed type lives in a nested fragment, so find() searches child fragment managers as
        // well.
        assertEquals(FeedFragment.FeedType.TRENDING, find(home.getSupportFragmentManager(), CompositionFragment.class).getCurrentFeedType());

        home = home(startedBy(open(new Intent("com.norvenia.photolab.action.my_profile"))));
        assertEquals("profile", home.getCurrentTab().legacyId);
    }

    @Test
    public void linkToAnEffectTheConfigLacksOpensHome() throws Exception {
        // The config has no effect 999, so the link activity falls back to starting home and
        // finishes itself.
        Activity links = open(new Intent(Intent.ACTION_VIEW, Uri.parse("barbify://navigate/fx?id=999")));
        Intent next = startedBy(links);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(links.isFinishing());
    }

    @Test
    public void sharedPhotoOpensTheEditorOverHome() throws Exception {
        // A real JPEG is written to the cache directory, so the shared Uri points at readable
        // image data: a 64x64 bitmap of one solid color.
        File photo = new File(app.getCacheDir(), "shared.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The image/jpeg type and the file Uri in EXTRA_STREAM must match a SEND filter in the
        // manifest.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Activity entry = open(send);
        assertTrue(entry instanceof ExternalAppEntryPointActivity);
        // both are started at once, the editor on top of home (the host hands out the last first)
        Intent editor = startedBy(entry);
        assertEquals(ConstructorActivityPortrait.class.getName(), editor.getComponent().getClassName());
        // getNextStartedActivity removes each intent it returns, so this second call yields the
        // other start, home.
        Intent home = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("extra_from_external_app", false));
    }

    /** Opens the activity the manifest routes the intent to. */
    private Activity open(Intent intent) throws Exception {
        // setPackage limits resolution to this app's own filters; setClassName then makes the
        // intent explicit, as buildActivity needs.
        intent.setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity in the manifest for " + intent, info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() takes the activity through create, start and resume, so it acts on the intent as
        // it would on launch.
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** The home screen the shortcut started, once its tabs are shown. */
    private static MainActivity home(Intent next) throws InterruptedException {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Gives home time to show its tabs before callers read getCurrentTab or the fragments.
        TestHost.idle(20);
        return home;
    }

    /**
     * Depth-first over the fragments and their child managers; returns the first instance of type,
     * or null if none is found.
     */
    private static <T extends Fragment> T find(FragmentManager fragments, Class<T> type) {
        for (Fragment fragment : fragments.getFragments()) {
            T found = type.isInstance(fragment) ? type.cast(fragment) : find(fragment.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Polls for at most 100 rounds. Each round advances the main looper by 100 ms of virtual time
     * and, when nothing has started yet, sleeps 50 ms of real time so background threads can post
     * their work. The worst case is about 10 s of looper time and 5 s of real time before the null
     * assertion fails. Each call consumes the intent it returns.
     */
    private static Intent startedBy(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("nothing started by " + activity, next);
        return next;
    }
}
