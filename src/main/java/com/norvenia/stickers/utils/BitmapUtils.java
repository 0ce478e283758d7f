/*
 * Reads image dimensions without decoding pixels, using inJustDecodeBounds, from file URIs,
 * content URIs or package-resource URIs. For the first two it swaps width and height unless the
 * recorded rotation is 0 or 180. It also holds two sizing helpers that turn a size tier into a
 * pixel budget, one returning a Layout and one a maximum edge length.
 */
package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.models.Size;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BitmapUtils {

    /**
     * A single column, read back as column 0 in getOrientation.
     */
    public static final String[] orientationProjection = new String[] {
            MediaStore.Images.ImageColumns.ORIENTATION
    };

    /**
     * File URIs use EXIF rotation. Any other URI is opened through the ContentResolver, and its
     * rotation is taken from the MediaStore orientation column.
     */
    public static Size getImageSize(ContentResolver contentResolver, Uri uri) throws IOException {
        if (UriHelper.isFileUri(uri)) {
            return getImageSizeFromFile(uri.getPath());
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream input = null;
        try {
            input = contentResolver.openInputStream(uri);
            // With inJustDecodeBounds only outWidth and outHeight are filled in; no bitmap is
            // allocated.
            BitmapFactory.decodeStream(input, null, bounds);
        } finally {
            UtilsCommon.closeSilently(input);
        }

        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // Example: a 4000x3000 image with orientation 90 returns Size(3000, 4000). Any value other
        // than 0 or 180 swaps the sides.
        int orientation = getOrientation(contentResolver, uri);

        // If the image data is rotated 0 or 180 degrees, return the size as is.
        if (orientation == 0 || orientation == 180) {
            return new Size(width, height);
        } else {
            return new Size(height, width);
        }
    }

    public static Size getImageSizeFromFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // getExifRotation only returns 0, 90, 180 or 270.
        int orientation = getExifRotation(path);

        if (orientation == 0 || orientation == 180) {
            return new Size(width, height);
        } else {
            return new Size(height, width);
        }
    }

    public static Size getResourceImageSize(Context context, Uri uri)
            throws Exception {
        // The authority must be a package name. The path is either one numeric resource ID or a
        // type/name pair, such as "drawable/icon", which becomes getIdentifier("icon", "drawable",
        // package). Every failure surfaces as FileNotFoundException.
        final String authority = uri.getAuthority();
        if (authority == null) {
            throw new FileNotFoundException("No package provided: " + uri);
        }

        // Get package's resources.
        final Resources r;
        final PackageManager pm = context.getPackageManager();
        try {
            r = pm.getResourcesForApplication(authority);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new FileNotFoundException("Unable to obtain resources for package: " + uri);
        }

        // Get resource ID.
        List<String> path = uri.getPathSegments();
        if (path == null || path.isEmpty()) {
            throw new FileNotFoundException("No path segments: " + uri);
        }

        int id;
        if (path.size() == 1) {
            try {
                id = Integer.parseInt(path.get(0));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException("Last path segment is not a resource ID: " + uri);
            }
        } else if (path.size() == 2) {
            id = r.getIdentifier(path.get(1), path.get(0), authority);
        } else {
            throw new FileNotFoundException("More than two path segments: " + uri);
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(r, id, bounds);

        // No rotation is applied to resource images.
        return new Size(bounds.outWidth, bounds.outHeight);
    }

    public static int getOrientation(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = null;
        try {
            // Returns 0 when the cursor is null, has no row, or the query throws a
            // RuntimeException. The finally block closes any cursor that was opened.
            cursor = contentResolver.query(
                    uri,
                    orientationProjection,
                    null,
                    null,
                    null);
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } catch (RuntimeException e) {
            // Assume no rotation if the query fails.
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Converts the EXIF orientation tag to degrees. A missing tag, a normal orientation, mirrored
     * values and IOExceptions all leave 0.
     */
    public static int getExifRotation(String filePath) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    public static Layout computeLayout(float aspectRatio, int maxDimension, int rsId) {
        // Pixel budget in megapixels, chosen by size class.
        final int maxMpxl = maxDimension <= 32 ? 3 :
                (maxDimension <= 64 ? 5 :
                        (maxDimension <= 128 ? 8 : 12));

        float scale = 1.0f;
        // height = sqrt(budget / aspect) and width = aspect * height, so width * height is about
        // the pixel budget. Example: maxDimension 64 gives 5 * 1048576 pixels; aspect 1 gives
        // height 2289.7, so Layout(2289, 2289). Because scale is 1.0, it changes nothing.
        float height = (float) Math.sqrt(maxMpxl * 1024 * 1024 / (aspectRatio * scale));

        return new Layout((int) (aspectRatio * height), (int) (height * scale), rsId);
    }

    // In general, assume a square image will be selected.
    public static int computeMaxDimension(int maxDimension, int rsId) {
        final int maxMpxl4LowQ = 6;
        final int maxMpxl4DefQ = 18;
        final int maxMpxl4HigQ = 50;
        final int maxMpxlExtQ = 100;

        // Megabytes per tier divided by 4 bytes per pixel gives a pixel count. Tier products up to
        // 100 * 1048576 fit in an int.
        final int maxByteSize = (maxDimension <= 32 ? maxMpxl4LowQ :
                (maxDimension <= 64 ? maxMpxl4DefQ :
                        (maxDimension <= 128 ? maxMpxl4HigQ : maxMpxlExtQ)))
                * 1024 * 1024 / 4;

        // Integer division, so an rsId of 0 throws ArithmeticException. Example: maxDimension 64,
        // rsId 1 gives 4718592 pixels, so 2172.
        return (int) Math.sqrt(maxByteSize / rsId);
    }
}
