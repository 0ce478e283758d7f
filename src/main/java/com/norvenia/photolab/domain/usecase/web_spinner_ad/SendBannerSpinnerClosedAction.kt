/*
 * Sends the banner spinner closed analytics event each time it is invoked, through the use case's
 * analytics, with the metadata's placement id and type value, the place and the optional tab info.
 */
package com.norvenia.photolab.domain.usecase.web_spinner_ad

import com.norvenia.photolab.domain.model.web.WebSpinnerAdMetaData
import com.norvenia.photolab.utils.analytics.data.TabInfo

internal class SendBannerSpinnerClosedAction(
    private val uc: LoadWebSpinnerAdUC,
    private val metaData: WebSpinnerAdMetaData,
    private val place: LoadWebSpinnerAdUC.WebSpinnerPlace,
    private val tabInfo: TabInfo?
) : () -> Unit {
    override fun invoke() {
        uc.analytics.bannerSpinnerEvents.sendBannerSpinnerClosed(
            metaData.adPlacementId,
            metaData.type.value,
            place,
            tabInfo
        )
    }
}
