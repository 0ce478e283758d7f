/*
 * Serves the page's getBatteryInfo action in two stages. processInput first validates the JSON
 * input and returns an acknowledgement at once. The battery reading is awaited off the main thread
 * and then delivered on the UI thread through WebActionRunnable. The use case is looked up through
 * HiltEntryPoint from the application context. Result flattens a BatteryInfo into the field names
 * the page reads and encodes power saving as 1 or 0.
 */
package com.norvenia.photolab.utils.web.processors

import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.domain.model.BatteryInfo
import com.norvenia.photolab.domain.usecase.battery_info.GetBatteryInfoUC
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.await
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetBatteryInfoProcessor(
        private val activity: ActivityOrFragment,
        val callback: WebActionCallback
) : WebActionProcessor {
    /**
     * The returned JSON only acknowledges the request. Battery data reaches the page later through
     * callback.callbackWithResult to func.
     */
    fun processInput(inputJson: String?): String {
        // Null, empty or whitespace-only input gets an error result before any parsing.
        if (inputJson.isNullOrBlank()) {
            return WebActionUtils.createErrorResultFromJson(outputAction, "Empty input data", inputJson)
        }
        val inputData: InputData
        // Any parse failure, malformed JSON included, is printed and logged to analytics. The page
        // gets it back as an error carrying the full stack trace.
        try {
            inputData = Helper.getGson().fromJson(inputJson, InputData::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.logException(null, null, t)
            return WebActionUtils.createErrorResultFromJson(outputAction, t.stackTraceToString(), inputJson)
        }

        val func = inputData.func
        // Without a callback name there is nowhere to deliver the battery data, so no lookup is
        // started.
        if (func.isNullOrBlank()) {
            return WebActionUtils.createErrorResult(outputAction, "Missing callback func", inputData.web_extra)
        }

        // The use case is invoked here on the calling thread. Only waiting for its result happens
        // inside the coroutine.
        val batteryInfoData = EntryPointAccessors.fromApplication(
                activity.requireContext().applicationContext, HiltEntryPoint::class.java
        ).getBatteryInfoUseCase().invoke()
        // lifecycleScope cancels this wait when the activity or fragment lifecycle is destroyed.
        // The acknowledgement below is returned before the data arrives.
        activity.lifecycleScope.launch(Dispatchers.Default) {
            val batteryInfo: BatteryInfo = batteryInfoData.await()
            // Delivery moves back to the UI thread. WebActionRunnable receives the battery data
            // and the parsed input, which carries func and web_extra.
            activity.launchUi {
                WebActionRunnable(batteryInfo, 0, inputData, this@GetBatteryInfoProcessor).run()
            }
        }
        return WebActionUtils.toJsonString(WebActionUtils.ResultOk(inputData.web_extra), outputAction)
    }

    class InputData(
        @SerializedName("func") val func: String?,
        val web_extra: JsonElement?
    ) {
        companion object
    }

    class Result(
        @SerializedName("batteryLevel") val batteryLevel: Int,
        @SerializedName("batteryState") val batteryState: String,
        @SerializedName("powerType") val powerType: String?,
        @SerializedName("powersaveEnabled") val powerSaveEnabled: Int,
        val web_extra: JsonElement?
    ) {
        /**
         * Maps the domain model. state and powerType contribute their value strings, and
         * powerSaveEnabled true becomes 1, false 0.
         */
        constructor(batteryInfo: BatteryInfo, webExtra: JsonElement?) : this(
                batteryInfo.level,
                batteryInfo.state.value,
                batteryInfo.powerType.value,
                if (batteryInfo.powerSaveEnabled) 1 else 0,
                webExtra
        )
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface HiltEntryPoint {
        fun getBatteryInfoUseCase(): GetBatteryInfoUC
    }

    private companion object {
        /**
         * The same action name tags the acknowledgement and every error result.
         */
        private const val outputAction = "getBatteryInfo"
    }
}
