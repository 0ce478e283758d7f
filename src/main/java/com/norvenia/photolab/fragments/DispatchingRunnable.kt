/*
 * Runs one of seven deferred fragment tasks from a single Runnable, chosen by the action number
 * and applied to a target cast to the type that action expects. Among them are rescheduling face
 * finding after a media change, handing checked processing variants back to a callback, and
 * opening a camera for the photo chooser. The camera path, action 4, tries the host activity's own
 * handler first, then a portrait camera screen, and otherwise the system capture intent with a
 * file created beforehand. Actions 4 and 6 and above never check detachment, and action 3 checks
 * it only after reading fragment fields. Any action of 6 or more reaches the VideoChooserFragment
 * branch.
 */
package com.norvenia.photolab.fragments

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import androidx.work.ExistingWorkPolicy
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photo.opeapi.retrofit.ResultVariant
import com.norvenia.photolab.activities.PortraitCameraActivity
import com.norvenia.photolab.exceptions.CameraAppNotFoundException
import com.norvenia.photolab.models.ProcessingVariantSelection
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper
import com.norvenia.photolab.services.FaceFinderService
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.MediaStoreHelper
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon

class DispatchingRunnable(val target: Any, val action: Int) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                val observer = this.target as PhotoChooserMediaObserver
                val fragment = observer.outer
                if (!UtilsCommon.isDetached(fragment)) {
                    // The observer's lastChangeTime is stamped with uptimeMillis, which pauses
                    // during deep sleep, on every run that reaches this point.
                    observer.lastChangeTime = SystemClock.uptimeMillis()
                    fragment.mFaceFinderEnqueued = false
                    val context = fragment.requireContext()
                    if (!fragment.mFaceFinderEnqueued) {
                        // ExistingWorkPolicy.REPLACE is the WorkManager policy that cancels
                        // pending unique work of the same name and keeps this new request instead.
                        FaceFinderService.enqueue(context, -1, ExistingWorkPolicy.REPLACE)
                        fragment.mFaceFinderEnqueued = true
                    }
                }
            }
            1 -> {
                val holder = this.target as ProcessingVariantPressHandler
                val fragment = holder.outer
                // With no callback set, the checked variants are neither collected nor logged.
                if (!UtilsCommon.isDetached(fragment) && fragment.callback != null) {
                    val variants = ArrayList<ResultVariant>()
                    // Variants are gathered step by step, in each step's checked order. For
                    // example, step A checked [0, 2] and step B checked [1] give A[0], A[2], B[1].
                    // One smart_effect_selected event is logged for each.
                    for (item in fragment.mVariantSteps) {
                        for (checkedPosition in item.checked) {
                            val variant = item.resultVariants[checkedPosition]

                            variants.add(variant)

                            val context = fragment.requireContext()
                            val manager: VMAnalyticManager = AnalyticsWrapper.getAnalyticManager(context)
                            val builder = EventParams.builder()
                            builder.put("template_name", variant.templateName)
                            manager.logEvent("smart_effect_selected", builder.build(), false)
                        }
                    }
                    fragment.callback?.let {
                        it.onVariantSelected(
                            fragment.stateData,
                            ProcessingVariantSelection(variants, fragment.mMasks)
                        )
                        // The dialog closes only after the callback has received the selection.
                        fragment.dismissAllowingStateLoss()
                    }
                }
            }
            2 -> {
                val fragment = this.target as EditMaskFragment
                if (!UtilsCommon.isDetached(fragment)) {
                    fragment.animatePreview(false)
                }
            }
            3 -> {
                val fragment: FeedFragment = this.target as FeedFragment
                // All three conditions must hold before the detach check. The animator's visible
                // clips are recomputed from the current layout manager and recycler view.
                if (fragment.mComboClipAnimator != null && fragment.mVisibleToUser && fragment.mHasContentViews) {
                    if (!UtilsCommon.isDetached(fragment)) fragment.mComboClipAnimator?.updateVisibleClips(
                        fragment.mLayoutManager, fragment.mRecyclerView
                    )
                }
            }
            4 -> {
                val fragment = this.target as PhotoChooserPagerFragment
                val context = fragment.requireContext()
                fragment.resetSelection(null)
                AnalyticsEvent.logPhotoChooserTabSelected(
                    context,
                    "camera"
                )
                val cameraClickProcessor =
                    if (fragment.activity is PhotoChooserPagerFragment.OnCameraClickProcessor) (fragment.activity as PhotoChooserPagerFragment.OnCameraClickProcessor)
                    else null
                // A host activity that implements OnCameraClickProcessor can take over the click
                // by returning true. Otherwise the default camera flow below runs.
                if (cameraClickProcessor == null || !cameraClickProcessor.onCameraClick()) {
                    // Neuro-portrait templates, and templates for which Settings enable the camera
                    // chooser, open PortraitCameraActivity with the template in the extras. This
                    // path asks for no camera permission here.
                    if (NeuroPortraitHelper.isNeuroPortrait(fragment.mTemplate) || Settings.isCameraPhotoChooser(
                            context,
                            fragment.mTemplate
                        )
                    ) {
                        val template = fragment.mTemplate
                        val intent = Intent(context, PortraitCameraActivity::class.java)
                        val args = Bundle()
                        args.putParcelable(TemplateModel.EXTRA, template)
                        intent.putExtras(args)
                        fragment.startActivity(intent)
                        fragment.actionBlocker.blocked = true
                    } else {
                        // When the manifest does not declare CAMERA, the capture intent needs no
                        // runtime grant, so capture proceeds. Otherwise it proceeds only when
                        // requestPermissions returns true, and it logs "NO Permission" when that
                        // returns false.
                        if (!PermissionHelper.hasCameraPermissionInManifest(context) ||
                            fragment.requestPermissions(
                                true, Manifest.permission.CAMERA
                            )
                        ) {
                            var allowed = true
                            if (fragment.isMultiTemplate) {
                                val multi = fragment.multiListFragment
                                if (multi != null) {
                                    val adapter = multi.adapter
                                    // In multi-template mode capture is refused once every slot is
                                    // filled, or when there is no adapter. For example, itemCount
                                    // 3 and nonNullCount 3 shows the max-photos message.
                                    if (adapter == null || adapter.nonNullCount >= adapter.itemCount) {
                                        multi.showMaxPhotosMessage()
                                        allowed = false
                                    }
                                }
                            }
                            // actionBlocker must also allow it. Setting blocked after a successful
                            // launch stops a second capture from starting meanwhile.
                            if (allowed && fragment.actionBlocker.isAllowed) {
                                Log.i(PhotoChooserPagerFragment.TAG, "captureImage() OK")
                                try {
                                    // The file is kept on the fragment because the camera app
                                    // writes the photo straight into it through EXTRA_OUTPUT.
                                    fragment.mCameraFile = MediaStoreHelper.createMediaFile(context, false)
                                    val uri = if (UtilsCommon.useContentUri()) FileProvider.getUriForFile(
                                        context, UtilsCommon.FILE_PROVIDER_AUTHORITY, fragment.mCameraFile
                                    ) else Uri.fromFile(fragment.mCameraFile)
                                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                    fragment.startActivityForResult(
                                        intent,
                                        1001
                                    )
                                    fragment.actionBlocker.blocked = true
                                } catch (notFound: ActivityNotFoundException) {
                                    ErrorLocalization.logAndShowError(
                                        context,
                                        PhotoChooserPagerFragment.TAG,
                                        CameraAppNotFoundException()
                                    )
                                } catch (ex: Throwable) {
                                    ErrorLocalization.logAndShowError(context, PhotoChooserPagerFragment.TAG, ex)
                                }
                            }
                        } else {
                            Log.i(PhotoChooserPagerFragment.TAG, "captureImage() NO Permission")
                        }
                    }
                }
            }
            5 -> {
                val fragment = this.target as PhotoMultiListFragment
                if (!UtilsCommon.isDetached(fragment)) {
                    // performClick runs nextFab's click listener as if the user had tapped it.
                    fragment.nextFab.performClick()
                }
            }
            else -> {
                val fragment = this.target as VideoChooserFragment
                // The empty view hides when the image adapter has at least one item or the layout
                // adapter is visible, and shows otherwise.
                val show =
                    (fragment.imageAdapter != null && fragment.imageAdapter!!.itemCount > 0) ||
                            (fragment.layoutAdapter != null && fragment.layoutAdapter!!.visible)
                fragment.emptyView?.visibility = if (show) View.GONE else View.VISIBLE
            }
        }
    }
}
