package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.informe.barbify.R;
import com.norvenia.photolab.StartApp;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;

import java.time.Duration;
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

/** Job 20: sign in with Google; the app exchanges the Google token at the community server's auth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompositionLoginTest.PlayServicesInstalled.class)
public class CompositionLoginTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    /** The device's part: Google Play services are installed. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesInstalled {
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
    public void googleSignInGetsASessionFromTheServer() throws Exception {
        StartApp.installedFromStore();
        Context context = RuntimeEnvironment.getApplication();
        Intent start = CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.Like, 7, false);
        Class<? extends Activity> type = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, start).setup().get();
        idle(5);
        assertEquals(activity.getString(R.string.mixes_login_text_header),
                ((TextView) activity.findViewById(R.id.login_text_header)).getText().toString());

        activity.findViewById(R.id.btnLoginWithGoogle).performClick();
        idle(5);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());

        // Google's sign-in screen answers with the chosen account and its id token
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1", "google-id-token-1", "user@mail.example",
                "Test User", "Test", "User", null, Long.MAX_VALUE / 2000, "g-1", Collections.emptySet());
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, data);
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) idle(1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(7, shadow.getResultIntent().getLongExtra(Intent.EXTRA_UID, -1));
        assertTrue(UserToken.hasToken(context));
        assertEquals(1, Profile.getUserId(context));
    }

    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
