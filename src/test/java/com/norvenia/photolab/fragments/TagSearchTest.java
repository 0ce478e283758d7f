/*
 * Seeds the test server with one author and two posts, tagged #invert and #sketch, then opens the
 * home screen and moves its pager to page 1, the Community tab. It checks the tag chips, runs the
 * toolbar search for "inv" and taps the one hit. It then follows the started screens through
 * CommunityScreens.openNext, from the tag screen to the photo chooser, whose composition must be
 * the seeded #invert post.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.portrait.CompositionTagActivityPortrait;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Community tab shows trending tags, its search finds a hashtag, and the tapped tag's screen lists its composition. */
@RunWith(RobolectricTestRunner.class)
public class TagSearchTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void aSearchedTagListsItsComposition() throws Exception {
        // The seed writes to the same server the app reads, through its URL.
        CommunitySeed seed = new CommunitySeed(server.url());
        String author = seed.signIn("author");
        // The post's id is kept for the last assertion, which checks which composition the tag
        // screen opens.
        long docId = seed.post(author, 1, "my first #invert").get("id").getAsLong();
        // A second tag gives the search something to filter out.
        seed.post(author, 2, "a #sketch");

        StartApp.installedFromStore();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        TestHost.idle(20);
        // The feed's chip strip holds the trending tags, then the chip that opens the search.
        ViewGroup chips = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tags_container)).getChildAt(0);
        assertTrue(chips.isShown());
        // Three chips: the two trending tags plus the chip that opens the search.
        assertEquals(3, chips.getChildCount());
        // Comparing sets leaves the order of the two tag chips unchecked.
        assertEquals(new HashSet<>(Arrays.asList("#invert", "#sketch")), new HashSet<>(Arrays.asList(
                ((TextView) chips.getChildAt(0)).getText().toString(), ((TextView) chips.getChildAt(1)).getText().toString())));
        assertTrue(main.getToolbarMenu().findItem(R.id.search).isVisible());
        // performIdentifierAction returns true only when the search item's action was handled.
        assertTrue(main.getToolbarMenu().performIdentifierAction(R.id.search, 0));
        TestHost.idle(10);
        TagSearchFragment search = (TagSearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.search_container);
        // "inv" is a prefix of #invert alone, so exactly one row is expected.
        search.editText.setText("inv");
        TestHost.idle(20);
        ViewGroup list = search.searchList;
        assertEquals(1, list.getChildCount());
        assertEquals("#invert", ((TextView) list.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());

        list.getChildAt(0).performClick();
        // The tapped row must have started the tag screen, which is then used as
        // CompositionTagActivityPortrait.
        CompositionTagActivityPortrait tag = (CompositionTagActivityPortrait) CommunityScreens.openNext(main);
        assertEquals("#invert", tag.getTitleView().getText().toString());
        ViewGroup feed = tag.findViewById(android.R.id.list);
        // Only the first seeded post carries #invert, so its feed holds one item.
        assertEquals(1, feed.getChildCount());
        feed.getChildAt(0).findViewById(R.id.image_container).performClick();
        // Tapping the image must open the photo chooser for the post seeded above, matched by id.
        assertEquals(docId, ((NewPhotoChooserActivity) CommunityScreens.openNext(tag)).composition.id);
    }
}
