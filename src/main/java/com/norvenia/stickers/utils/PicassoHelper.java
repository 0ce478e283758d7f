/*
 * Loads a Bitmap from a URI through Glide, choosing the request size from the source bounds. The
 * call blocks until Glide finishes and rethrows its failures.
 */
package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bumptech.glide.Glide;

import java.io.InputStream;

public class PicassoHelper {

    /**
     * Loads the bitmap from the uri. For uris other than files and resources the target size is taken
     * from the image bounds, halved until its area is close to size * size.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, final int size) throws Exception {
        Bitmap bitmap;

        int w;
        int h;

        if (("file".equals(uri.getScheme())
            || "android.resource".equals(uri.getScheme()))
            ) {
            // File and resource URIs skip the bounds probe and request size x size.
            w = h = size;
        } else {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                InputStream input = null;
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    input = contentResolver.openInputStream(uri);
                    BitmapFactory.decodeStream(input, null, opts);
                    w = opts.outWidth;
                    h = opts.outHeight;
                } finally {
                    UtilsCommon.closeSilently(input);
                }

                // Unknown bounds fall back to 2500 per side when size is at most 500, and to 3000
                // otherwise.
                w = w <= 0 ? size <= 500 ? 2500 : 3000 : w;
                h = h <= 0 ? size <= 500 ? 2500 : 3000 : h;

                // Example: size 1000 with bounds 4000x3000 halves to 2000x1500 (ratio 3), then to
                // 1000x750 (ratio 0.75), where the loop stops.
                while ((float) (w * h) / (size * size) > 1.1) {
                    w /= 2;
                    h /= 2;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                w = size;
                h = size;
            }
        }

        // Hardware bitmaps are disallowed so the pixels stay readable and drawable on a software
        // Canvas; get() blocks the current thread.
        bitmap = Glide.get(context).getRequestManagerRetriever().get(context).asBitmap().load(uri).disallowHardwareConfig().submit(w, h).get();

        return bitmap;
    }
}
