package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.google.gson.JsonObject;
import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingCompositionLayout;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Community tab shows the server's trending feed; a composition opens (on a phone's screen) and gets liked. */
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        NewPhotoChooserActivity detail = (NewPhotoChooserActivity) CommunityScreens.openFirstComposition();
        assertEquals(docId, detail.composition.id);
        // the app moved the header to the middle position that CollapsingCompositionLayout sets: its CustomBehavior holds it there
        AppBarLayout bar = detail.findViewById(R.id.app_bar_layout);
        CustomBehavior behavior = (CustomBehavior) ((CoordinatorLayout.LayoutParams) bar.getLayoutParams()).getBehavior();
        int middle = ((CollapsingCompositionLayout) detail.findViewById(R.id.collapsing_toolbar_layout)).getMiddlePosition();
        assertTrue(middle > 0);
        assertEquals(-middle, behavior.getTopAndBottomOffset());
        // there the post's picture and its original photo, side by side, start right below the toolbar
        Rect toolbar = new Rect();
        detail.findViewById(R.id.toolbar).getGlobalVisibleRect(toolbar);
        for (int frame : new int[]{R.id.preview_large_frame, R.id.preview_original_frame}) {
            Rect placed = new Rect();
            detail.findViewById(frame).getGlobalVisibleRect(placed);
            assertEquals(toolbar.bottom, placed.top, 2);
        }
        // there the original photo (the post's content preview) shows
        ImageView original = detail.findViewById(R.id.preview_original);
        assertTrue(original.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, detail.findViewById(R.id.preview_original_stub).getVisibility());
        // a tap on the post's picture expands the header: the picture spans its row (the original photo waits off screen)
        View picture = detail.findViewById(R.id.preview_large_frame);
        detail.findViewById(R.id.preview_large).performClick();
        TestHost.idle(10);
        assertEquals(0, behavior.getTopAndBottomOffset());
        Rect shown = new Rect();
        picture.getHitRect(shown);
        assertEquals(0, shown.left);
        assertEquals(((View) picture.getParent()).getWidth(), shown.right);
        // a finger drags the header up to a bit past the middle position and lets it go there: it stops at the middle
        // (the first move, past the touch slop, starts the drag; the finger rests before it lifts, so nothing flings)
        CoordinatorLayout coordinator = (CoordinatorLayout) bar.getParent();
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f, to = y - 40 - middle - 30;
        long t = SystemClock.uptimeMillis();
        coordinator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        coordinator.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        coordinator.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, to, 0));
        coordinator.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, to, 0));
        coordinator.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
        assertEquals(-middle - 30, behavior.getTopAndBottomOffset());
        TestHost.idle(10);
        assertEquals(-middle, behavior.getTopAndBottomOffset());
        // the toolbar's repost and comment counts have their icons
        for (int item : new int[]{R.id.repost, R.id.comment}) {
            assertNotNull(((TextView) detail.getToolbarMenu().findItem(item).getActionView()).getCompoundDrawablesRelative()[0]);
        }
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
