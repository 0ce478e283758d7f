/*
 * Declares the JSON shapes for the combo-content action. InputData holds the callback name, the
 * requested combo_id and the page's web_extra. ResultData pairs a CompositionAPI.Doc with that
 * web_extra.
 */
package com.norvenia.photolab.utils.web.processors

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback

class GetComboContentProcessor(
        val activityOrFragment: ActivityOrFragment,
        val callback: WebActionCallback) : WebActionProcessor {
    /**
     * Every field is nullable, so a request missing any of these keys still deserializes.
     */
    class InputData(
            @SerializedName("func") val func: String?,
            @SerializedName("combo_id") val comboId: Int?,
            @SerializedName("web_extra") val webExtra: JsonElement?
    ) {
        companion object
    }

    class ResultData(
            @SerializedName("combo") val combo: CompositionAPI.Doc,
            @SerializedName("web_extra") val webExtra: JsonElement?
    )
}
