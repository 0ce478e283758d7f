/*
 * Stores the templates and compositions a user has used as rows of history_models, keyed by id
 * together with a type code. After every write or delete it notifies observers of the history URI.
 * The companion's put and delete helpers run on the IO dispatcher, while clearHistory runs on the
 * caller's thread. serialize builds each row and reads the existing new_count, so storing the same
 * item again raises that count by one.
 */
package com.norvenia.photolab.db

import android.content.Context
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CompositionModelToDoc
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HistorySource(context: Context) {

    val appContext: Context = context.applicationContext
    val db: DbImpl = DbImpl.getInstance(context)

    companion object : SingletonHolder1<HistorySource, Context>(::HistorySource) {

        private val TAG = KtUtils.tagOf(HistorySource::class)

        val notificationUri: Uri = Utils.getContentUri("history")

        // These values go into the type column and are always matched together with _id when a row
        // is read or deleted.
        const val TYPE_TEMPLATE = 1
        const val TYPE_COMPOSITION = 2

        @JvmStatic
        fun putAsync(context: Context, templateModel: TemplateModel) {
            GlobalScope.launch(Dispatchers.IO) {
                getInstance(context).putTemplate(templateModel)
            }
        }

        @JvmStatic
        fun deleteAsync(context: Context, templateModel: CompositionModel) {
            GlobalScope.launch(Dispatchers.IO) {
                getInstance(context).deleteComposition(templateModel)
            }
        }
    }

    private fun putTemplate(model: TemplateModel) {
        val cv = serialize(model) ?: return

        val db = this.db.writableDatabase
        // CONFLICT_REPLACE replaces a row whose key clashes instead of failing. Storing the same
        // template again therefore refreshes its date and count.
        db.insertWithOnConflict("history_models", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        appContext.contentResolver.notifyChange(notificationUri, null)
    }

    private fun deleteComposition(model: CompositionModel) {
        val db = this.db.writableDatabase
        db.delete(
            "history_models", "_id == ? and type == ?",
            arrayOf(model.id.toString(), TYPE_COMPOSITION.toString())
        )
        appContext.contentResolver.notifyChange(notificationUri, null)
    }

    /** Removes every history entry, e.g. after the account is deleted. */
    fun clearHistory() {
        this.db.writableDatabase.delete("history_models", null, null)
        appContext.contentResolver.notifyChange(notificationUri, null)
    }

    // Returns null when the model must not be stored
    private fun serialize(model: TypedContent): ContentValues? {
        val isComposition = model is CompositionModel

        val type = if (isComposition) TYPE_COMPOSITION else TYPE_TEMPLATE

        // Templates with a fake id are never recorded, so putTemplate returns without writing or
        // notifying.
        if (type == TYPE_TEMPLATE && TemplateModel.isFakeId(model.id)) {
            return null
        }

        var data: String? = null
        // Only compositions carry a JSON document. If the conversion fails, the error is logged
        // and reported, and the model is skipped rather than stored without its data.
        if (isComposition) {
            try {
                data = CompositionModelToDoc.toJsonDoc(appContext, model)
            } catch (t: Throwable) {
                Log.w(TAG, "serialize failed", t)
                AnalyticsUtils.recordCrash(appContext, null, t)
                return null
            }
        }

        val id = model.id
        var newCount = 0
        val db = this.db.writableDatabase
        // Reads the current count for this id and type. With no row the count stays 0, so the
        // first put writes 1 and a third put of the same item writes 3.
        db.query(
                "history_models", arrayOf("new_count"),
                "_id == ? and type == ?",
                arrayOf(id.toString(), type.toString()), null, null, null
        ).use {
            if (it.moveToFirst()) {
                newCount = it.getInt(0)
            }
        }

        val cv = ContentValues(5)
        cv.put("_id", id)
        cv.put("type", type)
        cv.put("new_count", ++newCount)
        cv.put("date", DbHelper.getCurrentDateUtc())
        // The type check is always true when data is set, since data is only filled for
        // compositions. Template rows never get a data column.
        if (type == TYPE_COMPOSITION && data != null) {
            cv.put("data", data)
        }
        // Every write sets the entry to visible, so storing a hidden item again un-hides it.
        cv.put("is_hidden", 0)

        return cv
    }
}
