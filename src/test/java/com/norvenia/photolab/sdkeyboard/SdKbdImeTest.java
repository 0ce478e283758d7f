package com.norvenia.photolab.sdkeyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 31: the selfie keyboard, opened in a chat's text field with no selfies yet, offers to get started. */
@RunWith(RobolectricTestRunner.class)
public class SdKbdImeTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void keyboardWithoutSelfiesShowsGetStarted() throws Exception {
        SdKbdIme ime = Robolectric.buildService(SdKbdIme.class).create().get();
        View keyboard = ime.onCreateInputView();
        EditorInfo field = new EditorInfo();
        field.packageName = "com.whatsapp";
        field.contentMimeTypes = new String[] {"image/png", "image/gif"};
        ime.onStartInputView(field, false);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("image/png", ime.getAcceptedMimeType());
        assertEquals(View.VISIBLE, ime.getGetStartedGroup().getVisibility());
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.addPhotoBtn).getVisibility());
        assertEquals(View.GONE, keyboard.findViewById(R.id.editFab).getVisibility());
    }
}
