/*
 * Filters a list of photo entries on a background thread and hands the result to a callback after
 * returning to the lifecycle's scope. For each entry, it looks up a stored sized image for the
 * source URI, then reads the entry's last update time from the "recent" table. Entries whose sized
 * image already exists are removed from the passed list in place. If any entry was updated less
 * than 5 s ago, it waits out the rest of that window before delivering. The same list object is
 * passed to onPostExecute.
 */
@file:JvmName("AsyncHelperKt")

package com.norvenia.photolab.livedata

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import androidx.annotation.UiThread
import androidx.core.util.Pair
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Because the coroutine runs in lifecycleScope, it is cancelled when the owner is destroyed, and
 * onPostExecute is then not called.
 */
@UiThread
fun checkPhotoMultiList(lifecycleOwner: LifecycleOwner, context: Context,
                        list: LinkedList<Pair<String, CropNRotateModel>>,
                        onPostExecute: KtUtils.OnPostExecute<LinkedList<Pair<String, CropNRotateModel>>>)
        = lifecycleOwner.lifecycleScope.launch {
    val filteredList: LinkedList<Pair<String, CropNRotateModel>> = withContext(Dispatchers.Default) {
        //check file exist and last update timeout
        val dbHelper = RecentImageSource.getInstance(context)
        // Longest remaining wait over all entries, in milliseconds.
        var delta: Long = 0
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val pair = iterator.next()
            val model = pair.second
            val sizedImageInfo = dbHelper.getSizedImage(model.uriPair.source.uri)

            if (sizedImageInfo != null) {
                // A stored record with an empty URI also counts as already sized, so that entry is
                // dropped without checking any file.
                if (Uri.EMPTY == sizedImageInfo.uri || File(sizedImageInfo.uri.path).isFile) {
                    iterator.remove()
                    continue
                }
            }

            val currentTotal = System.currentTimeMillis()
            val uri = model.uriPair.source.uri
            // -1 means the date is unknown, and it makes diff roughly equal to the current epoch
            // time, so that entry adds no wait.
            var lastUpdate: Long = -1

            var cursor: Cursor? = null
            try {
                val projection = arrayOf("date")
                val selection = "_id=?"
                val sortBy = "date DESC"

                val db = dbHelper.db.readableDatabase
                cursor = db.query("recent",
                        projection, selection, arrayOf(uri.toString()), null, null, sortBy)
                if (cursor != null && cursor.moveToFirst()) {
                    val date = cursor.getString(cursor.getColumnIndex("date"))
                    if (!TextUtils.isEmpty(date)) {
                        // Stored dates are read as UTC with millisecond precision, and Locale.US
                        // keeps digit parsing independent of the device locale.
                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                            .apply { timeZone = DbHelper.UTC }
                        val parsed = try {
                            format.parse(date)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            null
                        }
                        lastUpdate = parsed?.time ?: -1
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                UtilsCommon.closeSilently(cursor)
            }

            val diff = currentTotal - lastUpdate
            // For example, an entry updated 1200 ms ago gives 3800 and one updated 4000 ms ago
            // gives 1000, so delta becomes 3800.
            if (diff < 5000) {
                val day = 5000 - diff
                delta = Math.max(day, delta)
            }
        }

        // wait out the rest of the 5 s window after the latest recent entry update
        if (!UtilsCommon.isEmptyList(list) && delta > 0 && delta <= 5000) {
            try {
                delay(delta)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        // The input list is returned after in-place removal, not a copy.
        list
    }

    // The callback runs after withContext returns, so it is back on the lifecycleScope dispatcher.
    onPostExecute.onResult(filteredList)
}
