/*
 * Portrait variant of WebBannerTestActivity that adds nothing and inherits all its behavior
 * unchanged.
 */
package com.norvenia.photolab.activities.portrait

import com.norvenia.photolab.activities.WebBannerTestActivity

class WebBannerTestActivityPortrait : WebBannerTestActivity() {
}
