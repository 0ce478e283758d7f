/*
 * Keeps the state for a web-triggered flow that starts another activity for a result. The
 * constructor registers a launcher with the host activity or fragment. It also keeps the input
 * JSON string across state saves. saveState and restoreState pass inputJson through a Bundle under
 * one shared key, so restoreState reads only what saveState wrote.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper
import com.norvenia.photolab.utils.web.WebActionCallback
import unnamed.CallbackDispatcher

class LoginProcessor : WebActionProcessor, SavedStateHelper {
    companion object {
        val TAG = KtUtils.tagOf(LoginProcessor::class)
    }

    var inputJson: String? = null
    val launcher: ActivityResultLauncher<Intent>

    constructor(
        activityOrFragment: ActivityOrFragment,
        callback: WebActionCallback
    ) : super(activityOrFragment, TAG) {
        this.activityOrFragment = activityOrFragment
        this.callback = callback
        // The AndroidX result API requires registration before the owner reaches STARTED, so the
        // processor must be built early. The result goes to CallbackDispatcher, which is given
        // this processor and 9.
        launcher = activityOrFragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            CallbackDispatcher(this, 9) as androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>
        )
    }

    val activityOrFragment: ActivityOrFragment
    val callback: WebActionCallback


    class InputData(
        @SerializedName("func") val func: String?,
        @SerializedName("web_extra") val webExtra: JsonElement?
    ) {
        companion object
    }

    override fun saveState(): Bundle {
        val bundle = Bundle()
        bundle.putString("input_json", inputJson)
        return bundle
    }

    override fun restoreState(bundle: Bundle) {
        // If the key is missing, getString returns null, which leaves inputJson null as on a fresh
        // instance.
        inputJson = bundle.getString("input_json")
    }
}
