/*
 * One Robolectric test walks MainActivity's Profile tab through a Google sign-in and back out. The
 * PlayServicesInstalled shadow, applied through @Config, reports Play services as present. The
 * Google button's click must start the sign-in intent for a result. The test hands back a built
 * GoogleSignInAccount with a success Status, waits for the toolbar's log-out item to become
 * visible, and checks the stored user id and the title. It then runs the log-out action and checks
 * that the token is gone and the sign-in button is shown again.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;

import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Profile tab signs in with Google (the app exchanges the Google token at the
 * community server's auth), then shows one's own profile, whose Log out signs out again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompositionLoginTest.PlayServicesInstalled.class)
public class CompositionLoginTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    /** The device's part: Google Play services are installed. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesInstalled {
        /**
         * Robolectric swaps this method and the overload below into GoogleApiAvailability while
         * the class's test runs, so both answer SUCCESS whatever the context or minimum version.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void profileTabSignsInWithGoogleAndOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestHost.installedFromStore(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the first idle, page 4 of the view pager, the Profile tab, is selected; its header
        // must then show the signed-out profile text.
        TestHost.idle(20);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(4);
        TestHost.idle(10);
        assertEquals(main.getString(R.string.mixes_login_profile_header),
                ((TextView) main.findViewById(R.id.login_text_header)).getText().toString());

        main.findViewById(R.id.btnLoginWithGoogle).performClick();
        TestHost.idle(5);
        ShadowActivity shadow = shadowOf(main);
        // getNextStartedActivityForResult removes the recorded start as it reads it; its intent is
        // also the key that receiveResult matches below.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());

        // Google's sign-in screen answers with the chosen account and its id token
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1", "google-id-token-1", "user@mail.example",
                "Test User", "Test", "User", null, Long.MAX_VALUE / 2000, "g-1", Collections.emptySet());
        // The result data carries the account and a success status, so the app reads a completed
        // sign-in from it.
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // receiveResult delivers RESULT_OK and the data to main's onActivityResult, as if Google's
        // screen had answered.
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, data);
        // The item is looked up once and polled; its turning visible marks the own profile as
        // shown.
        MenuItem logOut = main.getToolbarMenu().findItem(R.id.log_out);
        assertTrue("own profile shown", TestHost.idleUntil(logOut::isVisible));
        // The first user signed in on this class's server is expected to get id 1, with the title
        // "User 1.".
        assertEquals(1, Profile.getUserId(context));
        assertEquals("User 1.", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        assertTrue(main.getToolbarMenu().performIdentifierAction(R.id.log_out, 0));
        TestHost.idle(10);
        // Log out must clear the stored token and hide the item again, so the tab falls back to
        // its Google sign-in button.
        assertFalse(UserToken.hasToken(context));
        assertFalse(logOut.isVisible());
        assertTrue(main.findViewById(R.id.btnLoginWithGoogle).isShown());
    }
}
