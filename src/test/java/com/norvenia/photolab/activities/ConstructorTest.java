package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait;
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.config.Postprocessing;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the constructor opens on its photo chooser, and a given photo goes on to the combo's postprocessing. */
@RunWith(RobolectricTestRunner.class)
public class ConstructorTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void opensOnThePhotoChooser() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConstructorActivityPortrait.class)
                .putExtras(new Bundle());
        ConstructorActivity activity = Robolectric.buildActivity(ConstructorActivityPortrait.class, intent).setup().get();
        TestHost.idle(10);
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(content instanceof ConstructorPhotoChooserFragment);
    }

    @Test
    public void photoFromAnotherAppGoesToPostprocessing() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.fromFile(photo);
        // The device's part: booted well before, as the app's next-activity lock (5 s since boot) assumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Bundle extras = new Bundle();
        extras.putBoolean("extra_from_external_app", true);
        extras.putParcelable(ImageUriPair.EXTRA, new ImageUriPair(uri, uri, null, null));
        extras.putInt("extra_face_found", 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConstructorActivityPortrait.class).putExtras(extras);
        ConstructorActivity activity = Robolectric.buildActivity(ConstructorActivityPortrait.class, intent).setup().get();
        TestHost.idle(10);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PostprocessingActivityPortrait.class.getName(), next.getComponent().getClassName());
        assertEquals(Postprocessing.Kind.CONSTRUCTOR_ALL, next.getParcelableExtra(Postprocessing.Kind.EXTRA));
    }
}
