/*
 * Handles dialog buttons for two unrelated actions chosen by mode, and casts target and payload to
 * different types in each case. Mode 0 acts only on the positive button: it logs
 * block_composition, adds the composition id and its positive parent and original ids to the
 * blocked combo list, and saves that list in the background. It then refreshes the feed and
 * finishes the activity. Any other mode ignores which button was pressed and empties the
 * processing fragment's stickers model, saves it and queues a cache cleanup. It then switches a
 * live parent tab fragment to the result view and photo chooser and cancels processing.
 */
package com.norvenia.photolab.db

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.wastickers.SNDStickersModel
import com.norvenia.photolab.wastickers.fragments.SNDStickersProcessingFragment
import com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment
import com.norvenia.photolab.wastickers.services.SNDCacheCheckerCleanerService
import com.norvenia.stickers.utils.UtilsCommon
import java.util.Collections

// mode 0: blocks the composition [payload] shown in the activity [target];
// any other mode: resets the stickers of the processing fragment [target]
class ModeDialogClickListener(
    private val mode: Int,
    private val target: Any,
    private val payload: Any
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                // If the caller passes objects that do not match the mode, these casts throw
                // ClassCastException.
                val activity = target as Activity
                if (UtilsCommon.isActivityDead(activity)) return

                val composition = payload as CompositionModel
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        AnalyticsWrapper.getManager(activity).sendEvent(
                            "block_composition",
                            EventParams.newBuilder()
                                .putInt(
                                    composition.userUid,
                                    "user_id"
                                )
                                .putObject(
                                    composition.id,
                                    "composition_id"
                                )
                                .putString(
                                    "reason",
                                    "composition"
                                )
                                .build(),
                            false
                        )

                        val blockedContent = BlockedContentSource.getInstance(activity)
                        // Collects only ids that are not yet blocked and not already collected, so
                        // a parent or original id equal to the current id is added once. A parent
                        // or original id of 0 or less counts as absent. Example: id 12, parentId
                        // 12 and originalId 0 give [12].
                        val combos = mutableListOf<Int>()
                        val current = composition.id.toInt()
                        if (!blockedContent.blockedComboIds.contains(current)) {
                            combos.add(current)
                        }

                        val parent = composition.parentId.toInt()
                        if (parent > 0 && !combos.contains(parent) && !blockedContent.blockedComboIds.contains(parent)) {
                            combos.add(parent)
                        }

                        val orig = composition.originalId.toInt()
                        if (orig > 0 && !combos.contains(orig) && !blockedContent.blockedComboIds.contains(orig)) {
                            combos.add(orig)
                        }

                        if (combos.isNotEmpty()) {
                            // New ids come first, followed by the old list. When every id was
                            // already blocked, nothing is written, but the feed is still refreshed
                            // and the activity is still closed.
                            val allCombos = Collections.unmodifiableList(combos + blockedContent.blockedComboIds)
                            blockedContent.blockedComboIds = allCombos
                            blockedContent.putComboAsync(allCombos)
                        }

                        FeedLoader.notifyFeedChanged(activity)
                        activity.finish()
                    }
                    else -> {}
                }
            }
            else -> {
                val fragment = target as SNDStickersProcessingFragment
                val appContext = payload as Context
                // Returns before any reset if the fragment is already dead.
                if (UtilsCommon.isFragmentDead(fragment)) return

                // Clears every image, the country and all stickers. The emptied model is saved
                // before the cache cleanup is queued.
                fragment.stickersModel.apply {
                    featuredImage = null
                    defaultImage = null
                    country = null
                    imagesById.clear()
                    stickers.clear()
                }
                SNDStickersModel.save(appContext, fragment.stickersModel, true)
                SNDCacheCheckerCleanerService.enqueueCleanup(appContext, false)

                // Stops here if there is no parent tab fragment or it has finished. In that case
                // the model stays cleared but processing is not cancelled.
                val stickersTabFragment =
                    (fragment.parentFragment as SNDStickersTabFragment?)?.takeUnless {
                        Utils.isFragmentFinished(it)
                    } ?: return
                stickersTabFragment.showResultFragment()
                stickersTabFragment.openPhotoChooser(true)
                // The flag is set first so that sendCancelIfNeeded, called next, sees the cancel
                // request.
                fragment.cancelRequested = true
                fragment.sendCancelIfNeeded()
            }
        }
    }
}
