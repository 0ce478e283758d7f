/*
 * Tests the result screen's progress step with a processing ad, in two cases. The server starts
 * from a config with one native ad in the processing sequence. The first test accepts privacy,
 * waits until ads may be requested, and preloads an ad that fails. It then processes a photo and
 * opens ResultActivityPortrait with the ad type this gives, recording each fragment view that
 * appears. The second test swaps the ads config for a web spinner and gets an interstitial. It
 * shows the interstitial over the progress screen and checks that the result waits until the
 * interstitial closes.
 */
package com.norvenia.photolab.fragments.result_progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonParser;
import com.informe.barbify.R;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.GDPRChecker;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The processing screen's rect ad is asked for, gets no fill, and processing goes on to the result without it. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingAdTest {
    /**
     * Passing ProcessingAdTest::config makes the server start from the edited config; the second
     * test changes it only for the length of its try block.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server(ProcessingAdTest::config);

    /** The app's config with one AdMob native ad on the processing screen. */
    static File config() throws Exception {
        // Gson's JsonObject.add replaces any existing "ads" member, so the app sees only this ad
        // setup.
        return TestHost.config(config -> {
            // The processing sequence names the ad by its id, 1, from the items list.
            config.getAsJsonObject("settings").add("ads", JsonParser.parseString("{\"items\":[{\"id\":1,\"type\":\"native\","
                    + "\"provider\":\"admob\",\"unit_id\":\"ca-app-pub-0000000000000000/1\"}],\"sequence\":{\"processing\":[1]}}"));
        });
    }

    @Test
    public void noFillLeavesProcessingWithoutAd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installedFromStore();
        // the home screen settles the ad consent (terms accepted on an earlier start)
        app.getSharedPreferences("main_preferences", Context.MODE_PRIVATE).edit().putBoolean("is_launch_privacy_accepted", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // idleUntil returns whether the condition came true, so a consent that never allows
        // requests fails here and not later.
        assertTrue(TestHost.idleUntil(() -> GDPRChecker.getConsentManager(app).consentInformation.canRequestAds()));
        TemplateModel template = TestHost.effect(app, 1);

        // as the photo chooser does on a pick: the processing ad is requested, and gets no fill
        WebSpinnerPreloadManager ads = (WebSpinnerPreloadManager) AdHelper.getPreloadManager(app);
        // The photo chooser makes this same call on a pick.
        ads.preloadProcessingAds();
        // getProcessingRect() is checked for null first; only after a request exists can it report
        // failure.
        assertTrue("ad asked for, no fill", TestHost.idleUntil(() -> ads.getProcessingRect() != null && ads.getProcessingRect().isFailed()));

        // as CropNRotateFragment does on apply
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "photo.jpg"), null, null, null))};
        // The same session id goes to processTemplate and to the result intent, which ties the
        // screen to that processing run.
        double sessionId = BaseEvent.nextRandom();
        OpeProcessor.processTemplate(app, sessionId, template, models);
        AdType adType = ads.getAdType();
        // With the rect ad failed, the manager reports BANNER, and that type is passed into the
        // result intent below.
        assertEquals(AdType.BANNER, adType);
        ActivityController<ResultActivityPortrait> controller = Robolectric.buildActivity(ResultActivityPortrait.class,
                ResultActivity.createIntent(app, sessionId, template, models, adType, false, null));
        List<String> screens = new ArrayList<>();
        // The callbacks are registered before setup(), so the progress fragment's first view
        // creation is recorded. The false flag leaves child fragment managers out.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // String concatenation turns a missing rect ad into "ad null", the entry the last
                // assertion looks for.
                screens.add(f instanceof ResultProgressFragment
                        ? "progress, ad " + ((ResultProgressFragment) f).getViewModel().getRectAd() : f.getClass().getSimpleName());
            }
        }, false);
        ResultActivityPortrait activity = controller.setup().get();

        // the processing screen had no ad to show, and the result follows
        assertTrue("result shown", TestHost.idleUntil(() ->
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment));
        // The recorded list is the failure message, so a failed run shows which screens appeared.
        assertTrue(screens.toString(), screens.contains("progress, ad null"));
    }

    @Test
    public void closingInterstitialOpensResult() throws Exception {
        // the server's web spinner answers a page with no banner type: an interstitial
        try (Closeable spinner = server.update(config -> config.getAsJsonObject("settings").add("ads",
                JsonParser.parseString("{\"spinner\":{\"url\":\"https://spinner.example/processing\"}}")))) {
            Application app = RuntimeEnvironment.getApplication();
            TemplateModel template = TestHost.effect(app, 1);
            WebSpinnerPreloadManager ads = (WebSpinnerPreloadManager) AdHelper.getPreloadManager(app);
            ads.preloadProcessingAds();
            // Waits until the spinner page has loaded as an interstitial.
            assertTrue("interstitial loaded", TestHost.idleUntil(() -> ads.getAdType() == AdType.INTERSTITIAL));

            // the processing screen opens with the interstitial over it (the upload outlasts the screen's start, as on a phone)
            CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "photo.jpg"), null, null, null))};
            double sessionId = BaseEvent.nextRandom();
            // INTERSTITIAL is passed directly in the intent, so the progress screen opens
            // expecting that ad.
            ResultActivityPortrait activity = Robolectric.buildActivity(ResultActivityPortrait.class,
                    ResultActivity.createIntent(app, sessionId, template, models, AdType.INTERSTITIAL, false, null)).setup().get();
            ResultProgressFragment progress = (ResultProgressFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // A one-element array lets the polling lambda store the dialog it finds.
            DialogFragment[] interstitial = {null};
            assertTrue("interstitial shown", TestHost.idleUntil(() -> {
                // Each poll scans the progress fragment's children and keeps a DialogFragment
                // whose dialog exists.
                for (Fragment f : progress.getChildFragmentManager().getFragments()) {
                    if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) interstitial[0] = (DialogFragment) f;
                }
                return interstitial[0] != null;
            }));
            // processing finishes behind it, and the result waits for it to close
            OpeProcessor.processTemplate(app, sessionId, template, models);
            assertTrue("processed", TestHost.idleUntil(() -> activity.mResultEvent != null));
            // Extra idling gives a premature switch time to happen before the progress screen is
            // checked again.
            TestHost.idle(5);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultProgressFragment);

            // the user closes the interstitial (back): the result opens
            interstitial[0].getDialog().onBackPressed();
            // Closing the dialog must be what releases the result.
            assertTrue("result shown", TestHost.idleUntil(() ->
                    activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment));
        }
    }
}
