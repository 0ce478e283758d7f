/*
 * Reads a GIF from a content Uri into a Glide StandardGifDecoder backed by the app's bitmap and
 * array pools, then passes the decoder to EncodeAndMux.encodeGif, which writes to dstPath.
 * Utils.checkCurrentThreadInterrupted is called before and after encoding, and the decoder is
 * cleared on every exit path once it exists.
 */
package com.norvenia.stickers.gif;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.InputStream;

public class GifToMp4Converter {

    @TargetApi(18)
    public static void convert(Context c, Uri gifUri, String dstPath) throws Exception {
        ContentResolver resolver = c.getContentResolver();
        long start = System.currentTimeMillis();

        Glide glide = Glide.get(c);
        GifBitmapProvider provider = new GifBitmapProvider(glide.getBitmapPool(), glide.getArrayPool());
        StandardGifDecoder gifDecoder = null;
        try {
            InputStream inputStream = null;
            try {
                inputStream = resolver.openInputStream(gifUri);
                gifDecoder = new StandardGifDecoder(provider);
                // available() supplies the content-length hint for read; advance() moves the
                // decoder to its first frame before it is handed to the encoder.
                gifDecoder.read(inputStream, inputStream.available());
                gifDecoder.advance();
            } finally {
                // The stream is closed as soon as reading ends, before the slower encode, even
                // when opening or reading throws.
                UtilsCommon.closeSilently(inputStream);
            }

            Utils.checkCurrentThreadInterrupted();

            new EncodeAndMux().encodeGif(gifDecoder, dstPath);

            Utils.checkCurrentThreadInterrupted();
            Log.i("GifToMp4Converter", "Time = " + (System.currentTimeMillis() - start));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (gifDecoder != null) {
                gifDecoder.clear();
            }
        }
    }
}
