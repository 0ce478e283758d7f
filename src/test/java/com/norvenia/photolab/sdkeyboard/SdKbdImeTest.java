package com.norvenia.photolab.sdkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.sdkeyboard.adapters.ImePackAdapter;
import com.norvenia.photolab.sdkeyboard.data.FilledPack;
import com.norvenia.photolab.sdkeyboard.fragments.KbdPhotoDescriptorsFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.web.js.DefaultJsInterface;
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity;
import com.norvenia.sdkeyboard.activities.SdKeyboardPhotoChooserActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 31: the selfie keyboard, opened in a chat's text field with no selfies yet, offers to get started; a selfie
 * made from the user's own photo in the keyboard's screen gives the keyboard a pack of that selfie's stickers, and a
 * sticker tapped there is made in full size through the stand-in.
 */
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

    @Test
    public void selfieFromOwnPhotoGivesTheKeyboardItsStickers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installedFromStore(app);
        // the keyboard's add button opens the keyboard's screen, which opens its photo chooser
        SdKeyboardActivity screen = Robolectric.buildActivity(SdKeyboardActivity.class,
                SdKeyboardActivity.createIntent(app, true, R.id.addPhotoBtn)).setup().get();
        assertTrue("chooser opened", TestHost.idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SdKeyboardPhotoChooserActivity.class.getName(), pick.intent.getComponent().getClassName());

        // a photo of the user's own is picked, cropped and uploaded
        SdKeyboardPhotoChooserActivity chooser = Robolectric.buildActivity(SdKeyboardPhotoChooserActivity.class, pick.intent).setup().get();
        Uri photo = TestHost.photo(app, "me.jpg");
        chooser.onPhotosChosen(Collections.singletonList(new CropNRotateModel(new ImageUriPair(photo, null, null, null))),
                "gallery", null, 0, null, null, null);
        TestHost.idleUntil(() -> shadowOf(chooser).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadowOf(chooser).getNextStartedActivityForResult();
        CropNRotateActivityPortrait cropper = Robolectric.buildActivity(CropNRotateActivityPortrait.class, crop.intent).setup().get();
        shadowOf(cropper).setCallingActivity(chooser.getComponentName());  // started for its result
        ImageView cropView = cropper.findViewById(android.R.id.primary);
        assertTrue("photo shown", TestHost.idleUntil(() -> cropView.getDrawable() != null));
        cropper.findViewById(R.id.next_btn).performClick();
        assertTrue("uploaded", TestHost.idleUntil(() -> shadowOf(cropper).getResultCode() == Activity.RESULT_OK));
        shadowOf(chooser).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        assertTrue("chooser done", TestHost.idleUntil(() -> shadowOf(chooser).getResultCode() == Activity.RESULT_OK));
        Intent picked = shadowOf(chooser).getResultIntent();
        String remote = ((CropNRotateModel[]) Utils.getCropModelArray(picked.getExtras(), CropNRotateModel.TAG))[0].uriPair.remote.getUri().toString();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        // the descriptors page describes the photo; the selfie is stored and its previews requested
        Fragment[] page = {null};
        assertTrue("descriptors page", TestHost.idleUntil(() -> (page[0] =
                screen.getSupportFragmentManager().findFragmentById(R.id.overlayContentFrame)) instanceof KbdPhotoDescriptorsFragment));
        WebView webView = page[0].requireView().findViewById(R.id.web_view);
        DefaultJsInterface api = (DefaultJsInterface) shadowOf(webView).getJavascriptInterface("NorveniaNativeApi");
        api.sendDescriptor("[{\"src\":\"" + remote + "\",\"data\":\"" + remote + "\"}]");
        assertTrue("selfie shown", TestHost.idleUntil(() -> screen.findViewById(R.id.ivSelfie1).getVisibility() == View.VISIBLE));

        // the keyboard shows the selfie's pack of stickers
        SdKbdIme ime = Robolectric.buildService(SdKbdIme.class).create().get();
        View keyboard = ime.onCreateInputView();
        EditorInfo field = new EditorInfo();
        field.packageName = "com.whatsapp";
        ime.onStartInputView(field, false);
        RecyclerView packs = keyboard.findViewById(R.id.recyclerView);
        List<?>[] stickers = {null};
        assertTrue("pack shown", TestHost.idleUntil(() -> {
            if (!(packs.getAdapter() instanceof ImePackAdapter)) return false;
            for (FilledPack pack : ((ImePackAdapter) packs.getAdapter()).getCurrentList()) {
                if (pack.getPack() != FilledPack.emptyPack && !pack.getList().isEmpty()) stickers[0] = pack.getList();
            }
            return stickers[0] != null;
        }));
        assertEquals(View.GONE, ime.getGetStartedGroup().getVisibility());
        assertTrue(((com.norvenia.sdkeyboard.data.ProcessedSelfie) stickers[0].get(0)).getPreviewUrl().contains("images.example/p/"));

        // a sticker tapped in the shown pack (the row's tap, as the pack list hands it on) is made in full size by the
        // stand-in and shown
        ImePackAdapter adapter = (ImePackAdapter) packs.getAdapter();
        FilledPack[] open = {null};
        assertTrue("pack open", TestHost.idleUntil(() -> {
            for (FilledPack pack : adapter.getCurrentList()) {
                if (!pack.getLocked() && pack.getPack() != FilledPack.emptyPack && !pack.getList().isEmpty()) open[0] = pack;
            }
            return open[0] != null;
        }));
        adapter.getOnItemClick().invoke(open[0], open[0].getList().get(0));
        assertTrue("selfie image made", TestHost.idleUntil(() -> keyboard.findViewById(R.id.resultGroup).getVisibility() == View.VISIBLE));
    }
}
