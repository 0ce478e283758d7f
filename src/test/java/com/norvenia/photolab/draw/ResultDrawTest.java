package com.norvenia.photolab.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultDrawActivityPortrait;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The result's draw action opens the draw screen over the original photo; a line drawn on it shows the result along the line in the saved picture, on each result of a session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResultDrawTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void lineIsDrawnOnTwoResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap first = drawLineAndSave(TestHost.startResult(app, 2, "draw.jpg"));
        // the red photo away from the line
        int away = first.getPixel(first.getWidth() * 9 / 10, first.getHeight() * 9 / 10);
        assertTrue(Integer.toHexString(away), Color.red(away) > 200 && Color.green(away) < 60);

        // a second result of the session, saved as cache.jpg again but of another size (the photo, red on
        // the left and blue on the right, cropped to its top 3/4): the photo lies under it as it lies under the result
        CropNRotateModel cropped = new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "draw2.jpg", Color.RED, Color.BLUE), null, null, null));
        cropped.cropNRotate.cropRect = new RectF(0, 0, 1, 0.75f);
        Bitmap second = drawLineAndSave(TestHost.resultScreen(app, 2, cropped).get());
        away = second.getPixel(second.getWidth() * 9 / 10, second.getHeight() * 9 / 10);
        assertTrue(Integer.toHexString(away), Color.blue(away) > 200 && Color.red(away) < 60);
    }

    /** Draws a line on the result's draw screen and saves the picture: the result (gray) shows along the line. */
    private static Bitmap drawLineAndSave(ResultActivityPortrait result) throws Exception {
        assertTrue("result shown", TestHost.idleUntil(() ->
                result.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment
                        && result.getToolbarMenu() != null && result.getToolbarMenu().findItem(R.id.result_draw) != null));

        result.getToolbarMenu().performIdentifierAction(R.id.result_draw, 0);
        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(ResultDrawActivityPortrait.class.getName(), next.getComponent().getClassName());
        ResultDrawActivityPortrait activity = Robolectric.buildActivity(ResultDrawActivityPortrait.class, next).setup().get();
        ResultDrawFragment draw = (ResultDrawFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue("original photo loaded", TestHost.idleUntil(() -> draw.lockFrame.getVisibility() == View.GONE));

        // a line across the picture, from 20 %, 30 % to 60 %, 50 % of it
        float[] line = {0.2f, 0.3f, 0.3f, 0.35f, 0.4f, 0.4f, 0.5f, 0.45f, 0.6f, 0.5f};
        draw.collageView.getDisplayMatrix(false).mapPoints(line);
        long t = SystemClock.uptimeMillis();
        draw.collageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, line[0], line[1], 0));
        for (int i = 1; i < 5; i++) {
            draw.collageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, line[2 * i], line[2 * i + 1], 0));
        }
        draw.collageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, line[8], line[9], 0));
        assertTrue("drawing can be saved", TestHost.idleUntil(() -> draw.saveButton.isEnabled()));
        assertTrue("a line drawn", draw.mCurrentPainter.hasActions());

        // saved as a still picture
        draw.saveButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("picture saved", TestHost.idleUntil(() -> draw.mSavedPhotoUriString != null));
        Bitmap saved = BitmapFactory.decodeFile(Uri.parse(draw.mSavedPhotoUriString).getPath());
        int onLine = saved.getPixel(saved.getWidth() * 4 / 10, saved.getHeight() * 4 / 10);
        assertTrue(Integer.toHexString(onLine), Math.abs(Color.red(onLine) - Color.green(onLine)) < 30);
        return saved;
    }
}
