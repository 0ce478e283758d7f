/*
 * Drives a frame preview above the player's time bar. Starting a scrub pauses playback and hides
 * the preview, each move seeks, and releasing the bar shows the preview at the new position.
 * Outside scrubbing, the preview shows when playback pauses and hides when it plays. Visibility is
 * shared with the delegate through isSeeking, which is the only guard against repeated show or
 * hide.
 */
package com.norvenia.photolab.sdvideo

import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener

internal class PlayerPreviewController(
    private val playerView: PlayerView,
    private val delegate: SdVideoTimelinePreviewDelegate
) : SimplePlayerEventsListener(), TimeBar.OnScrubListener {

    /**
     * Set once the current play state has gone through onPlayingChanged. It stays false while the
     * player is null, so a later setPaused tries again.
     */
    private var synced = false
    private var scrubbing = false

    override fun setPaused(paused: Boolean) {
        if (!synced) {
            playerView.player?.run {
                onPlayingChanged(isPlaying)
                synced = true
            }
        }
    }

    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        // Set before pausing so that the resulting onPlayingChanged(false) keeps the preview
        // hidden during the drag.
        scrubbing = true

        playerView.player?.run {
            if (isPlaying) {
                pause()
            }
        }
        updatePreview(false)
    }

    override fun onPlayingChanged(isPlaying: Boolean) {
        updatePreview(!isPlaying && !scrubbing)
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) {
        playerView.player?.seekTo(position)
    }

    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        scrubbing = false
        updatePreview(true)
    }

    fun updatePreview(show: Boolean) {
        if (show) {
            playerView.player?.run {
                val currentPosition = currentPosition.toInt()
                val duration = duration.toInt()

                delegate.loader.load(
                    currentPosition.toLong(),
                    delegate.frameLoadListener
                )

                delegate.onPreviewReady()

                delegate.previewLayout.apply {
                    // A zero duration puts the preview at x 0 and avoids dividing by it.
                    x = (if (duration == 0) {
                        0
                    } else {
                        val parent = parent as ViewGroup
                        val lp = layoutParams as ViewGroup.MarginLayoutParams
                        val minLeft = left
                        val maxRight = parent.width - parent.paddingRight - lp.rightMargin
                        val timeBar = delegate.timeBar as View
                        val barLeft = timeBar.left.toFloat()
                        val barRightEdge = timeBar.right.toFloat()
                        val barPos =
                            barLeft + delegate.previewMargin
                        // This is the track length between the margins. For example, a bar from 0
                        // to 1000 with margin 20 gives barPos 20 and timescale 960, and position
                        // 5000 of 10000 places the preview at 500.
                        val timescale = (barRightEdge - delegate.previewMargin - barPos)
                        var seekLocation =
                            barPos + ((currentPosition / duration.toFloat()) * timescale)
                        val seekRight = seekLocation + width

                        // Keeps the preview inside its parent. Its left edge never goes below its
                        // laid-out left, and its right edge never passes the parent's inner right
                        // minus its right margin.
                        if ((seekLocation < minLeft) || (seekRight > maxRight)) {
                            if (seekLocation < minLeft) {
                                seekLocation = minLeft.toFloat()
                            } else {
                                seekLocation = maxRight - width.toFloat()
                            }
                        }

                        seekLocation.toInt()
                    }).toFloat()
                }

                if (!delegate.isSeeking) {
                    delegate.previewLayout.visibility = View.VISIBLE
                    delegate.isSeeking = true
                }

                delegate.onPreviewReady()
            }
        } else if (delegate.isSeeking) {
            delegate.previewLayout.visibility = View.INVISIBLE
            delegate.isSeeking = false
        }
    }
}
