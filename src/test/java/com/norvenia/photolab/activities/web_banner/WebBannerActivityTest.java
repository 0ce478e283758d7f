/*
 * Exercises web banners against the local test server. One test builds the banner activity from
 * Banner's intent and waits until its WebView receives page data. Another checks that two
 * PlacementLoaders running at once cause one banner request, and a third checks Banner's asset
 * link for an etag with no cache file. Requests are counted from events logged by the test server,
 * so the shared-request test waits for the analytics provider to finish sending before taking each
 * count.
 */
package com.norvenia.photolab.activities.web_banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.VMAnalyticProvider;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait;
import com.norvenia.photolab.domain.model.placement.PlacementLoadData;
import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.models.Banner;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** A web banner placement is fetched from the banner service and shown in the banner's WebView. */
@RunWith(RobolectricTestRunner.class)
public class WebBannerActivityTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void bannerPageIsLoadedIntoTheWebView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installedFromStore();
        // createIntent picks the portrait subclass as its target, as the next assertion checks.
        Intent intent = WebBannerActivity.createIntent(app, new Banner("postdownload", app), null, true);
        assertEquals(WebBannerActivityPortrait.class.getName(), intent.getComponent().getClassName());

        WebBannerActivity activity = Robolectric.buildActivity(WebBannerActivityPortrait.class, intent).setup().get();
        ShadowWebView web = shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_view));
        // Polls for up to 40 rounds, each advancing the looper by 100 ms and sleeping 50 ms, until
        // the WebView has recorded a loadDataWithBaseURL call.
        for (int i = 0; i < 40 && web.getLastLoadDataWithBaseURL() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertNotNull("no page loaded", page);
        // The page data serves as the failure message, so a failed check prints what was actually
        // loaded.
        assertTrue(page.data, page.data.contains("banner.service.example"));
        // The page must be loaded with the activity's bannerUrl as its base URL.
        assertEquals(page.baseUrl, activity.bannerUrl);
    }

    @Test
    public void twoScreensLoadingThePlacementAtOnceShareOneRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.installedFromStore();
        VMAnalyticProvider analytics = VMAnalyticProvider.getInstance(app);
        // Waits until analytics has nothing left to send, so the baseline already counts reports
        // from earlier work.
        assertTrue(TestHost.idleUntil(() -> !analytics.needsTerminateService(true)));
        long before = headRequests();

        // two banner screens open at once, each with its placement loader for the same placement
        Banner banner = new Banner("postdownload", app);
        // A barrier of two releases both pool threads together, so the two loads overlap instead
        // of running one after the other.
        CyclicBarrier together = new CyclicBarrier(2);
        CompletableFuture<PlacementLoadData> first = CompletableFuture.supplyAsync(() -> load(together, banner));
        CompletableFuture<PlacementLoadData> second = CompletableFuture.supplyAsync(() -> load(together, banner));
        assertTrue(TestHost.idleUntil(() -> first.isDone() && second.isDone()));
        // Both loaders must hand back equal results.
        assertEquals(first.get(), second.get());

        // the banner service was asked once (each request reports its head result to the events server)
        assertTrue(TestHost.idleUntil(() -> !analytics.needsTerminateService(true)));
        // Exactly one more header-received event than the baseline means the banner service was
        // asked once.
        assertEquals(before + 1, headRequests());
    }

    @Test
    public void linkForAnEtagWithNoCacheFilePointsIntoThePlacementsBundledFolder() {
        // no cache file recorded for this etag (as after a restart): the bundled copy's place
        assertEquals("file:///android_asset/banners/postdownload/etag-never-cached.html",
                Banner.buildAssetsWebLink("postdownload", "etag-never-cached"));
    }

    /**
     * Runs on a common-pool thread and calls loadInBackground directly, without a loader manager.
     * Barrier exceptions are wrapped unchecked because a supplyAsync supplier cannot throw checked
     * exceptions.
     */
    private static PlacementLoadData load(CyclicBarrier together, Banner banner) {
        try {
            together.await();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new PlacementLoader(RuntimeEnvironment.getApplication(), banner).loadInBackground();
    }

    /** The head requests to the banner service so far, as the events server heard of them. */
    private static long headRequests() {
        // Each logged event body is split on '&', and params whose key is event[N] and whose value
        // is wv_banner_header_received are counted;
        // "event[0]=wv_banner_header_received&event[1]=x" counts 1.
        return server.events().stream().flatMap(request -> java.util.Arrays.stream(request.split("&")))
                .filter(param -> param.matches("event\\[\\d+]=wv_banner_header_received")).count();
    }
}
