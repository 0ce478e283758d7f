/*
 * Passes an ad-close outcome to the input's close callback through launchUi, posting the rewarded
 * flag alone; with no close callback it does nothing.
 */
package com.norvenia.photolab.utils.web.processors

internal class ShowRewardedAdCloseCallback(
    private val inputData: ShowAdProcessorBase.ShowAdInputData,
    private val processor: ShowRewardedAdProcessor
) : ((Boolean) -> Unit) {

    override fun invoke(rewarded: Boolean) {
        inputData.onAdClosedCallback?.also { callback ->
            processor.activityOrFragment.launchUi {
                processor.postResult(callback = callback, rewarded = rewarded)
            }
        }
    }

}
