package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.EditMaskActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.fragments.EditMaskFragment;
import com.norvenia.photolab.fragments.PostprocessingViewFragment;
import com.norvenia.photolab.fragments.ResultFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the body mask of a result is painted over in the mask editor and the photo is processed again with it. */
@RunWith(RobolectricTestRunner.class)
public class EditMaskTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void editedMaskIsProcessedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResultActivityPortrait result = TestHost.startResult(app, 1, "photo.jpg");
        assertTrue("result shown", TestHost.idleUntil(() ->
                result.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment));

        // the result's menu: edit mask
        assertTrue(result.getToolbarMenu().performIdentifierAction(R.id.edit_mask, 0));
        Intent edit = shadowOf(result).getNextStartedActivity();
        assertEquals(EditMaskActivityPortrait.class.getName(), edit.getComponent().getClassName());
        EditMaskActivityPortrait editor = Robolectric.buildActivity(EditMaskActivityPortrait.class, edit).setup().get();
        assertTrue("mask editor", TestHost.idleUntil(() ->
                editor.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EditMaskFragment));
        EditMaskFragment maskFragment = (EditMaskFragment) editor.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // a stroke of the eraser across the picture
        maskFragment.requireView().findViewById(R.id.ic_eraser).performClick();
        View canvas = maskFragment.requireView().findViewById(R.id.collageView);
        float x = canvas.getWidth() / 2f, y = canvas.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 40, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 40, y, 0));
        assertTrue("painted", maskFragment.hasPaintedMask());
        editor.findViewById(R.id.save).performClick();

        // the edited mask is uploaded, the photo processed again and its new result shown
        assertTrue("processed again", TestHost.idleUntil(() ->
                editor.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PostprocessingViewFragment
                        && ((PostprocessingViewFragment) editor.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mCollageView.getImageDrawable() != null));
        PostprocessingViewFragment shown = (PostprocessingViewFragment) editor.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertNotEquals(result.mResultEvent.getResultUri(), shown.mCollageView.getImageUri());
    }
}
