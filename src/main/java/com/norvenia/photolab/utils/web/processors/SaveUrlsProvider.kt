/*
 * Declares the data used when saving a list of URLs. The input carries a callback name, the URLs
 * and an optional web_extra. The result carries a list of integers and the same kind of web_extra,
 * serialized through JsonUtils. A DownloadViewModel scoped to the given activity or fragment is
 * held lazily.
 */
package com.norvenia.photolab.utils.web.processors

import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonElement
import com.norvenia.photolab.services.download.DownloadViewModel
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import unnamed.JsonUtils

class SaveUrlsProvider(
    private val activityOrFragment: ActivityOrFragment,
    callback: WebActionCallback?
) : WebActionProcessor {

    /**
     * Lazy, so the ViewModelProvider is consulted only on first access and the same instance is
     * reused afterwards.
     */
    private val downloadViewModel: Lazy<DownloadViewModel> = lazy {
        ViewModelProvider(activityOrFragment).get(DownloadViewModel::class.java)
    }

    class SaveUrlsInputData(
        val func: String,
        val urls: List<String>,
        val web_extra: JsonElement?
    )

    class SaveUrlsResult(
        val result: List<Int>,
        val web_extra: JsonElement?
    ) : WebActionUtils.JsonDataClass {

        fun toJson(): String {
            return JsonUtils.toJson(this)
        }
    }
}
