/*
 * Runs the sticker tab flows against the TestHost server. stickersTab installs the com.whatsapp
 * package and opens the home screen's fourth bottom-bar item. Each test then picks a photo through
 * a hand-built chooser result and waits for the stickers to be made. From there one test goes on
 * to export and provider queries, and the other to a config update that adds a sticker. Every wait
 * uses TestHost.idleUntil, because sticker making and config sync finish off the main thread and
 * show up only through the looper.
 */
package com.norvenia.photolab.wastickers.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.sync.CheckNewConfigService;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.wastickers.SNDStickersModel;
import com.norvenia.photolab.wastickers.activities.WAExportActivityPortrait;
import com.norvenia.photolab.wastickers.activities.WANewStickersActivityPortrait;
import com.norvenia.photolab.wastickers.activities.WAPhotoChooserActivity;
import com.norvenia.photolab.wastickers.activities.WAPreviewActivity;
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment;
import com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment;
import com.norvenia.photolab.wastickers.services.WAStickerIndexingService;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stickers made from the user's photo through the stand-in are exported and WhatsApp's queries list them as a pack. */
@RunWith(RobolectricTestRunner.class)
public class WAWhatsAppStickerContentProviderTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    /**
     * Searches the activity's fragments and their direct children, and returns the first
     * SNDStickersTabFragment it finds. Deeper nesting is not searched, and null means the tab is
     * not attached yet.
     */
    private static SNDStickersTabFragment tab(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SNDStickersTabFragment) return (SNDStickersTabFragment) f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof SNDStickersTabFragment) return (SNDStickersTabFragment) c;
            }
        }
        return null;
    }

    /** With WhatsApp on the device, the home screen on which the user has tapped Stickers, the fourth item of its bottom bar. */
    private static MainActivity stickersTab(Application app) throws Exception {
        // Called before the package install and the activity build, so its setup is in place when
        // MainActivity starts.
        TestHost.effect(app, 1);
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registering a PackageInfo for com.whatsapp makes package manager lookups of that name
        // succeed while the tab sets itself up.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the bottom bar's items are numbered by position
        assertTrue("bottom bar laid out", TestHost.idleUntil(() -> main.findViewById(R.id.bottom_navigation).findViewById(3) != null));
        main.findViewById(R.id.bottom_navigation).findViewById(3).performClick();
        // The tab counts as ready only once its config field is set, not merely once the fragment
        // exists.
        assertTrue("stickers tab shown", TestHost.idleUntil(() -> tab(main) != null && tab(main).config != null));
        return main;
    }

    @Test
    public void stickersMadeFromAPhotoAreServedAsAPack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = stickersTab(app);
        SNDStickersTabFragment tab = tab(main);
        // Assumes the tab opens on its result fragment; the cast is made without a check.
        SNDStickersResultFragment start = (SNDStickersResultFragment) tab.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);

        // "create stickers" opens the photo chooser, which returns the picked photo
        start.createStickersView.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(WAPhotoChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser's reply is built by hand: one CropNRotateModel wrapping a photo from
        // TestHost.photo, stored under CropNRotateModel.TAG, and delivered with receiveResult
        // against the intent the chooser was started with.
        Intent picked = new Intent().putExtra(CropNRotateModel.TAG,
                new CropNRotateModel[] {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "face.jpg"), null, null, null))});
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);

        // each sticker is processed on the stand-in; the result screen offers the pack to WhatsApp
        assertTrue("stickers made", TestHost.idleUntil(() -> SNDStickersModel.load(app).imagesById.size() == 3
                && tab.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame) instanceof SNDStickersResultFragment
                && ((SNDStickersResultFragment) tab.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame)).canExport));
        ((SNDStickersResultFragment) tab.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame)).exportView.performClick();
        Intent export = shadowOf(main).getNextStartedActivity();
        WAExportActivityPortrait exporter = Robolectric.buildActivity(WAExportActivityPortrait.class, export).setup().get();
        // The return value is ignored; the pack-saved check below is what confirms the three
        // images.
        TestHost.idleUntil(() -> exporter.checkedImages.size() == 3);
        exporter.findViewById(R.id.export).performClick();
        assertTrue("pack saved", TestHost.idleUntil(() -> SNDStickersModel.load(app).selectedImages.size() == 3));
        // The save enqueued the re-indexing; the device's job scheduler runs it.
        Robolectric.buildService(WAStickerIndexingService.class).create().get().onHandleWork(new Intent());

        // WhatsApp reads the provider from its own process, off this app's main thread.
        ContentResolver resolver = app.getContentResolver();
        // The authority comes from the provider's static field, so the URIs below follow whatever
        // it is set to.
        String authority = WAWhatsAppStickerContentProvider.authority;
        // The loop after this submit idles the main looper while the future runs, so any work the
        // provider hands to the main thread can finish. If the queries ran on the test thread,
        // nothing would idle the looper for them.
        Future<Long> fileLength = Executors.newSingleThreadExecutor().submit(() -> {
            try (Cursor packs = resolver.query(Uri.parse("content://" + authority + "/metadata"), null, null, null, null)) {
                assertEquals(1, packs.getCount());
                packs.moveToFirst();
                assertEquals(app.getString(R.string.app_name), packs.getString(packs.getColumnIndexOrThrow("sticker_pack_name")));
            }
            String first;
            // pl_sticker_tab_pack is the pack identifier in both the stickers and the
            // stickers_asset paths. The first column of the first sticker row names the file asked
            // for next.
            try (Cursor stickers = resolver.query(Uri.parse("content://" + authority + "/stickers/pl_sticker_tab_pack"), null, null, null, null)) {
                assertEquals(3, stickers.getCount());
                stickers.moveToFirst();
                first = stickers.getString(0);
            }
            try (AssetFileDescriptor file = resolver.openAssetFileDescriptor(
                    Uri.parse("content://" + authority + "/stickers_asset/pl_sticker_tab_pack/" + first), "r")) {
                // getStatSize is the byte size of the opened file, and the test only requires more
                // than 100 bytes.
                return file.getParcelFileDescriptor().getStatSize();
            }
        });
        while (!fileLength.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // get with a one-second timeout rethrows any assertion failure from the worker, wrapped in
        // an ExecutionException.
        assertTrue(fileLength.get(1, TimeUnit.SECONDS) > 100);
    }

    /** A config update adds a sticker: Update, then Create on the new stickers' screen, makes it from the same photo through the pre-combo's result. */
    @Test
    public void aStickerAddedByAConfigUpdateIsMadeOnUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The change goes through a Closeable handle that is closed when the block ends. It adds
        // internal_preprocessing_combo to the wa_stickers settings before stickersTab runs, so the
        // first stickers are made with it already in place.
        try (Closeable preCombo = server.update(config -> wa(config).add("internal_preprocessing_combo",
                JsonParser.parseString("{\"id\":105,\"steps\":[{\"id\":2,\"type\":\"template\"}]}")))) {
            MainActivity main = stickersTab(app);
            SNDStickersTabFragment tab = tab(main);
            assertEquals("the tab's own header, no home toolbar", View.GONE, main.findViewById(R.id.toolbar).getVisibility());
            ((SNDStickersResultFragment) tab.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame)).createStickersView.performClick();
            Intent chooser = shadowOf(main).getNextStartedActivity();
            shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(CropNRotateModel.TAG,
                    new CropNRotateModel[] {new CropNRotateModel(new ImageUriPair(TestHost.photo(app, "face.jpg"), null, null, null))}));
            assertTrue("stickers made", TestHost.idleUntil(() -> SNDStickersModel.load(app).imagesById.size() == 3
                    && tab.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame) instanceof SNDStickersResultFragment));

            // The nested update sets rules.version to 2 and copies the first top-level effect into
            // wa_stickers' effects. It also adds combo 104 and a pro stickers_tab entry that uses
            // combo 104, which together make a fourth sticker available.
            try (Closeable added = server.update(config -> {
                config.getAsJsonObject("rules").addProperty("version", "2");
                wa(config).getAsJsonArray("effects").add(config.getAsJsonArray("effects").get(0));
                wa(config).getAsJsonArray("combos").add(JsonParser.parseString("{\"id\":104,\"steps\":[{\"id\":1,\"type\":\"template\"}]}"));
                wa(config).getAsJsonArray("stickers_tab").add(JsonParser.parseString(
                        "{\"combo_id\":104,\"is_pro\":1,\"emojis\":[\"x\"],\"url\":\"https://images.example/preview/invert.jpg\"}"));
            })) {
                // The config check and the sync launch are triggered directly, so the app takes up
                // version 2 while the test waits for the Update view.
                CheckNewConfigService.checkNewConfig(app);
                SyncConfigService.tryLaunchConfigUpdate(app, "test", true);
                assertTrue("update offered", TestHost.idleUntil(() -> ((SNDStickersResultFragment) tab.getChildFragmentManager()
                        .findFragmentById(R.id.stickers_content_frame)).updateView.getVisibility() == View.VISIBLE));
                ((SNDStickersResultFragment) tab.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame)).updateView.performClick();
                Intent update = shadowOf(main).getNextStartedActivity();
                WANewStickersActivityPortrait newStickers = Robolectric.buildActivity(WANewStickersActivityPortrait.class, update).setup().get();
                // Four items: the three stickers already made plus the one the update added.
                assertTrue("new stickers listed", TestHost.idleUntil(() -> newStickers.stickerAdapter.getItemCount() == 4));
                newStickers.findViewById(R.id.create_stickers).performClick();
                // the preview answers the tab's request, forwarded to it by the new stickers' screen
                Activity preview = Robolectric.buildActivity(WAPreviewActivity.class, shadowOf(newStickers).getNextStartedActivity()).setup().get();
                // The preview finishes during setup after setting its result; that result is
                // handed to main against the update intent.
                assertTrue(preview.isFinishing());
                shadowOf(main).receiveResult(update, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

                // The model's count and the adapter's count are both checked, so the fourth
                // sticker must be both saved and shown.
                assertTrue("fourth sticker made and shown", TestHost.idleUntil(() -> SNDStickersModel.load(app).imagesById.size() == 4
                        && tab.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame) instanceof SNDStickersResultFragment
                        && ((SNDStickersResultFragment) tab.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame))
                                .stickerAdapter.getItemCount() == 4));
            }
        }
    }

    /**
     * Walks settings, then stickers, then wa_stickers in the served config. Gson's getAsJsonObject
     * gives null for a missing key, so a changed config shape fails at the next call with a
     * NullPointerException.
     */
    private static JsonObject wa(JsonObject config) {
        return config.getAsJsonObject("settings").getAsJsonObject("stickers").getAsJsonObject("wa_stickers");
    }
}
