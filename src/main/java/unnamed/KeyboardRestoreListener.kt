/*
 * When the connection-restored event fires, asks the keyboard activity's selfie view model to
 * preload its packs buffer, but only when UtilsCommon.isActivityValid returns false for that
 * activity.
 */
package unnamed

import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.stickers.utils.UtilsCommon

class KeyboardRestoreListener(val activity: SdKeyboardActivity) : ConnectionLiveData.RestoreConnectionListener {
    override fun onConnectionRestored() {
        val activity = activity
        if (!UtilsCommon.isActivityValid(activity)) {
            activity.selfieViewModel.preloadPacksBuffer()
        }
    }
}
