package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ProBannerActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A free user's result of a pro effect opens the pro banner (its lines differ, its picture centred); buying
 * there without Play billing ends unpaid (the store's error is shown, the banner stays) and the effect stays pro;
 * Restore purchases in the side menu ends with the store's answer, and the user stays free.
 */
@RunWith(RobolectricTestRunner.class)
public class ProBannerTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server(ProBannerTest::config);

    /** The app's config with its last effect priced as pro. */
    static File config() throws Exception {
        return TestHost.config(config -> {
            config.getAsJsonArray("effects").get(3).getAsJsonObject().addProperty("type", "pro");
        });
    }

    @Test
    public void buyingWithoutBillingEndsUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TemplateModel template = TestHost.effect(app, 4);
        assertTrue(template.isPro);
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "photo.jpg"), null, null, null))};
        double sessionId = BaseEvent.nextRandom();
        OpeProcessor.processTemplate(app, sessionId, template, models);
        ResultActivityPortrait result = Robolectric.buildActivity(ResultActivityPortrait.class,
                ResultActivity.createIntent(app, sessionId, template, models, null, false, null)).setup().get();

        // the processed result of a pro effect goes to the pro banner instead
        assertTrue(TestHost.idleUntil(result::isFinishing));
        Intent banner = shadowOf(result).getNextStartedActivity();
        assertEquals(ProBannerActivityPortrait.class.getName(), banner.getComponent().getClassName());
        ProBannerActivity activity = Robolectric.buildActivity(ProBannerActivityPortrait.class, banner).setup().get();
        assertEquals(activity.getString(R.string.banner3_item4), ((TextView) activity.findViewById(R.id.text_line3)).getText().toString());
        // its lines differ, and the result's picture, sized to its photo, lies centred above them
        TextView line1 = activity.findViewById(R.id.text_line1);
        ViewGroup page = (ViewGroup) line1.getParent().getParent();
        View picture = page.getChildAt(0);
        assertTrue("picture sized", TestHost.idleUntil(() -> picture.getWidth() < page.getWidth()));
        assertEquals(page.getWidth(), picture.getLeft() + picture.getRight(), 1);
        assertNotEquals(line1.getText().toString(), ((TextView) activity.findViewById(R.id.text_line2)).getText().toString());

        activity.findViewById(android.R.id.button1).performClick();
        assertTrue(TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.inapp_error_purchasing, "BILLING_UNAVAILABLE"),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // unpaid: the banner stays up and the effect is still pro
        assertFalse(activity.isFinishing());
        assertFalse(BillingWrapper.loadProState(app));
        assertTrue(Utils.isFreeVersion(app));
        assertTrue(TemplateModel.isPro(app, "pro"));
    }

    @Test
    public void restoreFromSideMenuEndsWithTheStoresAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installedFromStore(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        NavigationView drawer = main.findViewById(R.id.navigationView);
        for (int tap = 0; tap < 2; tap++) {  // again, as a user does after the first answer
            assertTrue(drawer.getMenu().performIdentifierAction(R.id.restore, 0));
            assertTrue("the restore ends", TestHost.idleUntil(() -> main.getRestoreDialog() == null));
            AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(answer.isShowing());
            assertEquals(app.getString(R.string.inapp_error_purchasing, "BILLING_UNAVAILABLE"),
                    ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
            answer.dismiss();
        }
        assertFalse(BillingWrapper.loadProState(app));
        assertTrue(Utils.isFreeVersion(app));
    }
}
