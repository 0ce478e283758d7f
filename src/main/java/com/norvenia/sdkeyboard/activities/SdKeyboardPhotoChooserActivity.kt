/*
 * Subclasses the web photo chooser unchanged and adds only its own log tag.
 */
package com.norvenia.sdkeyboard.activities

import com.norvenia.photolab.activities.WebPhotoChooserActivity
import com.norvenia.stickers.utils.UtilsCommon

class SdKeyboardPhotoChooserActivity : WebPhotoChooserActivity() {
    companion object {
        val TAG: String = UtilsCommon.getTag("SdKeyboardPhotoChooserActivity")
    }
}
