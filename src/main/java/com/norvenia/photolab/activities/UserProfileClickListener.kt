package com.norvenia.photolab.activities

import android.content.Intent
import android.view.View
import com.norvenia.photolab.activities.portrait.UserProfileActivityPortrait
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon

class UserProfileClickListener(
    private val activity: ToolbarActivity,
    private val model: CompositionModel
) : View.OnClickListener {

    /**
     * Ignored once the activity is finishing. The tap is logged as coming from the author before
     * navigating. The user's own uid opens their profile through launchProfileOrMain. Any other author
     * opens the portrait profile screen, with the author's name, picture, share url and social
     * data passed as extras.
     */
    override fun onClick(v: View?) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return
        AnalyticsEvent.logUserProfileTap(
            model.userUid, activity,
            "author", model.getAnalyticId(), false
        )

        if (model.userUid == Profile.getUserId(activity)) {
            UserProfileActivity.launchProfileOrMain(activity, activity, null, null)
        } else {
            val intent = Intent(activity, UserProfileActivityPortrait::class.java).apply {
                putExtra(Intent.EXTRA_UID, model.userUid)
                putExtra(Intent.EXTRA_TITLE, model.userName)
                putExtra("user_profile_pic", model.userProfilePicture)
                putExtra("share_url", model.userShareUrl)
                putExtra("user_social_item", model.userSocialItem)
                putExtra("community_effects", model.userCommunityEffects)
            }
            activity.startActivity(intent)
        }
    }
}
