package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.activities.portrait.SimilarResultActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.SimilarFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TypedContent;

import java.util.HashSet;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: a photo picked on the similar tab is cropped, uploaded and searched; the similar compositions the server holds are listed. */
@RunWith(RobolectricTestRunner.class)
public class SimilarCompositionsTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void similarCompositionsAreListed() throws Exception {
        CommunitySeed seed = new CommunitySeed(server.url());
        String author = seed.signIn("author");
        Set<Long> posted = new HashSet<>();
        posted.add(seed.post(author, 1, "one").get("id").getAsLong());
        posted.add(seed.post(author, 2, "two").get("id").getAsLong());

        Application app = RuntimeEnvironment.getApplication();
        TestHost.effect(app, 1);
        // as SimilarFragment does with the chosen photo
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "similar.jpg"), null, null, null))};
        Intent crop = CropNRotateActivity.createCropIntent(app, BaseEvent.nextRandom(), SimilarFragment.STUB_MODEL, 1, models, false, false);
        CropNRotateActivityPortrait cropActivity = Robolectric.buildActivity(CropNRotateActivityPortrait.class, crop).setup().get();
        ImageView cropView = cropActivity.findViewById(android.R.id.primary);
        assertTrue("photo shown", TestHost.idleUntil(() -> cropView.getDrawable() != null));
        cropActivity.findViewById(R.id.next_btn).performClick();
        assertTrue("next screen", TestHost.idleUntil(() -> shadowOf(cropActivity).peekNextStartedActivity() != null));
        Intent next = shadowOf(cropActivity).getNextStartedActivity();
        assertEquals(SimilarResultActivityPortrait.class.getName(), next.getComponent().getClassName());

        SimilarResultActivityPortrait activity = Robolectric.buildActivity(SimilarResultActivityPortrait.class, next).setup().get();
        assertTrue("similar compositions received", TestHost.idleUntil(() -> activity.similarResultEvent != null));
        Set<Long> listed = new HashSet<>();
        for (TypedContent item : activity.similarResultEvent.items) {
            if (item instanceof DocModel) listed.add(((DocModel) item).doc.id);
        }
        assertEquals(posted, listed);
        RecyclerView list = activity.findViewById(android.R.id.list);
        assertTrue("listed", TestHost.idleUntil(() -> list.getChildCount() >= 2));
    }
}
