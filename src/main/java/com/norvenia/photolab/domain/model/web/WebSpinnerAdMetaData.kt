package com.norvenia.photolab.domain.model.web

/**
 * What a web spinner ad page says about itself: the banner id reported to analytics and whether it
 * is shown inline (native) or full screen (interstitial).
 */
class WebSpinnerAdMetaData(val adPlacementId: String, val type: Type) {

    /** [value] is the ad type as the ad settings and the analytics events name it. */
    enum class Type(val value: String) {
        NATIVE("native"),
        INTERSTITIAL("interstitial"),
    }
}
