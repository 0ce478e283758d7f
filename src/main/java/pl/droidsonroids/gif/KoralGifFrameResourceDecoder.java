/*
 * Glide ResourceDecoder that turns a KoralGifDecoder into a Bitmap. handles accepts every source,
 * and decode renders a frame into the bitmap held in source.a and copies it into a bitmap taken
 * from pool a. Because of the copy, Glide owns and recycles the returned bitmap apart from
 * source.a, which the next decode draws into again.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.IOException;

public class KoralGifFrameResourceDecoder implements ResourceDecoder<KoralGifDecoder, Bitmap>
{
    public final BitmapPool a;

    public KoralGifFrameResourceDecoder(final BitmapPool bitmapPool)
    {
        this.a = bitmapPool;
    }

    @Override
    public final boolean handles(@NonNull final KoralGifDecoder source, @NonNull final Options options) throws IOException
    {
        return true;
    }

    @Nullable
    @Override
    public final Resource<Bitmap> decode(@NonNull final KoralGifDecoder source, final int width, final int height,
                                   @NonNull final Options options) throws IOException
    {
        // A c of zero or more is taken modulo b.getNumberOfFrames() and reset to -1 so it is applied only once. For
        // example, 12 with getNumberOfFrames() 10 gives 2. Less than zero takes the other branch.
        if (source.c >= 0)
        {
            final int newFrameNr = source.c % source.b.getNumberOfFrames();
            source.b.seekToFrame(newFrameNr, source.a);
            source.c = -1;
        }
        else
        {
            // With no seek pending, renderFrame draws into source.a.
            source.b.renderFrame(source.a);
        }
        Bitmap frame = source.a;
        // The copy takes the frame bitmap's own size. The width and height arguments are not used.
        Bitmap bitmap = a.get(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(frame, 0, 0, null);
        // BitmapResource puts the bitmap back into pool a when Glide recycles the resource.
        return BitmapResource.obtain(bitmap, a);
    }
}
