/*
 * Produces the sticker image files served by the sticker content provider and triggers provider
 * refreshes. getStickerFile renders an image through Glide into a 512x512 WebP sticker or a 96x96
 * PNG icon in the integration cache folder. It uses compressToFile to write each attempt and
 * measure its size. The content provider's openStickerFile calls it on demand. onHandleWork
 * increments a stored version counter and calls the provider's "refresh" method, so the provider
 * reloads its packs and routes.
 */
package com.norvenia.photolab.wastickers.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.core.app.JobIntentService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestFutureTarget;
import com.luciad.imageio.webp.WebPBitmapCodec;
import com.luciad.imageio.webp.WebPEncoderOptions;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.provider.WAWhatsAppStickerContentProvider;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Renders and caches WhatsApp sticker files (512x512 WebP stickers, 96x96 PNG icons)
 * and asks the sticker content provider to refresh.
 */
public class WAStickerIndexingService extends JobIntentService {

    public static final String logTag = UtilsCommon.getTag("WAStickerIndexingService");

    /**
     * Bumps the stored sticker version and asks the content provider to refresh.
     */
    @Override
    public final void onHandleWork(android.content.Intent intent) {
        try {
            final String name = "wa_sticker_version";
            final SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
            final String key = "int_version";
            // Defaults to 1, so the first run stores 2.
            final int oldVersion = sp.getInt(key, 1);
            // commit writes synchronously, before the provider is asked to refresh.
            sp.edit().putInt(key, oldVersion + 1).commit();

            final ContentResolver contentResolver = getContentResolver();
            // Handled by the provider's call method, which reloads packs and rebuilds its URI
            // routes.
            contentResolver.call(WAWhatsAppStickerContentProvider.refreshUri, "refresh", null, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * @return the size of the written file in kilobytes
     */
    public static long compressToFile(Bitmap bitmap, File destFile, Bitmap.CompressFormat compressFormat, int quality) throws IOException {
        final OutputStream outputStream = new FileOutputStream(destFile);
        try {
            // The bundled encoder is used only for WebP, and only when UtilsCommon enables it;
            // every other case goes through Bitmap.compress.
            if (compressFormat == Bitmap.CompressFormat.WEBP && UtilsCommon.useBundledWebpEncoder()) {
                WebPEncoderOptions o = new WebPEncoderOptions();
                o.a(quality);
                byte[] data = WebPBitmapCodec.a(bitmap, o);
                outputStream.write(data);
            } else {
                bitmap.compress(compressFormat, quality, outputStream);
            }
        } finally {
            // The stream is closed even if encoding throws, so the size read below reflects the
            // finished file.
            UtilsCommon.closeSilently(outputStream);
        }
        // Integer division truncates, so 102399 bytes gives 99.
        final long size = destFile.length() / 1024;
        return size;
    }

    /**
     * Returns the cached sticker file for the image, rendering it first when missing.
     * Used by WAWhatsAppStickerContentProvider.
     *
     * @param context the context
     * @param png     sticker file format
     * @return the cached sticker file
     */
    public static File getStickerFile(Context context, WAImage waImage, boolean png) throws IOException {
        String remoteUrl = waImage.remoteUrl;
        String suffix = png ? ".png" : ".webp";
        // The URL-encoded remote URL gives each image a stable name, with PNG and WebP kept as
        // separate files; a remote URL "a b" becomes "a+b.webp".
        String fileName = URLEncoder.encode(remoteUrl, "utf-8") + suffix;
        File cacheDir = UtilsCommon.getStickersCacheDir(context);
        File integrationCacheDir = new File(cacheDir, "integration");
        if (!integrationCacheDir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            integrationCacheDir.mkdirs();
        }
        File outFile = new File(integrationCacheDir, fileName);
        // A file that is missing or under 100 bytes is rendered again; otherwise the cached file
        // is returned without rendering.
        if (!outFile.exists() || outFile.length() < 100) {
            final RequestManager requestManager = Glide.get(context).getRequestManagerRetriever().get(context);

            // Glide's disk and memory caches are skipped, so each render decodes afresh; the image
            // is center-cropped, then its corners are rounded by 24 dp.
            RequestBuilder<Bitmap> requestBuilder = requestManager.asBitmap()
                    .load(waImage.getUri())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transform(new CenterCrop(), new RoundedCorners(UtilsCommon.dpToPx(24)));
            int width = png ? 96 : 512;
            int height = png ? 96 : 512;
            // target.get() below blocks until Glide delivers the bitmap at this size.
            RequestFutureTarget<Bitmap> target = (RequestFutureTarget<Bitmap>) requestBuilder.submit(width, height);
            try {
                Bitmap bitmap = target.get();
                if (png) {
                    compressToFile(bitmap, outFile, Bitmap.CompressFormat.PNG, 100);
                } else {
                    // lower the quality until the file is below 100 kb
                    final int maxFileSizeKb = 99;
                    // The qualities tried are 80, 50 and 20, and the loop ends once quality drops
                    // to -10, so the last file is kept even if it is still over 99 KB. For
                    // example, 130 KB at 80 and then 90 KB at 50 stops at 50.
                    int quality = 80;
                    while (quality > 5) {
                        final long size = compressToFile(bitmap, outFile, Bitmap.CompressFormat.WEBP, quality);
                        if (size <= maxFileSizeKb) {
                            break;
                        }
                        quality -= 30;
                    }
                }
            } catch (Throwable t) {
                AnalyticsUtils.recordCrash(context, null, t);
                t.printStackTrace();
                // Any failure is reported and rethrown as IllegalStateException, which the content
                // provider's openAssetFile turns into its placeholder sticker.
                throw new IllegalStateException(t);
            } finally {
                // Releases the Glide request and its bitmap whether or not rendering succeeded.
                requestManager.clear(target);
            }
        }
        return outFile;
    }
}
