/*
 * Builds and carries a perspective mapping from an original image into a processed result image,
 * together with the part of the result that the mapped original fully covers. fromMetadata reads a
 * METADATA block from the result file and takes four corner points from its CORNERS tag. solve
 * turns those points into a 3x3 projective matrix, and getClipRect maps the original crop through
 * that matrix to find the largest result rectangle inside the mapped shape. The outcome is stored
 * as fractions and sizes in a Parcelable that is passed under EXTRA and read back by getFrom. Any
 * failure along the way is logged and yields null.
 */
package com.norvenia.photolab.models

import Jama.Matrix
import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.services.processing.ProcessorStateData
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.glide.GlideUtils
import com.norvenia.stickers.models.PolygonSupport
import com.norvenia.stickers.models.Size
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Holds one solved mapping. resultCrop is the covered part of the result as fractions of resultW
 * and resultH, or null when the whole result is covered. originalCrop is the input crop as
 * fractions of originalW and originalH, or null. matrix holds nine values in
 * android.graphics.Matrix setValues order, with the last fixed at 1.
 */
class OriginalToResultMatrix(
    val resultCrop: RectF?,
    val resultW: Int,
    val resultH: Int,
    val originalCrop: RectF?,
    val originalW: Int,
    val originalH: Int,
    val matrix: FloatArray
) : Parcelable {

    /**
     * Compares every field; the array is compared by content because JVM arrays otherwise compare
     * by identity, and hashCode hashes the same fields the same way so equal instances hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OriginalToResultMatrix

        if (resultCrop != other.resultCrop) return false
        if (resultW != other.resultW) return false
        if (resultH != other.resultH) return false
        if (originalCrop != other.originalCrop) return false
        if (originalW != other.originalW) return false
        if (originalH != other.originalH) return false
        if (!matrix.contentEquals(other.matrix)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = resultCrop?.hashCode() ?: 0
        result = 31 * result + resultW
        result = 31 * result + resultH
        result = 31 * result + (originalCrop?.hashCode() ?: 0)
        result = 31 * result + originalW
        result = 31 * result + originalH
        result = 31 * result + matrix.contentHashCode()
        return result
    }

    /**
     * Fields are written in a fixed order that createFromParcel reads back in exactly the same
     * sequence; reordering either side alone corrupts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(resultCrop, flags)
        parcel.writeInt(resultW)
        parcel.writeInt(resultH)
        parcel.writeParcelable(originalCrop, flags)
        parcel.writeInt(originalW)
        parcel.writeInt(originalH)
        parcel.writeFloatArray(matrix)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * Bundle key under which callers store an instance and getFrom looks it up.
         */
        const val EXTRA = "corners_matrix"

        val TAG = KtUtils.tagOf(OriginalToResultMatrix::class)

        /**
         * Matched as plain substrings: METADATA bounds the block read from the result file, and
         * CORNERS bounds the point list inside that block.
         */
        private const val METADATA = "<METADATA>"
        private const val METADATA_END = "</METADATA>"
        private const val CORNERS = "<CORNERS>"
        private const val CORNERS_END = "</CORNERS>"

        /**
         * Shrinks dst in place, one step per call, and returns the same object. Each corner that
         * lies outside polygon pulls in the two edges meeting at it, by dx horizontally and dy
         * vertically, so a rect missing only its top-left corner moves its left and top by 1 and
         * keeps its right and bottom. Recursion repeats on the shrunken rect.
         */
        private fun biggestInternalRect(polygon: PolygonSupport, dst: RectF, dx: Float, dy: Float): RectF {
            val containLT = polygon.contains(dst.left, dst.top)
            val containRT = polygon.contains(dst.right, dst.top)
            val containRB = polygon.contains(dst.right, dst.bottom)
            val containLB = polygon.contains(dst.left, dst.bottom)

            // Stops when all four corners are inside, or when either side is 10 or less, so a
            // shape the rect cannot fit in still ends the recursion, with a small rect that may
            // stick out.
            if ((containLT && containRT && containRB && containLB) || dst.width() <= 10 || dst.height() <= 10) {
                return dst
            }

            if (!containLT) {
                dst.left += dx
                dst.top += dy
            }

            if (!containRT) {
                dst.right -= dx
                dst.top += dy
            }

            if (!containRB) {
                dst.right -= dx
                dst.bottom -= dy
            }

            if (!containLB) {
                dst.left += dx
                dst.bottom -= dy
            }

            return biggestInternalRect(polygon, dst, dx, dy)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<OriginalToResultMatrix> =
            object : Parcelable.Creator<OriginalToResultMatrix> {

                // Reads in writeToParcel's order; the float array must be present, so a parcel
                // without it fails here.
                override fun createFromParcel(parcel: Parcel): OriginalToResultMatrix {

                    return OriginalToResultMatrix(
                        parcel.readParcelable(RectF::class.java.classLoader),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readParcelable(RectF::class.java.classLoader),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.createFloatArray()!!
                    )
                }

                override fun newArray(size: Int): Array<OriginalToResultMatrix?> {
                    return arrayOfNulls(size)
                }

            }

        /**
         * Returns the trimmed text between the first startTag and the first endTag, or null if
         * either tag is absent. If endTag comes before startTag ends, substring throws, and
         * fromMetadata's catch turns that into null. Trimming with it <= ' ' strips spaces and
         * control characters, including the newlines added by the block reader.
         */
        private fun getTag(s: String, startTag: String, endTag: String): String? {
            val l = s.indexOf(startTag)
            val r = s.indexOf(endTag)
            if (l == -1 || r == -1) {
                return null
            }

            return s.substring(l + startTag.length, r).trim { it <= ' ' }
        }

        /**
         * Builds an instance for the result file at resultUri, which is read as a local path,
         * using dstSize as the result size and data to find the input image and its crop. The
         * steps run in order: check the composition steps, read the metadata block, parse the
         * corners, find the original size, solve, then clip. Any Throwable raised in them,
         * including parse errors, missing tags and a singular system, returns null.
         */
        @JvmStatic
        fun fromMetadata(
            context: Context,
            resultUri: Uri,
            dstSize: Size,
            data: ProcessorStateData
        ): OriginalToResultMatrix? {
            try {
                // Read first, so an empty remoteUris list fails the call even when composition
                // steps supply the input.
                val resultInfo: ImageProcessModel = data.remoteUris[0]

                val ok1 = data.compositionSteps
                val ok2 = data.getCompositionSteps()

                // ok1 is appended to ok2 so that the check below covers both lists; ok1 alone
                // still decides the input later.
                if (!ok1.isNullOrEmpty()) {
                    ok2.addAll(ok1)
                }

                for (step in ok2) {
                    val crop = step?.contents?.firstOrNull() ?: continue
                    // A first content that is fixed and is not the result rejects the whole call.
                    if (!crop.isResult && crop.isFixed) {
                        throw IllegalStateException("Fixed first src ${crop.uriPair?.remoteUri}")
                    }
                }

                val sb = StringBuilder(1000)

                // Lines are skipped until one contains METADATA, and copying starts at that
                // marker. Copying continues through whole lines, joined by newlines, until a line
                // holds METADATA_END; that line is copied up to and including the end marker, and
                // reading stops.
                FileInputStream(resultUri.path).use { fis ->
                    InputStreamReader(fis).use { isr ->
                        BufferedReader(isr).use { reader ->
                            var lastLine = false
                            while (true) {
                                val line = reader.readLine() ?: break
                                // Once inside the block, each later line is taken from its start,
                                // since the opening marker appears only on the first line.
                                val start = if (lastLine) 0 else line.indexOf(METADATA)
                                if (start < 0) continue
                                val et = line.indexOf(METADATA_END)
                                sb.append(line, start, if (et < 0) line.length else et + METADATA_END.length)
                                if (et >= 0) {
                                    break
                                } else {
                                    sb.append('\n')
                                    lastLine = true
                                }
                            }
                        }
                    }
                }

                // An empty builder means no line ever contained METADATA.
                if (sb.isEmpty()) {
                    throw IllegalStateException("No METADATA tag")
                }

                val metadata = sb.toString().trim { it <= ' ' }

                // A null result and an empty one both fail here, because either the tag is missing
                // or it holds nothing.
                val smb = getTag(metadata, CORNERS, CORNERS_END)
                if (TextUtils.isEmpty(smb)) {
                    throw IllegalStateException("No CORNERS tag")
                }

                // Without composition steps, the input is the processing model's output and its
                // crop. With steps, it is the remote image and crop of the first content of ok1's
                // first step.
                val inUri: SizedImageUri
                val remoteCrop: RectF?
                if (ok1.isNullOrEmpty()) {
                    inUri = resultInfo.outputUri
                    remoteCrop = resultInfo.cropRect
                } else {
                    val crop = ok1[0]!!.contents[0]
                    inUri = crop.uriPair.remote!!
                    remoteCrop = crop.cropNRotate.cropRect
                }
                val uri = inUri.uri
                // The size comes from the cheapest source first: the uri's own size, then the
                // recorded upload size, then a Glide decode, which is logged as slow. The call
                // fails only when all three give null.
                var originalSize = inUri.size
                if (originalSize == null) {
                    originalSize = RecentImageSource.getInstance(context).getUploadSize(uri.toString())
                }

                if (originalSize == null) {
                    originalSize = GlideUtils.getImageSize(context, uri)
                    Log.w(TAG, "$uri slow get size from Glide $originalSize")
                }

                if (originalSize == null) {
                    throw IllegalStateException("No original size")
                }

                // Corners are "x,y" pairs separated by ';', e.g. "0,0;999,0;0,799;999,799". Only
                // the first four are parsed; extra entries leave null slots that solve never
                // reads, and fewer than four make solve fail.
                val corners = smb!!.split(";").toTypedArray()
                val srcPoints = arrayOfNulls<PointF>(corners.size)
                for (i in 0 until minOf(corners.size, 4)) {
                    val corner = corners[i].trim { it <= ' ' }
                    val xyArray = corner.split(",").toTypedArray()
                    srcPoints[i] = PointF(xyArray[0].toFloat(), xyArray[1].toFloat())
                }

                sb.setLength(0) // release mem

                // Solved against the full original size, not the crop, so the matrix maps original
                // pixel coordinates into result coordinates.
                val result = solve(srcPoints, originalSize.width, originalSize.height)

                // Converts the fractional crop to original pixels, e.g. (0.1, 0, 0.9, 1) on a
                // 2000x1000 original gives (200, 0, 1800, 1000); without a crop the whole original
                // is used.
                val originalCrop = RectF(0f, 0f, originalSize.width.toFloat(), originalSize.height.toFloat())
                if (remoteCrop != null) {
                    originalCrop.set(
                        remoteCrop.left * originalCrop.width(),
                        remoteCrop.top * originalCrop.height(),
                        remoteCrop.right * originalCrop.width(),
                        remoteCrop.bottom * originalCrop.height()
                    )
                }

                val dst = RectF(0f, 0f, dstSize.width.toFloat(), dstSize.height.toFloat())
                // Insetting by one pixel per side lets getClipRect recover the full result size as
                // left plus right, and keeps the test corners off the exact border.
                dst.inset(1f, 1f)

                val matrix = android.graphics.Matrix()
                matrix.setValues(result)

                val crop = getClipRect(originalCrop, dst, matrix)
                // Stores the fractional remoteCrop, not the pixel originalCrop computed above.
                return OriginalToResultMatrix(
                    crop,
                    dstSize.width, dstSize.height,
                    remoteCrop,
                    originalSize.width, originalSize.height,
                    result
                )
            } catch (t: Throwable) {
                Log.w(TAG, "Failed", t)
                t.printStackTrace()
                return null
            }
        }

        /**
         * Maps src's four corners through matrix to get the quadrilateral the original covers in
         * result space. It returns the part of dst inside that shape as fractions of the result
         * size, or null when every corner of dst is already inside and no clipping is needed.
         */
        fun getClipRect(src: RectF, dst: RectF, matrix: android.graphics.Matrix): RectF? {
            val wrapImage = FloatArray(8)
            wrapImage[0] = src.left
            wrapImage[1] = src.top
            wrapImage[2] = src.right
            wrapImage[3] = src.top
            wrapImage[4] = src.right
            wrapImage[5] = src.bottom
            wrapImage[6] = src.left
            wrapImage[7] = src.bottom
            // Points are listed clockwise (top-left, top-right, bottom-right, bottom-left) so the
            // polygon built from them does not cross itself.
            matrix.mapPoints(wrapImage)

            val resultShape = PolygonSupport()
            resultShape.addLineTo(wrapImage[0], wrapImage[1])
            resultShape.addLineTo(wrapImage[2], wrapImage[3])
            resultShape.addLineTo(wrapImage[4], wrapImage[5])
            resultShape.addLineTo(wrapImage[6], wrapImage[7])
            resultShape.addClose()

            val containLT = resultShape.contains(dst.left, dst.top)
            val containRT = resultShape.contains(dst.right, dst.top)
            val containRB = resultShape.contains(dst.right, dst.bottom)
            val containLB = resultShape.contains(dst.left, dst.bottom)

            if (containLT && containRT && containRB && containLB) {
                return null
            }

            val crop = RectF(dst)

            var minX = Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxX = Float.MIN_VALUE
            var maxY = Float.MIN_VALUE

            var i = 0
            while (i < 8) {
                minX = min(wrapImage[i], minX)
                minY = min(wrapImage[i + 1], minY)
                maxX = max(wrapImage[i], maxX)
                maxY = max(wrapImage[i + 1], maxY)
                i += 2
            }

            // Limits crop to the bounding box of the mapped corners; RectF.intersect leaves crop
            // unchanged if they do not overlap.
            crop.intersect(minX, minY, maxX, maxY)
            biggestInternalRect(resultShape, crop, 1f, 1f)

            // Rounds inward so the crop stays inside the fitted area, e.g. (10.3, 5.7, 900.8,
            // 700.2) becomes (11, 6, 900, 700), which for a 1000x800 result gives (0.011, 0.0075,
            // 0.9, 0.875).
            crop.set(ceil(crop.left), ceil(crop.top), floor(crop.right), floor(crop.bottom))

            // The fractions use the full result size, recovered from the evenly inset dst, so a
            // 1000-wide result divides by 1000.
            crop.set(
                crop.left / (dst.left + dst.right),
                crop.top / (dst.top + dst.bottom),
                crop.right / (dst.left + dst.right),
                crop.bottom / (dst.top + dst.bottom)
            )
            return crop
        }

        /**
         * Solves for a..h in x = (a*sx + b*sy + c)/(g*sx + h*sy + 1) and y = (d*sx + e*sy +
         * f)/(g*sx + h*sy + 1). The correspondence is by index: point 0 goes to (0,0), 1 to
         * (W-1,0), 2 to (0,H-1) and 3 to (W-1,H-1), so the points must be ordered top-left,
         * top-right, bottom-left, bottom-right. For W=H=101 with points
         * (0,0),(50,0),(0,50),(50,50), the solution is a=e=0.5 and the rest 0.
         */
        private fun solve(corners: Array<PointF?>, instW: Int, instH: Int): FloatArray {
            val x1 = corners[0]!!.x
            val y1 = corners[0]!!.y
            val x2 = corners[1]!!.x
            val y2 = corners[1]!!.y
            val x3 = corners[2]!!.x
            val y3 = corners[2]!!.y
            val x4 = corners[3]!!.x
            val y4 = corners[3]!!.y
            // With sx and sy at zero, the first row of each half reduces to c = x1 and f = y1.
            val sx = 0f
            val sy = 0f
            val ex = instW - 1f
            val ey = instH - 1f
            /*
            |sx, sy, 1, 0,  0,  0, -sx*x1, -sy*x1|   |a|   |x1|
            |ex, sy, 1, 0,  0,  0, -ex*x2, -sy*x2|   |b|   |x2|
            |sx, ey, 1, 0,  0,  0, -sx*x3, -ey*x3| * |c| = |x3|
            |ex, ey, 1, 0,  0,  0, -ex*x4, -ey*x4|   |d|   |x4|
            |0,  0,  0, sx, sy, 1, -sx*y1, -sy*y1|   |e|   |y1|
            |0,  0,  0, ex, sy, 1, -ex*y2, -sy*y2|   |f|   |y2|
            |0,  0,  0, sx, ey, 1, -sx*y3, -ey*y3|   |g|   |y3|
            |0,  0,  0, ex, ey, 1, -ex*y4, -ey*y4|   |h|   |y4|
             */
            val a = arrayOf(
                doubleArrayOf(sx.toDouble(), sy.toDouble(), 1.0, 0.0, 0.0, 0.0, (-sx * x1).toDouble(), (-sy * x1).toDouble()),
                doubleArrayOf(ex.toDouble(), sy.toDouble(), 1.0, 0.0, 0.0, 0.0, (-ex * x2).toDouble(), (-sy * x2).toDouble()),
                doubleArrayOf(sx.toDouble(), ey.toDouble(), 1.0, 0.0, 0.0, 0.0, (-sx * x3).toDouble(), (-ey * x3).toDouble()),
                doubleArrayOf(ex.toDouble(), ey.toDouble(), 1.0, 0.0, 0.0, 0.0, (-ex * x4).toDouble(), (-ey * x4).toDouble()),
                doubleArrayOf(0.0, 0.0, 0.0, sx.toDouble(), sy.toDouble(), 1.0, (-sx * y1).toDouble(), (-sy * y1).toDouble()),
                doubleArrayOf(0.0, 0.0, 0.0, ex.toDouble(), sy.toDouble(), 1.0, (-ex * y2).toDouble(), (-sy * y2).toDouble()),
                doubleArrayOf(0.0, 0.0, 0.0, sx.toDouble(), ey.toDouble(), 1.0, (-sx * y3).toDouble(), (-ey * y3).toDouble()),
                doubleArrayOf(0.0, 0.0, 0.0, ex.toDouble(), ey.toDouble(), 1.0, (-ex * y4).toDouble(), (-ey * y4).toDouble())
            )
            val b = doubleArrayOf(x1.toDouble(), x2.toDouble(), x3.toDouble(), x4.toDouble(), y1.toDouble(), y2.toDouble(), y3.toDouble(), y4.toDouble())

            val M = Matrix(a)
            val b1 = Matrix(b, 8)
            // Jama solves the square system by LU decomposition and throws when it is singular,
            // for instance when instW or instH is 1, which makes ex or ey 0 and duplicates rows;
            // fromMetadata's catch returns null.
            val x = M.solve(b1)

            val tmp = FloatArray(9)
            for (i in 0..7) {
                tmp[i] = x.get(i, 0).toFloat()
            }
            // The fixed ninth value completes the row-major a..h,1 layout that
            // android.graphics.Matrix.setValues reads.
            tmp[8] = 1f
            return tmp
        }

        /**
         * Returns the instance stored under EXTRA, or null when there is no bundle or no such key.
         */
        @JvmStatic
        fun getFrom(args: Bundle?): OriginalToResultMatrix? {
            return if (args != null && args.containsKey(EXTRA)) {
                args.getParcelable(EXTRA)
            } else {
                null
            }
        }
    }
}
