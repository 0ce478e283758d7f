/*
 * Portrait-named subclass of WebBannerActivity that adds no members of its own.
 */
package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.web_banner.WebBannerActivity;

public class WebBannerActivityPortrait extends WebBannerActivity {
}
