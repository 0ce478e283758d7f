/*
 * Serves as the shared callback for web spinner ads and for the mask editor result, and passes
 * outcomes back to the web page. The ad entry points, run and onClosed, cast processor and payload
 * to the spinner ad processor and its input data. onActivityResult instead casts them to the mask
 * event processor and a WebActionCallback. Each instance therefore only works for the entry points
 * that match what it was built with.
 */
package unnamed

import android.text.TextUtils
import android.util.Log

import androidx.activity.result.ActivityResultCallback

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.rect.FragmentRectAd
import com.norvenia.photolab.ads.rect.WebViewBaseRectAd
import com.norvenia.photolab.models.EditableMask
import com.norvenia.photolab.utils.isNotBlank
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.photolab.utils.web.processors.EditMaskEventProcessor
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor.ShowWebSpinnerAdInputData
import com.norvenia.photolab.utils.web.processors.WebActionProcessor
import com.norvenia.stickers.utils.UtilsCommon

class WebSpinnerAdCallback(
    val processor: WebActionProcessor,
    val payload: Any
) : InterstitialAd.Callback, WebViewBaseRectAd.Callback, ActivityResultCallback<Any?> {
    override fun run() {
        val adProcessor = processor as ShowWebSpinnerAdProcessor
        val inputData = payload as ShowWebSpinnerAdInputData
        // The rect ad fragment is removed before the page is told that the ad closed.
        FragmentRectAd.remove(adProcessor.activityOrFragment)

        if (inputData.onAdClosedCallback.isNotBlank()) {
            val resultJson = WebActionUtils.toJsonString(
                WebActionUtils.ResultOk(inputData.webExtra),
                "showWebSpinnerAd"
            )
            WebActionCallback.runCallback(
                adProcessor.callback,
                inputData.onAdClosedCallback,
                resultJson
            )
        }
    }

    override fun onActivityResult(result: Any?) {
        val maskProcessor = processor as EditMaskEventProcessor
        val callback = payload as WebActionCallback
        // Each mask becomes a one-key object that maps its mask index, as a string, to its edited
        // URL. For example, a mask with index 2 and URL u gives [{"2":"u"}], which is sent as
        // func([{"2":"u"}]). An empty or null list sends func(null), and a blank function name
        // only logs a warning.
        val maskList = result as ArrayList<EditableMask>?

        if (TextUtils.isEmpty(maskProcessor.jsCallbackFunc)) {
            Log.w(EditMaskEventProcessor.TAG, "missing callback func")
        } else if (UtilsCommon.isNullOrEmpty(maskList)) {
            callback.evaluateJs("${maskProcessor.jsCallbackFunc ?: "null"}(null)")
        } else {
            val jsonArray = JsonArray()
            for (mask in maskList!!) {
                val jsonObject = JsonObject()
                jsonObject.addProperty(Integer.toString(mask.mMask!!.index), mask.mEditedMaskUrl)
                jsonArray.add(jsonObject)
            }
            callback.evaluateJs("${maskProcessor.jsCallbackFunc}($jsonArray)")
        }
    }

    override fun onClosed() {
        val adProcessor = processor as ShowWebSpinnerAdProcessor
        val inputData = payload as ShowWebSpinnerAdInputData
        // Clearing spinnerAdUrl undoes what ShowWebSpinnerAdRunnable stored when it showed the
        // interstitial.
        adProcessor.spinnerAdUrl = null

        if (inputData.onAdClosedCallback.isNotBlank()) {
            WebActionCallback.runCallback(
                adProcessor.callback,
                inputData.onAdClosedCallback,
                WebActionUtils.toJsonString(
                    WebActionUtils.ResultOk(inputData.webExtra),
                    "showWebSpinnerAd"
                )
            )
        }
    }
}
