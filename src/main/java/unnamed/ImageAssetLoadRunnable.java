/*
 * Runnable that hands a stored bitmap and format to ImageAssetLoader.c when run. Both kind
 * branches make the same call, so kind does not change what runs. The fields are final, so one
 * instance always delivers the same bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.media3.common.Format;
import androidx.media3.transformer.ImageAssetLoader;

public final class ImageAssetLoadRunnable implements Runnable {
    public final int kind;
    public final ImageAssetLoader loader;
    public final Bitmap bitmap;
    public final Format format;

    public ImageAssetLoadRunnable(ImageAssetLoader imageAssetLoader, Bitmap bitmap, Format format, int i) {
        this.kind = i;
        this.loader = imageAssetLoader;
        this.bitmap = bitmap;
        this.format = format;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        ImageAssetLoader imageAssetLoader = this.loader;
        Bitmap bitmap = this.bitmap;
        Format format = this.format;
        switch (kind) {
            case 0:
                imageAssetLoader.c(bitmap, format);
                return;
            default:
                imageAssetLoader.c(bitmap, format);
                return;
        }
    }
}
