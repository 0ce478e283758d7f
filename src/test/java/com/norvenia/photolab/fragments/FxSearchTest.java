/*
 * Checks effect search in MainActivity's toolbar against the test server's config. The tests cover
 * the search item's icon and title, the suggestion shown before typing, filtering as text is
 * typed, and the photo chooser that a tapped result starts. The second test edits the served
 * config through server.update; try-with-resources closes the returned Closeable when its block
 * ends.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;

/** The Effects tab's toolbar search suggests a filter of the config's effects, finds the config's effect by name, and the found effect opens its chooser. */
@RunWith(RobolectricTestRunner.class)
public class FxSearchTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void aFoundEffectOpensItsChooser() throws Exception {
        // The install state is set before the activity is built.
        TestHost.installedFromStore(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        Menu menu = activity.getToolbarMenu();
        assertTrue(menu.findItem(R.id.search).isVisible());
        assertNotNull("the search item shows an icon", menu.findItem(R.id.search).getIcon());
        assertEquals("Search effects", menu.findItem(R.id.search).getTitle().toString());
        // performIdentifierAction returns true only when the item was handled, here by opening the
        // search fragment.
        assertTrue(menu.performIdentifierAction(R.id.search, 0));
        TestHost.idle(20);
        // The search fragment is placed in search_container, not content_frame.
        FxSearchFragment search = (FxSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_container);
        // before anything is typed: the config's suggestion, with the number of its effects
        View suggestion = search.searchList.getChildAt(0);
        assertEquals("Any photo", ((TextView) suggestion.findViewById(R.id.text)).getText().toString());
        assertEquals("4 effects", ((TextView) suggestion.findViewById(R.id.text2)).getText().toString());
        // The lowercase "inv" must find "Invert", so the expected match ignores case; the idle
        // lets the list rebuild.
        search.editText.setText("inv");
        TestHost.idle(20);
        assertEquals(1, search.searchList.getChildCount());
        View found = search.searchList.getChildAt(0);
        assertEquals("Invert", ((TextView) found.findViewById(R.id.text)).getText().toString());
        // The second line shows the effect's group, not the effect count given by the suggestion.
        assertEquals("Basic", ((TextView) found.findViewById(R.id.text2)).getText().toString());

        found.performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // after it still reads the same intent.
        assertTrue("chooser opened", TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewPhotoChooserActivityPortrait.class.getName(), chooser.getComponent().getClassName());
        // The default of -1 makes a missing extra fail, rather than pass as 0.
        assertEquals(1, chooser.getLongExtra("log_template_id", -1));
    }

    @Test
    public void aNameWithAnUnderscoreIsFound() throws Exception {
        // Renames the config's third effect (index 2) to Mirror_Tile in its "en" title before the
        // app loads the config.
        try (Closeable renamed = server.update(config -> config.getAsJsonArray("effects").get(2).getAsJsonObject()
                .getAsJsonObject("title").addProperty("en", "Mirror_Tile"))) {
            TestHost.installedFromStore(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestHost.idle(20);
            assertTrue(activity.getToolbarMenu().performIdentifierAction(R.id.search, 0));
            TestHost.idle(20);
            FxSearchFragment search = (FxSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_container);
            // The query spans the underscore, matching "r_T" in "Mirror_Tile", and exactly one
            // item must match it.
            search.editText.setText("r_t");
            TestHost.idle(20);
            assertEquals(1, search.searchList.getChildCount());
            assertEquals("Mirror_Tile", ((TextView) search.searchList.getChildAt(0).findViewById(R.id.text)).getText().toString());
        }
    }
}
