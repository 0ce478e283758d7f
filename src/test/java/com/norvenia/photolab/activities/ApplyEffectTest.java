/*
 * Drives the effect flow from the home screen through the category list and photo chooser. It then
 * runs the same processing and intent as the crop screen's apply step and ends on the result
 * screen. The first test checks three things: later screens keep the home screen's config download
 * job, the processed image reaches the result editor, and the first-result tutorial lines up with
 * the toolbar items and the Add button. The second test checks that a template the server cannot
 * process shows the server's error text and returns to MainActivity.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.CategoryActivityPortrait;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.controls.tutorial.ResultTutorialLayout;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.sync.SyncConfigJobLauncher;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.stickers.controls.CollageView;

import java.io.File;

import kotlinx.coroutines.Job;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A picked photo is uploaded, processed with an effect on the server, and ResultActivity shows the result; a template the server does not know shows the server's message. */
@RunWith(RobolectricTestRunner.class)
public class ApplyEffectTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    /** The screen of the intent, opened: it shows no loading overlay and starts no second config download. */
    private static <T extends ToolbarActivity> T opened(Class<T> screen, Intent intent, Job download) {
        // The intent must name exactly this class, so if the app routes to another screen this
        // fails instead of being hidden by building the expected class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertFalse(screen.getSimpleName() + " shows no loading", activity.loadingVisible);
        // The job is compared by identity, so any new download that replaces the launcher's job
        // fails here.
        assertSame("no second download", download, SyncConfigJobLauncher.instanceHolder.getInstance().getJob());
        return activity;
    }

    @Test
    public void effectResultIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the last config update time, so the home screen must download the config in this
        // test.
        TestHost.installedFromStore(app);
        // a first session: the home screen downloads the config, the category, the chooser and the result after it not again
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        SyncConfigJobLauncher launcher = SyncConfigJobLauncher.instanceHolder.getInstance();
        // Waits for three conditions together: config version "1" is stored, the launcher's job
        // exists and has finished, and the home screen's loading overlay is hidden.
        assertTrue("config downloaded", TestHost.idleUntil(() -> "1".equals(SyncConfigService.getConfigVersion(app))
                && launcher.getJob() != null && !launcher.getJob().isActive() && !home.loadingVisible));
        Job download = launcher.getJob();
        ((ViewGroup) home.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        CategoryActivityPortrait category = opened(CategoryActivityPortrait.class, shadowOf(home).getNextStartedActivity(), download);
        // A one-element array lets the lambda below hand the found list back to the test.
        ViewGroup[] cells = {null};
        assertTrue("effects listed", TestHost.idleUntil(() -> (cells[0] = category.findViewById(R.id.recyclerView)) != null && cells[0].getChildCount() > 0));
        cells[0].getChildAt(0).performClick();
        opened(NewPhotoChooserActivityPortrait.class, shadowOf(category).getNextStartedActivity(), download);
        TemplateModel template = DbHelper.getInstance(app).getTemplate(1);
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "photo.jpg"), null, null, null))};

        // as CropNRotateFragment does on "apply"
        double sessionId = BaseEvent.nextRandom();
        // Processing starts before the result screen is built, in the same order as the crop
        // screen's apply step, and both use the same sessionId.
        OpeProcessor.processTemplate(app, sessionId, template, models);
        Intent intent = ResultActivity.createIntent(app, sessionId, template, models, null, false, null);
        ResultActivityPortrait activity = opened(ResultActivityPortrait.class, intent, download);

        assertTrue("result shown", TestHost.idleUntil(() ->
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment));
        // the processed image, downloaded from the server, is the picture of the result editor
        ResultFragment shown = (ResultFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        CollageView collage = shown.requireView().findViewById(R.id.collageView);
        // The image loads after the fragment appears, so the test waits again; the assertion below
        // reports a timeout.
        TestHost.idleUntil(() -> collage.getImageDrawable() != null);
        assertNotNull(collage.getImageDrawable());
        File result = new File(collage.getImageUri().getPath());
        // A non-empty file shows that the processed image was actually downloaded, not just that a
        // drawable exists.
        assertTrue(result + " downloaded", result.length() > 0);

        // the first result's tutorial: its mask and combo dots and arrows lie on those toolbar items, its Add hole
        // and arrow on the Add button; the popup placed as the window manager places it (Robolectric draws every popup at 0, 0)
        assertTrue("tutorial shown", TestHost.idleUntil(() -> shown.popupWindow != null && shown.popupWindow.isShowing()));
        ResultTutorialLayout tutorial = (ResultTutorialLayout) shown.popupWindow.getContentView();
        WindowManager.LayoutParams popup = (WindowManager.LayoutParams) tutorial.getRootView().getLayoutParams();
        // The popup is anchored to the bottom, so its y counts up from the window's bottom edge.
        assertEquals(Gravity.BOTTOM, popup.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // Converts that offset into the popup's top in the activity window; for example, a decor
        // height of 1000, popup.y of 100 and popup height of 600 give top = 300.
        int top = activity.getWindow().getDecorView().getHeight() - popup.y - tutorial.getRootView().getHeight();
        View plus = shown.editor.plusControl;
        View[] items = {activity.findViewById(R.id.edit_mask), activity.findViewById(R.id.edit_combo), plus};
        int[] arrows = {R.id.mask_arrow, R.id.constructor_arrow, R.id.add_arrow};
        // The three entries match items and arrows by index: mask, combo, then Add.
        assertEquals(3, tutorial.entries.size());
        for (int i = 0; i < 3; i++) {
            Path path = new Path();
            // Each entry adds its hole to path in the tutorial's own coordinates, and the bounds
            // are then shifted by top into activity window coordinates.
            tutorial.entries.get(i).addShape(tutorial.getWidth(), tutorial.getHeight(), path);
            RectF hole = new RectF();
            path.computeBounds(hole, true);
            hole.offset(0, top);
            // Toolbar items and the Add button sit in the activity window itself, so no offset is
            // added.
            Rect item = onScreen(items[i], 0);
            assertTrue("hole " + i + " " + hole + " on " + item, new RectF(item).contains(hole));
            Rect arrow = onScreen(tutorial.findViewById(arrows[i]), top);
            // Only the Add arrow gets slack: the negative insets grow the rectangle by half the
            // button on each side, so a 40 by 40 button becomes an 80 by 80 area with the same
            // centre.
            if (i == 2) item.inset(-plus.getWidth() / 2, -plus.getHeight() / 2);
            // An arrow only has to touch its item, not lie inside it.
            assertTrue("arrow " + i + " " + arrow + " at " + item, Rect.intersects(arrow, item));
        }
    }

    /**
     * getLocationInWindow gives a view's place in its own window, and windowTop moves a popup's
     * views down by the popup's offset into the activity window.
     */
    private static Rect onScreen(View view, int windowTop) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1] + windowTop, at[0] + view.getWidth(), at[1] + windowTop + view.getHeight());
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
        // The template is made straight from this effect instead of being read from the database.
        TemplateModel template = new TemplateModel(app, effect);
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "photo.jpg"), null, null, null))};

        double sessionId = BaseEvent.nextRandom();
        OpeProcessor.processTemplate(app, sessionId, template, models);
        Intent intent = ResultActivity.createIntent(app, sessionId, template, models, null, false, null);
        ResultActivityPortrait activity = Robolectric.buildActivity(ResultActivityPortrait.class, intent).setup().get();

        // the server's answer (-1003) is shown as it came, and the app goes back to the effects
        assertTrue("result screen left", TestHost.idleUntil(activity::isFinishing));
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        // The text is compared exactly, including the code at both ends and the legacyId set
        // above.
        assertEquals("-1003 No such template: cartoon (-1003)", message.getText().toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
