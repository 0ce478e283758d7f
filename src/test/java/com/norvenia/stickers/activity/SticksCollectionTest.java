package com.norvenia.stickers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norvenia.photolab.TestHost;
import com.norvenia.stickers.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the sticker picker of the result editor lists the built-in group's stickers and returns the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class SticksCollectionTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void choosesAStickerOfThePopularGroup() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SticksCollection.class)
                .putExtra("EXTRA_OCCUPIED_COUNT", 0);
        SticksCollection activity = Robolectric.buildActivity(SticksCollection.class, intent).setup().get();
        idle();
        assertEquals("Popular", ((TextView) activity.findViewById(R.id.top_panel_group_name)).getText().toString());
        ViewGroup stickers = activity.findViewById(android.R.id.list);
        assertTrue(stickers.getChildCount() > 0);
        View first = stickers.getChildAt(0);
        assertTrue("thumbnail delivered", first.getTag() instanceof Integer);
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        stickers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        stickers.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.button_apply).getActionView().performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<Uri> chosen = (ArrayList<Uri>) shadowOf(activity).getResultIntent().getSerializableExtra(Intent.EXTRA_STREAM);
        assertEquals(1, chosen.size());
    }
}
