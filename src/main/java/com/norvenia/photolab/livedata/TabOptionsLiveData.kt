package com.norvenia.photolab.livedata

import android.app.Application
import android.database.Cursor
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.models.config.Content
import com.norvenia.photolab.models.gson.Helper
import kotlin.reflect.KProperty0

/**
 * The screen options stored in the extras of tab [tabId]; null when the tab has none or they fail
 * to parse. Reloads when the tabs change.
 */
class TabOptionsLiveData(application: Application, val tabId: Int) :
    CursorLiveData<Content.Screen.Options?>(application) {

    override fun queryCursor(): Cursor? = DbHelper.getInstance(appContext).queryTabContent(tabId)

    override fun convertCursor(cursor: Cursor, isActual: KProperty0<Boolean>): Content.Screen.Options? {
        val extras = DbHelper.getFirstString(cursor)
        if (extras.isNullOrEmpty()) return null
        return try {
            Helper.getConfigGson().fromJson(extras, Content.Screen.Options::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }
}
