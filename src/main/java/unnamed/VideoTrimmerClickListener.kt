/*
 * Handles two buttons on the video trimmer screen. Mode 0 sends the chosen trim range back to the
 * parent as a fragment result and then leaves the screen. Any other mode toggles playback of the
 * fragment's player. The result travels under the request key video_trimmed, so the parent
 * fragment manager needs a listener registered for that key.
 */
package unnamed

import android.os.Bundle
import android.view.View

import androidx.fragment.app.setFragmentResult

import com.norvenia.photolab.fragments.videotrimmer.VideoTrimmerFragment

class VideoTrimmerClickListener(
    val fragment: VideoTrimmerFragment,
    val mode: Int
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (mode) {
                0 -> {

                    val start = fragment.videoTrimmerView.getTrimStartInMillis()
                    val end = fragment.videoTrimmerView.getTrimEndInMillis()

                    val bundle = Bundle().apply {
                        putString("video_uri", fragment.videoUri.toString())
                        // The trim bounds are milliseconds narrowed to Int by toInt, so values
                        // above Int.MAX_VALUE (about 24.8 days) would wrap around.
                        putInt("trim_from", start.toInt())
                        putInt("trim_to", end.toInt())
                        // Width and height are copied from the fragment's own arguments and fall
                        // back to 0 when absent; requireArguments throws if no arguments were set.
                        putInt("video_width", fragment.requireArguments().getInt("video_width", 0))
                        putInt("video_height", fragment.requireArguments().getInt("video_height", 0))
                    }



                    fragment.setFragmentResult("video_trimmed", bundle)

                    fragment.parentFragmentManager.popBackStack()
                }
                else -> {
                    val player = fragment.videoPlayerManager.player

                    if (player != null) {
                        if (player.playWhenReady) {
                            player.playWhenReady = false
                        } else {
                            val duration = player.duration
                            val currentPosition = player.currentPosition

                            // A paused player at the clip end restarts from the trim start. For
                            // example, with duration 5000 and position 4999 it seeks to the trim
                            // start before playing.
                            if (currentPosition >= duration - 1) {
                                fragment.seekToPosition(fragment.videoTrimmerView.getTrimStartInMillis())
                                player.playWhenReady = true
                            } else {
                                player.playWhenReady = true
                            }
                        }
                    }

                    // prepare is called after every toggle, pauses included, and is skipped when
                    // there is no player.
                    fragment.videoPlayerManager.player?.prepare()
                }
            }

        }
   }
