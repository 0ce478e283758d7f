/*
 * Reads tab data from the local database as flows. getTabUrl first takes an override URL from a
 * preference. Otherwise it loads the tab's options JSON, parses it with the config Gson and maps
 * it to a TabUrl. Thrown errors are recorded as crashes and emitted as failed Results. getTabs
 * builds the tab list from one cursor and drops repeated unique keys.
 */
package com.norvenia.photolab.data.database

import android.content.Context
import android.content.res.Resources
import com.norvenia.photolab.data.database.utils.DatabaseUtils.cursorFlow
import com.norvenia.photolab.db.ColumnIndex
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.domain.usecase.analytics.AnalyticsUtilsUC
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.models.TabUrl
import com.norvenia.photolab.models.config.Content
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.isNotEmpty
import com.norvenia.photolab.utils.toFailureResult
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class DbHelperWrapper(
    val context: Context,
    val dbHelper: DbHelper,
    val analyticsUtilsUC: AnalyticsUtilsUC,
) {

    fun getTabUrl(tabId: Int): Flow<Result<TabUrl>> {
        val tabUrl = EasterEggDialogFragment.webTabUrlPref.get(context)
        // A non-blank override wins. The flow emits one success and never queries the database,
        // while a null or blank value falls through.
        if (!tabUrl.isNullOrBlank()) {
            return flow { emit(Result.success(TabUrl(tabUrl))) }
        }

        return cursorFlow(
            context = context,
            getCursor = { dbHelper.queryTabContent(tabId) },
            mapper = { cursor ->
                runCatching {
                    val optionsJson = DbHelper.getFirstString(cursor)
                    // A missing or empty options string becomes a NotFoundException failure that
                    // names the tab id.
                    if (optionsJson.isNullOrEmpty()) {
                        Resources.NotFoundException("Options for tabId=$tabId not found!")
                            .toFailureResult()
                    } else {
                        // Malformed JSON makes fromJson throw, and getOrElse then prints it,
                        // records the crash and emits a failure.
                        val options: Content.Screen.Options =
                            Helper.getConfigGson().fromJson(optionsJson, Content.Screen.Options::class.java)
                        Result.success(options)
                    }
                }.getOrElse { t ->
                    t.printStackTrace()
                    AnalyticsUtils.recordCrash(analyticsUtilsUC.context, null, t)
                    t.toFailureResult()
                }
            }
        ).map {
            // options.url!! throws when the parsed options have no URL, and this runCatching turns
            // that into a recorded failure. Earlier failures are rewrapped by onFailure.
            runCatching {
                it.fold(
                    onSuccess = { options ->
                        Result.success(
                            TabUrl(
                                options.url!!,
                                options.cacheMaxAge,
                                options.webTabTimeout,
                            )
                        )
                    },
                    onFailure = {
                        it.toFailureResult()
                    }
                )
            }.getOrElse { t ->
                t.printStackTrace()
                AnalyticsUtils.recordCrash(analyticsUtilsUC.context, null, t)
                t.toFailureResult()
            }
        }
    }

    fun getTabs(): Flow<List<Tab>> {
        return cursorFlow(
            context = context,
            getCursor = { dbHelper.queryTabs(null) },
            mapper = { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    // The list is presized to the row count, which is the maximum number of tabs.
                    val tabInfoList = ArrayList<Tab>(cursor.count)
                    val existsTabs = HashSet<String>()
                    var tab: Tab
                    val ci = ColumnIndex.Tab(cursor)
                    // A do-while is used because moveToFirst already placed the cursor on row one,
                    // which must be read before moveToNext.
                    do {
                        tab = Tab(context, cursor, ci)
                        // Tabs whose key fails isNotEmpty are always kept. For keys a, b, a,
                        // HashSet.add returns false on the second a, so only a and b are added.
                        if (!isNotEmpty(tab.uniqueKey) || existsTabs.add(tab.uniqueKey!!)) tabInfoList.add(tab)
                    }
                    while (cursor.moveToNext())
                    tabInfoList
                } else {
                    // A null or empty cursor yields an empty list, not an error.
                    emptyList()
                }
            }
        )
    }
}
