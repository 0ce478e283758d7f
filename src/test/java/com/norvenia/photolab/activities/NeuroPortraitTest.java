/*
 * Runs the neuro portrait flow from style to shared layout. The class rule's config gains a second
 * layout with id 2. A style taken from the photo chooser intent is processed for a generated face
 * photo, and the result screen must show the style preview fragment. Confirming the style and
 * pressing the fab lead on to the layout activity, whose view model state is polled until it
 * leaves IN_PROGRESS. The first layout's result must be the collage's image. Selecting the layout
 * with id 2 and pressing the fab must hand a pp_ file to the next screen, and the postprocessing
 * cache cleaner then deletes that file.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.NeuroPortraitPreviewFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResourcesState;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.stickers.controls.CollageView;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A neuro portrait style is processed on the server, the style is taken, and its layout is processed and shown; a shared picture's cache file is cleaned. */
@RunWith(RobolectricTestRunner.class)
public class NeuroPortraitTest {
    /**
     * The served config adds a layout with id 2 to the neuro portrait settings; it is the entry
     * the later wait for layout id 2 depends on.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server(() -> TestHost.config(config -> config.getAsJsonObject("settings")
            .getAsJsonObject("neuro_portrait").getAsJsonArray("layout").add(JsonParser.parseString("{\"id\":2,\"type\":2,"
                    + "\"preview_url\":\"https://images.example/preview/sepia.jpg\",\"overlay_url\":\"https://images.example/preview/mirror.jpg\","
                    + "\"mask\":\"M0 0 L250 0 L0 250 Z\",\"range_from\":0,\"range_to\":1,\"result_combo_id\":100}"))));

    /**
     * The whole flow runs in one test because each step needs the screen left open by the step
     * before.
     */
    @Test
    public void styleAndLayoutAreProcessed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Called for its effect on the app's state; its return value is not kept.
        TestHost.effect(app, 1);
        // the neuro portraits entry opens the photo chooser on the config's first style
        TemplateModel style = NeuroPortraitHelper.builtPhotoChooserIntent(app, false).getParcelableExtra(TemplateModel.EXTRA);
        // A single photo, wrapped in one crop model because processing takes an array of them.
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "face.jpg"), null, null, null))};
        double sessionId = BaseEvent.nextRandom();
        // Processing is started directly, and the same session id goes into the result intent so
        // that both refer to one session.
        OpeProcessor.processTemplate(app, sessionId, style, models);
        ResultActivityPortrait result = Robolectric.buildActivity(ResultActivityPortrait.class,
                ResultActivity.createIntent(app, sessionId, style, models, null, false, null)).setup().get();
        // Polled because the preview fragment appears asynchronously in the content frame.
        assertTrue("style result shown", TestHost.idleUntil(() ->
                result.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NeuroPortraitPreviewFragment));

        // "yes" to the style, then on from the style screen to the layouts
        result.getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView().findViewById(android.R.id.button1).performClick();
        Activity styles = CommunityScreens.openNext(result);
        styles.findViewById(R.id.fab).performClick();
        // The cast fails the test if the fab leads anywhere other than the layout activity.
        NeuroPortraitLayoutActivity layouts = (NeuroPortraitLayoutActivity) CommunityScreens.openNext(styles);

        // the first layout's combo runs on the server and its result is the picture shown
        assertTrue("layout processed", TestHost.idleUntil(() -> layouts.viewModel.getCurrentState().getValue() != null
                && layouts.viewModel.getCurrentState().getValue().status != NeuroLayoutResourcesState.Status.IN_PROGRESS));
        // The state is read once after the wait, so the assertions below all see the same
        // snapshot.
        NeuroLayoutResourcesState state = layouts.viewModel.getCurrentState().getValue();
        // state.error becomes the assertion message, so a failed processing reports its cause.
        assertEquals(String.valueOf(state.error), NeuroLayoutResourcesState.Status.OK, state.status);
        CollageView collage = layouts.findViewById(R.id.collageView);
        // Ties the displayed picture to the processing result's URI rather than only checking that
        // something is shown.
        assertEquals(state.result.resultPostprocessing.resultUri, collage.getImageUri());

        // the draggable layout's picture is saved for the share screen as a pp_ file, which the postprocessing cleaner removes
        RecyclerView list = layouts.findViewById(android.R.id.list);
        // The test expects row 1 to select the layout with id 2, and the wait below confirms it by
        // that id.
        list.getChildAt(1).performClick();
        assertTrue("draggable layout processed", TestHost.idleUntil(() -> layouts.viewModel.getCurrentState().getValue() != null
                && layouts.viewModel.getCurrentState().getValue().status == NeuroLayoutResourcesState.Status.OK
                && layouts.viewModel.getCurrentState().getValue().result.layout.id == 2));
        layouts.findViewById(R.id.fab).performClick();
        assertTrue("share screen opened", TestHost.idleUntil(() -> shadowOf(layouts).peekNextStartedActivity() != null));
        // The result event in the started intent carries the picture's URI; this call consumes the
        // intent that was peeked above.
        ProcessingResultEvent shown = shadowOf(layouts).getNextStartedActivity().getParcelableExtra(ProcessingResultEvent.EXTRA_RESULT);
        File shared = new File(shown.resultUri.getPath());
        // The prefix and the file's existence are both checked before cleaning, so the assertFalse
        // below proves the cleaner deleted it.
        assertTrue(shared.getName().startsWith("pp_") && shared.exists());
        // Called with its other two arguments null; the pp_ file is still expected to be removed.
        PostprocessingCacheCleanerService.deleteCachedFiles(app, null, null);
        assertFalse(shared.exists());
    }
}
