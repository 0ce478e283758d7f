package com.norvenia.photolab.livedata

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.norvenia.photolab.models.MediaIds
import com.norvenia.photolab.utils.PermissionHelper
import kotlin.reflect.KProperty0

/**
 * Ids of the device's images (or videos), newest first, optionally limited to one album. Posts
 * null while the read permission is missing; reloads when the media store changes.
 */
class MediaAlbumLiveData(context: Context, val params: MediaParams) :
    CursorLiveData<MediaIds>(context) {

    /**
     * [album] is a bucket display name, null for all media. [mimeType] narrows to one type such
     * as "image/gif", [limit] caps the number of ids and [maxDuration] (ms) leaves out longer
     * videos; null means no narrowing.
     */
    class MediaParams(
        @JvmField val video: Boolean,
        @JvmField val album: String?,
        @JvmField val mimeType: String?,
        @JvmField val limit: Int?,
        @JvmField val maxDuration: Int? = null
    )

    override fun queryCursor(): Cursor? {
        val allowed = if (params.video) PermissionHelper.hasVideoPermission(appContext)
        else PermissionHelper.hasImagePermission(appContext)
        if (!allowed) return null

        val uri = if (params.video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val where = ArrayList<String>(2)
        val args = ArrayList<String>(2)
        params.album?.let {
            where.add(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?")
            args.add(it)
        }
        params.mimeType?.let {
            where.add(MediaStore.MediaColumns.MIME_TYPE + "=?")
            args.add(it)
        }
        params.maxDuration?.let {
            where.add(MediaStore.Video.VideoColumns.DURATION + "<=?")
            args.add(it.toString())
        }
        val order = "COALESCE(datetaken,date_modified*1000) DESC"
        return appContext.contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns._ID),
            if (where.isEmpty()) null else where.joinToString(" AND "),
            if (args.isEmpty()) null else args.toTypedArray(),
            order
        )
    }

    override fun convertCursor(cursor: Cursor, isActual: KProperty0<Boolean>): MediaIds {
        var count = cursor.count
        params.limit?.let { if (it in 0 until count) count = it }
        val ids = LongArray(count)
        var i = 0
        if (count > 0 && cursor.moveToFirst()) {
            do {
                ids[i++] = cursor.getLong(0)
            } while (i < count && cursor.moveToNext())
        }
        return MediaIds(if (i == count) ids else ids.copyOf(i))
    }
}
