/*
 * Holds one watermark drawable, also as a one-item list for sticker drawing, plus a collage that
 * the overlay creates once at canvas size.
 */
package com.norvenia.photolab.sdvideo.render

import com.norvenia.stickers.controls.WatermarkStickerDrawable
import com.norvenia.stickers.models.Collage

class SdVideoWatermarkDrawer(private val drawable: WatermarkStickerDrawable) {
    private var collage: Collage? = null
    private val drawables: List<WatermarkStickerDrawable> = listOf(drawable)
    fun getCollage(): Collage? = collage
    fun setCollage(collage: Collage?) {
        this.collage = collage
    }

    fun getDrawable(): WatermarkStickerDrawable = drawable

    fun getDrawables(): List<WatermarkStickerDrawable> = drawables
}
