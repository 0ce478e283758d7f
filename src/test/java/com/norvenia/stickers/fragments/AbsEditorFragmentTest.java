/*
 * Walks the sticker editor on a result screen from setup to render. It marks the party sticker
 * group as paid in the local stickers database, opens the picker from the plus button and picks
 * two stickers with synthetic taps. It then checks that they survive a stop and a restart, drags
 * one, adds a text sticker, and renders the collage bundle on a worker thread. The closing loop
 * compares the rendered pixel at each image sticker's center with the center pixel of the
 * sticker's file and with the original picture. Native graphics mode makes bitmaps decode and draw
 * real pixels.
 */
package com.norvenia.stickers.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.editor.TextEditPanel;
import com.norvenia.stickers.models.TargetSizeStrategy;
import com.norvenia.stickers.service.ProgressCallback;
import com.norvenia.stickers.service.ResultProcessorService;
import com.norvenia.stickers.utils.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** On a result, two stickers of a collection the server serves, picked in the picker from the plus button, and a typed text are placed, kept once when the screen is left and shown again, one sticker moved, and the render holds them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbsEditorFragmentTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void stickerAndTextAreRenderedIntoTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // stickers cached locally, and the CDN's party group bought: a purchase the billing stand-in never makes
        app.getSharedPreferences("sticks", Context.MODE_PRIVATE).edit().putBoolean("locally_cached", false).commit();
        // Querying the groups once, then closing the cursor, leaves stickers.db on disk for the
        // OPEN_READWRITE open below, which does not create a missing file.
        new StickerCollectionSource(app).queryGroups(null).close();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("stickers.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // A row with is_paid_up 1 for stickers.party marks that group as bought before the
            // screen is built.
            db.execSQL("INSERT INTO inapp (inapp_product_id, is_paid_up) VALUES (?, 1)", new Object[]{"stickers.party"});
        }
        ActivityController<ResultActivityPortrait> screen = TestHost.resultScreen(app, 1, "photo.jpg");
        ResultActivityPortrait activity = screen.get();
        // editor() returns null until the fragment has a view, and the wait also requires the
        // collage to hold an image drawable.
        assertTrue("result shown", TestHost.idleUntil(() -> editor(activity) != null && editor(activity).collageView.getImageDrawable() != null));
        ResultFragment editor = editor(activity);
        CollageView collage = editor.collageView;

        // the plus button's sticker action (after text) opens the picker; the party group is downloaded, two of its stickers chosen
        activity.findViewById(R.id.add).performClick();
        idle();
        // Index 1 is the sticker action; index 0, used later, is the text action.
        editor.popups.actionButtons[1].performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        SticksCollection sticks = Robolectric.buildActivity(SticksCollection.class, picker.intent).setup().get();
        // More than two drawer children means the groups have loaded; the group is then picked by
        // view tag 2, and the next wait confirms it is party.
        assertTrue("groups listed", TestHost.idleUntil(() -> ((ViewGroup) sticks.findViewById(R.id.drawer)).getChildCount() > 2));
        ((ViewGroup) sticks.findViewById(R.id.drawer)).findViewWithTag(2).performClick();
        assertTrue("party stickers listed", TestHost.idleUntil(() -> sticks.mStickersGroup != null && "party".equals(sticks.mStickersGroup.groupName)
                && sticks.findViewById(android.R.id.list) instanceof ViewGroup
                && ((ViewGroup) sticks.findViewById(android.R.id.list)).getChildCount() > 1
                && ((ViewGroup) sticks.findViewById(android.R.id.list)).getChildAt(0).getTag() instanceof Integer));
        ViewGroup list = sticks.findViewById(android.R.id.list);
        // List items are tapped through the parent with touch events at their centers; the first
        // tap on this group brings up the download question.
        tap(list, list.getChildAt(0));
        assertTrue("download asked", TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("downloaded and chosen", TestHost.idleUntil(() -> !sticks.getSelectedImages().isEmpty()));
        // Before the second tap the RecyclerView must have stopped animating, and its second child
        // must carry tag 1, so the tap lands on a settled view.
        assertTrue("list settled", TestHost.idleUntil(() -> !((RecyclerView) list).isAnimating() && !((RecyclerView) list).hasPendingAdapterUpdates()
                && Integer.valueOf(1).equals(list.getChildAt(1).getTag())));
        tap(list, list.getChildAt(1));
        assertTrue("two chosen", TestHost.idleUntil(() -> sticks.getSelectedImages().size() == 2));
        ((Toolbar) sticks.findViewById(R.id.toolbar)).getMenu().findItem(R.id.button_apply).getActionView().performClick();
        // The picker's result intent is handed back to the result activity against the intent that
        // started the picker.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(sticks).getResultIntent());
        assertTrue("stickers placed", TestHost.idleUntil(() -> stickers(collage).size() == 2));

        // leaving the screen (for the share screen) and coming back keeps the same two stickers
        screen.pause().stop();
        idle();
        screen.restart().resume();
        idle();
        List<ImageStickerDrawable> placed = stickers(collage);
        // Exactly two after the restart rules out both lost and duplicated stickers.
        assertEquals(2, placed.size());

        // a drag moves the focused (last picked) sticker off the first
        ImageStickerDrawable sticker = placed.get(1);
        // Sticker rects are normalized to the picture. The center and the target 0.3, 0.75 are
        // both mapped to view pixels through the display matrix, and the drag runs between them.
        // The check requires the center to move left by more than 0.1 of the width.
        RectF before = sticker.getRectCopy();
        float[] from = {before.centerX(), before.centerY()};
        collage.getDisplayMatrix(false).mapPoints(from);
        float[] to = {0.3f, 0.75f};
        collage.getDisplayMatrix(false).mapPoints(to);
        drag(collage, from[0], from[1], to[0], to[1]);
        RectF after = sticker.getRectCopy();
        assertTrue(before + " -> " + after, after.centerX() < before.centerX() - 0.1f);

        // the text action (the first of the plus button's actions) and the typed text
        idle();
        activity.findViewById(R.id.add).performClick(); // "done" of the new sticker's panel
        idle();
        // This second press opens the plus button's actions again, after the first one closed the
        // sticker panel.
        activity.findViewById(R.id.add).performClick();
        idle();
        editor.popups.actionButtons[0].performClick();
        idle();
        assertTrue("text editor open", TestHost.idleUntil(() -> textDialog(editor) != null));
        EditTextDialogFragment dialog = textDialog(editor);
        // The typed text is passed to the dialog's finish; the wait then looks for a
        // TextStickerDrawable whose text is Hello.
        dialog.editText.setText("Hello");
        dialog.finish(dialog.editText.getText().toString());
        assertTrue("text placed", TestHost.idleUntil(() -> sticker(collage, TextStickerDrawable.class) != null
                && "Hello".equals(sticker(collage, TextStickerDrawable.class).getText())));

        // rendered with the editor's collage as Share does
        Bundle collageState = activity.getCollageBundle();
        File out = new File(app.getCacheDir(), "rendered.jpg");
        AtomicReference<Object> done = new AtomicReference<>();
        // on a worker thread, as the share service runs it
        new Thread(() -> ResultProcessorService.process(app, collageState, out.getPath(), TargetSizeStrategy.USE_BACKGROUND_SIZE, new ProgressCallback() {
            @Override public void onProgress(int progress) { }
            @Override public void onComplete(String path) { done.set(path); }
            @Override public void onError(Throwable t) { done.set(t); }
        })).start();
        TestHost.idleUntil(() -> done.get() != null);
        assertEquals(out.getPath(), done.get());
        Bitmap rendered = BitmapFactory.decodeFile(out.getPath());
        Bitmap picture = BitmapFactory.decodeFile(collage.getImageUri().getPath());
        for (ImageStickerDrawable each : placed) {
            RectF at = each.getRectCopy();
            // Normalized centers scale to render pixels; for example, a center of 0.3 on a
            // 1000-pixel-wide render gives x 300.
            int x = (int) (at.centerX() * rendered.getWidth()), y = (int) (at.centerY() * rendered.getHeight());
            Bitmap file = BitmapFactory.decodeFile(UriHelper.getStickerFile(app, each.imageUri).getPath());
            int want = file.getPixel(file.getWidth() / 2, file.getHeight() / 2), got = rendered.getPixel(x, y);
            // The picture must differ from the sticker's color by 96 or more in some channel at
            // that spot, so a matching render pixel cannot come from the picture alone. The render
            // must then be within 48 on every channel.
            assertTrue("not the picture's " + Integer.toHexString(picture.getPixel(x, y)), !near(picture.getPixel(x, y), want, 96));
            assertTrue("sticker's " + Integer.toHexString(want) + " rendered: " + Integer.toHexString(got), near(got, want, 48));
        }
    }

    /**
     * Channels are compared one by one and alpha is ignored. For example, 0xFF808080 and
     * 0xFFA08080 differ by 32 in red: they count as near at tolerance 48 but not at 32, because
     * the comparison is strict.
     */
    private static boolean near(int a, int b, int tolerance) {
        return Math.abs(Color.red(a) - Color.red(b)) < tolerance && Math.abs(Color.green(a) - Color.green(b)) < tolerance
                && Math.abs(Color.blue(a) - Color.blue(b)) < tolerance;
    }

    private static void idle() {
        // Advances the main looper's clock by one second and runs the delayed callbacks that fall
        // due in that span.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static ResultFragment editor(ResultActivityPortrait activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A fragment without a view counts as not ready, so the callers' waits keep polling.
        return f instanceof ResultFragment && f.getView() != null ? (ResultFragment) f : null;
    }

    /**
     * Returns the first sticker of the given class in the collage's iteration order, or null if
     * there is none.
     */
    private static <T extends StickerDrawable> T sticker(CollageView collage, Class<T> kind) {
        for (Iterator<StickerDrawable> it = collage.getStickersIterator(); it.hasNext(); ) {
            StickerDrawable d = it.next();
            if (kind.isInstance(d)) return kind.cast(d);
        }
        return null;
    }

    private static List<ImageStickerDrawable> stickers(CollageView collage) {
        List<ImageStickerDrawable> list = new ArrayList<>();
        for (Iterator<StickerDrawable> it = collage.getStickersIterator(); it.hasNext(); ) {
            StickerDrawable d = it.next();
            if (d instanceof ImageStickerDrawable) list.add((ImageStickerDrawable) d);
        }
        return list;
    }

    private static EditTextDialogFragment textDialog(ResultFragment editor) {
        // The text dialog is a child of the bottom panel fragment and is looked for only when that
        // panel is a TextEditPanel.
        Fragment panel = editor.getChildFragmentManager().findFragmentById(R.id.bottom_panel);
        return panel instanceof TextEditPanel
                ? (EditTextDialogFragment) panel.getChildFragmentManager().findFragmentByTag(EditTextDialogFragment.TAG) : null;
    }

    private static void tap(View parent, View child) {
        // The child's center is computed in the parent's coordinates, because the events are sent
        // to the parent.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms later at the same point, so no movement is reported between
        // down and up.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) throws InterruptedException {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves are spread evenly 20 ms apart; for x0 100 and x1 200 they pass x 110, 120, and
        // so on up to 200, and the up lands at 220 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, x1, y1, 0));
        // Lets callbacks that the gesture posted run before the caller reads the sticker's rect.
        idle();
    }
}
