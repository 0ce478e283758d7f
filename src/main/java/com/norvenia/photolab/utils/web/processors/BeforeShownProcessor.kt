/*
 * Emits a "before_shown" web action carrying the placement through the action callback each time a
 * view lifecycle of the ActivityOrFragment reaches the created state. The constructor subscribes
 * to the view lifecycle owner LiveData and attaches a fresh observer to each emitted lifecycle.
 * Only onCreate sends anything; the other callbacks do nothing.
 */
package com.norvenia.photolab.utils.web.processors

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils

class BeforeShownProcessor(
        activityOrFragment: ActivityOrFragment,
        private val actionCallback: WebActionCallback,
        private val placement: String
) : WebActionProcessor {

    init {
        activityOrFragment.getViewLifecycleOwnerLiveData().observe(activityOrFragment) {
            it.lifecycle.addObserver(object : DefaultLifecycleObserver {

                override fun onCreate(owner: LifecycleOwner) {
                    // The action name is passed both to runCallback and to the JSON conversion.
                    WebActionCallback.runCallback(
                            actionCallback,
                            "before_shown",
                            WebActionUtils.toJsonString(ResultData(placement), "before_shown"))
                }

                override fun onStart(owner: LifecycleOwner) {
                }

                override fun onResume(owner: LifecycleOwner) {
                }

                override fun onPause(owner: LifecycleOwner) {
                }

                override fun onStop(owner: LifecycleOwner) {
                }

                override fun onDestroy(owner: LifecycleOwner) {
                }
            })
        }
    }

    /**
     * Serialized as a JSON object whose key "placement" holds the placement string.
     */
    class ResultData(
            @field:SerializedName("placement")
            val placement: String
    )
}
