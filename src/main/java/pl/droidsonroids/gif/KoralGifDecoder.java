package pl.droidsonroids.gif;

import android.graphics.Bitmap;

/**
 * The model of a GIF frame request (KoralGifFrameLoader loads it through Glide, and
 * KoralGifFrameResourceDecoder renders it): the working bitmap a that the next frame is rendered
 * into, the GIF handle b, and c, a frame to seek to before rendering (-1 for the next frame).
 * It lives in this package because GifInfoHandle is package-private.
 */
public class KoralGifDecoder {
    public final Bitmap a;
    public final GifInfoHandle b;
    public int c = -1;

    public KoralGifDecoder(Bitmap bitmap, GifInfoHandle handle) {
        this.a = bitmap;
        this.b = handle;
    }
}
