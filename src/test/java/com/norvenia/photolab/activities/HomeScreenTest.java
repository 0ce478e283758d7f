package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonParser;
import com.informe.barbify.R;
import com.norvenia.photolab.PhotoLab;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.sync.CheckNewConfigService;
import com.norvenia.photolab.sync.SyncConfigService;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app starts on its home screen, whose tabs and effect cells come from the config;
 * names and the bottom bar show whole, and a newly synced config's tab titles reach the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private static File config;
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server(() -> config = TestHost.config(c -> { }));

    @Test
    public void homeScreenShowsTheConfigsEffects() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        TestHost.idle(20);
        TextView toolbarTitle = activity.findViewById(R.id.toolbar_title);
        assertEquals("Effects", toolbarTitle.getText().toString());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertTrue(pager.getAdapter().getCount() > 0);
        ViewGroup cells = activity.findViewById(R.id.recyclerView);
        assertTrue(cells.getChildCount() > 0);
        TextView name = cells.getChildAt(0).findViewById(android.R.id.title);
        assertTrue(name.getText().length() > 0);
        Rect shown = new Rect();
        assertTrue("the name reads in full", name.getGlobalVisibleRect(shown) && shown.height() >= name.getLineHeight());
        View bar = activity.findViewById(R.id.bottom_navigation);
        assertTrue("the bottom bar shows whole", bar.getGlobalVisibleRect(shown) && shown.height() == bar.getHeight());
        assertEquals("every tab reads its own label", ((com.norvenia.photolab.controls.BottomNavigationView) bar).getItemsCount(),
                shownTexts(bar, new HashSet<>()).size());

        // a config whose first tab has a new title is synced while the home screen is open
        Files.copy(TestHost.config(c -> {
            c.getAsJsonObject("rules").addProperty("version", "2");
            c.getAsJsonArray("tabs").get(0).getAsJsonObject().getAsJsonObject("title").addProperty("en", "Looks");
        }).toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CheckNewConfigService.checkNewConfig(activity);
        SyncConfigService.tryLaunchConfigUpdate(activity, "test", true);
        assertTrue("the toolbar shows the new title", TestHost.idleUntil(() -> "Looks".equals(toolbarTitle.getText().toString())));

        // a second launch shows the tab's title in the toolbar, whatever the pages beside it do
        first.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        TextView title = again.findViewById(R.id.toolbar_title);
        assertEquals("Looks", title.getText().toString());
        View toolbar = again.findViewById(R.id.toolbar);
        int[] at = new int[2], in = new int[2];
        title.getLocationOnScreen(at);
        toolbar.getLocationOnScreen(in);
        assertTrue("the title lies in the toolbar", at[1] >= in[1] && at[1] + title.getHeight() <= in[1] + toolbar.getHeight());
    }

    @Test
    public void aCategoryPinnedPastTheEndStillShows() throws Exception {
        // the config's first tab pins its category (id 10) to a slot past the end of the tab's list
        try (Closeable pinned = server.update(c -> {
            c.getAsJsonObject("rules").addProperty("version", "pinned");
            c.getAsJsonArray("tabs").get(0).getAsJsonObject().add("sort", JsonParser.parseString("{\"pos\": {\"9\": 10}}"));
        })) {
            TestHost.effect(RuntimeEnvironment.getApplication(), 1);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue("the tab's cells show", TestHost.idleUntil(() -> {
                ViewGroup cells = activity.findViewById(R.id.recyclerView);
                return cells != null && cells.getChildCount() > 0;
            }));
        } finally {
            // the other case starts as a new process, whose config is not synced yet
            SyncConfigService.lastUpdateMillis = 0L;
        }
    }

    @Test
    public void turningTheScreenDoesNotRerunTheStartTasks() {
        AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        PhotoLab.firstStartTasks.add(task);
        try {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals("run at the start", 1, runs.get());
            Configuration turned = new Configuration(home.get().getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            home.configurationChange(turned);  // the home screen is made anew, the app stays in front
            assertEquals("not run again", 1, runs.get());
            home.pause().stop().restart().start().resume();  // the app leaves and comes back
            assertEquals("run on coming back", 2, runs.get());
        } finally {
            PhotoLab.firstStartTasks.remove(task);
        }
    }

    /** The texts a view's tree shows. */
    private static Set<String> shownTexts(View view, Set<String> texts) {
        if (view instanceof TextView && view.isShown() && view.getAlpha() > 0) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }
}
