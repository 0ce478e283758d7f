/*
 * Reads up to limit non-hidden history rows, newest first, and turns them into TypedContent
 * through the queryCursor and convertCursor overrides of CursorLiveData. Template rows are
 * collected by id and loaded in one call to DbHelper. Composition rows are parsed from their JSON
 * data column, passed with the loaded template models to FeedLoader.joinTemplateModels, and
 * wrapped in DocModel. The result keeps the row order and leaves out entries that have no model.
 */
package com.norvenia.photolab.livedata

import android.app.Application
import android.database.Cursor
import android.util.Log
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.db.HistorySource
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.DocModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import kotlin.reflect.KProperty0

class HistoryLiveData(application: Application, val limit: Int) : CursorLiveData<List<TypedContent>?>(application) {
    /**
     * These are the id and type pairs from the previous conversion, compared with the new ones on
     * each call.
     */
    private var cachedPairs: ArrayList<Pair<Int, Int>>? = null

    override fun queryCursor(): Cursor {
        val source = HistorySource.getInstance(appContext)
        val db = source.db.readableDatabase
        // The limit goes to the query as a string. The notification URI below ties the cursor to
        // changes posted to HistorySource.notificationUri.
        val cursor = db.query(
            "history_models",
            arrayOf("_id", "type", "data"),
            "is_hidden != 1",
            null,
            null,
            null,
            "date DESC",
            limit.toString()
        )
        cursor.setNotificationUri(source.appContext.contentResolver, HistorySource.notificationUri)
        return cursor
    }

    override fun convertCursor(cursor: Cursor, property: KProperty0<Boolean>): List<TypedContent>? {
        // An empty cursor gives null, not an empty list.
        if (!cursor.moveToFirst()) {
            return null
        }

        val pairs = ArrayList<Pair<Int, Int>>()
        val templateIds = ArrayList<Int>()
        val docs = ArrayList<CompositionAPI.Doc>()

        do {
            val id = cursor.getInt(0)
            val type = cursor.getInt(1)
            if (type == HistorySource.TYPE_TEMPLATE) {
                templateIds.add(id)
            } else if (type == HistorySource.TYPE_COMPOSITION) {
                val data = cursor.getString(2)
                // A parse failure is recorded and logged, and that row is then skipped.
                val doc = try {
                    RestClient.getGson().fromJson(data, CompositionAPI.Doc::class.java)
                } catch (e: Throwable) {
                    AnalyticsUtils.recordCrash(appContext, null, e)
                    Log.w(TAG, "Deserialize combo failed $data", e)
                    null
                }
                if (doc == null) {
                    // In a do-while loop, continue jumps to the condition, so moveToNext still
                    // runs and the row gets no pair.
                    continue
                }
                docs.add(doc)
            } else {
                // Rows of any other type are skipped and add no pair.
                continue
            }
            pairs.add(Pair(id, type))
        } while (cursor.moveToNext())

        val templateModels = HashMap<Int, TemplateModel>()
        // Fills templateModels with the models found for the collected template ids.
        DbHelper.getInstance(appContext)
            .loadTemplateModels(templateIds.toIntArray(), templateModels)

        val docModels = mutableMapOf<Int, DocModel?>()
        // Runs only when at least one composition parsed. docModels is keyed by each doc's id
        // converted to Int.
        if (!docs.isEmpty()) {
            FeedLoader.joinTemplateModels(appContext, templateModels, docs, true)
            docModels.putAll(docs.associate {
                it.id.toInt() to DocModel(it)
            })
        }

        val oldPairs = cachedPairs
        // The previous pairs list is reused when it holds the same entries in the same order. For
        // example, with the same three pairs in the same order both times, the cached list is
        // kept.
        val newPairs = if (oldPairs != null && oldPairs == pairs) {
            oldPairs
        } else {
            pairs
        }
        cachedPairs = newPairs

        // Each pair is looked up by its row id in the map for its type. A missing entry, such as a
        // template id that loadTemplateModels did not put into the map, is dropped by mapNotNull.
        return newPairs.mapNotNull { (id, type) ->
            when (type) {
                HistorySource.TYPE_TEMPLATE -> {
                    templateModels[id]
                }
                HistorySource.TYPE_COMPOSITION -> {
                    docModels[id]
                }
                else -> {
                    null
                }
            }
        }
    }

    companion object {
        val TAG = KtUtils.getTag(HistoryLiveData::class)
    }
}
