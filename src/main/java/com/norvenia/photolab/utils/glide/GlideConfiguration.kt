/*
 * Glide app module that sets up the component registry and the default options. All URL fetches go
 * through one OkHttp client that is limited to HTTP/1.1 and can answer requests from bundled
 * assets. It registers extra paths for GIF decoding, app icons, reading image sizes without
 * decoding pixels, and NamedBitmap models. applyOptions sets the default decode format, the
 * default video frame, a disk cache that clears once, and a global listener that reports failed
 * loads.
 */
package com.norvenia.photolab.utils.glide

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.UnitModelLoader
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.stickers.gif.GifDrawable
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.utils.UtilsCommon
import okhttp3.Protocol
import pl.droidsonroids.gif.KoralGifDecoder
import pl.droidsonroids.gif.KoralGifFrameResourceDecoder
import java.io.File
import java.io.InputStream
import java.util.Collections

@Suppress("deprecation", "unused", "UNUSED_PARAMETER")
class GlideConfiguration : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // 15000 and 30000 ms are handed to setTimeouts on a builder from the app's own client
        // factory.
        val httpClientBuilder = OkHttpUtils.setTimeouts(OkHttpUtils.newClientBuilder(context), 15 * 1000L, 30 * 1000L)
        with(httpClientBuilder) {
            // HTTP/1.1 only
            protocols(Collections.singletonList(Protocol.HTTP_1_1))
            interceptors().add(PreloadInterceptor(context))
        }

        val httpClient = httpClientBuilder.build()
        // On Android 10 and later, prepending makes the MediaStore thumbnail loader the first
        // choice for turning a Uri into a Bitmap.
        if (UtilsCommon.isAndroid10OrLater()) {
            registry.prepend(
                Uri::class.java,
                Bitmap::class.java,
                Api29MediaStoreImageThumbLoader.Factory(context)
            )
        }
        // replace drops Glide's default GlideUrl loaders, so every network image uses this client
        // and its interceptor.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(httpClient))

        val decoder = InputStreamKoralGifDecoder(
            context,
            registry.imageHeaderParsers,
            glide.arrayPool
        )
        // Prepended so that this decoder is tried before other InputStream decoders whenever a
        // GifDrawable is requested.
        registry.prepend(InputStream::class.java, GifDrawable::class.java, decoder)

        // A KoralGifDecoder model is passed through as its own data; the "Bitmap" bucket entry
        // below then decodes it into a frame Bitmap from the bitmap pool.
        registry.prepend(
            KoralGifDecoder::class.java,
            KoralGifDecoder::class.java,
            UnitModelLoader.Factory.getInstance()
        )
        registry.append(
            "Bitmap",
            KoralGifDecoder::class.java,
            Bitmap::class.java,
            KoralGifFrameResourceDecoder(glide.bitmapPool)
        )

        registry.prepend(
            ApplicationInfo::class.java,
            Drawable::class.java,
            ApplicationInfoModel.DrawableModelLoaderFactory(context)
        )

        // Size probing chain: InputStream or File data decodes to BitmapFactory.Options, and the
        // transcoder turns those into Size, so a request for Size reads only the dimensions.
        registry.prepend(
            InputStream::class.java,
            BitmapFactory.Options::class.java,
            InputStreamSizeDecoder()
        )
        registry.prepend(
            File::class.java,
            BitmapFactory.Options::class.java,
            BitmapSizeDecoder()
        )
        registry.register(BitmapFactory.Options::class.java, Size::class.java, OptionsSizeResourceTranscoder())

        // NamedBitmap models load as themselves or as a Bitmap
        registry.append(NamedBitmap::class.java, NamedBitmap::class.java, UnitModelLoader.Factory.getInstance())
        registry.append(NamedBitmap::class.java, Bitmap::class.java, NamedBitmap.DrawableModelLoaderFactory())
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.setDefaultRequestOptions(
            RequestOptions()
                .format(UtilsCommon.getDecodeFormat(context))
                .frame(0L)
        )

        builder.setDiskCache(ClearCacheDiskCacheFactory(context))

        val listener = ImageLoadErrorListener(context)
        builder.addGlobalRequestListener(listener)
    }

}
