/*
 * Opens a processed result's screen, picks its "art style" action, and follows the started intent
 * into the postprocessing screen, which the test builds itself from that intent. Once the effect
 * list shows its three rows, a tap on the sepia row is simulated with a down and an up touch
 * event. The test then waits until the inner container shows the postprocessing view with a
 * finished, non-original result. It checks that the last step of that result is sepia, that its
 * file is not empty, and that the collage view shows that same uri.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait;
import com.norvenia.photolab.adapters.groups.PostprocessingEffectGroup;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.PostprocessingViewFragment;
import com.norvenia.photolab.fragments.ResultFragment;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From a shown result, "art style" opens the postprocessing list of the config; a tapped effect is applied on the server and its result shown. */
@RunWith(RobolectricTestRunner.class)
public class PostprocessingTest {
    /**
     * One server for the whole class, shared by its test; the result and the effect are fetched
     * from it.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void postEffectIsAppliedToResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResultActivityPortrait result = TestHost.startResult(app, 1, "post.jpg");
        assertTrue("result shown", TestHost.idleUntil(() ->
                result.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment));

        // the result editor's "art style" action
        ((ResultFragment) result.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onActionSelected(R.id.add_neuro);
        // Robolectric records a started activity instead of running it, so the intent is read here
        // and the activity is built from it on the next lines.
        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(PostprocessingActivityPortrait.class.getName(), next.getComponent().getClassName());
        PostprocessingActivityPortrait activity = Robolectric.buildActivity(PostprocessingActivityPortrait.class, next).setup().get();

        // the config's filters tab: no effect, Grayscale, Sepia
        RecyclerView list = activity.findViewById(android.R.id.list);
        // assertTrue fails the test if idleUntil returns false, i.e. if the list never reaches
        // exactly three rows.
        assertTrue("effects listed", TestHost.idleUntil(() -> list.getChildCount() == 3));
        View sepia = list.getChildAt(2);
        assertEquals("sepia", ((PostprocessingEffectGroup.ItemHolder) list.getChildViewHolder(sepia)).template.legacyId);
        // A down and an up at the same point (5, 5), 10 ms apart, make the row's listener see a
        // tap rather than a long press or a drag.
        long t = SystemClock.uptimeMillis();
        sepia.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        sepia.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));

        // All three checks must hold together: the fragment alone can appear before processing
        // ends, and isOriginal rules out the unprocessed photo.
        assertTrue("post effect result shown", TestHost.idleUntil(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);
            return shown instanceof PostprocessingViewFragment && !activity.mResultInfo.isInProgress()
                    && !activity.mResultInfo.isOriginal();
        }));
        ProcessingResultEvent post = activity.mResultInfo.getLastResultEvent();
        // Effects are kept as a list of steps, and the tapped one is the last, so it is read from
        // index size - 1.
        assertEquals("sepia", post.steps.get(post.steps.size() - 1).legacyId);
        assertTrue(new File(post.resultUri.getPath()).length() > 0);
        PostprocessingViewFragment view = (PostprocessingViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);
        // The shown image must be the exact uri of the last result event, not an earlier step.
        assertEquals(post.resultUri, view.mCollageView.getImageUri());
    }
}
