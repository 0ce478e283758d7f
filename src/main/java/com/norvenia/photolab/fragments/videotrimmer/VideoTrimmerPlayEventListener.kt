/*
 * Turns player events into fragment updates. When playback starts, it schedules position refreshes
 * and shows the pause icon. When playback stops, it cancels the pending refresh and shows the play
 * icon. Both ready and stopped events call syncTrimmerWithPlayer, which configures the trimmer
 * view first and applies the clip on a later call.
 */
package com.norvenia.photolab.fragments.videotrimmer

import com.informe.barbify.R
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener

class VideoTrimmerPlayEventListener(private val fragment: VideoTrimmerFragment) :
    SimplePlayerEventsListener() {
    override fun onPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            VideoTrimmerFragment.logTag

            fragment.updateTimeDisplay(true)
        } else {
            // Cancels the positionUpdater post made by updateTimeDisplay(true) so the display
            // stops refreshing.
            fragment.playerView.removeCallbacks(fragment.positionUpdater)
        }

        VideoTrimmerFragment.logTag

        fragment.controlImageView.setImageResource(if (isPlaying) R.drawable.ic_video_trimmer_pause else R.drawable.ic_video_trimmer_play)
    }

    override fun onStopped() {
        VideoTrimmerFragment.logTag

        fragment.updateTimeDisplay(false)

        VideoTrimmerFragment.syncTrimmerWithPlayer(fragment)
    }

    override fun onReadyToPlay() {
        super.onReadyToPlay()

        VideoTrimmerFragment.syncTrimmerWithPlayer(fragment)
    }

    /**
     * Overridden as a no-op, so pause requests arriving here have no effect.
     */
    override fun setPaused(paused: Boolean) {
        // Pause disabled
    }
}
