package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

/** Job 7: the crop screen shows the picked photo; rotated and applied, it starts processing and opens the result screen with the rotation. */
@RunWith(RobolectricTestRunner.class)
public class CropNRotateTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void rotatedPhotoGoesToProcessing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TemplateModel template = TestHost.effect(app, 2);
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "crop.jpg"), null, null, null))};
        Intent intent = CropNRotateActivity.createCropIntent(app, BaseEvent.nextRandom(), template, 1, models, false, false);
        CropNRotateActivityPortrait activity = Robolectric.buildActivity(CropNRotateActivityPortrait.class, intent).setup().get();

        ImageView cropView = activity.findViewById(android.R.id.primary);
        assertTrue("photo shown", TestHost.idleUntil(() -> cropView.getDrawable() != null));
        activity.findViewById(R.id.rotate_right).performClick();
        assertTrue("rotated photo shown", TestHost.idleUntil(() -> cropView.getDrawable() != null));
        activity.findViewById(R.id.next_btn).performClick();
        assertTrue("next screen", TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivityPortrait.class.getName(), next.getComponent().getClassName());
        CropNRotateModel[] sent = (CropNRotateModel[]) Utils.getCropModelArray(next.getExtras(), CropNRotateModel.TAG);
        assertEquals(90, sent[0].cropNRotate.rotateDegrees);
    }
}
