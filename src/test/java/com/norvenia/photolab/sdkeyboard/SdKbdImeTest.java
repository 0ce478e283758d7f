package com.norvenia.photolab.sdkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Layout;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import android.view.View;
import android.view.ViewGroup;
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
import com.norvenia.photolab.sdkeyboard.fragments.KbdIntroFragment;
import com.norvenia.photolab.sdkeyboard.fragments.KbdPhotoDescriptorsFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.web.js.DefaultJsInterface;
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity;
import com.norvenia.sdkeyboard.activities.SdKeyboardPhotoChooserActivity;
import com.norvenia.sdkeyboard.adapters.SelfieListAdapter;
import com.norvenia.sdkeyboard.data.ProcessedSelfie;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The selfie keyboard, opened in a chat's text field with no selfies yet, offers to get started; a selfie
 * made from the user's own photo in the keyboard's screen gives the keyboard a pack of that selfie's stickers, and a
 * sticker tapped there is made in full size through the stand-in and sent into the field. With a second selfie, the
 * first chosen again in the top bar sends its own stickers; the countdown, the bottom buttons, the no-selfie text and the
 * pack list's placeholders lie clear of each other inside the keyboard. On the keyboard's screen the intro page covers
 * the pack cards until a selfie is made, and a card's share buttons then show their names in full.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        TestHost.idle(10);
        // a configuration change makes the keyboard's view again: the service then holds the new view's observers alone
        View shownView = ime.getRootView();
        int observers = ((LifecycleRegistry) ime.getLifecycle()).getObserverCount();
        ReflectionHelpers.callInstanceMethod(ime, "resetStateForNewConfiguration");
        View keyboard = ime.getRootView();
        TestHost.idle(10);
        assertTrue("view made again", keyboard != shownView);
        assertEquals(observers, ((LifecycleRegistry) ime.getLifecycle()).getObserverCount());
        assertEquals("image/png", ime.getAcceptedMimeType());
        assertEquals(View.VISIBLE, ime.getGetStartedGroup().getVisibility());
        assertEquals(View.GONE, keyboard.findViewById(R.id.editFab).getVisibility());
        View noSelfieText = ((ViewGroup) ime.getGetStartedGroup()).getChildAt(0);
        assertTrue("no-selfie text over a background", noSelfieText.getBackground() != null);
        // the pack list's placeholders lie clear of the no-selfie text and its buttons
        RecyclerView packs = keyboard.findViewById(R.id.recyclerView);
        assertTrue("placeholders laid out", TestHost.idleUntil(() -> packs.getChildCount() > 0
                && ((ViewGroup) packs.getChildAt(0).findViewById(android.R.id.list)).getChildCount() > 0));
        ViewGroup group = (ViewGroup) ime.getGetStartedGroup(), placeholders = packs.getChildAt(0).findViewById(android.R.id.list);
        List<View> parts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) parts.add(group.getChildAt(i));
        for (int i = 0; i < placeholders.getChildCount(); i++) parts.add(placeholders.getChildAt(i));
        assertClearAndInside(keyboard, parts.toArray(new View[0]));

        // Get started makes a selfie of the user's own photo; the top bar's add button a second one, of another photo
        SdKeyboardActivity screen = makeSelfie(app, keyboard.findViewById(R.id.btnGetStarted), TestHost.photo(app, "me.jpg"), R.id.ivSelfie1);
        // the screen's pack card then shows its five share buttons apart, each name in full
        int[] shareIds = {R.id.wa, R.id.tg, R.id.fb, R.id.ig, R.id.more};
        View[] share = new View[shareIds.length];
        ViewPager2 pager = screen.findViewById(R.id.pager);
        assertTrue("share buttons shown", TestHost.idleUntil(() -> {
            View card = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(pager.getCurrentItem());
            for (int i = 0; i < share.length; i++) if (card == null || !(share[i] = card.findViewById(shareIds[i])).isShown()) return false;
            return true;
        }));
        for (View button : share) {
            Layout name = ((TextView) button).getLayout();
            assertTrue(((TextView) button).getText() + " in full", name.getLineCount() == 1 && name.getEllipsisCount(0) == 0);
        }
        assertClearAndInside(screen.findViewById(android.R.id.content), share);
        makeSelfie(app, keyboard.findViewById(R.id.addPhotoBtn), TestHost.photo(app, "you.jpg", Color.BLUE, Color.BLUE), R.id.ivSelfie2);

        // the keyboard lays out a row of the selected (second) selfie's stickers; its parts lie clear of each other
        View[] sticker = {null};
        ProcessedSelfie[] shown = {FilledPack.stubSelfie};
        BooleanSupplier newRow = () -> {
            if (packs.getChildCount() == 0) return false;
            RecyclerView row = packs.getChildAt(0).findViewById(android.R.id.list);
            sticker[0] = row.getChildAt(0);  // a stub stands in the row until the previews are made
            ProcessedSelfie first = ((SelfieListAdapter) row.getAdapter()).getCurrentList().get(0);
            if (sticker[0] == null || first == FilledPack.stubSelfie || first.getPackId() == shown[0].getPackId() || row.hasPendingAdapterUpdates()) return false;
            shown[0] = first;  // the next wait is for another selfie's pack (a sent sticker's path reloads its pack as new items)
            return true;
        };
        assertTrue("pack row laid out", TestHost.idleUntil(newRow));
        assertEquals(View.GONE, ime.getGetStartedGroup().getVisibility());
        assertClearAndInside(keyboard, keyboard.findViewById(R.id.nextSetTimeTxt), keyboard.findViewById(R.id.editFab),
                keyboard.findViewById(R.id.editPhotoFab), keyboard.findViewById(R.id.editStyleFab), keyboard.findViewById(R.id.editDeleteFab));

        // a sticker tapped is made in full size by the stand-in, shown, and sent into the field
        sticker[0].performClick();
        assertTrue("selfie image made", TestHost.idleUntil(() -> keyboard.findViewById(R.id.resultGroup).getVisibility() == View.VISIBLE));
        View send = keyboard.findViewById(R.id.sendBtn);
        assertTrue("send apart from the edit buttons", send.getBottom() <= keyboard.findViewById(R.id.editStyleFab).getTop());
        send.performClick();
        assertEquals("image/jpeg", committed[0].getDescription().getMimeType(0));
        int second = centre(app, committed[0]);  // the blue photo, inverted by the stand-in's first effect: yellow
        assertTrue("second selfie's sticker", Color.red(second) > 128 && Color.blue(second) < 128);

        // the first selfie chosen in the top bar shows its own stickers; one tapped is sent, made of that selfie's photo
        keyboard.findViewById(R.id.ivSelfie1).performClick();
        assertTrue("first selfie's row", TestHost.idleUntil(newRow));
        sticker[0].performClick();
        assertTrue("sticker made", TestHost.idleUntil(() -> ime.getPendingResult().getSecond().getFullsizeLocalPath() != null));
        send.performClick();
        int first = centre(app, committed[0]);  // the red photo inverted: cyan
        assertTrue("first selfie's sticker", Color.red(first) < 128 && Color.blue(first) > 128);
    }

    /** The colour at the centre of a picture committed into the field. */
    private static int centre(Application app, InputContentInfo content) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(content.getContentUri())) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        }
    }

    /** The parts shown lie inside the keyboard, apart from each other. */
    private static void assertClearAndInside(View keyboard, View... parts) {
        Rect inside = new Rect(0, 0, keyboard.getWidth(), keyboard.getHeight());
        List<Rect> placed = new ArrayList<>();
        for (View part : parts) {
            if (!part.isShown()) continue;
            Rect bounds = new Rect(0, 0, part.getWidth(), part.getHeight());
            bounds.offset(part.getScrollX(), part.getScrollY());  // the part's own scroll (a one-line button's text) aside
            ((ViewGroup) keyboard).offsetDescendantRectToMyCoords(part, bounds);
            assertTrue(part + " " + bounds + " inside " + inside, inside.contains(bounds));
            for (Rect other : placed) assertFalse(part + " " + bounds + " clear of " + other, Rect.intersects(bounds, other));
            placed.add(bounds);
        }
    }

    /** The user's part: a button of the keyboard opens its screen, where a photo is picked, cropped and described into a selfie. */
    private static SdKeyboardActivity makeSelfie(Application app, View button, Uri photo, int selfie) throws Exception {
        // the button opens the keyboard's screen, which opens its photo chooser
        button.performClick();
        SdKeyboardActivity screen = Robolectric.buildActivity(SdKeyboardActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue("chooser opened", TestHost.idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SdKeyboardPhotoChooserActivity.class.getName(), pick.intent.getComponent().getClassName());
        // with no selfie yet, the screen's intro page lies opaque over the pack cards: Get started shows on it alone
        if (selfie == R.id.ivSelfie1) {
            Drawable page = screen.getSupportFragmentManager().findFragmentByTag(KbdIntroFragment.TAG).requireView().getBackground();
            assertTrue("intro page opaque", page != null && page.getOpacity() == PixelFormat.OPAQUE);
        }

        // a photo of the user's own is picked, cropped and uploaded
        SdKeyboardPhotoChooserActivity chooser = Robolectric.buildActivity(SdKeyboardPhotoChooserActivity.class, pick.intent).setup().get();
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
        assertTrue("selfie shown", TestHost.idleUntil(() -> screen.findViewById(selfie).getVisibility() == View.VISIBLE));
        return screen;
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
