/*
 * Shows the result screen for one video. It starts the render on the activity's view model and
 * cycles frame previews in two ViewSwitchers while rendering runs. Once renderedVideoLive reports
 * OK, it plays the finished file; on ERROR it shows the error, pops back and cancels the render.
 * The download button logs an analytics event and opens the share activity through an
 * ActivityResultContract. The ShareResult that comes back is kept in lastShareResult, saved across
 * recreation and passed into the next share launch, and an "edit_effects" fragment result is
 * posted when any frame failed or has no effect id.
 */
package com.norvenia.photolab.sdvideo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.evernote.android.state.State
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.video.VideoPlayerManager
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class SdVideoResultFragment : ToolbarFragment() {

    /**
     * Resolved from the host activity on each access; it is null when the host is not an
     * SdVideoActivity, and then onViewCreated sets nothing up.
     */
    private val vm: SdVideoViewModel?
        get() = (activity as? SdVideoActivity)?.getViewModel()

    var playerView: PlayerView? = null

    /**
     * Replaced on every renderedVideoLive emission: the old instance is destroyed first, and a new
     * one is created only for an OK state that carries a path.
     */
    private var playerManager: VideoPlayerManager? = null

    private var processingGroup: View? = null

    /**
     * Kept so that later PROCESS emissions do not start a second preview loop, and so that OK and
     * ERROR can stop the running one.
     */
    private var slideshowJob: Job? = null

    /**
     * Share round trip: the input carries the rendered file path, the local video id and the
     * previous ShareResult, and the callback stores whatever result comes back.
     */
    private val shareLauncher = registerForActivityResult(object : ActivityResultContract<ShareInput, ShareResult>() {
        override fun createIntent(context: Context, input: ShareInput): Intent {
            val uri = Uri.fromFile(File(input.videoPath))
            // A new session id is made per launch and goes both into the event and into its own
            // extra, so the two match.
            val sessionId = BaseEvent.generateSessionId()
            // Wraps the rendered file as a VIDEO result event with a random id, an empty step list
            // and 0 as the last argument.
            val event = ProcessingResultEvent(
                sessionId,
                ProcessingResultEvent.Kind.VIDEO,
                uri,
                null,
                UUID.randomUUID().toString(),
                ArrayList<CompositionStep>(0),
                0
            )
            val intent = Intent(requireContext(), SdVideoShareActivity::class.java)
            intent.putExtra("session_id", sessionId)
            intent.putExtra(ProcessingResultEvent.EXTRA, event)
            // Forwards the Uri from the previous share round, or null on the first share.
            intent.putExtra("downloaded_uri", input.shareResult?.downloadedUri)
            intent.putExtra("local_video_id", input.localVideoId)
            withExtraTheme(intent)
            return intent
        }

        // resultCode is ignored, so a cancelled or intent-less return still yields a ShareResult
        // with a null Uri, and that result then overwrites lastShareResult.
        override fun parseResult(resultCode: Int, intent: Intent?): ShareResult {
            return ShareResult(intent?.getParcelableExtra<Uri>("downloaded_uri"))
        }
    }) { result -> lastShareResult = result }

    /**
     * Written to and read from the Bundle by the generated StateSaver.
     */
    @State
    var lastShareResult: ShareResult? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sd_video_result_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        val activity = requireActivity()

        // Without a view model or a video Uri the view stays inert: no render is started and no
        // listeners or observers are attached.
        val viewModel = vm ?: return

        val videoUri = viewModel.videoUri ?: return

        // The render starts before the observers below are attached; LiveData still delivers the
        // latest value to each new observer.
        viewModel.renderVideo()

        playerView = view.findViewById(R.id.videoView)
        processingGroup = view.findViewById(R.id.processingGroup)
        val processingText = view.findViewById<TextView>(R.id.processingText)
        val progressImageSwitcher = view.findViewById<ViewSwitcher>(R.id.progressImageSwitcher)
        val fullImageSwitcher = view.findViewById<ViewSwitcher>(R.id.fullImageSwitcher)

        val downloadBtn = view.findViewById<View>(R.id.downloadBtn)
        val changeVideoBtn = view.findViewById<View>(R.id.changeVideoBtn)

        changeVideoBtn.setOnClickListener {
            // Taps that arrive after the fragment is torn down are ignored.
            if (UtilsCommon.isDead(this)) return@setOnClickListener
            activity.supportFragmentManager.popBackStackImmediate()
        }
        downloadBtn.setOnClickListener {
            if (UtilsCommon.isDead(this)) return@setOnClickListener
            val localVideoId = viewModel.videoId
            val analyticManager = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putInt(AnalyticsDeviceInfo.getVideoChooserCount(context), "video_chooser_cnt")
            builder.putInt(AnalyticsEvent.videoProcessingCount, "video_processing_cnt")
            builder.putString("video_local_id", localVideoId)
            analyticManager.logEvent("sdv_download_button_tap", builder.build(), false)

            // Analytics are logged on every tap, but the share screen opens only once a rendered
            // path exists; before that the tap does nothing more.
            val videoPath = viewModel.renderedVideoLive.value?.value ?: return@setOnClickListener
            shareLauncher.launch(ShareInput(videoPath = videoPath, localVideoId = viewModel.videoId, shareResult = lastShareResult))
        }

        viewModel.renderedVideoLive.observe(getViewLifecycleOwner()) { result ->
            playerManager?.destroy()

            // A null result counts as processing, so the overlay shows before the first render
            // update, while both buttons appear only for OK.
            val isProcessing = result?.state == null || result.state == StatedData.State.PROCESS
            processingGroup?.isVisible = isProcessing
            downloadBtn.isVisible = result?.state == StatedData.State.OK
            changeVideoBtn.isVisible = result?.state == StatedData.State.OK

            when (result?.state) {
                StatedData.State.OK -> {
                    slideshowJob?.cancel()
                    // The path is read from the LiveData's current value rather than from result,
                    // and the player is tied to the fragment's lifecycle.
                    viewModel.renderedVideoLive.value?.value?.let {
                        val videoUri = Uri.fromFile(File(it))
                        playerManager = VideoPlayerManager(
                            lifecycle,
                            context,
                            playerView!!,
                            videoUri,
                            1.0f,
                            null
                        )
                    }
                }

                StatedData.State.ERROR -> {
                    slideshowJob?.cancel()
                    // Order on error: show the message, pop this fragment, then cancel the render
                    // in the view model.
                    ErrorHandler.showError(activity, result.error)
                    activity.supportFragmentManager.popBackStackImmediate()
                    viewModel.cancelRender()
                }

                StatedData.State.PROCESS, null -> {
                    val progress = result?.progress
                    // Progress that is missing or 0 shows the generic title; for example, 42 is
                    // formatted into result_draw_transition_processing.
                    if ((progress ?: 0) != 0) {
                        processingText.text = getString(R.string.result_draw_transition_processing, progress)
                    } else
                        processingText.setText(R.string.processing_title)

                    // Further progress updates only refresh the text and leave the running
                    // slideshow alone.
                    if (slideshowJob?.isActive == true) return@observe

                    val requestManager = Glide.with(context)

                    // The list is fixed when the loop starts, but each frame's result is read
                    // again on every pass.
                    val frames = viewModel.framesLive.value!!.filterNotNull()

                    // Cycles the frame previews while the video is being rendered
                    slideshowJob = getViewLifecycleOwner().lifecycleScope.launch {
                        // Tracks whether the shown frame's result was a ProcessingResultEvent, so
                        // a lone frame can be reloaded when it finishes.
                        var lastFinished: Boolean? = null
                        var currentSwitcher = 0

                        // The first frame loads straight into the currently shown views, so it
                        // appears without a transition.
                        frames[currentSwitcher].let {
                            it.loadPreview(
                                context,
                                requestManager,
                                videoUri,
                                fullImageSwitcher.currentView as ImageView,
                                progressImageSwitcher.currentView as ImageView
                            )
                            lastFinished = it.result is ProcessingResultEvent
                        }

                        while (isActive) {
                            // currentSwitcher only grows and the modulo maps it onto the list;
                            // with 3 frames, indices 1, 2, 3 show frames 1, 2, 0.
                            val frameIndex = currentSwitcher + 1

                            // With one frame there is nothing to rotate, so the loop waits in
                            // frameDuration steps and reloads only when that frame's finished
                            // state flips.
                            if (frames.size == 1) {
                                val curFinished = frames[currentSwitcher % frames.size].result is ProcessingResultEvent
                                if (lastFinished == curFinished) {
                                    delay(frameDuration)
                                    continue
                                } else {
                                    lastFinished = curFinished
                                }
                            }

                            frames[frameIndex % frames.size].let {
                                it.loadPreview(
                                    context,
                                    requestManager,
                                    videoUri,
                                    fullImageSwitcher.nextView as ImageView,
                                    progressImageSwitcher.nextView as ImageView
                                )
                            }

                            // Each cycle loads the next frame into the hidden views, waits 4600
                            // ms, flips both switchers together, then waits 400 ms, so each frame
                            // takes 5000 ms.
                            delay(frameDuration - switchDuration)
                            fullImageSwitcher.showNext()
                            progressImageSwitcher.showNext()
                            currentSwitcher = frameIndex

                            delay(switchDuration)
                        }
                    }
                }
            }
        }

        // Posts an empty "edit_effects" result as soon as any frame has a ProcessingErrorEvent or
        // a null effectId, and posts it again on each later emission that still matches.
        viewModel.framesLive.observe(getViewLifecycleOwner()) { newFrames ->
            val ready = newFrames.any { it != null && (it.result is ProcessingErrorEvent || it.effectId == null) }
            if (!ready) return@observe

            setFragmentResult("edit_effects", Bundle())
        }

    }

    companion object {
        val TAG = UtilsCommon.getTag("SdVideoResultFragment")

        /**
         * Total time per slideshow frame in milliseconds; switchDuration of it is left for the
         * ViewSwitcher flip.
         */
        const val frameDuration = 5000L
        const val switchDuration = 400L

        /** The download tap: logs it, then opens the share screen once the video is rendered. */
        fun onDownloadClick(fragment: SdVideoResultFragment, context: Context, viewModel: SdVideoViewModel) {
            if (UtilsCommon.isDead(fragment)) return
            val builder = EventParams.builder()
            builder.putInt(AnalyticsDeviceInfo.getVideoChooserCount(context), "video_chooser_cnt")
            builder.putInt(AnalyticsEvent.videoProcessingCount, "video_processing_cnt")
            builder.putString("video_local_id", viewModel.videoId)
            AnalyticsWrapper.getAnalyticManager(context).logEvent("sdv_download_button_tap", builder.build(), false)
            val videoPath = viewModel.renderedVideoLive.value?.value ?: return
            // Goes through the fragment's own launcher, so the returned result still lands in
            // fragment.lastShareResult.
            fragment.shareLauncher.launch(ShareInput(videoPath = videoPath, localVideoId = viewModel.videoId, shareResult = fragment.lastShareResult))
        }
    }

    class ShareInput(val videoPath: String, val localVideoId: String?, val shareResult: ShareResult?) : Parcelable {
        override fun describeContents() = 0

        /**
         * Layout: path, id, a 0/1 presence flag, then the ShareResult fields inline;
         * createFromParcel reads them in the same order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(videoPath)
            parcel.writeString(localVideoId)
            parcel.writeInt(if (shareResult == null) 0 else 1)
            shareResult?.writeToParcel(parcel, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ShareInput> = object : Parcelable.Creator<ShareInput> {
                // The !! holds for parcels written by writeToParcel, because videoPath is non-null
                // there.
                override fun createFromParcel(parcel: Parcel) = ShareInput(
                    videoPath = parcel.readString()!!,
                    localVideoId = parcel.readString(),
                    shareResult = if (parcel.readInt() == 0) null else ShareResult.CREATOR.createFromParcel(parcel)
                )

                override fun newArray(size: Int) = arrayOfNulls<ShareInput>(size)
            }
        }
    }

    class ShareResult(val downloadedUri: Uri?) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Written as a nullable Parcelable, so a null Uri round-trips as null.
            parcel.writeParcelable(downloadedUri, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ShareResult> = object : Parcelable.Creator<ShareResult> {
                // readParcelable uses the given class loader to find the creator of the stored
                // Uri.
                override fun createFromParcel(parcel: Parcel) = ShareResult(parcel.readParcelable(ShareResult::class.java.classLoader))

                override fun newArray(size: Int) = arrayOfNulls<ShareResult>(size)
            }
        }
    }
}
