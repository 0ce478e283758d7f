/*
 * Caches exactly one composition document as JSON in SharedPreferences, so a lookup hits only when
 * the requested id matches the last saved combo. Reads parse the JSON with the RestClient Gson and
 * treat any failure as a miss. On a miss, fetchComboIfMissing downloads the document, registers
 * its templates with DbHelper and then overwrites the cache. The download uses execute, so it
 * blocks the calling thread.
 */
package com.norvenia.photolab.db

import android.content.Context
import android.util.Log
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.stickers.utils.UtilsCommon

object ComboStorage {

    private val TAG = UtilsCommon.getTag("ComboStorage")
    private const val KEY_LAST_COMBO_JSON = "last_combo_json"

    /**
     * Returns the cached combo for [comboId] or null if missing.
     */
    @JvmStatic
    fun getCombo(comboId: Int, context: Context): CompositionAPI.Doc? =
        findComboPair(comboId, context)?.second

    private fun findComboPair(comboId: Int, context: Context): Pair<String, CompositionAPI.Doc>? {
        return try {
            // The preference file is named after TAG; a missing key returns null straight out of
            // the try.
            val json = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString(KEY_LAST_COMBO_JSON, null) ?: return null
            val doc = RestClient.getGson().fromJson(json, CompositionAPI.Doc::class.java)
            val idMatches = doc.id == comboId.toLong()
            // A stored doc with a different id counts as a miss but stays cached until the next
            // save replaces it.
            if (idMatches) Pair(json, doc) else null
        } catch (tr: Throwable) {
            tr.printStackTrace()
            null
        }
    }

    /**
     * Replaces the last saved combo payload with the provided [combo].
     */
    fun saveCombo(context: Context, combo: CompositionAPI.Doc) {
        val json = RestClient.getGson().toJson(combo)
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST_COMBO_JSON, json).apply()
    }

    /**
     * Ensures combo exists in storage; does not fetch if present.
     */
    fun fetchComboIfMissing(comboId: Int, context: Context) {
        // A cache hit skips the network call entirely.
        if (findComboPair(comboId, context) == null) {
            try {
                val restClient = RestClient.getClient(context)
                val response = restClient.fetchDoc(comboId.toLong()).execute()
                if (!response.isSuccessful()) {
                    throw HttpException(response.code(), response.message())
                }
                // A successful response with no body throws here and is logged below, like HTTP
                // errors.
                val combo = response.body()!!
                // Templates are registered before the cache write, so if this throws, the previous
                // cached combo stays in place.
                DbHelper.getInstance(context).initComboTemplates(combo, true)
                saveCombo(context, combo)
            } catch (fetchError: Throwable) {
                Log.w(TAG, "Fetch combo failed", fetchError)
            }
        }
    }

}
