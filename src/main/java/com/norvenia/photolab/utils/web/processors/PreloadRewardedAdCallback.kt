/*
 * Turns a Boolean preload outcome into a posted result: it runs on the UI through launchUi and
 * carries the outcome as the rewarded flag, with the tag and web extra.
 */
package com.norvenia.photolab.utils.web.processors

internal class PreloadRewardedAdCallback(
    private val inputData: ShowAdProcessorBase.PreloadAdInputData,
    private val processor: ShowRewardedAdProcessor,
    private val tag: String?
) : ((Boolean) -> Unit) {

    override fun invoke(preloaded: Boolean) {
        // Without a completion callback the outcome is dropped and nothing is posted.
        inputData.onCompleteCallback?.also { callback ->
            processor.activityOrFragment.launchUi {
                processor.postResult(
                    callback = callback,
                    tag = tag,
                    rewarded = preloaded,
                    webExtra = inputData.webExtra
                )
            }
        }
    }

}
