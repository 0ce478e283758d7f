/*
 * Routes clicks from many unrelated screens through one listener type, where kind picks the branch
 * and target and extra are cast to the types that branch expects. A kind paired with the wrong
 * objects throws ClassCastException only when the view is clicked. Kinds 1 through 16 have their
 * own branches, and every other kind falls through to the selfie list item handler. Most branches
 * check that the owning fragment or activity is still alive before acting. The array-based
 * branches find the clicked view by comparing view ids and use its array position as the selection
 * index.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import com.google.android.material.imageview.ShapeableImageView
import com.norvenia.camera.CameraFragment
import com.norvenia.photolab.activities.AboutActivity
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.activities.web_banner.WebBannerActivity
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.controls.tutorial.PhotoChooserMultiMoveTutorialLayout
import com.norvenia.photolab.doll.DollLayoutsFragment
import com.norvenia.photolab.doll.DollResourcesState
import com.norvenia.photolab.doll.DollViewModel
import com.norvenia.photolab.draw.ShareDrawTransitionActivity
import com.norvenia.photolab.draw.ShareDrawTransitionFragment
import com.norvenia.photolab.fragments.DeleteUserDialogFragment
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.sdkeyboard.SdKbdIme
import com.norvenia.photolab.sdkeyboard.activities.selfies.SelfiesChooser
import com.norvenia.photolab.sdkeyboard.adapters.ImePackAdapter
import com.norvenia.photolab.sdkeyboard.fragments.KbdIntroFragment
import com.norvenia.photolab.sdvideo.SdVideoEffectsFragment
import com.norvenia.photolab.utils.LoadingPromo
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.sdkeyboard.adapters.SelfieListAdapter
import com.norvenia.sdkeyboard.data.SelfieViewModel
import com.norvenia.stickers.utils.UtilsCommon

/**
 * Both target and extra are fixed at construction and reused for every click, and their meaning
 * depends entirely on kind.
 */
