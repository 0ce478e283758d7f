/*
 * Handles the buttons of a dialog that confirms blocking a user. On the positive button it logs a
 * block_user event, adds the user id to the blocked list held by BlockedContentSource, and saves
 * that list in the background. It then tells the feed to reload and closes the activity. Any other
 * button does nothing.
 */
package com.norvenia.photolab.db

import android.app.Activity
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import java.util.Collections

class BlockUserClickListener(
    activity: FragmentActivity,
    private val userId: Int,
    private val compositionId: Long?
) : DialogInterface.OnClickListener {

    private val activity: Activity = activity

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Returns before anything else runs if the activity is already dead, so no event is sent
        // and the list is not touched.
        if (UtilsCommon.isActivityDead(activity)) return
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A non-null composition id means the block started from a composition, so the reason
            // becomes composition instead of user.
            val fromComposition = compositionId != null
            AnalyticsWrapper.getManager(activity).sendEvent(
                "block_user",
                EventParams.newBuilder()
                    .putInt(
                        userId,
                        "user_id"
                    )
                    .putObject(
                        compositionId,
                        "composition_id"
                    )
                    .putString(
                        "reason",
                        if (fromComposition) "composition" else "user"
                    )
                    .build(),
                false
            )

            val blockedContent = BlockedContentSource.getInstance(activity)
            // An id that is already blocked is not added again. Otherwise the new list replaces
            // the cached one before the background save, so later reads of blockedUserIds include
            // it right away.
            if (!blockedContent.blockedUserIds.contains(userId)) {
                val users = Collections.unmodifiableList(blockedContent.blockedUserIds + userId)
                blockedContent.blockedUserIds = users
                blockedContent.putUserAsync(users)
            }

            FeedLoader.notifyFeedChanged(activity)
            activity.finish()
        }
    }
}
