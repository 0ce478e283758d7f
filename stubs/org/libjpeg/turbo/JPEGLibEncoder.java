// Stand-in for org.libjpeg.turbo.JPEGLibEncoder (libjpeg-turbo Java wrapper, not served by any registry).
package org.libjpeg.turbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds a JPEG file from horizontal strips written top to bottom. The strips are gathered into
 * one bitmap, which close() compresses with Bitmap.compress. Status strings are empty on success
 * and hold the error otherwise.
 */
public class JPEGLibEncoder {
    private static final int QUALITY = 90;

    /** The image being assembled; null when it could not be allocated. */
    public Bitmap handle;

    private final String path;
    private int nextRow;

    public JPEGLibEncoder(String path, int width, int height) {
        this.path = path;
        try {
            handle = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            handle = null;
        }
    }

    /** Appends the next strip below the previous one. */
    public String write(Bitmap strip) {
        if (handle == null) {
            return "encoder not initialized";
        }
        if (nextRow + strip.getHeight() > handle.getHeight()) {
            return "strip exceeds image height";
        }
        Canvas canvas = new Canvas(handle);
        canvas.drawBitmap(strip, 0, nextRow, null);
        nextRow += strip.getHeight();
        return "";
    }

    /** Compresses the gathered image to the file and releases it. */
    public String close() {
        if (handle == null) {
            return "encoder not initialized";
        }
        try (OutputStream out = new FileOutputStream(path)) {
            if (!handle.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                return "JPEG compression failed";
            }
            return "";
        } catch (IOException e) {
            return String.valueOf(e.getMessage());
        } finally {
            handle.recycle();
            handle = null;
        }
    }
}
