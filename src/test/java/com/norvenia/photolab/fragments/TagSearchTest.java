package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.portrait.CompositionTagActivityPortrait;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the Community tab shows trending tags, its search finds a hashtag, and the tapped tag's screen lists its composition. */
@RunWith(RobolectricTestRunner.class)
public class TagSearchTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server(TagSearchTest::config);

    /** The community config, whose Community screen also shows a strip of the trending tags. */
    private static File config() throws IOException {
        File file = CommunityScreens.config();
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        config.getAsJsonArray("tabs").get(1).getAsJsonObject().getAsJsonArray("content").get(0).getAsJsonObject()
                .getAsJsonObject("options").add("tags", JsonParser.parseString("{\"url\":\"https://community.api.example/search/trending\"}"));
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aSearchedTagListsItsComposition() throws Exception {
        CommunitySeed seed = new CommunitySeed(server.url());
        String author = seed.signIn("author");
        long docId = seed.post(author, 1, "my first #invert").get("id").getAsLong();
        seed.post(author, 2, "a #sketch");

        StartApp.installedFromStore();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommunityScreens.idle(20);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        CommunityScreens.idle(20);
        // The feed's chip strip holds the trending tags.
        ViewGroup chips = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tags_container)).getChildAt(0);
        assertTrue(chips.isShown());
        assertEquals(2, chips.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList("#invert", "#sketch")), new HashSet<>(Arrays.asList(
                ((TextView) chips.getChildAt(0)).getText().toString(), ((TextView) chips.getChildAt(1)).getText().toString())));
        assertTrue(main.onMenuItemClick(main.getToolbarMenu().findItem(R.id.search)));
        CommunityScreens.idle(10);
        TagSearchFragment search = (TagSearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.search_container);
        search.editText.setText("inv");
        CommunityScreens.idle(20);
        ViewGroup list = search.searchList;
        assertEquals(1, list.getChildCount());
        assertEquals("#invert", ((TextView) list.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());

        list.getChildAt(0).performClick();
        CompositionTagActivityPortrait tag = (CompositionTagActivityPortrait) CommunityScreens.openNext(main);
        assertEquals("#invert", tag.getTitleView().getText().toString());
        ViewGroup feed = tag.findViewById(android.R.id.list);
        assertEquals(1, feed.getChildCount());
        feed.getChildAt(0).findViewById(R.id.image_container).performClick();
        assertEquals(docId, ((NewPhotoChooserActivity) CommunityScreens.openNext(tag)).composition.id);
    }
}
