/*
 * Drives a community flow against the class's local test server, through both a seed client and
 * the UI. The seed signs in an author and posts one composition. The UI then signs in a viewer,
 * opens that composition, taps its title to reach the author's profile and follows. The follow is
 * checked on the server, through the author's user record, and on screen, through the counter, the
 * unfollow button and the hidden badge. The UI then switches to the author, reaches the same
 * profile as its owner, and checks the unread-followers badge and how the three counters line up.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A composition's author opens in a profile with their feed and counters, and is followed. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    /**
     * JUnit starts this server once for the whole class; server.url() gives the seed client its
     * address.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void authorProfileShowsAndIsFollowed() throws Exception {
        // The seed talks to the server directly, apart from the UI; signIn returns the handle
        // passed as the author on later seed calls.
        CommunitySeed seed = new CommunitySeed(server.url());
        String author = seed.signIn("author");
        // One post, so the profile feed asserted below holds exactly one child.
        seed.post(author, 1, "my first #invert");
        // The UI session is another user, so the profile reached is someone else's and offers a
        // follow button.
        CommunityScreens.signIn("viewer");

        // The cast assumes the first composition opens in NewPhotoChooserActivity, whose title
        // view leads on to the author's profile.
        NewPhotoChooserActivity detail = (NewPhotoChooserActivity) CommunityScreens.openFirstComposition();
        detail.getTitleView().performClick();
        // openNext builds the activity that the detail screen started.
        Activity profile = CommunityScreens.openNext(detail);
        assertEquals("User 1.", ((TextView) profile.findViewById(R.id.toolbar_title)).getText().toString());
        ViewGroup feed = profile.findViewById(android.R.id.list);
        assertEquals(1, feed.getChildCount());
        View followers = profile.findViewById(R.id.followers_counter);
        assertEquals("0", ((TextView) followers.findViewById(R.id.main_counter)).getText().toString());
        // A width above zero shows the counters were laid out, not only inflated.
        assertTrue("counters on screen", followers.getWidth() > 0);

        profile.findViewById(R.id.btn_follow).performClick();
        // Lets the follow request and the screen refresh finish before the checks.
        TestHost.idle(20);
        // the author's user (not /me, which would mark the follow as seen before the author looks)
        assertEquals(1, seed.get(author, "/user/1").getAsJsonObject("user").get("followers").getAsInt());
        // The counter on the open screen moves from 0 to 1 without the profile being reopened.
        assertEquals("1", ((TextView) followers.findViewById(R.id.main_counter)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_unfollow).getVisibility());
        assertEquals("no new-followers badge on another's profile", View.GONE, followers.findViewById(R.id.unread_counter).getVisibility());

        // the author opens their own profile: the new follower's badge lies beside the Followers number,
        // and the three counters keep one line and one height
        CommunityScreens.signIn("author");
        // Same route as the viewer's, now taken by the author, so this is the owner's profile.
        NewPhotoChooserActivity own = (NewPhotoChooserActivity) CommunityScreens.openFirstComposition();
        own.getTitleView().performClick();
        Activity ownProfile = CommunityScreens.openNext(own);
        View ownFollowers = ownProfile.findViewById(R.id.followers_counter), likes = ownProfile.findViewById(R.id.likes_counter);
        View badge = ownFollowers.findViewById(R.id.unread_counter), number = ownFollowers.findViewById(R.id.main_counter);
        assertEquals("1", ((TextView) badge).getText().toString());
        assertTrue("badge shown", badge.isShown());
        // The followers column, which carries the extra badge, must be no taller than the likes
        // column.
        assertEquals("column height", likes.getHeight(), ownFollowers.getHeight());
        // getLocationOnScreen fills each array with x at index 0 and y at index 1.
        int[] at = new int[2], numberAt = new int[2], badgeAt = new int[2];
        number.getLocationOnScreen(numberAt);
        badge.getLocationOnScreen(badgeAt);
        // The badge must start at or after the number's right edge, and its vertical span must lie
        // within the number's span.
        assertTrue("badge beside the number", badgeAt[0] >= numberAt[0] + number.getWidth() && badgeAt[1] >= numberAt[1]
                && badgeAt[1] + badge.getHeight() <= numberAt[1] + number.getHeight());
        // Each other counter's number must share the followers number's top y, so all three sit on
        // one line.
        for (int id : new int[] {R.id.likes_counter, R.id.following_counter}) {
            ownProfile.findViewById(id).findViewById(R.id.main_counter).getLocationOnScreen(at);
            assertEquals("counters on one line", numberAt[1], at[1]);
        }
    }
}
