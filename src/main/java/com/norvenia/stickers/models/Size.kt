/*
 * Mutable width-height pair that can be passed through a Parcel, Gson or a Bundle, or read from
 * text. Equality and hashCode look only at the two Ints. writeToParcel and Creator write and read
 * them in the same width-then-height order. parse splits a string at the first lowercase x.
 */
package com.norvenia.stickers.models

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.bundleGet

data class Size(
    /**
     * The width dimension.
     */
    @SerializedName("width")
    var width: Int,
    /**
     * The height dimension.
     */
    @SerializedName("height")
    var height: Int
) : Parcelable {

    constructor(source: Size) : this(source.width, source.height)

    /**
     * Mixes both fields, so Size(2, 3) gives 2 * 32713 + 3 = 65429.
     */
    override fun hashCode(): Int {
        return width * 32713 + height
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Rejects null and any object whose runtime class is not Size.
        if (Size::class.java != other?.javaClass) {
            return false
        }
        return equals((other as Size).width, other.height)
    }

    fun equals(width: Int, height: Int) = (this.width == width && this.height == height)

    override fun toString(): String {
        return "Size(width=$width, height=$height)"
    }

    /**
     * Changes the fields in place, which also changes hashCode, so a Size used as a hash key must
     * not be offset.
     */
    fun offset(dx: Int, dy: Int) {
        width += dx
        height += dy
    }

    override fun describeContents(): Int = 0

    /**
     * Field order must match createFromParcel, which reads width first.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.width)
        dest.writeInt(this.height)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Size> = Creator()

        private const val FIELD_WIDTH = "width"
        private const val FIELD_HEIGHT = "height"

        val TAG: String = UtilsCommon.getTag("Size")

        val EXTRA = "Size"

        /**
         * Returns null for a null bundle, a missing EXTRA key, or a stored value that is not a
         * Size.
         */
        fun getFrom(bundle: Bundle?): Size? {
            return if (bundle?.containsKey(EXTRA) == true) {
                bundleGet(bundle, EXTRA, Size::class) as? Size
            } else null
        }

        /**
         * "640x480" gives Size(640, 480). With no x, substring(0, -1) throws, and the exception is
         * caught, printed and turned into null.
         */
        fun parse(string: String?): Size? {
            string ?: return null
            if (string.isEmpty()) return null
            try {
                val xMark = string.indexOf("x")
                return Size(Integer.parseInt(string.substring(0, xMark)), Integer.parseInt(string.substring(xMark + 1)))
            } catch (th: Throwable) {
                th.printStackTrace()
            }
            return null
        }
    }

    class Creator : Parcelable.Creator<Size> {
        override fun createFromParcel(parcel: Parcel): Size {
            return Size(parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<Size?> {
            return arrayOfNulls(size)
        }

    }
}
