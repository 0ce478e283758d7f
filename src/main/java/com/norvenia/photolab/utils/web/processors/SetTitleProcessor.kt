/*
 * setTitle takes the page's JSON, checks it, parses it into SetTitleData with Gson and schedules
 * the toolbar title change on the host ToolbarActivity. It returns a JSON result string: an ok
 * result carrying the input's web_extra, or an error result with a reason. Both parse errors and
 * unexpected errors are recorded and reported as error results. Nothing is thrown to the caller.
 */
package com.norvenia.photolab.utils.web.processors

import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonElement
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionUtils

class SetTitleProcessor(
    private val activityOrFragment: ActivityOrFragment
) : WebActionProcessor {

    fun setTitle(jsonString: String?): String {
        try {
            if (jsonString.isNullOrBlank()) {
                return WebActionUtils.createErrorResultFromJson(
                    "setTitle",
                    "Empty input data.",
                    jsonString
                )
            }

            if (activityOrFragment.isFragmentAttached()) {
                return WebActionUtils.createErrorResultFromJson(
                    "setTitle",
                    "Activity is dead.",
                    jsonString
                )
            }

            val callback = activityOrFragment.getActivity()
            // A null activity also fails this check, so only a ToolbarActivity host can get its
            // title set.
            if (callback !is ToolbarActivity) {
                return WebActionUtils.createErrorResultFromJson(
                    "setTitle",
                    "Callback not supported.",
                    jsonString
                )
            }

            // A parse failure returns the stack trace text as the error message.
            val inputData = try {
                Helper.getGson().fromJson(jsonString, SetTitleData::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(activityOrFragment.getContext(), null, e)
                return WebActionUtils.createErrorResultFromJson(
                    "setTitle",
                    e.stackTraceToString(),
                    jsonString
                )
            }

            // The title is applied once the lifecycle is at least CREATED. The ok result is
            // returned right away, before the title may actually change.
            callback.lifecycleScope.launchWhenCreated {
                callback.setTitleText(0, inputData.title)
            }

            // The result passes the input's web_extra back to the page unchanged.
            val resultData = WebActionUtils.ResultOk(inputData.web_extra)
            return WebActionUtils.toJsonString(resultData, "setTitle")
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(activityOrFragment.getContext(), null, e)
            return WebActionUtils.createErrorResultFromJson(
                "setTitle",
                e.stackTraceToString(),
                jsonString
            )
        }
    }

    class SetTitleData(val title: String, val web_extra: JsonElement?)
}
