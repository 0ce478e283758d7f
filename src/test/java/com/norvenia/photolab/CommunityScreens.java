package com.norvenia.photolab;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.client.ApiHelper;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The way into the community screens for the tests: a stand-in server whose config gives the
 * Community tab a trending feed, a signed-in user, and the user's taps from the home screen to a
 * composition of that feed.
 */
public final class CommunityScreens {
    private CommunityScreens() {
    }

    /**
     * The operator's config with the Community tab's feed (trending, from the community API) and
     * the profile screen with its header.
     */
    public static File config() throws IOException {
        return TestHost.config(config -> {
            JsonObject screen = config.getAsJsonArray("tabs").get(1).getAsJsonObject().getAsJsonArray("content").get(0).getAsJsonObject();
            screen.add("options", JsonParser.parseString("{\"feeds\":{\"tabs\":[{\"id\":\"trending\","
                    + "\"url\":\"https://community.api.example/feed/trending\",\"title\":{\"en\":\"Trending\"}}]}}"));
            config.getAsJsonObject("settings").addProperty("show_new_profile", 1);
        });
    }

    /** Signs in through the app's auth call, as the login screen does, and stores the session. */
    public static void signIn(String googleToken) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        UserToken.setToken(context, SocialProvider.Google,
                ApiHelper.auth(context, SocialProvider.Google, googleToken, false).execute().body());
    }

    /** Opens the app, goes to the Community tab and taps the first composition of its feed. */
    public static Activity openFirstComposition() throws Exception {
        StartApp.installedFromStore();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));  // the phone has been up a while
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(20);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle(30);
        ViewGroup feed = main.findViewById(android.R.id.list);
        feed.getChildAt(0).findViewById(R.id.image_container).performClick();
        return openNext(main);
    }

    /** Builds the activity that the given one started last, as the system would, and lets it load. */
    public static Activity openNext(Activity from) throws Exception {
        idle(5);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from, next);
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle(30);
        return activity;
    }

    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
