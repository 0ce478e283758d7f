package unnamed

import android.Manifest
import androidx.activity.result.ActivityResultCallback
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.utils.GDPRChecker
import com.norvenia.stickers.utils.UtilsCommon

class NotificationPermissionCallback(
    val activity: MainActivity,
    val code: Int
) : ActivityResultCallback<Map<String, Boolean>>, GDPRChecker.Callback {

    override fun onActivityResult(result: Map<String, Boolean>) {
        // A dead activity returns before the map is read.
        if (UtilsCommon.isActivityDead(activity)) return
        // The outcome of the permission check is not used.
        result[Manifest.permission.POST_NOTIFICATIONS] == true
    }

    /**
     * Once the ad consent is settled, the notification permission is asked, with this object
     * receiving the answer.
     */
    override fun onConsentHandled(canRequestAds: Boolean) {
        if (UtilsCommon.isActivityDead(activity)) return
        activity.permissionHelper?.requestPermission(Manifest.permission.POST_NOTIFICATIONS, false, this)
    }
}
