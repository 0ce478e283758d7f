/*
 * Shows up to four frames sampled from a video, lets the user pick an effect for the selected
 * frame, and shows that frame's processing state in a large preview. The view model's LiveData
 * drives the screen: the effects list fills the adapter, the selected index restyles the four
 * thumbnails, and the frames list reloads them. Each observer, like the retry, next-frame and
 * create buttons, ends by calling renderState. renderState reads the selected frame and switches
 * the preview between the original, a blurred original, the result, a spinner and an error
 * message. The view fields are set in onViewCreated, and renderState dereferences fullImage with
 * !!, so renderState must not run before onViewCreated.
 */
package com.norvenia.photolab.sdvideo

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.imageview.ShapeableImageView
import com.informe.barbify.R
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.adapters.SdVideoEffectAdapter
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.controls.ProportionalFrameLayout
import com.norvenia.photolab.controls.tutorial.SdVideoEffectsTutorialLayout
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.events.WebProcessingEvent
import com.norvenia.photolab.fragments.FxSearchFragment
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.glide.BlurTransformation
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.stickers.utils.CustomBounceInterpolator
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.MultiCallback2
import unnamed.SdVideoClickHandler

class SdVideoEffectsFragment : ToolbarFragment() {

    companion object {
        val TAG: String = UtilsCommon.getTag("SdVideoEffectsFragment")
    }

    /**
     * fullImage holds the original frame, and resultImage sits over it; hiding resultImage during
     * a long press reveals the original.
     */
    private var fullImage : ImageView? = null
    private var resultImage : ImageView? = null
    private var progressImage : ImageView? = null

    /**
     * A new adapter is made each time the view is created; renderState pushes the selected effect
     * id and the badged ids into it.
     */
    var effectAdapter : SdVideoEffectAdapter? = null

    private var processingGroup : View? = null
    private var nextFrameButton : View? = null
    private var createButton : View? = null

    private var errorContainer : View? = null
    private var errorText : TextView? = null

    private var needsRefresh = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.sd_video_effects_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        val activity = requireActivity() as SdVideoActivity
        // Without a view model or a video URI the layout stays inflated, but no listeners or
        // observers are attached.
        val model = (getActivity() as? SdVideoActivity)?.getViewModel() ?: return
        val videoUri = model.videoUri ?: return

        // Uses a one-time snapshot of the frames to resubmit each frame that has an effect chosen
        // but no successful result. Null frames and frames without an effect are skipped.
        val currentList = model.framesLive.value
        currentList?.forEach {
            if (it == null || it.effectId == null || it.result is ProcessingResultEvent) return@forEach
            model.effectProcessor.processFrame(it)
        }

        val proportionalContainer = view.findViewById<ProportionalFrameLayout>(R.id.proportionalContainer)
        val size = model.videoSize
        // The container takes the video's width over height, so 1920×1080 gives about 1.78; a
        // missing size falls back to a square.
        proportionalContainer.setRatio(size?.let {
            (it.width.toFloat()) / it.height
        } ?: 1f)

        resultImage = view.findViewById(R.id.resultImage)
        progressImage = view.findViewById(R.id.progressImage)

        processingGroup = view.findViewById(R.id.processingGroup)
        nextFrameButton = view.findViewById(R.id.nextFameBtn)
        createButton = view.findViewById(R.id.createBtn)

        errorContainer = view.findViewById(R.id.errorContainer);
        errorText = view.findViewById(R.id.errorText)

        // Retry resubmits the selected frame only when an effect is chosen and it has not already
        // succeeded, but it always re-renders so the overlays update.
        view.findViewById<View>(R.id.retryBtn).setOnClickListener {
            val frame = model.getSelectedFrame()
            if (frame != null && frame.effectId != null && frame.result !is ProcessingResultEvent) {
                model.effectProcessor.processFrame(frame)
            }
            renderState(model)
        }

