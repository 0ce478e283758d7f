package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.EditMaskActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.fragments.EditMaskFragment;
import com.norvenia.photolab.fragments.PostprocessingViewFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The body mask of a result is erased on one side in the mask editor and the photo is processed again with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditMaskTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void editedMaskIsProcessedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResultActivityPortrait result = TestHost.startResult(app, 1, "photo.jpg");
        Bitmap first = TestHost.resultPicture(result);

        // the result's menu: edit mask
        assertTrue(result.getToolbarMenu().performIdentifierAction(R.id.edit_mask, 0));
        Intent edit = shadowOf(result).getNextStartedActivity();
        assertEquals(EditMaskActivityPortrait.class.getName(), edit.getComponent().getClassName());
        EditMaskActivityPortrait editor = Robolectric.buildActivity(EditMaskActivityPortrait.class, edit).setup().get();
        assertTrue("mask editor", TestHost.idleUntil(() ->
                editor.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EditMaskFragment));
        EditMaskFragment maskFragment = (EditMaskFragment) editor.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue("photo and mask shown", TestHost.idleUntil(() ->
                maskFragment.collageView.getImageDrawable() != null && maskFragment.maskPainter.mask != null));

        // a stroke of the eraser down the photo's left side (a quarter of its width in)
        maskFragment.requireView().findViewById(R.id.ic_eraser).performClick();
        View canvas = maskFragment.collageView;
        float[] stroke = {0.25f, 0f, 0.25f, 0.5f, 0.25f, 1f};
        maskFragment.collageView.getDisplayMatrix(false).mapPoints(stroke);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, stroke[0], stroke[1], 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, stroke[2], stroke[3], 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, stroke[4], stroke[5], 0));
        assertTrue("painted", maskFragment.hasPaintedMask());
        editor.findViewById(R.id.save).performClick();

        // the edited mask is uploaded, the photo processed again and its new result shown
        assertTrue("processed again", TestHost.idleUntil(() ->
                editor.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PostprocessingViewFragment
                        && ((PostprocessingViewFragment) editor.getSupportFragmentManager().findFragmentById(R.id.content_frame)).mCollageView.getImageDrawable() != null));
        PostprocessingViewFragment shown = (PostprocessingViewFragment) editor.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Bitmap second = BitmapFactory.decodeFile(shown.mCollageView.getImageUri().getPath());

        // the red photo was inverted (cyan) all over; where the mask was erased it keeps its red, elsewhere the first result stays
        // (the result is the photo's middle square: the stroke lies a sixth of its width in)
        int x = second.getWidth() / 6, y = second.getHeight() / 2;
        String pixels = Integer.toHexString(first.getPixel(x, y)) + " -> " + Integer.toHexString(second.getPixel(x, y));
        assertTrue("erased: " + pixels, Color.red(first.getPixel(x, y)) < 64 && Color.red(second.getPixel(x, y)) > 192
                && Color.blue(second.getPixel(x, y)) < 64);
        for (int right = second.getWidth() / 2; right < second.getWidth(); right += 4) {
            assertTrue("kept at " + right, near(first.getPixel(right, y), second.getPixel(right, y)));
        }
    }

    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
                && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
    }
}
