/*
 * Drives the crop-and-rotate screen end to end with native graphics. A generated two-colour photo
 * is opened through the crop intent, flipped horizontally and turned right, and Next then hands
 * the crop models to the result screen. Along the way the test checks that Next leaves the
 * vertical-flip button uncovered and that the turn makes the preview taller than it is wide. It
 * then checks that 90 degrees travels in the intent and samples the processed picture's colours
 * near its top and bottom.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.ImageView;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The crop screen shows the picked photo; flipped, rotated and applied, it is processed so and the result screen shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropNRotateTest {
    /**
     * As a JUnit class rule, one server instance wraps all of the class's tests rather than each
     * one, and JUnit requires the field to be public and static.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void flippedAndRotatedPhotoIsProcessed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The template for effect id 1, which the crop intent carries on to the result screen.
        TemplateModel template = TestHost.effect(app, 1);
        // The photo is split between blue and red, and the later comment reads red as starting on
        // the right, so the flip and the turn each change where the colours end up.
        Uri photo = TestHost.photo(app, "crop.jpg", Color.BLUE, Color.RED);
        // One model per photo; only the source of the pair is set and its other three slots stay
        // null.
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(photo, null, null, null))};
        // BaseEvent.nextRandom() gives the session a fresh id for this run.
        Intent intent = CropNRotateActivity.createCropIntent(app, BaseEvent.nextRandom(), template, 1, models, false, false);
        // setup() drives the activity through create, start, resume and visible, so its views are
        // laid out before the lookups below.
        CropNRotateActivityPortrait activity = Robolectric.buildActivity(CropNRotateActivityPortrait.class, intent).setup().get();

        ImageView cropView = activity.findViewById(android.R.id.primary);
        // The photo loads asynchronously, so the test polls until the ImageView has a drawable
        // instead of asserting at once.
        assertTrue("photo shown", TestHost.idleUntil(() -> cropView.getDrawable() != null));
        Rect nextShown = new Rect(), flip = new Rect();
        // getGlobalVisibleRect returns false for a view that is entirely hidden, so this also
        // asserts that both buttons are on screen before their rectangles are compared.
        assertTrue(activity.findViewById(R.id.next_btn).getGlobalVisibleRect(nextShown) && activity.findViewById(R.id.flip_vertical).getGlobalVisibleRect(flip));
        assertFalse("Next leaves Flip vertically uncovered", Rect.intersects(nextShown, flip));
        // Each edit replaces the preview, and the wait after each click lets the next action see
        // the updated drawable.
        activity.findViewById(R.id.flip_horizontal).performClick();
        assertTrue("flipped photo shown", TestHost.idleUntil(() -> cropView.getDrawable() != null));
        activity.findViewById(R.id.rotate_right).performClick();
        // The turn is detected by the drawable's intrinsic size becoming taller than it is wide.
        assertTrue("turned photo shown", TestHost.idleUntil(() -> cropView.getDrawable() != null
                && cropView.getDrawable().getIntrinsicWidth() < cropView.getDrawable().getIntrinsicHeight()));
        activity.findViewById(R.id.next_btn).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // receives it.
        assertTrue("next screen", TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivityPortrait.class.getName(), next.getComponent().getClassName());
        // The models are read back with the same Utils helper and key the app uses, and the right
        // turn must arrive as 90 degrees.
        CropNRotateModel[] sent = (CropNRotateModel[]) Utils.getCropModelArray(next.getExtras(), CropNRotateModel.TAG);
        assertEquals(90, sent[0].cropNRotate.rotateDegrees);

        // flipped (red on the left), turned right (red at the top), inverted: cyan over yellow
        Bitmap picture = TestHost.resultPicture(Robolectric.buildActivity(ResultActivityPortrait.class, next).setup().get());
        // Sampling at an eighth and at seven eighths of the height keeps both points well inside
        // the top and bottom colour bands, away from the boundary in the middle.
        int top = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 8);
        int bottom = picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 7 / 8);
        // Limits of 64 and 192 accept cyan (low red, high blue) while allowing for drift from
        // compression and scaling.
        assertTrue("cyan at the top: " + Integer.toHexString(top), Color.red(top) < 64 && Color.blue(top) > 192);
        assertTrue("yellow at the bottom: " + Integer.toHexString(bottom), Color.red(bottom) > 192 && Color.blue(bottom) < 64);
    }
}
