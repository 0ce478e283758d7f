/*
 * One Robolectric test goes from a result screen to a posted composition. After a sign-in it
 * starts a result, opens the share menu, and picks the first item of the share list, checked to
 * come from ShareCompositionAdapter. It then posts a description from CompositionPostActivity's
 * editor. It waits until the creator view model's state holds a value, then fetches the trending
 * feed through the app's RestClient and expects exactly that post, matched by description and id.
 * CommunityScreens.openNext hands over each next screen.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.ShareCompositionAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.fragments.ShareListFragment;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A signed-in user posts a result from the share screen's "Create"; the community feed lists it. */
@RunWith(RobolectricTestRunner.class)
public class CompositionPostTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void resultIsPostedFromTheShareScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommunityScreens.signIn("poster");
        ResultActivityPortrait result = TestHost.startResult(app, 1, "photo.jpg");
        // Both a result and a ResultFragment in content_frame are needed before the share menu
        // item is performed.
        assertTrue("result shown", TestHost.idleUntil(() -> result.hasResult()
                && result.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment));
        assertTrue(result.getToolbarMenu().performIdentifierAction(R.id.menu_share, 0));
        ShareActivity share = (ShareActivity) CommunityScreens.openNext(result);

        // "Create" heads the share list
        ShareListFragment list = (ShareListFragment) share.getSupportFragmentManager().findFragmentById(R.id.share_list);
        // The list fills asynchronously, so the test polls for a first child instead of waiting a
        // fixed time.
        assertTrue("share list", TestHost.idleUntil(() -> list.recyclerView.getChildCount() > 0));
        RecyclerView.ViewHolder create = list.recyclerView.getChildViewHolder(list.recyclerView.getChildAt(0));
        // getPositionInfo maps the holder's adapter position to a PositionInfo, whose adapter must
        // be the ShareCompositionAdapter for this to be the "Create" item.
        GroupRecyclerViewAdapter.PositionInfo info = list.adapter.getPositionInfo(create.getAdapterPosition());
        assertTrue("create item", info.adapter instanceof ShareCompositionAdapter);
        create.itemView.performClick();
        CompositionPostActivity post = (CompositionPostActivity) CommunityScreens.openNext(share);

        // the editor's description, then its post button
        View editor = post.findViewById(R.id.editor);
        ((EditText) editor.findViewById(android.R.id.edit)).setText("my own #invert");
        editor.findViewById(android.R.id.button1).performClick();
        // The state may be null or hold a null value; the post counts as done only when both are
        // non-null, and that value's id is compared with the feed below.
        assertTrue("posted", TestHost.idleUntil(() -> post.creatorViewModel.getState().getValue() != null
                && post.creatorViewModel.getState().getValue().value != null));

        // the community's trending feed, as the app's client fetches it, lists the post
        List<CompositionAPI.Doc> feed = RestClient.getClient(app).trendingFeed(null).execute().body();
        assertEquals(1, feed.size());
        assertEquals("my own #invert", feed.get(0).description);
        assertEquals(post.creatorViewModel.getState().getValue().value.id, feed.get(0).id);
    }
}
