package com.norvenia.photolab.livedata

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.norvenia.photolab.models.AlbumData
import com.norvenia.photolab.utils.PermissionHelper
import kotlin.reflect.KProperty0

/**
 * The image albums of the device: first the "MAGIC_ALL_NAME" entry for all images, then one
 * entry per bucket in order of its newest image, each with its count and newest image as cover.
 * Posts null while the read permission is missing.
 */
class MediaAlbumsLiveData(context: Context) : CursorLiveData<Array<AlbumData>>(context) {

    override fun queryCursor(): Cursor? {
        if (!PermissionHelper.hasImagePermission(appContext)) return null
        return appContext.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME),
            null,
            null,
            "COALESCE(datetaken,date_modified*1000) DESC"
        )
    }

    override fun convertCursor(cursor: Cursor, isActual: KProperty0<Boolean>): Array<AlbumData> {
        val counts = LinkedHashMap<String, Int>()
        val covers = HashMap<String, Uri>()
        var allCover: Uri? = null
        var total = 0
        if (cursor.moveToFirst()) {
            do {
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                if (allCover == null) allCover = uri
                total++
                // Images outside any bucket count only for the "all" entry.
                val bucket = cursor.getString(1) ?: continue
                counts[bucket] = (counts[bucket] ?: 0) + 1
                if (!covers.containsKey(bucket)) covers[bucket] = uri
            } while (isActual() && cursor.moveToNext())
        }
        val albums = ArrayList<AlbumData>(counts.size + 1)
        albums.add(AlbumData(ALL_NAME, total, allCover, false))
        for ((name, count) in counts) {
            albums.add(AlbumData(name, count, covers[name], false))
        }
        return albums.toTypedArray()
    }

    companion object {
        /**
         * The album name that stands for all images.
         */
        const val ALL_NAME = "MAGIC_ALL_NAME"
    }
}
