/*
 * Runs account deletion end to end. A signed-in user opens the about screen from the home screen's
 * drawer and confirms the delete dialog. The test then checks that the app drops its session, that
 * the server no longer answers for that session, and that the dialog switches to its deleted
 * state.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.informe.barbify.R;
import com.norvenia.photolab.CommunityScreens;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.fragments.DeleteUserDialogFragment;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about screen opens from the home screen's drawer, and its delete-account action deletes the user on the server. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * One server serves the whole class: it starts before the first test, and the app is pointed
     * at it.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void aboutOpensFromDrawerAndDeletesTheAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installedFromStore(app);
        CommunityScreens.signIn("leaving");
        String session = UserToken.getToken(app);
        CommunitySeed seed = new CommunitySeed(server.url());
        // This succeeds only if the server knows the session, since CommunitySeed throws on any
        // error status, so the later failure really shows a change.
        seed.get(session, "/me");  // the user is known to the server

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        NavigationView drawer = main.findViewById(R.id.navigationView);
        // performIdentifierAction returns true only when the about item exists and was handled.
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.about, 0));
        AboutActivity about = (AboutActivity) CommunityScreens.openNext(main);

        about.findViewById(R.id.delete_user).performClick();
        TestHost.idle(5);
        DeleteUserDialogFragment confirm = (DeleteUserDialogFragment)
                about.getSupportFragmentManager().findFragmentByTag(DeleteUserDialogFragment.TAG);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deletion finishes asynchronously, so the test polls until the stored token is gone.
        assertTrue("logged out", TestHost.idleUntil(() -> !UserToken.hasToken(app)));
        try {
            // This must now throw from the error status; reaching fail means the server still
            // answers for the user.
            seed.get(session, "/me");
            fail("the user is still on the server");
        } catch (IOException expected) {
            // deleted
        }
        assertTrue("told the account is gone", TestHost.idleUntil(() -> {
            DeleteUserDialogFragment shown = (DeleteUserDialogFragment)
                    about.getSupportFragmentManager().findFragmentByTag(DeleteUserDialogFragment.TAG);
            return shown != null && shown.getType() == DeleteUserDialogFragment.Type.DELETED;
        }));
        // The started screen is a direct subclass of AboutActivity rather than AboutActivity
        // itself.
        assertEquals(AboutActivity.class, about.getClass().getSuperclass());
    }
}
