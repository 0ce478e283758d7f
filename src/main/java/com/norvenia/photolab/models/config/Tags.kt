package com.norvenia.photolab.models.config

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.Utils

/**
 * Screen option for hashtags: where the tag list comes from (url), the chip colours, and the feed
 * pages shown for a tag (tabs). Passed between screens as JSON in the extras.
 */
class Tags {
    @JvmField var url: String? = null
    @JvmField var supportTest: Int = 0
    @JvmField var tintColor: String? = null
    @JvmField var bgColor: String? = null
    @JvmField var tabs: Array<TagTab?>? = null

    /**
     * A feed page of a tag; id is the page's analytics name.
     */
    class TagTab {
        @JvmField var id: String? = null
        @JvmField var title: LocalizedString? = null
        @JvmField var url: String? = null
        @JvmField var supportTest: Int = 0

        fun getCorrectUrl(context: Context): String? = correctUrl(context, url, supportTest)
    }

    /**
     * The tag list url, switched to the testing server when it supports one and the app uses it.
     */
    fun getCorrectUrl(context: Context): String? = correctUrl(context, url, supportTest)

    /**
     * Pages with an id and a url.
     */
    val validTabs: List<TagTab>
        get() = tabs?.filterNotNull()?.filter { !it.id.isNullOrEmpty() && !it.url.isNullOrEmpty() } ?: emptyList()

    companion object {
        const val EXTRA = "config_tags"

        private fun correctUrl(context: Context, url: String?, supportTest: Int): String? {
            if (url.isNullOrEmpty()) return null
            return Utils.buildTestingUrl(context, url, supportTest == 1 && RestClient.isUseTestServer(context))
        }

        /**
         * Tags can be used when the screen gives them; the url is optional (a search without one
         * looks up the typed text).
         */
        @JvmStatic
        fun isValid(tags: Tags?): Boolean = tags != null

        /**
         * Puts the tags (or removes them, for null) and returns the same bundle.
         */
        @JvmStatic
        fun put(bundle: Bundle, tags: Tags?): Bundle {
            if (tags == null) {
                bundle.remove(EXTRA)
            } else {
                bundle.putString(EXTRA, Helper.getConfigGson().toJson(tags))
            }
            return bundle
        }

        @JvmStatic
        fun put(intent: Intent, tags: Tags?): Intent {
            if (tags == null) {
                intent.removeExtra(EXTRA)
            } else {
                intent.putExtra(EXTRA, Helper.getConfigGson().toJson(tags))
            }
            return intent
        }

        @JvmStatic
        fun getOrNull(bundle: Bundle?): Tags? {
            val json = bundle?.getString(EXTRA)
            if (json.isNullOrEmpty()) return null
            return try {
                Helper.getConfigGson().fromJson(json, Tags::class.java)
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }
        }
    }
}
