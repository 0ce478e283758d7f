/*
 * Four Robolectric tests reach ConstructorActivityPortrait by different routes: a direct start
 * with empty extras, the result screen's edit-combo item and its dialog, the own profile's Combos
 * page with and without a posted combo, and a photo sent to ExternalAppEntryPointActivity. The
 * last test builds a two-colour JPEG, runs it through two effects picked in
 * PostprocessingActivityPortrait by applyEffect, and checks the pixels of the chained output.
 * Because the shadows only record a start, each started activity is built by hand from its
 * recorded intent. openProfileTab and ownCombos locate the Profile tab's own feed fragment.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait;
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.adapters.groups.PostprocessingEffectGroup;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.ConstructorResultFragment;
import com.norvenia.photolab.fragments.EditComboDialogFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.stickers.editor.Popups;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The constructor opens on its photo chooser; a result's edit-combo item and the own profile's Combos page open it; a photo shared to the app gets two chained effects of the config. */
@RunWith(RobolectricTestRunner.class)
public class ConstructorTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void opensOnThePhotoChooser() throws Exception {
        // An empty Bundle gives the constructor no input to start from, and it must then show its
        // photo chooser.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConstructorActivityPortrait.class)
                .putExtras(new Bundle());
        ConstructorActivity activity = Robolectric.buildActivity(ConstructorActivityPortrait.class, intent).setup().get();
        TestHost.idle(10);
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(content instanceof ConstructorPhotoChooserFragment);
    }

    @Test
    public void aResultOffersTheConstructor() throws Exception {
        ResultActivityPortrait result = TestHost.startResult(RuntimeEnvironment.getApplication(), 1, "photo.jpg");
        assertTrue("result shown", TestHost.resultPicture(result) != null);
        // the result's edit-combo item asks whether to edit the effect in the constructor; yes opens it
        assertTrue("edit combo offered", TestHost.idleUntil(() -> result.getToolbarMenu() != null
                && result.getToolbarMenu().findItem(R.id.edit_combo) != null && result.getToolbarMenu().findItem(R.id.edit_combo).isVisible()));
        // The menu and the item may be null or hidden at first, so all three conditions are polled
        // above. Performing the item shows EditComboDialogFragment, and its button1, the positive
        // button, answers yes.
        result.getToolbarMenu().performIdentifierAction(R.id.edit_combo, 0);
        TestHost.idle(5);
        ((EditComboDialogFragment) result.getSupportFragmentManager().findFragmentByTag(EditComboDialogFragment.TAG))
                .getDialog().findViewById(android.R.id.button1).performClick();
        // peekNextStartedActivity leaves the recorded start in place, so getNextStartedActivity
        // below can still read it.
        assertTrue("constructor opened", TestHost.idleUntil(() -> shadowOf(result).peekNextStartedActivity() != null));
        assertEquals(ConstructorActivityPortrait.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOwnProfileOffersTheConstructor() throws Exception {
        TestHost.installedFromStore(RuntimeEnvironment.getApplication());
        CommunityScreens.signIn("maker");
        // no combos yet: the Combos page's button says what it opens, and opens it
        MainActivity main = openProfileTab();
        // With no combos yet, the page shows mEmptyView, and its button1 must be visible and
        // labelled with combo_builder_go_to.
        Button empty = ownCombos(main.getSupportFragmentManager()).mEmptyView.findViewById(android.R.id.button1);
        assertTrue("empty page's button shown", empty.isShown());
        assertEquals(main.getString(R.string.combo_builder_go_to), empty.getText().toString());
        empty.performClick();
        assertEquals(ConstructorActivityPortrait.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // with a combo, a tap on the "Build a combo" button above the page's combos opens it
        CommunitySeed seed = new CommunitySeed(server.url());
        // The seed signs in under the same name "maker", so the post counts as the user's own
        // combo; a fresh MainActivity is then built so the page loads it.
        seed.post(seed.signIn("maker"), 1, "my combo");
        MainActivity again = openProfileTab();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText searches the recycler's current views for that label; exactly one
        // match means a single button sits above the combo rows.
        ownCombos(again.getSupportFragmentManager()).mRecyclerView.findViewsWithText(found, again.getString(R.string.combo_builder_go_to), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        TestHost.idle(5);
        // A null intent is checked inside the assertion, so a missing start fails with its message
        // rather than a null pointer.
        Intent started = shadowOf(again).getNextStartedActivity();
        assertTrue("constructor opened", started != null && ConstructorActivityPortrait.class.getName().equals(started.getComponent().getClassName()));
    }

    private static MainActivity openProfileTab() throws Exception {
        // Page 4 of the view pager is the Profile tab; idle(30) gives its nested pages time to
        // load before the caller searches them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(4);
        TestHost.idle(30);
        return main;
    }

    /** The own profile's Combos page among the fragments (and their children) of the manager. */
    private static FeedFragment ownCombos(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            // The search is depth first. A fragment that is not the ME feed has its child manager
            // searched only while it is added, because getChildFragmentManager throws on a
            // fragment that is not attached.
            if (fragment instanceof FeedFragment && ((FeedFragment) fragment).mFeedType == FeedFragment.FeedType.ME) return (FeedFragment) fragment;
            FeedFragment inner = fragment.isAdded() ? ownCombos(fragment.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        // null when no fragment at any depth is the ME feed; the callers then fail on a null
        // pointer.
        return null;
    }

    @Test
    public void sharedPhotoGetsTwoChainedEffects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.effect(app, 1);
        // a photo of one's own: red on the left, blue on the right, shared to the app
        File photo = new File(app.getCacheDir(), "face.jpg");
        // The bitmap is 64x48 and erased to red. setPixels then writes a 32x48 blue block, with
        // stride 32, starting at x 32 and y 0, so columns 0–31 stay red and columns 32–63 turn
        // blue.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        int[] blue = new int[32 * 48];
        Arrays.fill(blue, Color.BLUE);
        bitmap.setPixels(blue, 0, 32, 32, 0, 32, 48);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // JPEG at quality 95 keeps each half close to its colour, and the pixel checks below
            // allow for loss with the thresholds 200 and 60 rather than exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setClass(app, ExternalAppEntryPointActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Robolectric only records the start that the entry activity makes, so the captured intent
        // is used to build the constructor by hand. The one-slot array lets the polling lambda
        // keep the intent it read.
        ExternalAppEntryPointActivity entry = Robolectric.buildActivity(ExternalAppEntryPointActivity.class, send).setup().get();
        Intent[] started = new Intent[1];
        assertTrue("constructor opened", TestHost.idleUntil(() -> (started[0] = shadowOf(entry).getNextStartedActivity()) != null));
        assertEquals(ConstructorActivityPortrait.class.getName(), started[0].getComponent().getClassName());
        ConstructorActivity constructor = Robolectric.buildActivity(ConstructorActivityPortrait.class, started[0]).setup().get();

        // the photo goes straight on to the constructor's effects: Invert is applied
        applyEffect(constructor, "invert");
        ConstructorResultFragment[] result = new ConstructorResultFragment[1];
        // The first step counts as shown once the result fragment exists and its collage has an
        // image uri.
        assertTrue("first step shown", TestHost.idleUntil(() -> (result[0] = constructor.getResultFragment()) != null
                && result[0].collageView.getImageUri() != null));
        // the result screen's plus, then its "art style" action, adds a step: Mirror
        result[0].getView().findViewById(R.id.add).performClick();
        TestHost.idle(5);
        // The plus opens the editor's popups. The action whose itemId is add_neuro is clicked
        // through the button at the same index, and the constructor must then start postprocessing
        // again for the second effect.
        Popups popups = result[0].getEditor().popups;
        for (int i = 0; i < popups.actions.size(); i++) {
            if (popups.actions.get(i).itemId == R.id.add_neuro) popups.actionButtons[i].performClick();
        }
        applyEffect(constructor, "mirror");
        // The test needs two steps, no processing running, and a shown uri that differs from step
        // 0's result; the last condition rules out still seeing the first effect's output.
        assertTrue("chain shown", TestHost.idleUntil(() -> constructor.getActiveModel().getStepsSize() == 2
                && !constructor.getActiveModel().isCurrentlyProcessing()
                && (result[0] = constructor.getResultFragment()) != null && result[0].collageView.getImageUri() != null
                && !result[0].collageView.getImageUri().equals(constructor.getActiveModel().getSkippableActiveResult(0).resultUri)));

        // the mirrored inverse of the photo: cyan (inverse of red) now on the right, yellow on the left
        Bitmap shown = BitmapFactory.decodeFile(result[0].collageView.getImageUri().getPath());
        // Samples at one eighth and seven eighths of the width, at mid height, stay clear of the
        // red/blue seam. Invert turns red (255,0,0) into cyan (0,255,255) and blue into yellow
        // (255,255,0). Mirror then swaps the halves, so yellow is expected on the left and cyan on
        // the right. The pixel's hex value is the failure message.
        int left = shown.getPixel(shown.getWidth() / 8, shown.getHeight() / 2);
        int rightPixel = shown.getPixel(shown.getWidth() * 7 / 8, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.green(left) > 200 && Color.blue(left) < 60);
        assertTrue(Integer.toHexString(rightPixel), Color.red(rightPixel) < 60 && Color.green(rightPixel) > 200 && Color.blue(rightPixel) > 200);
    }

    /** Opens the postprocessing the constructor started, taps the effect, applies it, and hands the result back. */
    private static void applyEffect(ConstructorActivity constructor, String legacyId) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the recorded start, so each call reads the constructor's
        // newest postprocessing start, whose Kind extra must be CONSTRUCTOR_ALL.
        assertTrue("postprocessing started", TestHost.idleUntil(() -> (next[0] = shadowOf(constructor).getNextStartedActivity()) != null));
        assertEquals(PostprocessingActivityPortrait.class.getName(), next[0].getComponent().getClassName());
        assertEquals(Postprocessing.Kind.CONSTRUCTOR_ALL, next[0].getParcelableExtra(Postprocessing.Kind.EXTRA));
        PostprocessingActivityPortrait post = Robolectric.buildActivity(PostprocessingActivityPortrait.class, next[0]).setup().get();
        RecyclerView list = post.findViewById(android.R.id.list);
        View[] effect = new View[1];
        // Rows bind asynchronously, so the list is polled until an ItemHolder with a non-null
        // template whose legacyId matches is found; other holders fail the instanceof or null
        // checks and are skipped.
        assertTrue(legacyId + " listed", TestHost.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (holder instanceof PostprocessingEffectGroup.ItemHolder && ((PostprocessingEffectGroup.ItemHolder) holder).template != null
                        && legacyId.equals(((PostprocessingEffectGroup.ItemHolder) holder).template.legacyId)) {
                    effect[0] = holder.itemView;
                    return true;
                }
            }
            return false;
        }));
        // A down and up pair at (5,5) inside the row makes the tap; both events share the down
        // time t, and the up comes 10 ms later.
        long t = SystemClock.uptimeMillis();
        effect[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        effect[0].dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // Applied means the result exists, is no longer in progress, is not the original photo,
        // and the fab is shown; only then is the fab clicked.
        assertTrue(legacyId + " applied", TestHost.idleUntil(() -> post.mResultInfo != null && !post.mResultInfo.isInProgress()
                && !post.mResultInfo.isOriginal() && post.findViewById(R.id.fab) != null && post.findViewById(R.id.fab).isShown()));
        // The fab click must finish the postprocessing activity. Its result code and intent are
        // then delivered to the constructor as the answer to the start read above.
        post.findViewById(R.id.fab).performClick();
        assertTrue(post.isFinishing());
        shadowOf(constructor).receiveResult(next[0], shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
    }
}
