/*
 * Glide decoder that turns a GIF input stream into an animated GifDrawable wrapped in
 * KoralGifDrawableResource. handles accepts a stream only when animation is not disabled in the
 * request options and the header parsers report a GIF. decode then reads the whole stream into
 * memory and builds the drawable from those bytes.
 */
package com.norvenia.photolab.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.norvenia.stickers.gif.GifDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InputStreamKoralGifDecoder implements ResourceDecoder<InputStream, GifDrawable> {
    public final List<ImageHeaderParser> parsers;
    public final ArrayPool arrayPool;
    public final Context context;

    public InputStreamKoralGifDecoder(Context context, List<ImageHeaderParser> parsers, ArrayPool arrayPool) {
        this.context = context;
        this.parsers = parsers;
        this.arrayPool = arrayPool;
    }

    public boolean handles(InputStream source, Options options) throws IOException {
        // The short-circuit means that when animation is disabled, the decoder is ruled out before
        // any header parsing. The parsers borrow their buffers from arrayPool.
        return !(Boolean)options.get(GifOptions.DISABLE_ANIMATION) && ImageHeaderParserUtils.getType(this.parsers, source, this.arrayPool) == ImageHeaderParser.ImageType.GIF;
    }

    /**
     * width, height and options are not used, so the drawable is built at the GIF's own size. The
     * loop ends only at end of stream; for example, 2500 bytes might arrive as reads of 1024, 1024
     * and 452.
     */
    public Resource<GifDrawable> decode(InputStream source, int width, int height, Options options) throws IOException {
       ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];
        while ((nRead = source.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return new KoralGifDrawableResource(new GifDrawable(context, buffer.toByteArray()));
    }
}
