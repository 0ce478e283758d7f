/*
 * Pairs a combo-created processor bound to a screen with its Gson-mapped input, where combo_id and
 * web_extra may each be absent and become null.
 */
package com.norvenia.photolab.utils.web.processors

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

class WebComboCreatedProcessor(val activityOrFragment: ActivityOrFragment) : WebActionProcessor {
    data class InputData(
            @SerializedName("combo_id")
            val comboId: Int?,
            @SerializedName("web_extra")
            val webExtra: JsonElement?
    ) {
        companion object
    }
}
