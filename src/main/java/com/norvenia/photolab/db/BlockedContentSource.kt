/*
 * Keeps per-device lists of blocked user ids and blocked composition ids, and answers whether a
 * composition should be hidden. The lists are read once, when the singleton is built, from private
 * SharedPreferences holding comma-separated strings. isBlocked checks the viewer's own id first,
 * then the user list, then the composition, its parent and its original against the combo list.
 * Companion helpers resolve the singleton from a Context and apply the check to CompositionModel
 * or CompositionAPI.Doc, including filtering a list in place. putUserAsync and putComboAsync write
 * prefs without changing these in-memory lists.
 */
package com.norvenia.photolab.db

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1

class BlockedContentSource(context: Context) {
    /**
     * Held as the application context, which outlives any Activity that created the singleton;
     * used for the profile lookup and crash reporting.
     */
    private val appContext: Context = context.applicationContext
    internal val prefs = context.getSharedPreferences("blocked_user_source", Context.MODE_PRIVATE)
    /**
     * Filled only in init; the lists change in memory only when these vars are reassigned.
     */
    internal var blockedUserIds: List<Int>
    internal var blockedComboIds: List<Int>

    init {
        val usersStr = prefs.getString(USER_KEY, null)
        val combosStr = prefs.getString(COMBO_KEY, null)

        blockedUserIds = parseIdList(usersStr)
        blockedComboIds = parseIdList(combosStr)
    }

    private fun parseIdList(idsString: String?): List<Int> {
        return try {
            // A null pref gives an empty list, and "3,17" gives [3, 17]. If any entry fails toInt,
            // the whole list is dropped rather than partly parsed, and the error is recorded.
            idsString?.split(",")?.map { it.toInt() } ?: emptyList()
        } catch (tr: Throwable) {
            tr.printStackTrace()
            AnalyticsUtils.recordCrash(appContext, null, tr)
            emptyList()
        }
    }

    fun isBlocked(userId: Int?, comboId: Int?, parentId: Int?, originalId: Int?): Boolean {
        // The signed-in user's own content is never hidden, even if their id appears in the
        // blocked list.
        if (userId != null && Profile.getUserId(appContext) == userId)
            return false

        if (userId != null && blockedUserIds.contains(userId))
            return true

        // Content is hidden when its own id, its parent's or its original's id is a blocked combo,
        // so blocking one combo also hides content pointing to it as parent or original.
        if ((comboId != null && blockedCombo(comboId)) ||
            (parentId != null && blockedCombo(parentId)) ||
            (originalId != null && blockedCombo(originalId))
        ) {
            return true
        }

        return false
    }

    private fun blockedCombo(comboId: Int?): Boolean {
        return comboId != null && blockedComboIds.contains(comboId)
    }

    companion object : SingletonHolder1<BlockedContentSource, Context>(::BlockedContentSource) {
        val TAG = KtUtils.tagOf(BlockedContentSource::class)

        internal const val USER_KEY = "users"
        internal const val COMBO_KEY = "combos"

        @JvmStatic
        fun isBlockedModel(context: Context, compositionModel: CompositionModel): Boolean {
            // Ids are converted with toInt to match the Int lists the checks compare against.
            return BlockedContentSource.getInstance(context).isBlocked(
                compositionModel.userUid,
                compositionModel.id.toInt(),
                compositionModel.parentId.toInt(),
                compositionModel.originalId.toInt()
            )
        }

        @JvmStatic
        fun removeBlockedUsers(context: Context, list: MutableList<CompositionAPI.Doc>) {
            // Mutates the caller's list in place, dropping every document that isBlockedDoc flags.
            list.removeAll { doc -> isBlockedDoc(context, doc) }
        }

        /**
         * The returned listener blocks the composition, its parent and its original on the
         * dialog's positive button.
         */
        @JvmStatic
        fun createBlockComboListener(activity: Activity, composition: CompositionModel): DialogInterface.OnClickListener =
            ModeDialogClickListener(0, activity, composition)

        /**
         * The returned listener blocks the user on the dialog's positive button; compositionId is
         * the composition the block came from, or null.
         */
        @JvmStatic
        fun createBlockUserListener(activity: FragmentActivity, userId: Int, compositionId: Long?): DialogInterface.OnClickListener =
            BlockUserClickListener(activity, userId, compositionId)

        /**
         * When the document carries no user, the user id is null and only the three combo checks
         * apply.
         */
        fun isBlockedDoc(context: Context, doc: CompositionAPI.Doc): Boolean {
            return BlockedContentSource.getInstance(context).isBlocked(
                doc.user?.uid,
                doc.id.toInt(),
                doc.parentId.toInt(),
                doc.originalId.toInt()
            )
        }
    }
}
