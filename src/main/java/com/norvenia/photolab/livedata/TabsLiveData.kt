package com.norvenia.photolab.livedata

import android.content.Context
import android.database.Cursor
import com.norvenia.photolab.db.ColumnIndex
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.models.Tab
import kotlin.reflect.KProperty0

/**
 * All tabs of the config in their order, keeping those whose rules match [tabPlace] (a null place
 * skips the placement check). Reloads when the tabs change.
 */
open class TabsLiveData(context: Context, private val tabPlace: String?) :
    CursorLiveData<List<Tab>>(context) {

    override fun queryCursor(): Cursor? = DbHelper.getInstance(appContext).queryTabs(null)

    override fun convertCursor(cursor: Cursor, isActual: KProperty0<Boolean>): List<Tab> {
        val tabs = ArrayList<Tab>(cursor.count)
        if (!cursor.moveToFirst()) return tabs
        val ci = ColumnIndex.Tab(cursor)
        do {
            if (!isActual()) break
            val tab = Tab(appContext, cursor, ci)
            if (tab.matchRules(appContext, tabPlace)) {
                tabs.add(tab)
            }
        } while (cursor.moveToNext())
        return tabs
    }
}
