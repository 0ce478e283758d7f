/*
 * Routes a click to one of three actions chosen by type, casting the untyped fragment, target and
 * container to the classes each action expects. Types 0 and 1 handle the agree and cancel buttons
 * of a config alert dialog. They act only once the button's required selectors are satisfied, then
 * notify the dialog listener, log an analytics event and may dismiss the dialog. Any other type
 * applies a neuro portrait layout. It either renders a draggable collage into a new bitmap that is
 * shared on a background task, or shares the stored processing result directly.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.Fragment

import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.ConfigAlertV2DialogFragment
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment
import com.norvenia.photolab.models.config.AlertV2
import com.norvenia.photolab.models.neuroport.NeuroLayoutResources
import com.norvenia.photolab.models.neuroport.NeuroLayoutsViewModel
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.controls.StickerDrawable
import com.norvenia.stickers.controls.StickersImageView
import com.norvenia.stickers.utils.UtilsCommon

import kotlin.math.max
import kotlin.math.min

/**
 * What fragment, target and container must be depends on type; a mismatched combination fails with
 * ClassCastException inside onClick.
 */
class ActionClickListener(
    val fragment: Fragment,
    val target: Any?,
    val container: Any?,
    val type: Int
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (type) {
            0 -> {
                val alertFragment = fragment as ConfigAlertV2DialogFragment
                val button = target as AlertV2.Button
                val dialog: AppCompatDialog = container as AlertDialog
                if (alertFragment.areRequiredSelectorsMet(button)) {
                    // The listener is optional; with none set, the event is still logged and the
                    // dismiss rule still applies.
                    alertFragment.listener?.onPositiveClick()
                    val context: Context = alertFragment.requireContext()
                    val localId = alertFragment.localIdentifierLazy.value
                    val manager: VMAnalyticManager = AnalyticsWrapper.getManager(context)
                    val builder: EventParams.Builder = EventParams.newBuilder()
                    builder.putString("localId", localId)
                    manager.sendEvent("photo_processing_agree_tapped", builder.eventParams, false)
                    // Only CLOSE_POPUP buttons dismiss here; any other action leaves the dialog
                    // showing after the listener has run.
                    if (button.buttonAction == AlertV2.ButtonAction.CLOSE_POPUP) {
                        dialog.dismiss()
                    }
                } else {
                    // Unmet selectors leave the dialog open with no listener call and no event, so
                    // the user can complete the selection and tap again.
                    alertFragment.highlightSelectors(button.requiredSelectors)
                }
                return
            }
            // Mirrors type 0 for the negative button, differing only in the listener method and
            // the event name.
            1 -> {
                val alertFragment = fragment as ConfigAlertV2DialogFragment
                val button = target as AlertV2.Button
                val dialog: AppCompatDialog = container as AlertDialog
                if (alertFragment.areRequiredSelectorsMet(button)) {
                    alertFragment.listener?.onNegativeClick()
                    val context: Context = alertFragment.requireContext()
                    val localId = alertFragment.localIdentifierLazy.value
                    val manager: VMAnalyticManager = AnalyticsWrapper.getManager(context)
                    val builder: EventParams.Builder = EventParams.newBuilder()
                    builder.putString("localId", localId)
                    manager.sendEvent("photo_processing_cancel_tapped", builder.eventParams, false)
                    if (button.buttonAction == AlertV2.ButtonAction.CLOSE_POPUP) {
                        dialog.dismiss()
                    }
                } else {
                    alertFragment.highlightSelectors(button.requiredSelectors)
                }
                return
            }
            else -> {
                val layoutFragment = fragment as NeuroPortraitLayoutViewFragment
                val model = target as NeuroLayoutsViewModel
                val activity = container as NeuroPortraitLayoutActivity
                // Ignored when the fragment is dead or the lock frame is showing; the frame is
                // made visible below before the async share starts, so repeat taps during
                // rendering are dropped.
                if (!UtilsCommon.isDead(layoutFragment) && layoutFragment.lockFrame.visibility != View.VISIBLE) {
                    val value = model.currentState.getValue()
                    if (value != null) {
                        val result: NeuroLayoutResources? = value.result
                        // Nothing happens until the view model holds a result, or while
                        // isLockedStartNextActivity reports true; updateLockTime runs only once
                        // the click is accepted.
                        if (result != null && !layoutFragment.isLockedStartNextActivity()) {
                            layoutFragment.updateLockTime()
                            val id: Int = result.layout.id
                            val manager: VMAnalyticManager = AnalyticsWrapper.getManager(activity)
                            val builder: EventParams.Builder = EventParams.newBuilder()
                            builder.putInt(id, "id")
                            manager.sendEvent("neuro_portraits_layout_applied", builder.eventParams, false)
                            var styleId: String = result.styleId.toString()
                            var templateId: String = result.layout.id.toString()
                            // Draggable layouts are flattened from the live collage view, so the
                            // view's stickers become part of the shared image.
                            if (result.layout.isDraggable()) {
                                // The target size starts as the value from Utils.getMaxImageSize,
                                // capped at 1080 pixels.
                                var outWidth: Int = min(Utils.getMaxImageSize(activity), 1080)
                                val collageView: StickersImageView = layoutFragment.collageView
                                val imageWidth: Int = collageView.imageDrawable.bounds.width()
                                var outHeight: Int = collageView.imageDrawable.bounds.height()
                                // Upscale small images to the sharing size, keeping the aspect ratio
                                if (max(imageWidth, outHeight) < outWidth) {
                                    // Example with a cap of 1080: a 600x400 image gives ratio 1.5,
                                    // so the output is 1080x720; a 400x800 image gives ratio 0.5,
                                    // so the output is 540x1080.
                                    val ratio: Float = imageWidth.toFloat() / outHeight
                                    if (imageWidth > outHeight) {
                                        outHeight = (outWidth / ratio).toInt()
                                    } else {
                                        outHeight = outWidth
                                        outWidth = (outWidth * ratio).toInt()
                                    }
                                } else {
                                    // Images whose longer side already reaches the cap are
                                    // rendered at their own bounds size, with no scaling.
                                    outWidth = imageWidth
                                }
                                val output: Bitmap =
                                    Bitmap.createBitmap(
                                        outWidth,
                                        outHeight,
                                        Bitmap.Config.ARGB_8888
                                    )
                                val canvas = Canvas(output)
                                val m = Matrix()
                                // m maps the unit square onto the output bitmap and i is its
                                // inverse; both are passed to each sticker's drawing call.
                                m.postScale(outWidth.toFloat(), outHeight.toFloat())
                                val i: Matrix = Matrix()
                                m.invert(i)
                                // Stickers are drawn after the background, in reverse of the
                                // collection's order.
                                val iterator: MutableIterator<StickerDrawable> =
                                    collageView.stickers.descendingIterator()
                                // The background is briefly resized to fill the bitmap, and its
                                // saved bounds are restored right after so the on-screen view
                                // keeps its layout.
                                val rect: Rect = collageView.imageDrawable.copyBounds()
                                collageView.imageDrawable
                                    .setBounds(0, 0, outWidth, outHeight)
                                collageView.imageDrawable.draw(canvas)
                                collageView.imageDrawable.setBounds(rect)
                                while (iterator.hasNext()) {
                                    iterator.next().drawSticker(canvas, m, i)
                                }
                                // Showing the lock frame before the task starts makes later clicks
                                // hit the guard above until something hides it again.
                                layoutFragment.lockFrame.visibility = View.VISIBLE
                                KtUtils.Companion.executeAsync(
                                    "NeuroPortraitShare",
                                    layoutFragment,
                                    BackgroundTask(1, activity, output),
                                    MixedCallback(layoutFragment, activity, styleId, templateId, 3)
                                )
                                return
                            }
                            // Non-draggable layouts share the postprocessed result when present
                            // and fall back to the main result event.
                            var result1: ProcessingResultEvent? = result.resultPostprocessing
                            if (result1 == null) {
                                result1 = result.mainResultEvent
                            }
                            layoutFragment.startShare(activity, result1, styleId, templateId)
                        }
                    }
                }
                return
            }
        }
    }
}
