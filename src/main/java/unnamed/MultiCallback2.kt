/*
 * Routes several unrelated callbacks through one class: the constructor captures three untyped
 * values and a `kind` code, and each callback casts those values to the types its branch expects.
 * The cast therefore has to match what the creator passed for that `kind`, or it throws
 * `ClassCastException`. Item clicks drive the doll layout, style and variant pickers, the video
 * frame-effect picker and the keyboard card pager. These branches read and write shared view-model
 * state whose observers then refresh the screens. Camera rotation updates, interstitial closing
 * and background results use the captured values too. Only `onItemClick` and `onResult` look at
 * `kind`.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.TextView
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.processing.SettableSurface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.color.MaterialColors
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.web_banner.WebBannerActivity
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.doll.DollActivity
import com.norvenia.photolab.doll.DollLayoutListFragment
import com.norvenia.photolab.doll.DollProcessor
import com.norvenia.photolab.doll.DollResourcesState
import com.norvenia.photolab.doll.DollStyleListFragment
import com.norvenia.photolab.doll.DollStyleResources
import com.norvenia.photolab.doll.DollStyleVariantsFragment
import com.norvenia.photolab.doll.DollViewModel
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.events.WebProcessingEvent
import com.norvenia.photolab.fragments.result_progress.ResultProgressFragment
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.sdkeyboard.adapters.CardPackAdapter
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.photolab.sdkeyboard.fragments.KbdLockedFragment
import com.norvenia.photolab.sdvideo.SdFrame
import com.norvenia.photolab.sdvideo.SdVideoEffectsFragment
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.stickers.utils.UtilsCommon
import kotlin.jvm.internal.Ref

/**
 * Shared callback implementation: [kind] selects the behaviour of callbacks with several variants,
 * and the captured [first], [second] and [third] values are cast per callback.
 */
