package com.norvenia.photolab.utils.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.fragments.ResultFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The events of a session (start, screens, a processing) reach the events server in batches. */
@RunWith(RobolectricTestRunner.class)
public class SessionEventsTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void sessionEventsReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installedFromStore(app);
        Robolectric.buildActivity(MainActivity.class).setup();  // the app starts
        ResultActivityPortrait result = TestHost.startResult(app, 1, "photo.jpg");
        assertTrue(TestHost.idleUntil(() ->
                result.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment));

        // start (config sync), screens, the processing: each reaches the server, batched with its common params
        for (String name : new String[] {"config_received", "screen_time", "template_after_apply", "result_screen_shown"}) {
            assertTrue(name, TestHost.idleUntil(() -> sent(name) != null));
            assertTrue(sent(name).contains("&app_id=94&"));
        }
        assertTrue(server.events().stream().anyMatch(request -> request.contains("&event[1]=")));
    }

    /** The request that carried the event, if one did. */
    private static String sent(String event) {
        return server.events().stream().filter(request -> request.matches(".*event\\[\\d+]=" + event + "&.*"))
                .findFirst().orElse(null);
    }
}
