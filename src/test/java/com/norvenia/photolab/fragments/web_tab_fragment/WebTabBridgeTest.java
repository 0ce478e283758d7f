package com.norvenia.photolab.fragments.web_tab_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.informe.barbify.R;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.maintab.MainTabActivityPortrait;
import com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait;
import com.norvenia.photolab.models.Banner;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web tab of the home screen's side menu shows its page from the server; the page calls
 * the app with a callback:// action, which opens the banner it names; its preloadAd and a malformed
 * nativeShare are answered.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabBridgeTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void bannerActionOfTheTabPageOpensTheBanner() throws Exception {
        Activity activity = openNewsTab();
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        for (int i = 0; i < 40 && web.getLastLoadDataWithBaseURL() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertNotNull("the tab page was not loaded", web.getLastLoadDataWithBaseURL());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("web.example/news"));

        web.getWebViewClient().shouldOverrideUrlLoading(webView, "callback://banner?placement=pro_style&src=promo");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebBannerActivityPortrait.class.getName(), next.getComponent().getClassName());
        assertEquals("pro_style", next.<Banner>getParcelableExtra(Banner.EXTRA).placement);
        assertEquals("promo", ((Map<?, ?>) next.getSerializableExtra("query_params")).get("src"));

        // The page preloads an ad; with no fill its onComplete is still called. A malformed
        // share call is answered through its own function.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "callback://preloadAd?unit_id=ca-app-pub-0000000000000000/2&onComplete=onPreloaded");
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "callback://nativeShare?func=onBadShare&providers=0");
        WebTabFragment tab = (WebTabFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue("preloadAd answered", TestHost.idleUntil(() -> tab.jsController.pendingCalls.toString().contains("onPreloaded(")));
        assertTrue(tab.jsController.pendingCalls.toString().matches("(?s).*onBadShare\\(.*Invalid array format.*"));
    }

    /**
     * The page asks which apps are installed: a plain function name gets the answer; a name that
     * is no function name (here with a percent sign) is refused instead of being run as script.
     */
    @Test
    public void installedAppsAreAnsweredOnlyToAFunctionName() throws Exception {
        Activity activity = openNewsTab();
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        WebTabFragment tab = (WebTabFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);

        web.getWebViewClient().shouldOverrideUrlLoading(webView, "callback://nativeInstalledApps?func=app.onApps&packages=[\"com.informe.barbify\"]");
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "callback://nativeInstalledApps?func=apps%25list&packages=[\"com.informe.barbify\"]");

        assertTrue(tab.jsController.pendingCalls.toString().contains("app.onApps({\"packages\":"));
        assertFalse(tab.jsController.pendingCalls.toString().contains("apps%list"));
    }

    /**
     * A share call the page got wrong is answered through the shared callback to a plain function
     * name; a name that is no function name (here with a percent sign) is not answered.
     */
    @Test
    public void shareErrorsAreAnsweredOnlyToAFunctionName() throws Exception {
        Activity activity = openNewsTab();
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        WebTabFragment tab = (WebTabFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);

        web.getWebViewClient().shouldOverrideUrlLoading(webView, "callback://nativeShare?func=app.onShare&providers=0");
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "callback://nativeShare?func=share%25done&providers=0");

        assertTrue(tab.jsController.pendingCalls.toString().contains("app.onShare("));
        assertFalse(tab.jsController.pendingCalls.toString().contains("share%done"));
    }

    /** The page reads the stored deep link; a link with quotes in it reaches the page as it is. */
    @Test
    public void storedDeeplinkReachesThePageAsItIs() throws Exception {
        String link = "https://web.example/news?q=\"top stories\"";
        Activity activity = openNewsTab();
        activity.getSharedPreferences(WebTabFragment.TAG, Context.MODE_PRIVATE).edit().putString("deeplink_prefs_0", link).commit();
        WebView webView = activity.findViewById(R.id.web_view);
        WebTabFragment tab = (WebTabFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "callback://getDeeplink?index=0&func=onLink");

        assertTrue(TestHost.idleUntil(() -> tab.jsController.pendingCalls.toString().contains("onLink(")));
        String js = tab.jsController.pendingCalls.get(tab.jsController.pendingCalls.size() - 1).getJs();
        assertEquals(link, new JSONObject(js.substring("onLink(".length(), js.length() - 1)).getString("result"));
    }

    /** Back on a tab page with history whose answer to onBackPressed comes late: the page goes back once, not twice. */
    @Test
    public void backOnTheTabPageGoesBackOnceWhenThePageAnswersLate() throws Exception {
        Activity activity = openNewsTab();
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        assertTrue("the tab page was not loaded", TestHost.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null));
        web.getWebViewClient().onPageFinished(webView, "https://web.example/news");
        web.setCanGoBack(true);  // the user has followed a link on the page

        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("onBackPressed"));
        ValueCallback<String> pageAnswer = web.getLastEvaluatedJavascriptCallback();
        TestHost.idle(10);  // no answer in time: the app goes back itself
        assertEquals(1, web.getGoBackInvocations());
        pageAnswer.onReceiveValue("null");  // the page's late answer
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, web.getGoBackInvocations());
    }

    /** Opens the News web tab from the home screen's side menu. */
    private static Activity openNewsTab() throws InterruptedException {
        StartApp.installedFromStore();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        Activity activity = Robolectric.buildActivity(MainTabActivityPortrait.class, TestHost.sideMenu(home, "News")).setup().get();
        assertTrue("web tab shown", TestHost.idleUntil(() -> activity.findViewById(R.id.web_view) != null));
        return activity;
    }
}
