/*
 * Drives the doll flow from one photo. The test builds the crop screen with DollActivity's stub
 * model and presses next to reach DollActivity. It then waits on the view model's layoutResources
 * until the state leaves PROCESS. With an OK state, it checks that the CollageView shows the image
 * from the state's data and that the layout list places two items side by side within its width.
 */
package com.norvenia.photolab.doll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.stickers.controls.CollageView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A photo taken for the doll template is made into the doll's style and layout on the server and shown, with the config's layouts side by side. */
@RunWith(RobolectricTestRunner.class)
public class DollTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void dollIsMadeFromThePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.effect(app, 1);
        // A single model, whose ImageUriPair fills only its first slot with the test photo.
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "doll.jpg"), null, null, null))};
        // the web action "doll" opens the photo chooser with the doll stub model; the photo goes on through crop
        Intent intent = CropNRotateActivity.createCropIntent(app, BaseEvent.nextRandom(), DollActivity.createStubModel(null, null), 1, models, false, false);
        // The crop screen is built and idled before next is pressed, so its state is ready when
        // the button runs.
        CropNRotateActivityPortrait crop = Robolectric.buildActivity(CropNRotateActivityPortrait.class, intent).setup().get();
        TestHost.idle(10);
        crop.findViewById(R.id.next_btn).performClick();
        DollActivity doll = (DollActivity) CommunityScreens.openNext(crop);

        // The value may still be null before the first post, and PROCESS means the work is still
        // going, so the wait ends only on a finished state.
        assertTrue("layout made", TestHost.idleUntil(() -> doll.viewModel.layoutResources.getValue() != null
                && doll.viewModel.layoutResources.getValue().status != DollResourcesState.Status.PROCESS));
        DollResourcesState<DollLayoutResources> state = doll.viewModel.layoutResources.getValue();
        // The state's error is the failure message, so a failed run shows why.
        assertEquals(String.valueOf(state.error), DollResourcesState.Status.OK, state.status);
        assertTrue("layout shown", TestHost.idleUntil(() -> doll.findViewById(R.id.collageView) != null));
        CollageView collage = doll.findViewById(R.id.collageView);
        assertEquals(state.data.event.uri, collage.getImageUri());

        // the config's two layouts, side by side in the layout list
        RecyclerView layouts = doll.findViewById(R.id.doll_layout_list).findViewById(android.R.id.list);
        assertTrue("layouts listed", TestHost.idleUntil(() -> layouts.getChildCount() == 2));
        View first = layouts.getChildAt(0);
        View second = layouts.getChildAt(1);
        // The first item must end at or before the second begins, and the second must end within
        // the list; items at 0..150 and 160..310 in a 320-wide list pass.
        assertTrue(first.getRight() + " " + second.getLeft(), first.getRight() <= second.getLeft() && second.getRight() <= layouts.getWidth());
    }
}
