/*
 * Decodes the image at uri into a bitmap of the requested size with Glide, then encodes it with
 * EncodeAndMux into an MP4 at path.
 */
package com.norvenia.photolab.utils

import android.content.Context
import android.net.Uri
import android.util.Size

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.norvenia.stickers.gif.EncodeAndMux
import com.norvenia.stickers.utils.GlideUtils

class ImgToMp4Converter {
    companion object {
        @Throws(Exception::class)
        fun convertToMp4(context: Context, uri: Uri, path: String, dim: Size) {
            try {
                // get() blocks the calling thread until decoding finishes; disk caching and
                // transforms are both skipped.
                val bmp = GlideUtils.createBitmapRequest(Glide.with(context), uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontTransform()
                    .submit(dim.width, dim.height)
                    .get()
                EncodeAndMux().encodeBitmap(bmp, path)

            } catch (e: Throwable) {
                // Any failure is logged and rethrown unchanged.
                e.printStackTrace()
                throw e
            }
        }
    }
}
