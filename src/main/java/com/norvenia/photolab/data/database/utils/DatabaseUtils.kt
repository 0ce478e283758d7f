/*
 * Wraps a cursor query as a Flow that emits a mapped value when collection starts and again after
 * each change at the cursor's notification URI. The observer reruns the query on the IO dispatcher
 * and registers itself once, at the first notification URI it sees. It then maps and sends the
 * result on the Default dispatcher and closes the cursor. Ending collection unregisters it.
 */
package com.norvenia.photolab.data.database.utils

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

object DatabaseUtils {

    fun <T> cursorFlow(context: Context, getCursor: () -> Cursor?, mapper: (Cursor?) -> T): Flow<T> = callbackFlow {
        val observer = object : ContentObserver(null) {
            var registered = false

            override fun onChange(selfChange: Boolean) {
                val observer = this
                // Each notification starts its own coroutine in the flow's scope, so queries for
                // separate changes can run at the same time.
                launch(Dispatchers.IO) {
                    val cursor = getCursor()
                    try {
                        // Register on the first non-null cursor only
                        if (!registered && cursor?.notificationUri != null) {
                            context.contentResolver.registerContentObserver(cursor.notificationUri, true, observer)
                            registered = true
                        }
                        withContext(Dispatchers.Default) {

                            send(mapper(cursor))
                        }
                    } finally {
                        // The cursor is closed as soon as mapper returns, so mapper must copy out
                        // what it needs rather than keep the cursor.
                        UtilsCommon.closeSilently(cursor)
                    }
                }
            }
        }

        // This direct call runs the first query, so collectors get a value before any change is
        // reported.
        observer.onChange(true)

        awaitClose {
            context.contentResolver.unregisterContentObserver(observer)
        }
    }
}