        fullImage = view.findViewById(R.id.fullImage)
        // Returns false so the touch still reaches long-click detection; on release or cancel
        // during preview mode, the result is shown again.
        fullImage!!.setOnTouchListener { _, event ->
            // Releasing the finger brings the result back
            if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)
                    && model.isPreviewMode) {
                model.isPreviewMode = false
                resultImage?.visibility = View.VISIBLE
            }
            false
        }

        // Preview mode starts only when the selected frame has a successful result; returning true
        // consumes the long click.
        fullImage!!.setOnLongClickListener {
            // Holding the image shows the original frame
            if (model.getSelectedFrame()?.result is ProcessingResultEvent) {
                model.isPreviewMode = true
                resultImage?.visibility = View.INVISIBLE
            }
            true
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // The view pool comes from the activity, so the recycled item views are reused beyond this
        // fragment's own RecyclerView.
        recyclerView.setRecycledViewPool(activity.recycledViewPool)

        val adapter = SdVideoEffectAdapter(this, MultiCallback2(this, 14, context, model))
        effectAdapter = adapter
        // The RecyclerView gets this group adapter, which wraps the effect adapter.
        val groupAdapter = GroupRecyclerViewAdapter(FxSearchFragment.tag, listOf(adapter))

        val frameData = model.loadEffects()

        // Each emission replaces the adapter's docs, and a null list becomes empty. The group
        // adapter is attached only on the first emission, so the tutorial check below runs at most
        // once per view.
        frameData.observe(viewLifecycleOwner) { docsList: List<CompositionAPI.Doc>? ->
            effectAdapter?.apply {
                docs = docsList ?: listOf()
                notifyCountChanged(-1, -1)
            }
            if (recyclerView.adapter == null) {
                recyclerView.adapter = groupAdapter

                // The tutorial needs no pending render, no effect on the selected frame, and a
                // non-empty effects list.
                if (!model.pendingRender) {
                    if (model.getSelectedFrame()?.effectId == null && !UtilsCommon.isEmpty(docsList)) {
                        // The tutorial is shown only once
                        var shouldShowTutorial = false
                        // The static enabled flag is cleared as it is read, so later views and
                        // emissions never show the tutorial again.
                        if (SdVideoEffectsTutorialLayout.enabled) {
                            SdVideoEffectsTutorialLayout.enabled = false
                            shouldShowTutorial = true
                        }

                        if (shouldShowTutorial) {
                            activity.showTutorial(SdVideoEffectsTutorialLayout(context, docsList!!.size), null)
                        }
                    }
                }
            }
        }

        val message = view.findViewById<TextView>(R.id.message)
        val f1 = view.findViewById<FrameLayout>(R.id.frame1)
        val f2 = view.findViewById<FrameLayout>(R.id.frame2)
        val f3 = view.findViewById<FrameLayout>(R.id.frame3)
        val f4 = view.findViewById<FrameLayout>(R.id.frame4)

        // There are four fixed slots; the frames list is read by index 0 to 3, so it must hold at
        // least four entries, with null for an absent frame.
        val frameViews = arrayOf(
                FrameView(f1), FrameView(f2),
                FrameView(f3), FrameView(f4),
        )

        // Each loader is bound to its slot's thumbnail image and the same video URI.
        val frameLoaders = Array(4) {
            VideoPreviewLoader(frameViews[it].image, videoUri)
        }

        // Finds the slot by identity with the clicked layout and writes its index into the view
        // model; clicks on any other view are ignored.
        val frameClickListener = View.OnClickListener { v ->
            val index = frameViews.indexOfFirst { it.frameLayout === v }
            if (index >= 0) {
                model.frameIndex.value = index
            }
        }
        frameViews.forEach { frame ->
            frame.frameLayout.setOnClickListener(frameClickListener)
        }

        // A null selection draws every slot as unselected with a white badge tint.
        model.frameIndexLive.observe(viewLifecycleOwner) { selected ->
            frameViews.forEachIndexed { index, frameView ->
                frameView.frameLayout.setForeground(
                        ContextCompat.getDrawable(
                                context,
                                when {
                                    selected == null || index != selected -> R.drawable.sd_video_rounded_not_selected
                                    else -> R.drawable.sd_video_rounded_selected

                                }
                        )
                )

                val colorId = when {
                    selected == null || index != selected -> android.R.color.white
                    else -> R.color.sd_video_accent
                }
                // The badge's current drawable is tinted and set again; an empty badge is left
                // alone.
                frameView.readyBadge.apply {
                    val drawable = drawable
                    if (drawable != null) {
                        DrawableCompat.setTint(drawable,
                                ResourcesCompat.getColor(context.resources, colorId, context.theme)
                        )
                        setImageDrawable(drawable)
                    }
                }
            }
            // Both the plural quantity and the shown number are 1-based, so slot index 2 reads as
            // frame 3.
            message.text = context.resources.getQuantityString(R.plurals.sd_video_select_effect_for_frame, selected + 1, selected + 1)
            renderState(model)
        }

        // Hides slots whose frame is null and loads the others' thumbnails at their timestamps.
        // The ready badge shows only for a successful result.
        model.framesLive.observe(viewLifecycleOwner) {
            frameLoaders.forEachIndexed { index, loader ->
                val frame = it[index]
                if (frame == null) {
                    frameViews[index].frameLayout.visibility = View.GONE
                } else {
                    frameViews[index].frameLayout.visibility = View.VISIBLE
                    // Load failures go through frameLoadListener to the view model's error event.
                    loader.load(frame.timestamp, frameLoadListener)
                }

                frameViews[index].readyBadge.visibility = when {
                    frame?.result is ProcessingResultEvent -> View.VISIBLE
                    else -> View.GONE
                }
            }

            renderState(model)
        }

        // Preview mode is cleared before the click is handled so a held long-press state does not
        // carry into the next render.
        nextFrameButton?.setOnClickListener {
            model.isPreviewMode = false
            SdVideoClickHandler(this, context, model, 0).onClick(it)
            renderState(model)
        }

        createButton?.setOnClickListener {
            model.isPreviewMode = false
            SdVideoClickHandler(this, context, model, 1).onClick(it)
            renderState(model)
        }
    }

     /**
      * Looks up a slot's thumbnail and ready badge once so observers don't search the layout again
      * on each update.
      */
     class FrameView(val frameLayout: FrameLayout){
        val image = frameLayout.findViewById<ShapeableImageView>(R.id.image)
        val readyBadge = frameLayout.findViewById<ImageView>(R.id.readyBadge)
    }

    /**
     * Returning true from onLoadFailed tells Glide the failure is handled, so it does not apply
     * its own error drawable. The exception, or a plain Exception when Glide gives none, is posted
     * to the view model. Returning false from onResourceReady lets Glide set the bitmap as usual.
     */
    val frameLoadListener = object : RequestListener<Bitmap> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
            (getActivity() as? SdVideoActivity)?.viewModel?.errorEvent?.postValue(e ?: Exception())
            return true
        }

        override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            return false
        }
    }

    /**
     * Returns early with nothing changed when there is no selected frame or no video URI.
     */
    fun renderState(model: SdVideoViewModel) {
        needsRefresh = false
        val context: Context = requireActivity()
        val currentFrame = model.getSelectedFrame() ?: return
        val requestManager = Glide.with(this)
        val videoUri = model.videoUri ?: return

        // Ready to create the video
        val isReadyToSave = model.isReady()

        // The current frame already has a result
        val canRetrySingle = !isReadyToSave && (currentFrame.result is ProcessingResultEvent)

        // Toggle the create and next frame buttons
        createButton?.setVisibility(if (isReadyToSave) View.VISIBLE else View.GONE)
        // Create shows only when isReady is true, and next-frame only when it is false and the
        // current frame succeeded, so the two are never visible together.
        nextFrameButton?.setVisibility(if (canRetrySingle) View.VISIBLE else View.GONE)

        // Update Adapter UI
        effectAdapter?.apply {
            selectedId = currentFrame.effectId
            // Replacing the set, rather than adding to it, drops badges left from the previously
            // selected frame.
            val ids = currentFrame.readyResults.keys
            badgedIds.clear()
            badgedIds.addAll(ids)
            notifyCountChanged(-1, -1)
        }

        val result = currentFrame.result
        val selectedId = currentFrame.effectId
        val timestamp = currentFrame.timestamp

        // With no effect chosen, the overlays and result are hidden and only the original frame is
        // shown.
        if (selectedId == null) {
            processingGroup?.visibility = View.GONE
            errorContainer?.visibility = View.GONE
            resultImage?.visibility = View.GONE

            VideoPreviewLoader.buildRequest(requestManager, videoUri, timestamp, true).into(fullImage!!)
            return
        }

        val isSuccess = result is ProcessingResultEvent

        // --- FULL IMAGE LOADING ---
        if (isSuccess) {
            // Show Result
            val resultRequest = currentFrame.createResultRequest(context, requestManager)
            resultRequest.into(resultImage!!)

            // Load the original frame underneath
            VideoPreviewLoader.buildRequest(requestManager, videoUri, timestamp, true).into(fullImage!!)

            // Animate Alpha
            resultImage?.let { img ->
                img.visibility = View.VISIBLE
                img.clearAnimation()
                // clearAnimation stops any running animation, then alpha goes to 1 from wherever
                // it is; if it is already 1 there is no visible fade.
                img.animate().alpha(1f).setDuration(200).start()
            }
        } else {
            // Not Success: Hide result, Show blurred full image
            resultImage?.visibility = View.GONE

            // Any frame that has an effect but no successful result, whether pending, processing
            // or failed, gets a blurred original at the preview size.
            VideoPreviewLoader.buildRequest(requestManager, videoUri, timestamp, false)
                .transform(BlurTransformation(BlurTransformation.DEFAULT_RADIUS))
                .override(VideoPreviewLoader.previewSize)
                .into(fullImage!!)
        }

        // --- STATUS OVERLAYS ---

        if (result == null || result is WebProcessingEvent) {
            // Processing Spinner
            errorContainer?.visibility = View.GONE
            processingGroup?.visibility = View.VISIBLE
            VideoPreviewLoader.buildRequest(requestManager, videoUri, timestamp, true).into(progressImage!!)
        } else if (isSuccess) {
            errorContainer?.visibility = View.GONE
            processingGroup?.visibility = View.GONE
        } else if (result is ProcessingErrorEvent) {
            errorContainer?.visibility = View.VISIBLE
            processingGroup?.visibility = View.GONE

            // When the device is offline, the no-connection text is shown instead of the localized
            // processing error.
            errorText?.let { img ->
                img.text = if (UtilsCommon.isOnline(context)) ErrorLocalization.getErrorMessage(context, result.error) else context.getString(R.string.no_connection)
                // Translation is reset to 0 first so each render replays the 16 dp bounce from the
                // same start.
                img.setTranslationY(0f)
                img.animate().translationY(UtilsCommon.dpToPx(16f)).setDuration(500).setInterpolator(CustomBounceInterpolator()).start()
            }
        }
    }
}
