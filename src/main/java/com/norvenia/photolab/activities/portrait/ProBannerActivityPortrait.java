/*
 * Portrait-named subclass of ProBannerActivity that adds no members of its own.
 */
package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ProBannerActivity;

public class ProBannerActivityPortrait extends ProBannerActivity {
}
