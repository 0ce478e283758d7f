/*
 * Routes clicks from several screens through one listener: kind selects the branch, and target,
 * second and third are cast to the types that branch needs, so a mismatched combination fails with
 * a ClassCastException at click time. Kind 0 opens the share screen for a doll composition, kind 1
 * handles the edit, restyle and delete buttons of the selected selfie, and kind 2 selects a selfie
 * thumbnail. Kind 3 finishes frame selection for a video and may auto-assign effects, and every
 * other kind handles the sticker tab buttons. Most branches return early when their fragment or
 * activity is no longer usable.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.barbify.R
import com.norvenia.photolab.activities.ShareActivity
import com.norvenia.photolab.doll.DollActivity
import com.norvenia.photolab.doll.DollLayoutViewFragment
import com.norvenia.photolab.doll.DollLayoutsFragment
import com.norvenia.photolab.doll.DollViewModel
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sdkeyboard.activities.selfies.SelfiesChooser
import com.norvenia.photolab.sdkeyboard.fragments.KbdPhotoDescriptorsFragment
import com.norvenia.photolab.sdvideo.SdVideoTimelineFragment
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.photolab.wastickers.activities.WAExportActivityPortrait
import com.norvenia.photolab.wastickers.activities.WANewStickersActivityPortrait
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.sdkeyboard.data.SelfieViewModel
import com.norvenia.stickers.controls.CollageView
import com.norvenia.stickers.utils.UtilsCommon

class ViewClickDispatcher(
    val target: Any,
    val kind: Int,
    val second: Any,
    val third: Any,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> (target as DollLayoutsFragment).let { fragment ->
                val viewModel = second as DollViewModel
                val activity = third as DollActivity
                if (UtilsCommon.isInvalidState(fragment)) return
                // The tap is ignored until layout resources have loaded; a null value or null data
                // returns here.
                val layoutResources = viewModel.layoutResources.value?.data ?: return
                val templateId = viewModel.selectedVariant.resultComboId
                val layoutId = viewModel.currentLayout.resultComboId
                // The share intent carries a fresh random event, the activity's template and the
                // loaded layout's event, plus the selected variant's and current layout's combo
                // ids as strings, tagged with the "doll" source.
                val intents = ShareActivity.createIntent(
                    activity,
                    BaseEvent.nextRandom(),
                    activity.templateModel,
                    layoutResources.event,
                    null,
                    null,
                    null,
                    false,
                    null,
                    "doll",
                    null,
                    templateId.toString(),
                    layoutId.toString()
                )
                AnalyticsEvent.logCompositionSaveAndShareButtonTapped(
                    activity,
                    layoutId.toString(),
                    "doll"
                )
                // The intent goes through the fragment's withExtraTheme before either launch path
                // below.
                fragment.withExtraTheme(intents)
                var imageView: CollageView? = null
                // The shared-element view is used only when the child fragment in doll_layout is a
                // DollLayoutViewFragment whose collage view exists and is visible; in every other
                // case imageView stays null.
                val collageFragment: Fragment? =
                    fragment.childFragmentManager.findFragmentById(
                        R.id.doll_layout
                    )
                if (collageFragment is DollLayoutViewFragment) {
                    val f = collageFragment as DollLayoutViewFragment?
                    if (f!!.collageView != null && f.collageView!!
                            .visibility == View.VISIBLE
                    ) {
                        imageView = f.collageView
                    }
                }
                // Without a usable collage view, the fragment launches the intent, so the result
                // returns to the fragment. With one, the activity launches it with transition
                // options built from that view, so the result goes to the activity. Both paths use
                // request code 7867.
                if (imageView == null) {
                    fragment.startActivityForResult(
                        intents,
                        7867
                    )
                } else {
                    ActivityCompat.startActivityForResult(
                        activity,
                        intents,
                        7867,
                        Utils.makeSingleTransitionOptions(imageView, activity)
                    )
                }
            }

            1 -> (target as SelfiesChooser).let { self ->
                val context = second as Context
                val vm = third as SelfieViewModel
                // selectedSelfie is read once; when it is null, the click does nothing after the
                // activity check.
                val describe = self.selectedSelfie
                val activity: SdKeyboardActivity = self.activity
                if (UtilsCommon.isActivityFinished(activity)) return
                if (describe != null) {
                    // Hide panel
                    self.expandFab?.setExpanded(false)
                    // The analytics action comes from the tapped view id: editPhotoFab gives
                    // edit_photo, editStyleFab gives edit_style, and any other id is logged as
                    // delete.
                    val action =
                        if (R.id.editPhotoFab == v!!.id) "edit_photo" else if (R.id.editStyleFab == v.id) "edit_style" else "delete" // R.id.editDeleteFab
                    AnalyticsEvent.logKbdButtonTapped(
                        context,
                        action,
                        null
                    )
                    // index is the selected selfie's position, which is passed to both changePhoto
                    // and the descriptors fragment.
                    val index = describe.index
                    when (v.id) {
                        R.id.editDeleteFab -> {
                            vm.deleteSelectedSelfie()
                            return
                        }

                        R.id.editPhotoFab -> {
                            self.changePhoto(index)
                            return
                        }

                        R.id.editStyleFab -> {
                            val localUri = describe.localUri
                            val remoteUri = describe.remoteUri
                            val callback =
                                self.descriptorsCallback
                            // The descriptors fragment gets both the local and the remote uri of
                            // the selfie, its index, and the chooser's descriptorsCallback.
                            KbdPhotoDescriptorsFragment.show(
                                activity, localUri, remoteUri, index, callback
                            )
                            return
                        }
                    }
                }
            }

            2 -> (target as SelfiesChooser).let { self ->
                val itemViews = second as Array<out ImageView?>
                val vm = third as SelfieViewModel
                // Hide panel
                self.expandFab?.setExpanded(false)
                // Scans itemViews for the view whose id matches the tapped one, marks it selected
                // and sends its position to the view model; a tap on the third thumbnail selects
                // index 2, and if no id matches, nothing is selected.
                var index = 0
                for (iv in itemViews) {
                    if (iv!!.id == v!!.id) {
                        UtilsCommon.markSelected(iv)
                        vm.selectSelfieIdx(index)
                        break
                    }
                    index++
                }
            }

            3 -> (target as SdVideoTimelineFragment).let { fragment ->
                val context = second as Context
                val vm = third as SdVideoViewModel
                if (UtilsCommon.isInvalidState(fragment)) return
                // Counts the non-null entries of framesLive for the analytics event; for example,
                // frames [a, null, b] log 2, and a null list logs 0.
                var selected = 0
                if (vm.framesLive.value != null) {
                    for (frame in vm.framesLive.value!!) {
                        if (frame != null) selected++
                    }
                }
                val videoId = vm.videoId
                AnalyticsEvent.logSdvFramesChooseDone(
                    context,
                    selected,
                    videoId
                )
                // true when no frame has an effect assigned yet
                var noEffects = false
                if (vm.framesLive.value != null) {
                    noEffects = true
                    for (frame in vm.framesLive.value!!) {
                        if (frame != null && frame.effectId != null) {
                            noEffects = false
                            break
                        }
                    }
                }

                // A null effects list from Settings also rules out auto-assignment.
                val sdVideoEffects = Settings.getSdVideoEffects(
                    vm.getApplication<android.app.Application>()
                )
                // Frame 0 is selected through selectFrame with both flags false before any effects
                // are assigned.
                SdVideoViewModel.selectFrame(vm, 0, false, false)
                var render = false
                // Effects are auto-assigned only when no frame has one yet, the settings list
                // exists and the class-level frameCountDefault is above zero. Each such pass
                // decrements that counter, which caps how many times this can happen.
                if (noEffects && sdVideoEffects != null && SdVideoViewModel.frameCountDefault > 0) {
                    if (vm.framesLive.value != null) {
                        for (frame in vm.framesLive.value!!) {
                            if (frame != null) {
                                // Effects are picked in turn using the shared randomSeed, with its
                                // old value used before it is incremented. With three effects and
                                // a seed of 4, the frames get indexes 4 % 3 = 1, 5 % 3 = 2 and 6 %
                                // 3 = 0, and the seed keeps advancing across calls.
                                frame.effectId = sdVideoEffects[(SdVideoViewModel.randomSeed++ % sdVideoEffects.size)].toLong()
                                // Each frame that gets an effect is handed straight to the effect
                                // processor.
                                vm.effectProcessor.processFrame(frame)
                            }
                        }
                    }
                    SdVideoViewModel.frameCountDefault--
                    vm.pendingRender = true
                    render = true
                }
                // The result key tells the listener what happened: render when effects were just
                // assigned and pendingRender set, otherwise frames_selected; the bundle is empty
                // either way.
                val result =
                    if (render) "render" else "frames_selected"
                fragment.setFragmentResult(result, Bundle())
            }

            else -> (target as SNDStickersResultFragment).let { fragment ->
                val stickersTabFragment = second as SNDStickersTabFragment
                val context = third as Context
                // Returns without acting while either fragment is unusable or while
                // isLockedStartNextActivity reports a lock; each button branch below that acts
                // calls updateLockTime afterwards.
                if (UtilsCommon.isInvalidState(fragment) || Utils.isFragmentFinished(
                        stickersTabFragment
                    ) || fragment.isLockedStartNextActivity()
                ) {
                    return
                }
                // The tapped view is matched by identity against four of the fragment's views.
                // action is set only on a path that acted, and every other path returns before
                // logging.
                val action: String?
                if (v === fragment.createStickersView) {
                    action = "create_stickers"
                    stickersTabFragment.openPhotoChooser(false)
                    fragment.updateLockTime()
                } else if (v === fragment.changePhotoView) {
                    action = "change_photo_ask"
                    // Changing the photo first asks for confirmation. StickersChangePhotoListener,
                    // built from the fragment, context and tab fragment, handles the positive
                    // button, and cancel or dismiss only closes the dialog.
                    MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                        .setTitle(R.string.snd_new_stickers_title)
                        .setMessage(R.string.snd_new_stickers_body)
                        .setPositiveButton(
                            R.string.ok,
                            StickersChangePhotoListener(
                                fragment,
                                context,
                                stickersTabFragment
                            )
                        )
                        .setNegativeButton(
                            R.string.cancel,
                            null
                        )
                        .setOnCancelListener(null)
                        .show()
                    // The lock time is updated when the dialog is shown, not when the user
                    // confirms.
                    fragment.updateLockTime()
                } else if (v === fragment.updateView) {
                    action = "generate_new"
                    // The new-stickers screen is launched by the fragment with request code 45444,
                    // so its result returns to this fragment.
                    fragment.startActivityForResult(
                        Intent(
                            context, WANewStickersActivityPortrait::class.java
                        ),
                        45444
                    )
                    fragment.updateLockTime()
                } else if (v === fragment.exportView) {
                    // Export starts only when canExport is true; otherwise the tap is ignored and
                    // not logged.
                    if (fragment.canExport) {
                        action = "export_to_whatsapp"
                        fragment.startActivity(
                            Intent(
                                context, WAExportActivityPortrait::class.java
                            )
                        )
                        fragment.updateLockTime()
                    } else {
                        return
                    }
                } else {
                    return
                }
                // Reached only after one of the four buttons has acted, so each logged tap matches
                // an action taken.
                AnalyticsEvent.logStickersTabButtonTapped(context, action, null)
            }
        }
    }
}
