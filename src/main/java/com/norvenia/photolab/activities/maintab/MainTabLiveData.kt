/*
 * Loads one tab by id from the database through CursorLiveData. The first cursor row becomes a
 * Tab, and an empty result gives null, which makes MainTabActivity finish. getTab compares tabId
 * to decide whether to reuse an instance.
 */
package com.norvenia.photolab.activities.maintab

import android.app.Application
import android.database.Cursor
import com.norvenia.photolab.db.ColumnIndex
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.livedata.CursorLiveData
import com.norvenia.photolab.models.Tab
import kotlin.reflect.KProperty0

class MainTabLiveData(application: Application, val tabId: Int) :
    CursorLiveData<Tab?>(application) {
    override fun queryCursor() = DbHelper.getInstance(appContext).queryTabs(tabId)

    override fun convertCursor(cursor: Cursor, isActual: KProperty0<Boolean>): Tab? {
        return if (!cursor.moveToFirst()) null else Tab(appContext, cursor, ColumnIndex.Tab(cursor))
    }
}
