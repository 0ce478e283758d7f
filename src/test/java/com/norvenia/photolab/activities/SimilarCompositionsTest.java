/*
 * Checks the Similar tab against a test server seeded with community posts. The first test walks
 * the real path: device photo in the chooser, crop screen, then the similar-results screen, whose
 * DocModel ids must match the posted ones exactly; it then checks where the photo card ends up on
 * screen. The second test marks the posted effect 18+ on the server and starts processing
 * directly. It then checks that tapping a composition shows the config's alert first and opens the
 * result only once, after the user confirms. The private grid helper searches the fragment tree
 * for the chooser's filled list.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.informe.barbify.R;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.maintab.MainTabActivityPortrait;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.activities.portrait.SimilarResultActivityPortrait;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ConfigAlertDialogFragment;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.SimilarFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.services.OpeProcessor;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A photo picked on the Similar tab (the home screen's side menu) is cropped, uploaded and searched; the similar compositions the server holds are listed. */
@RunWith(RobolectricTestRunner.class)
public class SimilarCompositionsTest {
    /**
     * One server for the class; posts from the first test stay on it, so the second test makes its
     * own post.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void similarCompositionsAreListed() throws Exception {
        // CommunitySeed talks to the same server the app uses; the second argument of post is the
        // effect of the composition, here effects 1 and 2.
        CommunitySeed seed = new CommunitySeed(server.url());
        String author = seed.signIn("author");
        // A set makes the comparison below ignore order and fail on any missing or extra
        // composition.
        Set<Long> posted = new HashSet<>();
        posted.add(seed.post(author, 1, "one").get("id").getAsLong());
        posted.add(seed.post(author, 2, "two").get("id").getAsLong());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The device image list is static and shared with PickPhotosTest, so it is cleared first
        // and then holds only this photo.
        PickPhotosTest.DeviceImages.files.clear();
        PickPhotosTest.DeviceImages.files.add(new File(TestHost.photo(app, "similar.jpg").getPath()));
        // Registering the provider under MediaStore's authority makes the chooser read from that
        // list.
        Robolectric.setupContentProvider(PickPhotosTest.DeviceImages.class, MediaStore.AUTHORITY);
        TestHost.installedFromStore(app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        // Similar is an item of the home screen's side menu
        MainTabActivityPortrait main = Robolectric.buildActivity(MainTabActivityPortrait.class, TestHost.sideMenu(home, "Similar")).setup().get();
        // the Similar tab's chooser lists the device's photo; the user taps it
        RecyclerView[] grid = {null};
        // Lambdas cannot assign local variables, so a one-slot array carries the found grid out of
        // the condition.
        assertTrue("device photo listed", TestHost.idleUntil(() -> (grid[0] = grid(main.getSupportFragmentManager())) != null));
        ArrayList<View> header = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(header, "Pick a photo", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("header reads Pick a photo once", 1, header.size());
        // The chooser's last visible cell is tapped as the device photo.
        grid[0].getChildAt(grid[0].getChildCount() - 1).performClick();
        assertTrue("crop opened", TestHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        CropNRotateActivityPortrait cropActivity = Robolectric.buildActivity(CropNRotateActivityPortrait.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView cropView = cropActivity.findViewById(android.R.id.primary);
        assertTrue("photo shown", TestHost.idleUntil(() -> cropView.getDrawable() != null));
        cropActivity.findViewById(R.id.next_btn).performClick();
        assertTrue("next screen", TestHost.idleUntil(() -> shadowOf(cropActivity).peekNextStartedActivity() != null));
        Intent next = shadowOf(cropActivity).getNextStartedActivity();
        assertEquals(SimilarResultActivityPortrait.class.getName(), next.getComponent().getClassName());

        SimilarResultActivityPortrait activity = Robolectric.buildActivity(SimilarResultActivityPortrait.class, next).setup().get();
        // The event arrives only after the upload and search have finished, so its items are the
        // server's answer.
        assertTrue("similar compositions received", TestHost.idleUntil(() -> activity.similarResultEvent != null));
        Set<Long> listed = new HashSet<>();
        // Only DocModel items are compositions; any other kind of TypedContent is skipped.
        for (TypedContent item : activity.similarResultEvent.items) {
            if (item instanceof DocModel) listed.add(((DocModel) item).doc.id);
        }
        assertEquals(posted, listed);
        RecyclerView list = activity.findViewById(android.R.id.list);
        // At least two rows, one per posted composition; other rows may also be shown.
        assertTrue("listed", TestHost.idleUntil(() -> list.getChildCount() >= 2));

        // once listed, the photo folds into its card: a cell-sized square (less its shadow) at the top right
        View card = activity.findViewById(R.id.preview_overlay_button);
        ImageView photo = card.findViewById(android.R.id.primary);
        // The fold is done only when the translation is back to 0 and the scale is below 1;
        // checking the drawable alone would pass too early.
        assertTrue("photo folded", TestHost.idleUntil(() -> photo.getDrawable() != null && card.getTranslationX() == 0 && card.getScaleX() < 1));
        Rect shown = new Rect();
        card.getHitRect(shown);
        // getHitRect includes scale and translation, so it gives the folded bounds. Example:
        // parent 1080 wide and cell 300 give an expected centre of (930, 150), with 1 px allowed
        // for rounding.
        int width = ((View) card.getParent()).getWidth(), cell = PhotoChooserImageFragment.getCellSize(card);
        assertTrue(shown.toString(), Math.abs(shown.centerX() - (width - cell / 2)) <= 1 && Math.abs(shown.centerY() - cell / 2) <= 1);
        // Width is the layout size, which scaling does not change, so the photo keeps a full cell
        // width inside the scaled card.
        assertEquals(cell, photo.getWidth());
    }

    /**
     * The server change is held by a Closeable, and the try block closes it at its end.
     */
    @Test
    public void adultCompositionOpensOnlyOnConfirm() throws Exception {
        // effects 1 and 2 (those of the posted compositions) are 18+, and the config has an 18+ alert ("aa")
        try (Closeable adult = server.update(config -> {
            // Only effects 1 and 2 get age18 = 1; the others are left as they were.
            for (JsonElement effect : config.getAsJsonArray("effects")) {
                long id = effect.getAsJsonObject().get("id").getAsLong();
                if (id == 1 || id == 2) effect.getAsJsonObject().addProperty("age18", 1);
            }
            config.getAsJsonObject("settings").add("alerts", JsonParser.parseString("{\"aa\":{\"title\":{\"en\":\"18+\"},"
                    + "\"button_ok\":{\"en\":\"I am 18\"},\"button_cancel\":{\"en\":\"Back\"}}}"));
        })) {
            CommunitySeed seed = new CommunitySeed(server.url());
            // A single composition with effect 1, so the first listed row is expected to be 18+.
            seed.post(seed.signIn("author"), 1, "adult");
            Application app = RuntimeEnvironment.getApplication();
            TestHost.effect(app, 1);
            // as the crop screen does on "next" from the Similar tab
            CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "similar.jpg"), null, null, null))};
            // The same sessionId goes into the processing call and the intent's "session_id"
            // extra, which links the screen to that processing.
            double sessionId = BaseEvent.nextRandom();
            OpeProcessor.processTemplateAlt(app, sessionId, SimilarFragment.STUB_MODEL, models);
            Intent intent = new Intent(app, SimilarResultActivityPortrait.class).putExtra("session_id", sessionId)
                    .putExtra(TemplateModel.EXTRA, SimilarFragment.STUB_MODEL).putExtra(CropNRotateModel.TAG, models);
            SimilarResultActivityPortrait activity = Robolectric.buildActivity(SimilarResultActivityPortrait.class, intent).setup().get();
            RecyclerView list = activity.findViewById(android.R.id.list);
            View card = activity.findViewById(R.id.preview_overlay_button);
            // The tap must reach an enabled composition holder; before that, the first row may be
            // another kind of holder, or a disabled one.
            assertTrue("listed, photo folded", TestHost.idleUntil(() -> card.getScaleX() < 1 && list.getChildCount() > 0
                    && list.getChildViewHolder(list.getChildAt(0)) instanceof TypedContentAdapter.FxDocItemHolder
                    && ((TypedContentAdapter.FxDocItemHolder) list.getChildViewHolder(list.getChildAt(0))).enabled));

            // the user taps one: the alert asks first, and the result waits
            list.getChildAt(0).findViewById(R.id.image_container).performClick();
            TestHost.idle(5);
            ConfigAlertDialogFragment alert = (ConfigAlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConfigAlertDialogFragment.TAG);
            assertTrue("alert shown", alert != null && alert.getDialog() != null);
            // null means no activity was started before the alert was answered.
            assertNull("no result before the answer", shadowOf(activity).getNextStartedActivity());

            // the user confirms: the result opens, once
            ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.idle(5);
            // getNextStartedActivity removes the intent it returns, so the second call returning
            // null shows the result was started only once.
            assertEquals(ResultActivityPortrait.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertNull("opened once", shadowOf(activity).getNextStartedActivity());
        }
    }

    /**
     * Searches depth-first through each fragment and its child fragments, because the chooser can
     * sit inside another fragment.
     */
    private static RecyclerView grid(FragmentManager fragments) {
        for (Fragment f : fragments.getFragments()) {
            RecyclerView list = f instanceof PhotoChooserImageFragment ? ((PhotoChooserImageFragment) f).recyclerView : null;
            // A list without an adapter or rows does not count yet, so the search goes on into
            // child fragments.
            if (list != null && list.getAdapter() != null && list.getChildCount() > 0) return list;
            list = grid(f.getChildFragmentManager());
            if (list != null) return list;
        }
        // Returns null when nothing is found, so the idleUntil caller keeps waiting.
        return null;
    }
}
