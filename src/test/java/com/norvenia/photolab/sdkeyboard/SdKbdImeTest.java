package com.norvenia.photolab.sdkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethod;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.sdkeyboard.activities.KbdSettingsHelpActivity;
import com.norvenia.photolab.sdkeyboard.data.FilledPack;
import com.norvenia.photolab.sdkeyboard.fragments.KbdPhotoDescriptorsFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.web.js.DefaultJsInterface;
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity;
import com.norvenia.sdkeyboard.activities.SdKeyboardPhotoChooserActivity;
import com.norvenia.sdkeyboard.adapters.SelfieListAdapter;

import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Job 31: the selfie keyboard, opened in a chat's text field with no selfies yet, offers to get started; a selfie
 * made from the user's own photo in the keyboard's screen gives the keyboard a pack of that selfie's stickers, and a
 * sticker tapped there is made in full size through the stand-in and sent into the field.
 */
@RunWith(RobolectricTestRunner.class)
public class SdKbdImeTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void selfieFromOwnPhotoGivesTheKeyboardItsStickers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installedFromStore(app);
        // the home screen's side menu offers the keyboard: its set-up screen while it is not one of the device's keyboards
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        assertEquals(KbdSettingsHelpActivity.class.getName(), TestHost.sideMenu(home, "Selfie keyboard").getComponent().getClassName());
        // the keyboard, shown in a chat's field with no selfies yet, offers to get started
        EditorInfo field = new EditorInfo();
        field.packageName = "com.whatsapp";
        field.contentMimeTypes = new String[] {"image/png", "image/jpeg"};
        InputContentInfo[] committed = {null};
        SdKbdIme ime = showKeyboard(field, new BaseInputConnection(new View(app), true) {
            @Override
            public boolean commitContent(InputContentInfo content, int flags, Bundle opts) {
                committed[0] = content;
                return true;
            }
        });
        View keyboard = ime.getRootView();
        TestHost.idle(10);
        assertEquals("image/png", ime.getAcceptedMimeType());
        assertEquals(View.VISIBLE, ime.getGetStartedGroup().getVisibility());
        assertEquals(View.GONE, keyboard.findViewById(R.id.editFab).getVisibility());

        // Get started opens the keyboard's screen, which opens its photo chooser
        keyboard.findViewById(R.id.btnGetStarted).performClick();
        SdKeyboardActivity screen = Robolectric.buildActivity(SdKeyboardActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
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

        // the keyboard lays out a row of the selfie's stickers
        RecyclerView packs = keyboard.findViewById(R.id.recyclerView);
        View[] sticker = {null};
        assertTrue("pack row laid out", TestHost.idleUntil(() -> {
            if (packs.getChildCount() == 0) return false;
            RecyclerView row = packs.getChildAt(0).findViewById(android.R.id.list);
            sticker[0] = row.getChildAt(0);  // a stub stands in the row until the previews are made
            return sticker[0] != null && ((SelfieListAdapter) row.getAdapter()).getCurrentList().get(0) != FilledPack.stubSelfie;
        }));
        assertEquals(View.GONE, ime.getGetStartedGroup().getVisibility());

        // a sticker tapped is made in full size by the stand-in, shown, and sent into the field
        sticker[0].performClick();
        assertTrue("selfie image made", TestHost.idleUntil(() -> keyboard.findViewById(R.id.resultGroup).getVisibility() == View.VISIBLE));
        View send = keyboard.findViewById(R.id.sendBtn);
        assertTrue("send apart from the edit buttons", send.getBottom() <= keyboard.findViewById(R.id.editStyleFab).getTop());
        send.performClick();
        assertEquals("image/jpeg", committed[0].getDescription().getMimeType(0));
    }

    /** The system's part: binds the keyboard to a chat's field and shows it in its input window. */
    private static SdKbdIme showKeyboard(EditorInfo field, InputConnection chat) {
        SdKbdIme ime = Robolectric.buildService(SdKbdIme.class).create().get();
        InputMethod system = ime.onCreateInputMethodInterface();
        // the window's token, which the system gives through attachToken (a display area Robolectric lacks)
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
        system.bindInput(new InputBinding(chat, null, 0, 0));
        system.startInput(chat, field);
        system.showSoftInputWithToken(0, null, new Binder(), null);
        return ime;
    }
}