class ViewClickDispatcher2(val kind: Int, val target: Any?, val extra: Any?) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            1 -> {
                val target = target as CameraFragment
                val activity = extra as FragmentActivity
                // Kind 1 finishes the host activity passed as extra, but only while the camera
                // fragment is still alive.
                if (!UtilsCommon.isFragmentDead(target)) activity.finish()
            }
            2 -> {
                // The launcher may be null and is passed through unchanged.
                DeleteUserDialogFragment.show(target as AboutActivity, extra as ActivityResultLauncher<*>?)
            }
            3 -> {
                val activity = target as AboutActivity
                val uri = extra as Uri?
                if (!UtilsCommon.isActivityDead(activity)) {
                    try {
                        // The Uri may be null. startActivity throws when no app can handle the
                        // intent, which is caught here, so lastUpdateTime is reset to 0 only after
                        // the activity has started.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        BillingWrapper.lastUpdateTime = 0L
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
            4 -> {
                val activity = target as BaseActivity
                val placement = extra as String
                // The banner opens only when isFragmentAttached returns false, and the placement
                // string builds the Banner.
                if (!activity.isFragmentAttached()) {
                    activity.startActivity(
                        WebBannerActivity.createIntent(
                            activity,
                            Banner(placement, activity),
                            null,
                            true
                        )
                    )
                }
            }
            5 -> {
                val win = extra as PopupWindow

                (target as PhotoChooserMultiMoveTutorialLayout).animateReveal(win, false)
            }
            6 -> {
                val fragment = target as DollLayoutsFragment
                val model = extra as DollViewModel
                if (!UtilsCommon.isFragmentDead(fragment)) {
                    val state = model.processingState
                    // In the OK state the current layout is loaded again. In the ERROR state a
                    // reload happens only when style resources are missing or themselves failed,
                    // and any other state ignores the click.
                    if (state.value == DollViewModel.State.OK) {
                        model.loadLayout(model.getCurrentLayout())
                    } else if (state.value == DollViewModel.State.ERROR) {
                        val resources = model.styleResources.value
                        if (resources == null || resources.status == DollResourcesState.Status.ERROR) {
                            model.reloadCurrentLayout()
                        }
                    }
                }
            }
            7 -> {
                val fragment = target as ShareDrawTransitionFragment
                val activity: ToolbarActivity = extra as ShareDrawTransitionActivity
                // Back presses are re-enabled only while the transition fragment is still alive.
                if (!UtilsCommon.isFragmentDead(fragment)) activity.setBackPressedEnabled(true)
            }
            8 -> {
                val ime = target as SdKbdIme
                val views = extra as Array<ImageView>
                // The fab collapses on every click, even when no image matches the clicked id.
                ime.expandFab.setExpanded(false)
                // The first view whose id equals the clicked view's id wins, and its array
                // position becomes the selfie index. With no match, nothing is selected.
                for ((index, view) in views.withIndex()) {
                    if (view.id == v.id) {
                        UtilsCommon.animatePick(view)
                        ime.selfieViewModel.selectSelfieIdx(index)
                        break
                    }
                }
            }
            9 -> {
                val views = target as Array<ShapeableImageView>
                val ime = extra as SdKbdIme
                for ((index, view) in views.withIndex()) {
                    if (view.id == v.id) {
                        ime.selfieViewModel.selectSelfieIdx(index)
                        // The state is refreshed only after a matching view was selected.
                        ime.refreshState()
                        break
                    }
                }
            }
            10 -> {
                val chooser = target as SelfiesChooser
                val model = extra as SelfieViewModel
                val activity = chooser.activity
                // Clicks are ignored while the activity is dead or busy. The chooser receives the
                // number of stored selfies, or 0 when the list is null.
                if (!UtilsCommon.isActivityDead(activity) && !activity.isBusy()) {
                    activity.dismissPopups()
                    val list = model.repository.selfies.value
                    chooser.show(list?.size ?: 0)
                }
            }
            11 -> {
                val adapter = target as ImePackAdapter
                val holder = extra as ImePackAdapter.PackHolder
                // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) for an unbound holder,
                // so getOrNull returns null and the click is dropped.
                val pack = adapter.currentList.getOrNull(holder.bindingAdapterPosition)
                if (pack != null) adapter.onPackClick.invoke(pack)
            }
            12 -> {
                val fragment = target as KbdIntroFragment
                val activity = extra as SdKeyboardActivity
                // The chooser is opened with a count of 0 here, unlike kind 10, which passes the
                // stored selfie count.
                if (!UtilsCommon.isFragmentDead(fragment)) activity.selfiesChooser.show(0)
            }
            13 -> {
                val fragment = target as SdVideoEffectsFragment
                val model = extra as SdVideoViewModel
                if (!UtilsCommon.isFragmentDead(fragment)) {
                    val frame = model.getCurrentFrame()
                    // A retry happens only when a current frame exists.
                    if (frame != null) model.retryFrame(frame)
                }
            }
            14 -> {
                val frameViews = target as Array<SdVideoEffectsFragment.FrameView>
                val model = extra as SdVideoViewModel
                for ((index, frameView) in frameViews.withIndex()) {
                    // The match uses the id of each FrameView's frameLayout, not the FrameView
                    // itself, and the matched index is passed to selectFrame.
                    if (frameView.frameLayout.id == v.id) {
                        SdVideoViewModel.selectFrame(model, index, true, false)
                        break
                    }
                }
            }
            15 -> {
                val frameViews = target as Array<ShapeableImageView>
                val model = extra as SdVideoViewModel
                for ((index, view) in frameViews.withIndex()) {
                    if (view.id == v.id) {
                        SdVideoViewModel.selectFrame(model, index, isUser = true)
                        break
                    }
                }
            }
            16 ->
                LoadingPromo.logPromoFailure(target as BaseActivity, extra as LoadingPromo)
            else -> {
                // Every kind not listed above, including 0, is treated as a selfie list item
                // click.
                val holder = target as SelfieListAdapter.SelfieViewHolder
                val listener = extra as OnItemClickListener.OnItemLongClickListener
                // A disabled iconView makes the click a no-op.
                if (holder.iconView.isEnabled) listener.onItemClick(holder, v)
            }
        }
    }

}
