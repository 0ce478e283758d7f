package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckedTextView;

import com.google.gson.JsonObject;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: the Community tab shows the server's trending feed; a composition opens and gets liked. */
@RunWith(RobolectricTestRunner.class)
public class CommunityFeedTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void aFeedCompositionOpensAndIsLiked() throws Exception {
        CommunitySeed seed = new CommunitySeed(server.url());
        String author = seed.signIn("author");
        long docId = seed.post(author, 1, "my first #invert").get("id").getAsLong();
        CommunityScreens.signIn("viewer");

        NewPhotoChooserActivity detail = (NewPhotoChooserActivity) CommunityScreens.openFirstComposition();
        assertEquals(docId, detail.composition.id);
        CheckedTextView like = (CheckedTextView) detail.likeButton;
        assertEquals("0", like.getText().toString());
        like.performClick();
        TestHost.idle(20);

        JsonObject doc = seed.get(author, "/doc/" + docId);
        assertEquals(1, doc.get("likes").getAsInt());
        assertEquals("1", like.getText().toString());
        assertTrue(like.isChecked());
    }
}