class MultiCallback2(
    val first: Any?,
    val kind: Int,
    val second: Any?,
    val third: Any?
) : SurfaceRequest.TransformationInfoListener,
    OnItemClickListener,
    InterstitialAd.Callback,
    KtUtils.OnPostExecute<Any?> {

    /**
     * Dispatches on `kind`: 9 is a layout list, 10 a style list, 11 a variant chooser, 14 a video
     * effect list, and any other value a keyboard card pager. Each branch first returns if its
     * fragment or activity is finishing. It also returns if the holder has no adapter position,
     * which happens while an item is being removed or rebound, so clicks that arrive late are
     * dropped.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onItemClick(holder: RecyclerView.ViewHolder, view: View) {
        when (kind) {
            9 -> {
                val fragment = first as DollLayoutListFragment
                val context: Context = second as DollActivity
                val model = third as DollViewModel
                if (UtilsCommon.isFragmentFinished(fragment)) {
                    return
                }
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                // The list is a merged adapter, so the global position is mapped to a sub-adapter
                // and a local index. Clicks on items that belong to any other section
                // (`info.adapter` is not the layout adapter) are ignored.
                val info = fragment.recyclerAdapter.getPositionInfo(position)
                if (info == null) {
                    return
                }
                val layoutAdapter = fragment.layoutAdapter
                if (info.adapter !== layoutAdapter) {
                    return
                }
                val item = layoutAdapter.getItem(info.localPosition)
                if (item == null) {
                    return
                }
                // Free users tapping a pro layout get the upsell banner and the selection is left
                // unchanged. Re-tapping the layout that is already current does nothing, because
                // of the identity check on the next branch.
                if (Utils.isFreeVersion(context) && item.isPro()) {
                    context.startActivity(
                        WebBannerActivity.createIntent(
                            context,
                            Banner("pro_layout", context),
                            null,
                            true
                        )
                    )
                } else if (model.currentLayout !== item) {
                    // The analytics event is sent before `selectLayout`, so it reports the style
                    // and variant that are active at the moment the layout is chosen.
                    val resultComboId = item.resultComboId
                    val comboId = model.currentStyle.getAnalyticPreviewComboId()
                    val variantComboId = model.selectedVariant.resultComboId
                    AnalyticsEvent.dollLayoutSelected(
                        model.appContext,
                        resultComboId,
                        comboId,
                        variantComboId
                    )
                    model.selectLayout(item)
                }
            }

            // Style list click. A tap on a new style selects it. A second tap on the already
            // current style opens the variant chooser, but only if the style has at least two
            // variants and layout resources are already loaded.
            10 -> {
                val fragment = first as DollStyleListFragment
                val activity = second as DollActivity
                val doll = third as DollViewModel
                if (UtilsCommon.isFragmentFinished(fragment)) {
                    return
                }
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                val info = fragment.groupAdapter.getPositionInfo(position)
                if (info == null) {
                    return
                }
                val adapter = fragment.styleAdapter
                if (info.adapter !== adapter) {
                    return
                }
                val localPosition = info.localPosition
                var styleResources: DollStyleResources? = null
                // Entries that are not selectable, or a missing style list, leave `styleResources`
                // null and the click is ignored.
                if (adapter.isItemSelectable(localPosition)) {
                    val resources = adapter.styles
                    if (resources != null) {
                        styleResources = resources.get(localPosition)
                    }
                }
                if (styleResources == null) {
                    return
                }
                val isFree = Utils.isFreeVersion(activity)
                val style = styleResources.style
                if (isFree && style.isPro()) {
                    activity.startActivity(
                        WebBannerActivity.createIntent(
                            activity,
                            Banner("pro_style", activity),
                            null,
                            true
                        )
                    )
                    return
                }
                val currentStyle = doll.currentStyle
                val appContext = doll.appContext
                var showVariants = false
                if (currentStyle === style) {
                    // The `!!` throws if a current style has no variant list, so every style
                    // reaching this point is expected to carry one.
                    if (style.variants!!.size >= 2) {
                        val layoutResources = doll.layoutResources
                        if (layoutResources.getValue() != null &&
                            (layoutResources.getValue() as DollResourcesState).data != null
                        ) {
                            val variantResources = doll.variantResources
                            val styleResultCache = doll.styleResultCache
                            // Variant previews are built from whatever is cached, so the chooser
                            // can show at once. Any previews still missing are then loaded in the
                            // background.
                            variantResources.setValue(
                                DollResourcesState.ok(
                                    DollProcessor.buildVariantResources(
                                        style,
                                        styleResultCache
                                    )
                                )
                            )
                            if (!UtilsCommon.isNullOrEmpty(
                                    DollProcessor.getMissingPreviewComboIds(
                                        style,
                                        styleResultCache
                                    )
                                )
                            ) {
                                // Any running load is cancelled before the new thread is stored in
                                // `loadThread` and started, so the view model keeps a handle only
                                // to the newest load.
                                val task = TaskRunnable(14, doll, style)
                                doll.cancelLoad()
                                val thread = Thread(task, "VM-DollViewModl")
                                doll.loadThread = thread
                                thread.start()
                            }
                            showVariants = true
                        }
                    }
                } else {
                    // The variant last picked for this style is restored from `selectedVariantMap`
                    // by style id. The style's first layout then becomes current, and
                    // `layouts!!.get(0)` throws if the list is null or empty.
                    doll.selectedStyle.setValue(style)
                    doll.selectedVariant = style.getVariant(
                        doll.selectedVariantMap.get(style.id)
                    )
                    val layout = style.layouts!!.get(0)
                    AnalyticsEvent.dollLayoutSelected(
                        appContext,
                        layout.resultComboId,
                        doll.currentStyle
                            .getAnalyticPreviewComboId(),
                        doll.selectedVariant.resultComboId
                    )
                    doll.selectLayout(layout)
                }
                // The style-selected event is sent only when the chooser is not opened; the
                // chooser path sends its own event below. The reported position is one-based, so
                // the first row is sent as 1.
                if (!showVariants) {
                    AnalyticsEvent.dollStyleSelected(
                        activity,
                        doll.tabId,
                        style.getAnalyticPreviewComboId(),
                        styleResources.variant.resultComboId,
                        position + 1
                    )
                    return
                }

                // The ids of all variants are joined with commas, for example "101,102,103", and
                // the list is split by `putChunkedParams` under the "compositions" key.
                val ids = ArrayList<Int>(doll.styles.size)
                for (variant in style.variants!!) {
                    ids.add(variant.resultComboId)
                }
                val comboId = style.getAnalyticPreviewComboId()
                val builder = EventParams.newBuilder()
                builder.putInt(comboId, "composition_id")
                val manager = AnalyticsWrapper.getManager(appContext)
                AnalyticsEvent.putChunkedParams(
                    builder,
                    "compositions",
                    6,
                    TextUtils.join(",", ids)
                )
                manager.sendEvent(
                    "doll_style_variant_chooser_shown",
                    builder
                        .eventParams,
                    false
                )

                val dialogTag: String = DollStyleVariantsFragment.TAG
                if (UtilsCommon.isActivityFinished(activity)) {
                    return
                }
                // Any chooser already shown under the same tag is removed first, so a quick double
                // tap does not stack two dialogs. The removal and the new dialog both go through
                // state-loss-tolerant commits.
                val fragmentManager = activity.supportFragmentManager
                val f = fragmentManager.findFragmentByTag(dialogTag)
                if (f != null) {
                    val ft = fragmentManager.beginTransaction()
                    ft.remove(f)
                    ft.commitAllowingStateLoss()
                }
                val bundle = Bundle()
                val fragment22 = DollStyleVariantsFragment()
                fragment22.arguments = bundle
                Utils.showDialogFragment(fragmentManager, fragment22, dialogTag)
            }

            // Variant chooser click: records the variant for the current style, swaps that style's
            // preview in the style list, reselects the current layout and closes the dialog.
            11 -> {
                val fragment = first as DollStyleVariantsFragment
                val context: Context = second as DollActivity
                val doll = third as DollViewModel
                if (UtilsCommon.isFragmentFinished(fragment)) {
                    return
                }
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                val info = fragment.groupAdapter.getPositionInfo(position)
                if (info == null) {
                    return
                }
                val adapter = fragment.variantAdapter
                if (info.adapter !== adapter) {
                    return
                }
                val lp = info.localPosition
                var styleResources: DollStyleResources? = null
                if (adapter.isItemSelectable(lp)) {
                    val resources = adapter.resources
                    if (resources != null) {
                        styleResources = resources.get(lp)
                    }
                }
                // Entries whose resources have no `event` are treated as not ready and the click
                // is ignored.
                if (styleResources == null || styleResources.event == null) {
                    return
                }
                val variant = styleResources.variant
                val resultComboId = variant.resultComboId
                val manager = AnalyticsWrapper.getManager(context)
                val builder = EventParams.newBuilder()
                builder.putInt(resultComboId, "composition_id")
                // This event is sent before the pro check, so taps on locked variants are counted
                // too.
                manager.sendEvent(
                    "doll_style_variant_selected",
                    builder
                        .eventParams,
                    false
                )
                if (Utils.isFreeVersion(context) && variant.isPro()) {
                    context.startActivity(
                        WebBannerActivity.createIntent(
                            context,
                            Banner("pro_variant", context),
                            null,
                            true
                        )
                    )
                    return
                }
                // Selecting the variant that is already selected skips straight to dismissing the
                // dialog.
                if (doll.selectedVariant !== variant) {
                    val styleId = doll.currentStyle.id
                    doll.selectedVariantMap.put(styleId, variant.id)
                    val styleResourcesLD = doll.styleResources
                    val styleResources22 = styleResourcesLD.getValue()
                    val variantResources22 = doll.variantResources.getValue()
                    if (styleResources22 != null) {
                        val styleResources33 =
                            styleResources22.data
                        if (!UtilsCommon.isNullOrEmpty(styleResources33) && variantResources22 != null) {
                            val variantList =
                                variantResources22.data
                            if (!UtilsCommon.isNullOrEmpty(variantList)) {
                                // Finds the variant-list entry with the same variant id; if none
                                // is found, the style list is left as it is.
                                val selectedVariantResources = variantList!!.iterator()
                                var r: DollStyleResources? = null
                                while (selectedVariantResources.hasNext()) {
                                    val r22 = selectedVariantResources.next()
                                    if (r22.variant.id == variant.id) {
                                        r = r22
                                        break
                                    }
                                }
                                if (r != null) {
                                    // Builds a new list rather than editing the old one, replacing
                                    // only the entry of the current style. For example, with
                                    // styles [A, B, C], B current and variant v2 chosen, the
                                    // result is [A, B(v2), C]. Setting a new state object lets
                                    // observers redraw the style row with the variant's preview.
                                    val newResources: MutableList<DollStyleResources> =
                                        ArrayList(styleResources33!!.size)
                                    for (i in styleResources33) {
                                        if (i.style.id == styleId) {
                                            newResources.add(r)
                                        } else {
                                            newResources.add(i)
                                        }
                                    }
                                    styleResourcesLD.setValue(
                                        DollResourcesState.ok(newResources)
                                    )
                                }
                            }
                        }
                    }
                    // `selectedVariant` is set before `selectLayout` is called again with the
                    // unchanged layout, so that call runs with the new variant.
                    doll.selectedVariant = variant
                    doll.selectLayout(doll.currentLayout)
                }
                fragment.dismissAllowingStateLoss()
            }

            // Video effect click: assigns the tapped template to the current frame, then starts,
            // keeps or cancels that frame's processing.
            14 -> {
                val fragment = first as SdVideoEffectsFragment
                val context = second as Context
                val model = third as SdVideoViewModel
                if (UtilsCommon.isFragmentFinished(fragment) || fragment
                        .isRemoving || fragment.isDetached
                ) {
                    return
                }
                // `bindingAdapterPosition` is the index inside this adapter, and it is used both
                // to fetch the item and as the one-based `template_pos`.
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                val item = fragment.effectAdapter!!
                    .getItem(position)
                if (item == null) {
                    return
                }
                val templateId = item.id
                val frameIdx = model.getCurrentIndex()
                val videoId = model.videoId
                val manager = AnalyticsWrapper.getManager(
                    context
                )
                val builder = EventParams.newBuilder()
                builder.putInt(AnalyticsDeviceInfo.getVideoChooserCount(context), "video_chooser_cnt")
                builder.putInt(
                    AnalyticsEvent.videoProcessingCount,
                    "video_processing_cnt"
                )
                // Frame slot and template position are one-based in analytics. For example, index
                // 0 and position 2 are sent as 1 and 3.
                val frameNumber: Int = frameIdx + 1
                builder.putInt(frameNumber, "frame_slot")
                builder.putLong(templateId, "template_id")
                val templatePos: Int = position + 1
                builder.putInt(templatePos, "template_pos")
                builder.putString("video_local_id", videoId)
                manager.sendEvent(
                    "sdv_frame_template_select",
                    builder
                        .eventParams,
                    false
                )
                val effectId: Long? = templateId
                val framesLD = model.frames
                val frameArray =
                    framesLD
                        .getValue() as Array<SdFrame>?
                if (frameArray == null) {
                    return
                }
                // An index outside the frame array gives null and the click is dropped instead of
                // throwing.
                val frameData = frameArray.getOrNull(model.getCurrentIndex())
                if (frameData == null) {
                    return
                }
                // When the effect changes, the frame takes any result already cached for that
                // effect in `readyResults`, or null if the effect has not been rendered yet.
                if (frameData.effectId != effectId) {
                    frameData.effectId = effectId
                    frameData.result = frameData.readyResults[effectId]
                }
                // Writes the same array back so observers are notified of the frame changed in
                // place.
                framesLD.setValue(framesLD.getValue())
                model.cancelRender()
                val processor = model.effectProcessor
                val result = frameData.result
                // An effect with no finished or web result is processed, unless a job for this
                // frame is still active. A null effect or an already finished result cancels any
                // processing for the frame. A `WebProcessingEvent` result is left alone.
                if (effectId != null && result !is ProcessingResultEvent) {
                    if (result !is WebProcessingEvent) {
                        var isRenderingInProgress = false
                        // Frames are keyed by a `Double` in the processor. The key is found by
                        // searching for this frame object and is then used to look up its job.
                        val element = processor.frames.entries.firstOrNull { it.value == frameData }
                        if (element != null) {
                            val frameKey: Double? = element.key
                            if (frameKey != null) {
                                val job = processor.jobs[frameKey]
                                if (job != null && job.isActive) {
                                    isRenderingInProgress = true
                                }
                            }
                        }
                        if (!isRenderingInProgress) {
                            processor.processFrame(frameData)
                        }
                    }
                } else {
                    processor.cancelFrame(frameData)
                }
                // Clearing the effect also clears the frame's result and refreshes frames, so the
                // frame goes back to its unprocessed state.
                if (effectId == null) {
                    frameData.result = null
                    model.refreshFrames()
                }
            }

            else -> {
                // The adapter reference is held in a mutable `Ref`, so this listener sees an
                // adapter assigned after it was created. It may still be null when a click
                // arrives.
                val activity = first as SdKeyboardActivity
                val pager = second as ViewPager2
                val cardAdapterRef = third as Ref.ObjectRef<CardPackAdapter?>
                if (UtilsCommon.isActivityFinished(activity)) {
                    return
                }
                val position = holder.bindingAdapterPosition
                // Tapping a card that is not the current page only scrolls the pager to it and
                // consumes the click. Button actions run only on the visible card.
                if (position != RecyclerView.NO_POSITION && position != pager.currentItem) {
                    pager.currentItem = position
                    return
                }
                when (view.id) {
                    R.id.card_sub_title_why_not_avialable -> {
                        val cardAdapter = cardAdapterRef.element
                        // The pack is read from the adapter's current list at the pager's page. A
                        // missing adapter or an index out of range gives null, and only the
                        // analytics event is sent.
                        val filledPack: FilledPack? = if (cardAdapter != null) {
                            cardAdapter.currentList.getOrNull(pager.currentItem)
                        } else {
                            null
                        }
                        AnalyticsEvent.sdKeyboardAction(activity, "why_locked", null)
                        if (filledPack != null) {
                            val pack = filledPack.pack
                            if (pack != null) {
                                val lockedTag = KbdLockedFragment.TAG
                                if (UtilsCommon.isActivityFinished(activity)) {
                                    return
                                }
                                val fragmentManager = activity.supportFragmentManager
                                // If the locked screen is already shown, the top back-stack entry
                                // is popped at once, so the new screen replaces it instead of
                                // stacking.
                                if (fragmentManager.findFragmentByTag(lockedTag) != null) {
                                    fragmentManager.popBackStackImmediate()
                                }
                                val lockedFragment: Fragment = KbdLockedFragment()
                                val bundle = Bundle()
                                bundle.putInt(KbdLockedFragment.PACK_ID_ARG, pack.id)
                                lockedFragment.arguments = bundle
                                val transaction = fragmentManager.beginTransaction()
                                // The locked screen is placed in the overlay container and added
                                // to the back stack under its tag, so Back closes it.
                                transaction.replace(R.id.overlayContentFrame, lockedFragment, lockedTag)
                                transaction.addToBackStack(lockedTag)
                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                transaction.commitAllowingStateLoss()
                            }
                        }
                    }

                    // Each share button passes an app package name to `shareToApp`; the "more"
                    // button passes null instead.
                    R.id.fb -> activity.shareToApp("com.facebook.orca")
                    R.id.ig -> activity.shareToApp("com.instagram.android")
                    R.id.more -> activity.shareToApp(null)
                    R.id.tg -> activity.shareToApp("org.telegram.messenger")
                    R.id.unlockBtn -> activity.onUnlockClick()
                    R.id.wa -> activity.shareToApp("com.whatsapp")
                    R.id.web_error_retry -> activity.getViewModel().preloadPacksBuffer()
                    else -> {}
                }
            }
        }
    }

    /**
     * Works out the rotation of the camera frame relative to this output, inverts it when the
     * input is mirrored, and folds it into 0 to 359. For example, 0 minus 90 gives -90, and (-90 %
     * 360 + 360) % 360 gives 270. Likewise 90 minus 270 gives -180, which becomes 180 whether or
     * not it is mirrored.
     */
    override fun onTransformationInfoUpdate(info: SurfaceRequest.TransformationInfo) {
        val output = first as SurfaceOutput
        val inputSurface = second as SettableSurface
        val surface = third as SettableSurface
        val relativeRotation = info.rotationDegrees - output.rotationDegrees
        val rotationDegrees =
            if (inputSurface.mirroring) -relativeRotation else relativeRotation
        val rotationDegreesInt = (rotationDegrees % 360 + 360) % 360
        // Throws unless it is called on the main thread, so the surface's rotation is only read
        // and written there.
        Threads.checkMainThread()
        // Only a changed rotation is stored (the surface's field is private: its setter stores it), so repeated updates with
        // the same rotation do nothing.
        if (surface.rotationDegrees != rotationDegreesInt) {
            surface.setRotationDegrees(rotationDegreesInt)
        }
    }

    /**
     * Runs when an interstitial closes. It hands the captured fragment, ad pair and processing
     * result on to continue toward the result screen, and does not look at `kind`.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClosed() {
        ResultProgressFragment.showPreResultInterstitial(
            first as ResultProgressFragment,
            second as Pair<Ad?, Ad?>,
            third as ProcessingResultEvent
        )
    }

    /**
     * Kind 13 fills the "more effects" text for a loaded category. Any other kind treats the
     * result as a Boolean and opens the captured banner when it is true. A null result for kind 13
     * leaves the views unchanged.
     */
    override fun onResult(result: Any?) {
        when (kind) {
            13 -> {
                val context = first as Context
                val rootView = second as View
                val textView = third as TextView
                val model = result as CategoryModel?
                if (model != null) {
                    val categoryId = model.id.toInt()
                    val title = LocalizedString.getLocalized(context, model.title)
                    // The themed accent color has its alpha dropped by the mask and is written as
                    // six hex digits for the HTML text. For example, 0xFF1A2B3C becomes "#1A2B3C".
                    val color = String.format(
                        "#%06X",
                        MaterialColors.getColor(
                            rootView,
                            R.attr.accentTintAlias
                        ) and 0xffffff
                    )
                    val text =
                        context.getString(R.string.progress_more_effects, color, title)
                    textView.text = CompatibilityHelper.fromHtml(text)
                    // The category row opens the category by its id when tapped. The id is
                    // narrowed with `toInt()`, so it is truncated if it does not fit in an `Int`.
                    rootView.findViewById<View>(R.id.rate_more_category)
                        .setOnClickListener(
                            CategoryDeepLinkClickListener(
                                context,
                                categoryId
                            )
                        )
                }
            }

            else -> {
                val activity = first as BaseActivity
                val context = second as Context
                val banner = third as Banner
                // A null result throws here, because the cast is to a non-null `Boolean`.
                val proceed = result as Boolean
                if (proceed) {
                    activity.startActivity(
                        WebBannerActivity.createIntent(context, banner, null, false)
                    )
                }
            }
        }
    }
}
