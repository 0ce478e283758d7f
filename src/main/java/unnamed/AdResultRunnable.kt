/*
 * Turns an ad preload outcome into a boolean web result and delivers it with the action to the ad
 * processor's callback. The result is built from the webExtra of inputData, the tag and the
 * isPreload flag. Type 0 casts the processor to the interstitial processor, and any other type
 * casts it to the rewarded one. The two branches differ only in that cast, so if type and
 * processor do not match, run throws ClassCastException.
 */
package unnamed

import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.photolab.utils.web.processors.ShowAdProcessorBase
import com.norvenia.photolab.utils.web.processors.ShowInterstitialAdProcessor
import com.norvenia.photolab.utils.web.processors.ShowRewardedAdProcessor

class AdResultRunnable(
    val processor: ShowAdProcessorBase,
    val action: String,
    val tag: String,
    val isPreload: Boolean,
    val inputData: ShowAdProcessorBase.PreloadAdInputData,
    val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                val processor = this.processor as ShowInterstitialAdProcessor
                val result = WebActionUtils.createBooleanResult(
                    inputData.webExtra,
                    tag,
                    isPreload
                )
                processor.callback.runCallback(action, result)
            }
            else -> {
                val processor = this.processor as ShowRewardedAdProcessor
                val result = WebActionUtils.createBooleanResult(
                    inputData.webExtra,
                    tag,
                    isPreload
                )
                processor.callback.runCallback(action, result)
            }
        }
    }
}
