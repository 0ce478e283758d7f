package com.norvenia.photolab.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultDrawActivityPortrait;
import com.norvenia.photolab.fragments.ResultFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the result's draw action opens the draw screen over the original photo, and a line is drawn on it. */
@RunWith(RobolectricTestRunner.class)
public class ResultDrawTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void lineIsDrawnOnResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResultActivityPortrait result = TestHost.startResult(app, 2, "draw.jpg");
        assertTrue("result shown", TestHost.idleUntil(() ->
                result.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment
                        && result.getToolbarMenu() != null && result.getToolbarMenu().findItem(R.id.result_draw) != null));

        result.getToolbarMenu().performIdentifierAction(R.id.result_draw, 0);
        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(ResultDrawActivityPortrait.class.getName(), next.getComponent().getClassName());
        ResultDrawActivityPortrait activity = Robolectric.buildActivity(ResultDrawActivityPortrait.class, next).setup().get();
        ResultDrawFragment draw = (ResultDrawFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue("original photo loaded", TestHost.idleUntil(() -> draw.lockFrame.getVisibility() == View.GONE));

        long t = SystemClock.uptimeMillis();
        draw.collageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        for (int i = 1; i <= 5; i++) {
            draw.collageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 40 + 20 * i, 40 + 10 * i, 0));
        }
        draw.collageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 140, 90, 0));
        TestHost.idleUntil(() -> draw.saveButton.isEnabled());

        assertTrue("a line drawn", draw.mCurrentPainter.hasActions());
        assertTrue("drawing can be saved", draw.saveButton.isEnabled());
    }
}
