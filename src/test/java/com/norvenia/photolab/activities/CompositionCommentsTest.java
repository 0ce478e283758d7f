/*
 * Two Robolectric tests drive a composition's comments screen against the server of the class
 * rule. Each test seeds an author's post through CommunitySeed, signs a user in, and opens the
 * feed's first composition and then its comments through openComments. It then checks both the
 * list on screen and what the server stores. The row, shows and text helpers find list rows by how
 * their text1 label ends, so no check depends on a row's position.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A composition's comments are shown and a new comment is posted to the server. */
@RunWith(RobolectricTestRunner.class)
public class CompositionCommentsTest {
    /**
     * One server instance, started by the ClassRule, serves both tests, and the seed reaches it
     * through server.url().
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void commentsAreReadAndPosted() throws Exception {
        CommunitySeed seed = new CommunitySeed(server.url());
        String author = seed.signIn("author");
        long docId = seed.post(author, 1, "my first #invert").get("id").getAsLong();
        Activity comments = openComments("viewer");
        ViewGroup list = comments.findViewById(android.R.id.list);
        // The first row is the post's own description shown as a comment; its label joins the
        // poster's name and the description.
        assertEquals("User 1. my first #invert", text(list.getChildAt(0)));

        View bottom = comments.findViewById(R.id.bottom_navi_bg);
        ((EditText) bottom.findViewById(android.R.id.edit)).setText("Nice one");
        // button1 in the bottom bar sends the text typed into its edit field; idle(20) then gives
        // the send time to reach the server before it is read back.
        bottom.findViewById(android.R.id.button1).performClick();
        TestHost.idle(20);

        // Reading through the seed as the author checks the comment the server stored, independent
        // of what the list shows.
        JsonArray posted = seed.get(author, "/doc/" + docId + "/comments").getAsJsonArray("comments");
        assertEquals(1, posted.size());
        assertEquals("Nice one", posted.get(0).getAsJsonObject().get("text").getAsString());
        assertTrue(shows(list, "Nice one"));
        // Once the comment is sent, every comment is expected to be loaded, so no row whose text
        // ends in "Load more" may remain.
        assertFalse("all loaded after the send", shows(list, "Load more"));
    }

    @Test
    public void authorsReportOfTheDescriptionKeepsIt() throws Exception {
        CommunitySeed seed = new CommunitySeed(server.url());
        String author = seed.signIn("author");
        long docId = seed.post(author, 1, "my first #invert").get("id").getAsLong();
        ToolbarActivity comments = (ToolbarActivity) openComments("author");
        // performLongClick returns false when no listener handled the long press, which fails
        // here; as the post's author, the long press must make the toolbar offer the abuse action.
        assertTrue(row(comments.findViewById(android.R.id.list), "User 1. my first #invert").performLongClick());
        assertTrue(comments.getToolbarMenu().performIdentifierAction(R.id.abuse, 0));
        TestHost.idle(20);

        // getLatestToast is the last toast shown, so this reads the toast that the report action
        // produced.
        assertEquals("Report sent.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
        // Read back as the author, the description must be unchanged after its own author reports
        // it.
        assertEquals("the description is kept", "my first #invert", seed.get(author, "/doc/" + docId).get("description").getAsString());
    }

    /** Signed in as user, opens the comments of the feed's first composition from its comment button. */
    private static Activity openComments(String user) throws Exception {
        CommunityScreens.signIn(user);
        NewPhotoChooserActivity detail = (NewPhotoChooserActivity) CommunityScreens.openFirstComposition();
        detail.findViewById(R.id.btn_comment).performClick();
        return CommunityScreens.openNext(detail);
    }

    private static boolean shows(ViewGroup list, String end) {
        return row(list, end) != null;
    }

    /** The last row of the list whose text ends with end, or null. */
    private static View row(ViewGroup list, String end) {
        View found = null;
        // Later matches overwrite earlier ones, so when several rows end the same way the last one
        // wins; a row without a text1 label counts as "" and matches only an empty end.
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).endsWith(end)) found = list.getChildAt(i);
        return found;
    }

    private static String text(View row) {
        TextView text = row.findViewById(android.R.id.text1);
        // A row without a text1 view gives "" instead of a null pointer.
        return text == null ? "" : text.getText().toString();
    }
}
