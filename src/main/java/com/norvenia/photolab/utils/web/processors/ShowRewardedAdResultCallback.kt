/*
 * Builds a Boolean web action result from the rewarded flag, tag and web extra, and posts it to
 * the input's close callback through launchUi.
 */
package com.norvenia.photolab.utils.web.processors

import com.norvenia.photolab.utils.web.WebActionUtils

internal class ShowRewardedAdResultCallback(
    private val inputData: ShowAdProcessorBase.ShowAdInputData,
    private val tag: String?,
    private val processor: ShowRewardedAdProcessor
) : ((Boolean) -> Unit) {

    override fun invoke(rewarded: Boolean) {
        // The result is built before the switch to launchUi, so only the posting runs there;
        // nothing happens when no close callback is set.
        inputData.onAdClosedCallback?.also { callback ->
            val webActionResult =
                WebActionUtils.createBooleanResult(inputData.webExtra, tag, rewarded)
            processor.activityOrFragment.launchUi { processor.postResult(callback, webActionResult) }
        }
    }

}
