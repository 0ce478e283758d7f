/*
 * Starts MainActivity under Robolectric against the class's test server, finds the privacy overlay
 * by its companion tag, and checks three things in turn. Ticking the box removes the cover over
 * the button, OK removes the fragment and writes the acceptance flag to main_preferences, and a
 * second launch adds no overlay.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launch privacy overlay; checking the box and tapping OK hides it, and the acceptance is remembered. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPrivacyTest {
    /**
     * JUnit sets up a ClassRule once before the first test of the class and tears it down after
     * the last.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void acceptingThePrivacyOverlayHidesItForGood() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the launch time to add the overlay, so the tag lookup below finds it.
        TestHost.idle(10);
        String tag = LaunchPrivacyFragment.Companion.getTAG();
        LaunchPrivacyFragment overlay = (LaunchPrivacyFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(overlay);
        CompoundButton check = overlay.requireView().findViewById(R.id.launch_privacy_radio);
        // Before the box is checked, this cover lies over the OK button.
        assertEquals(View.VISIBLE, overlay.requireView().findViewById(R.id.launch_privacy_button_overlay).getVisibility());

        check.performClick();
        // Clicking the check box hides the cover at once, before OK is pressed.
        assertEquals(View.GONE, overlay.requireView().findViewById(R.id.launch_privacy_button_overlay).getVisibility());
        overlay.requireView().findViewById(R.id.launch_privacy_button).performClick();
        // The fragment's removal must go through before the lookup below can return null.
        TestHost.idle(10);

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        // With a default of false, this passes only if OK actually wrote the flag.
        assertTrue(activity.getSharedPreferences("main_preferences", Context.MODE_PRIVATE)
                .getBoolean("is_launch_privacy_accepted", false));
        // The second activity shares the Robolectric application of this test, so it sees the
        // stored flag and must skip the overlay.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(10);
        assertNull(again.getSupportFragmentManager().findFragmentByTag(tag));
    }
}
