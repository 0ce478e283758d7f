package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.CheckedTextView;

import com.google.gson.JsonObject;
import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 21: the Community tab shows the server's trending feed; a composition opens (on a phone's screen) and gets liked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h915dp-xhdpi")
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
        // the post's picture spans its row (the original photo waits off screen until the header collapses)
        View picture = detail.findViewById(R.id.preview_large_frame);
        Rect shown = new Rect();
        picture.getHitRect(shown);
        assertEquals(0, shown.left);
        assertEquals(((View) picture.getParent()).getWidth(), shown.right);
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
