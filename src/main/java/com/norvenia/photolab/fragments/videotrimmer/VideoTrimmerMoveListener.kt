/*
 * Forwards trim handle moves to the fragment. It re-clips the player to the new range and then
 * seeks to the moved absolute position.
 */
package com.norvenia.photolab.fragments.videotrimmer

class VideoTrimmerMoveListener(private val fragment: VideoTrimmerFragment) :
    VideoTrimmerView.OnMoveListener {
    override fun onTrimPositionMoved(position: Long) {
        VideoTrimmerFragment.logTag

        fragment.applyTrimClip()
        fragment.seekToPosition(position)
    }
}
