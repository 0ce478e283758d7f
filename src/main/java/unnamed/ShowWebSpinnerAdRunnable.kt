/*
 * Shows a spinner ad for a web action processor and reports it to the page. Kind 0 treats the ad
 * as a web interstitial and shows it directly. Any other kind treats it as a rect ad and hosts it
 * in a FragmentRectAd added under the processor's ads parent view. Both paths pass a
 * WebSpinnerAdCallback built from the same processor and input data, so close handling later runs
 * against them. Both also fire the page's on-shown callback when one is named.
 */
package unnamed

import android.os.Bundle

import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.ads.rect.FragmentRectAd
import com.norvenia.photolab.ads.rect.RectAd
import com.norvenia.photolab.utils.isNotBlank
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor.ShowWebSpinnerAdInputData

class ShowWebSpinnerAdRunnable(
    val processor: ShowWebSpinnerAdProcessor,
    val ad: Ad,
    val inputData: ShowWebSpinnerAdInputData,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val processor = processor
                // The value show returns is stored in spinnerAdUrl, and
                // WebSpinnerAdCallback.onClosed sets it back to null.
                processor.spinnerAdUrl = (ad as WebInterstitialAd).show(
                    processor.activityOrFragment,
                    null,
                    null,
                    WebSpinnerAdCallback(processor, inputData)
                )

                // The shown callback runs as soon as show returns, not when the ad reports that it
                // is visible; a null, empty or whitespace-only name skips it.
                if (!inputData.onAdShownCallback.isNullOrBlank()) {
                    WebActionCallback.runCallback(
                        processor.callback,
                        inputData.onAdShownCallback,
                        WebActionUtils.toJsonString(
                            WebActionUtils.ResultOk(inputData.webExtra),
                            "showWebSpinnerAd"
                        )
                    )
                }
            }
            else -> {
                val processor = processor
                val inputData = inputData
                val rectAd = ad as RectAd
                val callback = WebSpinnerAdCallback(processor, inputData)
                val activityOrFragment = processor.activityOrFragment
                val fragments = FragmentRectAd()
                val args = Bundle()
                // The fragment receives the container id as an argument as well as through the
                // transaction below.
                args.putInt("container_id_res", processor.adsParentViewId)
                fragments.arguments = args
                fragments.rectAd = rectAd
                fragments.callback = callback
                val transaction = activityOrFragment.getSupportFragmentManager().beginTransaction()
                val containerViewId = processor.adsParentViewId
                transaction.add(
                    containerViewId,
                    fragments,
                    FragmentRectAd.TAG
                ).commit()

                if (!inputData.onAdShownCallback.isNullOrBlank()) {
                    WebActionCallback.runCallback(
                        processor.callback,
                        inputData.onAdShownCallback,
                        WebActionUtils.toJsonString(
                            WebActionUtils.ResultOk(inputData.webExtra),
                            "showWebSpinnerAd"
                        )
                    )
                }
            }
        }
    }
}
