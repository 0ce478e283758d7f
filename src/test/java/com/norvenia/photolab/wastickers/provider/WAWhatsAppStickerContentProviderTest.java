package com.norvenia.photolab.wastickers.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.informe.barbify.R;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.wastickers.SNDStickersModel;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.services.WAStickerIndexingService;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 30: a saved sticker selection is offered to WhatsApp as a pack through the sticker content provider. */
@RunWith(RobolectricTestRunner.class)
public class WAWhatsAppStickerContentProviderTest {

    @Test
    public void savedStickersAreServedAsAPack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getCacheDir(), "sticker1.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SNDStickersModel model = SNDStickersModel.load(context);
        Uri uri = Uri.fromFile(picture);
        WAImage image = new WAImage(new CropNRotateModel(new ImageUriPair(uri, uri, Uri.parse("https://stickers.example/sticker1.png"), null)));
        image.emojis = new String[] {"\uD83D\uDE00"};
        image.pro = true;
        model.selectedImages.add(image);
        SNDStickersModel.save(context, model, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The save enqueued the re-indexing; the device's job scheduler runs it.
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1001);
        assertEquals(WAStickerIndexingService.class.getName(), job.getService().getClassName());
        Robolectric.buildService(WAStickerIndexingService.class).create().get().onHandleWork(new Intent());

        // WhatsApp reads the provider from its own process, off this app's main thread.
        ContentResolver resolver = context.getContentResolver();
        String authority = WAWhatsAppStickerContentProvider.authority;
        Future<Long> fileLength = Executors.newSingleThreadExecutor().submit(() -> {
            try (Cursor packs = resolver.query(Uri.parse("content://" + authority + "/metadata"), null, null, null, null)) {
                assertEquals(1, packs.getCount());
                packs.moveToFirst();
                assertEquals(context.getString(R.string.app_name), packs.getString(packs.getColumnIndexOrThrow("sticker_pack_name")));
                assertEquals("2", packs.getString(packs.getColumnIndexOrThrow("image_data_version")));
            }
            try (Cursor stickers = resolver.query(Uri.parse("content://" + authority + "/stickers/pl_sticker_tab_pack"), null, null, null, null)) {
                assertEquals(1, stickers.getCount());
                stickers.moveToFirst();
                assertEquals("sticker1.png", stickers.getString(0));
            }
            try (AssetFileDescriptor file = resolver.openAssetFileDescriptor(
                    Uri.parse("content://" + authority + "/stickers_asset/pl_sticker_tab_pack/sticker1.png"), "r")) {
                return file.getParcelFileDescriptor().getStatSize();
            }
        });
        while (!fileLength.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(fileLength.get(1, TimeUnit.SECONDS) > 100);
        assertEquals(1, new File(UtilsCommon.p(context), "integration").list().length);
    }
}
