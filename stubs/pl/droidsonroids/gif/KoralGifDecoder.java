// Stand-in for pl.droidsonroids.gif.KoralGifDecoder, a frame source over android-gif-drawable 1.2.29's
// GifInfoHandle (the handle GifDecoder wraps); the class is in neither the library nor the tree.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

/**
 * Glide model for one playing gif: the bitmap frames are rendered into (a), the gif's native
 * handle (b), and a pending frame to seek to before the next render (c; -1 for none).
 */
public class KoralGifDecoder {
    public final Bitmap a;
    public final GifInfoHandle b;
    public int c = -1;

    public KoralGifDecoder(Bitmap frameBitmap, GifInfoHandle handle) {
        this.a = frameBitmap;
        this.b = handle;
    }
}
