package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.stickers.controls.CollageView;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 6 (and issue 10, its error path): a picked photo is uploaded, processed with an effect on the server, and ResultActivity shows the result. */
@RunWith(RobolectricTestRunner.class)
public class ApplyEffectTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void effectResultIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TemplateModel template = TestHost.effect(app, 1);
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "photo.jpg"), null, null, null))};

        // as CropNRotateFragment does on "apply"
        double sessionId = BaseEvent.nextRandom();
        OpeProcessor.processTemplate(app, sessionId, template, models);
        Intent intent = ResultActivity.createIntent(app, sessionId, template, models, null, false, null);
        ResultActivityPortrait activity = Robolectric.buildActivity(ResultActivityPortrait.class, intent).setup().get();

        assertTrue("result shown", TestHost.idleUntil(() ->
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment));
        // the processed image, downloaded from the server, is the picture of the result editor
        ResultFragment shown = (ResultFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        CollageView collage = shown.requireView().findViewById(R.id.collageView);
        TestHost.idleUntil(() -> collage.getImageDrawable() != null);
        assertNotNull(collage.getImageDrawable());
        File result = new File(collage.getImageUri().getPath());
        assertTrue(result + " downloaded", result.length() > 0);
    }

    @Test
    public void unknownTemplateShowsServerMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.effect(app, 1);
        Effect effect = new Effect(); // a template the stand-in server has no operation for
        effect.id = 5;
        effect.legacyId = "cartoon";
        effect.asp = new String[][]{{"1"}};
        effect.iws = new String[]{"web"};
        TemplateModel template = new TemplateModel(app, effect);
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "photo.jpg"), null, null, null))};

        double sessionId = BaseEvent.nextRandom();
        OpeProcessor.processTemplate(app, sessionId, template, models);
        Intent intent = ResultActivity.createIntent(app, sessionId, template, models, null, false, null);
        ResultActivityPortrait activity = Robolectric.buildActivity(ResultActivityPortrait.class, intent).setup().get();

        // the server's answer (-1003) is shown as it came, and the app goes back to the effects
        assertTrue("result screen left", TestHost.idleUntil(activity::isFinishing));
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("-1003 No such template: cartoon (-1003)", message.getText().toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
