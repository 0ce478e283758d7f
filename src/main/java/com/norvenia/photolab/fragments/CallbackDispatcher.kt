/*
 * Routes six listener interfaces through one object: [kind] picks a branch only inside
 * onItemClick, while the other callbacks ignore it and always cast [owner] and [extra] to the one
 * pair of types they expect. Whoever builds an instance must therefore pair owner, extra and kind
 * with the interface it is registered for, because a mismatched cast throws ClassCastException
 * before any guard runs. Most branches first check UtilsCommon.isDead on the owning fragment and
 * return early, so a callback that arrives after the screen is gone does nothing. The branches
 * then call back into the owning fragment or activity to update its state, log analytics and start
 * the next activity.
 */
package com.norvenia.photolab.fragments

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentResultListener
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photo.opeapi.exceptions.NoFace
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.CompositionTagActivity
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.adapters.FxSearchListAdapter
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.adapters.groups.FeedTopBannerAdapter
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter
import com.norvenia.photolab.data.preferences.MainPreferences
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.SearchFilterModel
import com.norvenia.photolab.models.SearchResultModel
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.config.Tags
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import java.util.Collections

// Shared callback whose behaviour is chosen by [kind]; [owner] and [extra] hold the captured values.
class CallbackDispatcher(
    @JvmField val kind: Int,
    @JvmField val owner: Any?,
    @JvmField val extra: Any?
) : OnItemClickListener, FeedTopBannerAdapter.OnBannerClickListener,
    FragmentResultListener, AsyncPhotoChooseProcessor.Callback, KtUtils.OnPostExecute<Any?>,
    OnCompleteListener<Void> {
    /**
     * Kinds 0, 2, 7 and 8 have their own branches, and any other value, such as 1 or 9, falls into
     * the else branch, which expects a VideoChooserFragment and a Context.
     */
    override fun onItemClick(holder: RecyclerView.ViewHolder, view: View) {
        when (kind) {
            0 -> {
                val frag = owner as EditMaskFragment
                val recyclerView = extra as RecyclerView
                // The cast on the line above runs before this check, so a wrong owner type still
                // fails even when the fragment is already dead.
                if (UtilsCommon.isDead(frag)) return
                val adapterPosition = holder.adapterPosition
                // A position of -1 means the holder is not bound to an item. The adapter must be
                // the grouped adapter because the flat position is translated through
                // getPositionInfo.
                if (adapterPosition == -1 || recyclerView.adapter !is GroupRecyclerViewAdapter) return
                val info = (recyclerView.adapter as GroupRecyclerViewAdapter?)!!.getPositionInfo(adapterPosition)
                // Identity comparison: only clicks that land in the variant section, not in other
                // sections of the grouped adapter, change the mask.
                if (info == null || info.adapter !== frag.variantAdapter) return
                val newPosition = info.localPosition
                // Out-of-range indexes and the already active index are rejected, so tapping the
                // current mask again triggers no reload.
                if (newPosition < 0 || !Utils.isValidIndex(
                        newPosition,
                        frag.mEditableMasks
                    ) || newPosition == frag.mActiveIndex
                ) return
                // cancelPendingLoads runs while the old mask is still active. The new index is
                // then pushed into the fragment, the adapter highlight, the base image, the
                // toolbar, the canvas and finally the mask preview.
                frag.cancelPendingLoads()
                frag.selectMask(newPosition)
                frag.variantAdapter.setSelectedPosition(newPosition)
                frag.loadBaseImage()
                frag.updateToolbarState()
                frag.collageView.invalidate()
                frag.loadMaskPreview()
            }
            2 -> {
                val frag = owner as FxSearchFragment
                val context = extra as Context
                if (UtilsCommon.isDead(frag)) return
                // This lock is refreshed by updateLockTime after a launch, so while it is locked a
                // tap opens nothing.
                if (frag.isLockedStartNextActivity()) return
                val activity = frag.requireActivity()
                val position = holder.getAdapterPosition()
                // NO_POSITION shows up for a holder that is being removed or rebound, and then the
                // click is dropped.
                if (position != RecyclerView.NO_POSITION) {
                    val listAdapter = frag.listAdapter!!
                    val model =
                        listAdapter.getItem(position)
                    if (model != null) {
                        if (model is SearchResultModel) {
                            val template = model.templateModel
                            // Query example: filter "Hair" with text "red" gives "Hair|red", the
                            // filter alone gives "Hair", and text alone gives "red". With neither,
                            // a null value becomes "" at the logging call.
                            val query = if (frag.selectedFilter != null && !TextUtils.isEmpty(
                                    frag.mLastTrimmedText
                                )
                            ) frag.selectedFilter?.filterName + "|" + frag.mLastTrimmedText
                            else if (frag.selectedFilter != null) frag.selectedFilter?.filterName
                            else frag.mLastTrimmedText
                            // The selection is logged before the connectivity check, so it is
                            // recorded even when the launch is then refused as offline.
                            AnalyticsEvent.logTemplateSelected(
                                context, template.legacyId,
                                AnalyticsEvent.TemplateSelectedFrom.Search, query ?: "",
                                template.isVariants
                            )
                            if (!UtilsCommon.isOnline(context)) {
                                Utils.showToast(context, R.string.no_connection, ToastType.MESSAGE)
                                return
                            }
                            // A template locked behind the pro banner stops here, so the activity
                            // does not start and the lock time is not updated.
                            if (template.isLockedWithGoProBanner(activity)) return
                            val intent = NewPhotoChooserActivity.newLazyInitIntent(
                                context, template, null,
                                Settings.isCameraPhotoChooser(context, template))
                            frag.withExtraTheme(intent)
                            // The holder is cast to the search list's ViewHolder so its image view
                            // can be the shared element of the transition.
                            val options = Utils.makeSingleTransitionOptions(
                                (holder as FxSearchListAdapter.ViewHolder?)!!.imageView,
                                activity
                            )
                            ContextCompat.startActivity(activity, intent, options)
                            frag.updateLockTime()
                        } else if (model is SearchFilterModel) {
                            // A filter row sends its own analytics event and narrows the results
                            // in place. It has no connectivity check because nothing is launched.
                            val filterModel =
                                model
                            val selectedFilterName = filterModel.filterName
                            val manager = AnalyticsWrapper.getManager(context)
                            val builder = EventParams.builder()
                            builder.add("filterName", selectedFilterName)
                            manager.sendEvent("categories_search_filter_selected", builder.build(), false)
                            frag.showSelectedFilter(filterModel)
                        }
                    }
                }
            }
            7 -> {
                val frag = owner as ShareListFragment
                val client = extra as ShareListFragment.Client
                if (UtilsCommon.isDead(frag)) return
                // Kind 7 does nothing with the clicked holder. It only passes false, false to the
                // client's loading state.
                client.setShareLoading(false, false)
            }
            8 -> {
                val frag = owner as TagSearchFragment
                val context = extra as Context
                if (UtilsCommon.isDead(frag)) return
                val adapterPosition = holder.adapterPosition
                if (adapterPosition == -1) return
                val items = frag.mTagSearchListAdapter.tags
                val tag =
                    if (Utils.isValidIndex(adapterPosition, items)) items[adapterPosition] else null
                if (tag != null) {
                    AnalyticsEvent.logTagSearchDone(
                        context,
                        tag.term,
                        "search",
                        null
                    )
                    val intent = CompositionTagActivity.createIntentWithDefaults(context, tag.term, false, null)
                    // The fragment's current tags are copied into the intent so the opened
                    // composition screen receives them along with the selected term.
                    Tags.put(intent, frag.tags)
                    frag.withExtraTheme(intent)
                    context.startActivity(intent)
                }
            }
            else -> {
                val frag = owner as VideoChooserFragment
                val context = extra as Context
                if (UtilsCommon.isDead(frag)) return
                // The null check guards the non-null assertion used below.
                if (frag.groupAdapter == null) return
                // Unlike the other branches, this one reads bindingAdapterPosition, the position
                // within the adapter that bound this holder, before translating it through the
                // group adapter.
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return
                val info =
                    frag.groupAdapter!!.getPositionInfo(position) ?: return
                val flatPosition = info.localPosition
                if (flatPosition == RecyclerView.NO_POSITION) return
                val adapter = info.adapter
                // An item that cannot be selected gets an error toast instead of being opened.
                if (!adapter.isItemSelectable(flatPosition)) {
                    Utils.showToast(context, R.string.error_io_could_not_open_video, ToastType.ERROR)
                    return
                }
                // Only image-chooser sections open a video. getItem returns a media id, and a null
                // id stops the click. For example, id 42 is appended to the video content URI as
                // its last path segment.
                if (adapter is PhotoChooserImageAdapter) {
                    val id = adapter.getItem(flatPosition) ?: return
                    val selectedUri = ContentUris.withAppendedId(UtilsCommon.getVideoContentUri(), id)
                    frag.openVideo(selectedUri)
                }
            }
        }
    }

    /**
     * Only "key_accepted" is handled, and results under any other key are ignored.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        val activity = owner as BaseActivity
        val onAccepted = extra as Runnable
        if (requestKey == "key_accepted") {
            val manager = AnalyticsWrapper.getManager(activity)
            val builder = EventParams.builder()
            builder.add("dialogName", "terms_and_privacy")
            manager.sendEvent("dialog_accept", builder.build(), false)
            // The accepted flag is stored before onAccepted runs, so anything it starts already
            // sees the privacy terms as accepted.
            MainPreferences.setFlag(activity, "is_launch_privacy_accepted")
            onAccepted.run()
            val tag = LaunchPrivacyFragment.TAG
            val fragmentManager = activity.supportFragmentManager
            val fragment = fragmentManager.findFragmentByTag(tag)
            // The privacy fragment may already be gone, in which case no removal is committed.
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit()
            }
        }
    }

    /**
     * Loading is cleared and the pending URI reset on both the success and the failure path.
     */
    override fun onResult(model: CropNRotateModel?, error: Throwable?) {
        val frag = owner as PhotoChooserCameraPreviewFragment
        if (UtilsCommon.isDead(frag)) return
        val context = frag.requireContext()
        frag.setLoading(false)
        frag.mPendingSelectedUri = null
        if (model != null) {
            val template = frag.mTemplate
            // The cached upload starts before the client is told about the photo. The single model
            // is wrapped in a one-item list with "camera" as its source.
            CacheAndUpload.cacheAndUpload(
                context,
                frag.client.sessionId,
                model.uriPair,
                false,
                false,
                AnalyticsInfo.create(
                    template,
                    AnalyticsEvent.ProcessingType.getProcessingType(context, template)
                ),
                AnalyticsEvent.ProcessingStage.UploadBg_1
            )
            frag.client.onPhotosChosen(Collections.singletonList(model), "camera", null, 0, null, null, null)
        } else {
            // A NoFace error gets an extra analytics event at the Check stage. Every failure,
            // NoFace included, then goes to logAndShowError.
            if (error is NoFace) {
                AnalyticsEvent.logStickersTabProcessFailed(
                    context, "no_face", null,
                    AnalyticsEvent.ProcessingStage.Check, null, null,
                    "start"
                )
            }
            ErrorLocalization.logAndShowError(context, PhotoChooserCameraPreviewFragment.TAG, error)
        }
    }

    /**
     * The result must be an Int or null. A null or non-positive count leaves the banner line
     * unchanged. A count of 3 selects the plural form for 3 and also fills that number into the
     * text.
     */
    override fun onResult(result: Any?) {
        val fragment = owner as ProBannerResultFragment
        val root = extra as View
        val count = result as Int?
        if (count != null && count > 0) {
            root.findViewById<TextView>(R.id.text_line2).text = fragment.resources.getQuantityString(
                R.plurals.banner3_item3, count,
                count
            )
        }
    }

    /**
     * A failed task logs LaunchFail and notifies the optional callback. A successful task records
     * the launch and starts dialog detection, but only when the activity is a FragmentActivity.
     */
    override fun onComplete(task: Task<Void>) {
        val activity = owner as Activity
        val callback =
            extra as RateUsDialogFragment.GoogleReviewStateCallback?
        try {
            if (!task.isSuccessful) {
                val state = RateUsDialogFragment.GoogleReviewState.LaunchFail
                AnalyticsEvent.logPleaseRate(activity, state)
                if (callback != null) {
                    callback.onStateChanged(state)
                }
                Log.i(RateUsDialogFragment.TAG, "launchReviewFlow() return false")
            } else {
                Log.i(RateUsDialogFragment.TAG, "launchReviewFlow() return true")
                RateUsDialogFragment.onReviewFlowLaunched(activity)
                if (activity is FragmentActivity) {
                    RateUsDialogFragment.detectGoogleReviewDialog(
                        activity,
                        callback
                    )
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            AnalyticsUtils.recordCrash(activity, null, ex)
        }
    }
}
