package com.norvenia.photolab;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.client.ApiHelper;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.models.SocialProvider;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The way into the community screens for the tests: a signed-in user, and the user's taps from the
 * home screen to a composition of the Community tab's feed.
 */
public final class CommunityScreens {
    private CommunityScreens() {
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        TestHost.idle(30);
        ViewGroup feed = feed(main);
        feed.getChildAt(0).findViewById(R.id.image_container).performClick();
        return openNext(main);
    }

    /** The list of the feed page that the Community tab shows. */
    public static ViewGroup feed(MainActivity main) {
        for (Fragment tab : main.getSupportFragmentManager().findFragmentByTag(MainTabsFragment.TAG).getChildFragmentManager().getFragments()) {
            if (tab instanceof CompositionFragment) return ((CompositionFragment) tab).getCurrentFragment().requireView().findViewById(android.R.id.list);
        }
        return null;
    }

    /** Builds the activity that the given one started last, as the system would, and lets it load. */
    public static Activity openNext(Activity from) throws Exception {
        TestHost.idle(5);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from, next);
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TestHost.idle(30);
        return activity;
    }
}
