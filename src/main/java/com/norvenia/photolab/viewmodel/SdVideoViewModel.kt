/*
 * Holds the state of a video-effect editor: the chosen video, a four-slot frame array, the
 * selected slot index and the rendered result path, each mirrored into SavedStateHandle. Frames
 * are processed by SdVideoEffectProcessor and assembled by SdVideoRenderer, both of which receive
 * this view model. Whenever frames change, refreshFrames re-notifies observers and cancels any
 * render, since the old output no longer matches. A render starts only when every filled slot has
 * a ProcessingResultEvent and no rendered path exists, either directly or deferred through
 * pendingRender. selectFrame requires that slots be chosen in order and logs each selection.
 */
package com.norvenia.photolab.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.livedata.SingleLiveEvent
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sdvideo.SdFrame
import com.norvenia.photolab.sdvideo.SdVideoConst
import com.norvenia.photolab.sdvideo.SdVideoEffectProcessor
import com.norvenia.photolab.sdvideo.SdVideoTransition
import com.norvenia.photolab.sdvideo.render.SdVideoRenderer
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.utils.UtilsCommon
import java.util.Objects
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SdVideoViewModel(application: Application, val savedState: SavedStateHandle) : AndroidViewModel(application) {

    /**
     * These values are written to and restored from saved state, so the chosen video survives
     * process death. videoId is null when there is no URI.
     */
    var videoUri: Uri? = Utils.parseUriOrNull(savedState.get<String>("video_uri"))
        set(value) { field = value; savedState["video_uri"] = value?.toString() }
    /**
     * Not written to saved state; it is recomputed from the restored URI string, so it stays
     * consistent with videoUri.
     */
    var videoId: String? = videoUri?.let { Utils.getMd5OrNull(it.toString()) }
    var videoSize: Size? = savedState.get<Size>("video_size")
        set(value) { field = value; savedState["video_size"] = value }
    var videoDuration: Long? = savedState.get<Long>("video_duration")
        set(value) { field = value; savedState["video_duration"] = value }

    /**
     * Backed by saved state with a default of 0, which lets getCurrentIndex unwrap the value with
     * !!.
     */
    val frameIndex: MutableLiveData<Int> = savedState.getLiveData(KEY_SELECTED_INDEX, 0)
    val frameIndexLive: MutableLiveData<Int> = frameIndex

    /**
     * Saved as an ArrayList by the observer in init and converted back to an array here; with
     * nothing saved, all four slots start empty.
     */
    val frames = MutableLiveData(savedState.get<List<SdFrame?>>("frames")
        ?.toTypedArray() ?: arrayOfNulls<SdFrame>(4))
    val framesLive: MutableLiveData<Array<SdFrame?>> = frames

    /**
     * Only the path string is saved, so a restored render comes back wrapped by StatedData.of.
     */
    val renderedVideo = MutableLiveData<StatedData<String>?>(savedState.get<String>("rendered_video_path")?.let { StatedData.of(it) })
    val renderedVideoLive: MutableLiveData<StatedData<String>?> = renderedVideo

    val effectProcessor = SdVideoEffectProcessor(this)
    val webProcessingCallback = effectProcessor.webProcessingCallback
    val renderer = SdVideoRenderer(this)
    val transition: SdVideoTransition = SdVideoConst.transition

    /**
     * Records a render request made before all frames were ready; refreshFrames honours it once
     * and then clears it.
     */
    var pendingRender = false

    /** True while the user holds the result image to see the original frame under it. */
    var isPreviewMode = false

    val effects = MutableLiveData<List<CompositionAPI.Doc>>()
    val errorEvent = SingleLiveEvent<Throwable>()

    init {
        savedState.keys().toString()
        // The frames and the rendered file go back into saved state on each change.
        frames.observeForever { savedState["frames"] = it?.toCollection(ArrayList()) }
        renderedVideo.observeForever { savedState["rendered_video_path"] = it?.value }
        // After restoration, a current frame that never got a result is reprocessed.
        getCurrentFrame()?.takeIf { it.result == null }?.let(::retryFrame)
        loadEffects()
    }

    /**
     * Cancels every processing job and then empties both processor maps, so no stale job or frame
     * entry survives.
     */
    fun cancelJobs() {
        val jobs = effectProcessor.jobs
        val frames = effectProcessor.frames
        jobs.iterator().run {
            while (hasNext()) {
                next().let {
                    if (it.value.isActive) {
                        val frame = frames[it.key]
                        Objects.toString(frame)
                        Objects.toString(it.key)
                    }
                    it.value.cancel()
                }
            }
        }
        jobs.clear()
        frames.clear()
    }

    fun setVideo(videoUri: Uri, size: Size, duration: Long) {
        this.videoUri = videoUri
        videoId = Utils.getMd5OrNull(videoUri.toString())
        this.videoSize = size
        this.videoDuration = duration
    }

    /**
     * Returns to a fresh state: no video, slot 0 selected, four empty slots, and no running or
     * finished render.
     */
    fun clear() {
        this.videoUri = null
        this.videoId = null
        this.videoSize = null
        this.videoDuration = null
        frameIndex.value = 0
        frames.value = arrayOfNulls(4)
        cancelJobs()
        renderer.job?.isActive
        renderer.job?.cancel()
        renderer.job = null
        renderedVideo.value = null
    }

    /**
     * getOrNull returns null rather than throwing when the index falls outside the array.
     */
    fun getCurrentFrame(): SdFrame? = frames.value?.getOrNull(getCurrentIndex())

    // Empty slots do not block readiness; filled slots need a processed result
    fun isReady(): Boolean = framesLive.value?.all {
        it == null || it.result is ProcessingResultEvent
    } ?: false

    /**
     * Unlike getCurrentFrame, this uses get, so an index beyond the array throws.
     */
    fun getSelectedFrame(): SdFrame? = framesLive.value?.get(frameIndexLive.value!!)

    fun getCurrentIndex(): Int = frameIndex.value!!

    /**
     * Loads only while no value is set; the list is posted from a background dispatcher, and a
     * null settings result becomes an empty list.
     */
    fun loadEffects(): MutableLiveData<List<CompositionAPI.Doc>> = effects.apply {
        value ?: viewModelScope.launch(Dispatchers.Default) {
            effects.postValue((Settings.getSdVideoCombos(getApplication()) as List<CompositionAPI.Doc>?)?.let {
                FeedLoader.joinTemplateModels(getApplication(), HashMap(), it, true)
                it
            } ?: emptyList())
        }
    }

    /**
     * Synchronous variant: it returns the cached list if present, otherwise it does the same
     * settings lookup and join on the calling thread.
     */
    fun getEffects(): List<CompositionAPI.Doc> = effects.value ?: Settings
        .getSdVideoCombos(getApplication()).let { it as List<CompositionAPI.Doc>? }?.let {
        FeedLoader.joinTemplateModels(getApplication(), HashMap(), it, true)
        it
    } ?: emptyList()

    /**
     * Re-posting the same array lets observers see in-place changes to SdFrame objects; any render
     * is dropped because its input changed.
     */
    fun refreshFrames() {
        frames.postValue(frames.value)
        cancelRender()
        if (pendingRender && isReady()) {
            renderVideo()
            pendingRender = false
        }
    }

    fun cancelRender() {
        renderer.job?.isActive
        renderer.job?.cancel()
        renderer.job = null
        if (renderedVideo.value != null) renderedVideo.postValue(null)
    }

    /**
     * A frame without an effectId is left untouched; clearing its result makes isReady false until
     * processing completes.
     */
    fun retryFrame(frame: SdFrame) {
        frame.effectId ?: return
        frame.result = null
        refreshFrames()
        effectProcessor.processFrame(frame)
    }

    /**
     * Skips the render if a rendered path already exists, so a render only follows cancelRender or
     * clear.
     */
    fun renderVideo() {
        if (isReady() && renderedVideo.value?.value == null) {
            renderer.render(transition)
        }
    }

    companion object {
        init {
            UtilsCommon.getTag("SdVideoViewModel")
        }

        private const val KEY_SELECTED_INDEX = "current_frame_index"

        var frameCountDefault = 2
        var randomSeed = Random.nextInt(100)

        /**
         * Guards before switching: the same index only re-emits when repeat is set; template mode
         * needs the target slot filled; and slot n needs slot n-1 filled. For example, with [A,
         * null, null, null], target 1 passes in frame-chooser mode and target 2 returns early.
         */
        @JvmStatic
        fun selectFrame(
            videoViewModel: SdVideoViewModel,
            targetIndex: Int,
            isUser: Boolean = false,
            repeat: Boolean = false,
            frameChooser: Boolean = true
        ) {
            val context = videoViewModel.getApplication<Application>()
            val curIndex = videoViewModel.getCurrentIndex()
            val frameIndex = videoViewModel.frameIndex

            if (curIndex == targetIndex) {
                if (repeat)
                    frameIndex.value = videoViewModel.getCurrentIndex()
                return
            }
            val frames = videoViewModel.frames.value
            if (!frameChooser) {
                if (frames?.get(targetIndex) == null) return
            }
            if (targetIndex > 0) {
                if (frames?.get(targetIndex - 1) == null) return
            }

            // The slot is reported 1-based, so targetIndex 0 is sent as frame_slot 1.
            AnalyticsWrapper.getManager(context).sendEvent(
                "sdv_slot_select", EventParams.newBuilder()
                    .putInt(AnalyticsDeviceInfo.getVideoChooserId(context),
                        "video_chooser_cnt")
                    .putInt(targetIndex + 1, "frame_slot")
                    .putString("screen_name", if (frameChooser)
                        "frame_chooser"
                    else "template_chooser")
                    .putString("intent_type",
                        if (isUser) "user" else "auto")
                    .putString("video_local_id",
                        videoViewModel.videoId)
                    .build(), false)

            frameIndex.value = targetIndex
            // In template mode, selecting a frame that has no result starts its processing again.
            if (!frameChooser) {
                videoViewModel.getCurrentFrame()?.takeIf { it.result == null }
                    ?.let(videoViewModel::retryFrame)
            }
        }
    }
}
