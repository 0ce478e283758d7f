package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.sync.SyncConfigService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the toolbar search opens the effect search, and typing finds the config's effect by name. */
@RunWith(RobolectricTestRunner.class)
public class FxSearchTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server(FxSearchTest::config);

    private static File config() throws IOException {
        // The search looks effects up through their categories: a new config version has one holding two effects.
        File config = File.createTempFile("conf", ".json");
        config.deleteOnExit();
        String original = new String(Files.readAllBytes(new File("src/main/assets/config.json").toPath()), StandardCharsets.UTF_8);
        Files.write(config.toPath(), original.replace("\"version\": \"1\"", "\"version\": \"search\"").replace("\"categories\": []", "\"categories\": [{\"id\": 10, \"legacy_id\": \"basic\", "
                + "\"title\": {\"en\": \"Basic\"}, \"type\": \"free\", "
                + "\"preview\": {\"url\": \"https://images.example/preview/invert.jpg\"}, \"content\": [{\"type\": \"fx\", \"id\": 1}, {\"type\": \"fx\", \"id\": 2}]}]")
                .getBytes(StandardCharsets.UTF_8));
        return config;
    }

    @Test
    public void typingInTheSearchFindsTheEffect() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The download runs against SystemClock, which Robolectric moves only when asked: wait without moving it.
        for (int i = 0; i < 100 && !"search".equals(SyncConfigService.getConfigVersion(activity)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("search", SyncConfigService.getConfigVersion(activity));
        TestHost.idle(20);
        assertTrue(activity.onMenuItemClick(activity.getToolbarMenu().findItem(R.id.search)));
        TestHost.idle(20);
        FxSearchFragment search = (FxSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_container);
        search.editText.setText("inv");
        TestHost.idle(20);
        ViewGroup list = search.searchList;
        assertEquals(1, list.getChildCount());
        assertEquals("Invert", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("Basic", ((TextView) list.getChildAt(0).findViewById(R.id.text2)).getText().toString());
    }
}
