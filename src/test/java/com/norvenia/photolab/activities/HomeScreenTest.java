package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.sync.CheckNewConfigService;
import com.norvenia.photolab.sync.SyncConfigService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 and 3: the app starts on its home screen, whose tabs and effect cells come from the config;
 * names and the bottom bar show whole, and a newly synced config's tab titles reach the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private static File config;
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server(() -> config = TestHost.config(c -> { }));

    @Test
    public void homeScreenShowsTheConfigsEffects() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

        // a config whose first tab has a new title is synced while the home screen is open
        Files.copy(TestHost.config(c -> {
            c.getAsJsonObject("rules").addProperty("version", "2");
            c.getAsJsonArray("tabs").get(0).getAsJsonObject().getAsJsonObject("title").addProperty("en", "Looks");
        }).toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CheckNewConfigService.checkNewConfig(activity);
        SyncConfigService.tryLaunchConfigUpdate(activity, "test", true);
        assertTrue("the toolbar shows the new title", TestHost.idleUntil(() -> "Looks".equals(toolbarTitle.getText().toString())));
    }
}
