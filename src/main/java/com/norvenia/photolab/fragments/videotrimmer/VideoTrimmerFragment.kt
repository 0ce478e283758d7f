/*
 * Hosts a video trimming screen that reads a URI and minimum and maximum durations from its
 * arguments, plays the video through a VideoPlayerManager and applies the range chosen in
 * VideoTrimmerView as a ClippingMediaSource. Player events call syncTrimmerWithPlayer, which first
 * hands the video's size and duration to the trimmer view and, on a later event, clips and seeks
 * once until onStop clears the flag. Player positions are relative to the clip start, so the code
 * subtracts trimStartInMillis when seeking and adds it back when displaying.
 */
package com.norvenia.photolab.fragments.videotrimmer

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Lifecycle
import androidx.media3.common.BasePlayer
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.ui.PlayerView
import com.informe.barbify.R
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.video.VideoPlayerManager
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.TaskDispatchRunnable2
import unnamed.VideoTrimmerClickListener
import java.util.Locale

class VideoTrimmerFragment : ToolbarFragment() {

    companion object {
        @JvmField
        val logTag: String = UtilsCommon.getTag("VideoTrimmerFragment")

        /**
         * Runs in two phases keyed on whether the trimmer view has a URI yet. For example, with
         * minDuration 3000 and a 2000 ms video, it returns an empty "video_trimmed" result and
         * pops the fragment instead of showing the trimmer.
         */
        @JvmStatic
        fun syncTrimmerWithPlayer(fragment: VideoTrimmerFragment) {
            val trimmerView = fragment.videoTrimmerView
            if (trimmerView.videoUri == null) {
                val playerManager = fragment.videoPlayerManager
                val player = playerManager.player ?: return
                if (player.duration < fragment.minDuration) {
                    val result = Bundle()
                    fragment.setFragmentResult("video_trimmed", result)
                    fragment.parentFragmentManager.popBackStack()
                } else {
                    trimmerView.setVideoSource(
                        fragment.videoUri,
                        player.duration,
                        player.videoSize.width,
                        player.videoSize.height,
                        fragment.minDuration,
                        fragment.maxDuration
                    )
                }
            } else if (!fragment.initialSeekDone) {
                // The clip is applied before seeking because rebuilding the source resets
                // playback. The flag stops later ready or stopped events from jumping back to the
                // trim start.
                fragment.applyTrimClip()
                fragment.seekToPosition(fragment.videoTrimmerView.trimStartInMillis)
                fragment.initialSeekDone = true
            }
        }

        /**
         * Truncates to whole seconds and adds an hour field only when needed: 3725000 ms gives
         * "01:02:05", and 65000 ms gives "01:05".
         */
        @JvmStatic
        fun formatTime(timeMillis: Long): String {
            val seconds = timeMillis / 1000
            val hours = seconds / 3600
            val minutes = (seconds % 3600) / 60
            val secs = seconds % 60
            return if (hours > 0) {
                String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secs)
            } else {
                String.format(Locale.getDefault(), "%02d:%02d", minutes, secs)
            }
        }
    }

    /**
     * These values are assigned in onViewCreated from the arguments, so reading them earlier
     * throws.
     */
    lateinit var videoUri: Uri
    var minDuration = 0
    var maxDuration = 0

    lateinit var videoPlayerManager: VideoPlayerManager
    lateinit var videoTrimmerView: VideoTrimmerView
    lateinit var playerView: PlayerView
    lateinit var cropImageView: ImageView
    lateinit var controlImageView: ImageView
    lateinit var timePositionTextView: TextView
    lateinit var timeDurationTextView: TextView

    /**
     * Reset in onStop so the clip and seek run again after the screen returns.
     */
    var initialSeekDone = false

    /**
     * One shared instance lets the play listener remove exactly the callback that
     * updateTimeDisplay posted.
     */
    val positionUpdater = TaskDispatchRunnable2(this, 1)

    /**
     * ClippingMediaSource takes microseconds, so a trim of 2000 to 5000 ms becomes 2000000 to
     * 5000000. The flags enable an initial discontinuity, disallow dynamic clipping updates and
     * measure positions from the source start rather than its default position.
     */
    fun applyTrimClip() {
        val mediaSource = videoPlayerManager.mediaSource ?: return
        val clippingMediaSource = ClippingMediaSource(
            mediaSource,
            videoTrimmerView.trimStartInMillis * 1000,
            videoTrimmerView.trimEndInMillis * 1000,
            true,
            false,
            false
        )
        videoPlayerManager.player?.apply {
            setMediaSource(clippingMediaSource)
            prepare()
        }
    }

    /**
     * Takes an absolute position. With trimStart 2000 and position 3500, the player seeks to 1500
     * in the clip and is paused first.
     */
    fun seekToPosition(position: Long) {
        val seekTo = position - videoTrimmerView.trimStartInMillis
        videoPlayerManager.player?.apply {
            setPlayWhenReady(false)
            (this as BasePlayer).seekTo(seekTo)
            updateTimeDisplay(false)
        }
    }

    /**
     * Does nothing without a context or outside STARTED and RESUMED, so no further update is
     * scheduled while the screen is hidden.
     */
    fun updateTimeDisplay(isOnPlay: Boolean) {
        if (context == null) return
        if (lifecycle.currentState != Lifecycle.State.STARTED && lifecycle.currentState != Lifecycle.State.RESUMED) return

        if (isOnPlay) {
            playerView.postDelayed(positionUpdater, 50)
        }

        val player = videoPlayerManager.player ?: return

        // Converts the clip-relative position back to absolute time so it matches the trimmer
        // view's scale.
        val position = player.currentPosition + videoTrimmerView.trimStartInMillis
        timePositionTextView.visibility = View.VISIBLE
        timePositionTextView.text = formatTime(position)
        videoTrimmerView.setCurrentPosition(position)

        // Media3 reports an unknown duration as a negative value, and this check keeps the label
        // hidden in that case.
        val duration = videoPlayerManager.player?.duration ?: 0L
        if (duration >= 0L) {
            timeDurationTextView.visibility = View.VISIBLE
            timeDurationTextView.text = getString(R.string.video_trimmer_time_duration, formatTime(duration))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.video_trimmer_fragment, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireArguments().apply {
            // Throws if "video_uri" is missing or cannot be parsed.
            videoUri = Utils.parseUriOrNull(getString("video_uri"))!!
            minDuration = getInt("min_duration", 0)
            // Int.MAX_VALUE acts as no upper limit when the argument is absent.
            maxDuration = getInt("max_duration", Int.MAX_VALUE)
        }

        videoTrimmerView = view.findViewById(R.id.videoTrimmerView)
        playerView = view.findViewById(R.id.videoView)
        cropImageView = view.findViewById(R.id.cropImageView)
        controlImageView = view.findViewById(R.id.controlImageView)
        timePositionTextView = view.findViewById(R.id.timePositionTextView)
        timeDurationTextView = view.findViewById(R.id.timeDurationTextView)

        // The player is tied to the view lifecycle, and its event listener drives
        // syncTrimmerWithPlayer and the play and pause icon.
        videoPlayerManager = VideoPlayerManager(
            viewLifecycle,
            requireContext(),
            playerView,
            videoUri,
            1f,
            false,
            false,
            false,
            VideoTrimmerPlayEventListener(this)
        )

        videoTrimmerView.setOnMoveListener(VideoTrimmerMoveListener(this))

        // Both image views share one listener class, told apart only by the integer code.
        cropImageView.setOnClickListener(
            VideoTrimmerClickListener(
                this,
                0
            )
        )
        controlImageView.setOnClickListener(
            VideoTrimmerClickListener(
                this,
                1
            )
        )
    }

    /**
     * Pauses playback and shows the play icon, because the screen is no longer visible.
     */
    override fun onStop() {
        videoPlayerManager.player?.setPlayWhenReady(false)
        controlImageView.setImageResource(R.drawable.ic_video_trimmer_play)
        initialSeekDone = false
        super.onStop()
    }
}
