/*
 * Forwards a Boolean preload outcome to the input's completion callback through launchUi, posting
 * only the rewarded flag, with no tag or web extra; a null callback drops it.
 */
package com.norvenia.photolab.utils.web.processors

internal class ProcessRewardedAdCallback(
    private val inputData: ShowAdProcessorBase.PreloadAdInputData,
    private val processor: ShowRewardedAdProcessor
) : ((Boolean) -> Unit) {

    override fun invoke(preloaded: Boolean) {
        inputData.onCompleteCallback?.also { callback ->
            processor.activityOrFragment.launchUi {
                processor.postResult(callback = callback, rewarded = preloaded)
            }
        }
    }

}
