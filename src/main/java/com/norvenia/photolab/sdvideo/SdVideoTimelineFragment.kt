/*
 * Shows a video player with a scrub bar and four frame thumbnails, and keeps them in sync with the
 * activity's SdVideoViewModel. onViewCreated wires every view and then reacts to two LiveData
 * streams. framesLive fills the thumbnails, the prompt text and the Continue button.
 * frameIndexLive outlines the chosen thumbnail, pauses the player and seeks it to that frame. The
 * playerView, previewBadge and previewBackView fields carry views from onViewCreated to
 * updatePreviewIcons, and Glide load failures from any thumbnail or the popup go to the view
 * model's errorEvent.
 */
package com.norvenia.photolab.sdvideo

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.imageview.ShapeableImageView
import com.informe.barbify.R
import com.norvenia.photolab.controls.tutorial.SdVideoFramesTutorialLayout
import com.norvenia.photolab.fragments.FragmentClickListener
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.utils.video.VideoPlayerManager
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.TimelineMessageDismissListener
import unnamed.ViewClickDispatcher
import unnamed.ViewClickDispatcher2

/**
 * Frame selector on the video timeline.
 *
 * Handles:
 *  - Frame thumbnail selection
 *  - Player + timebar with a preview popup on scrub, with toggle icon based on selection state
 *  - Tutorial overlay
 *  - Frame loading errors
 */
class SdVideoTimelineFragment : ToolbarFragment() {

    var playerView: PlayerView? = null
    private var previewBackView: View? = null
    private var previewBadge: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sd_video_timeline_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        val activity = requireActivity() as SdVideoActivity
        // If the activity has no view model or video URI, nothing is wired and no observer is
        // registered, so the screen stays inert.
        val viewModel = activity.viewModel ?: return
        val videoUri = viewModel.videoUri ?: return

        playerView = view.findViewById(R.id.videoView)
        val previewImage: ImageView = view.findViewById(R.id.previewImageView)
        previewBadge = view.findViewById(R.id.previewBadge)
        previewBackView = view.findViewById(R.id.previewBackView)
        val previewLayout: FrameLayout = view.findViewById(R.id.previewFrameLayout)
        val timeBar: DefaultTimeBar = view.findViewById(R.id.exo_progress)

        // This loader draws into the scrub popup image, separate from the four thumbnail loaders
        // below.
        val previewLoader = VideoPreviewLoader(previewImage, videoUri)
        // The trailing lambda gives the delegate a way to refresh the badge colours once a popup
        // frame is ready.
        val previewDelegate = SdVideoTimelinePreviewDelegate(
            timeBar, previewLayout, previewLoader, frameLoadListener
        ) { updatePreviewIcons(viewModel) }
        // The non-null assertion depends on the inflated layout containing R.id.videoView.
        val playerController = PlayerPreviewController(playerView!!, previewDelegate)
        timeBar.addListener(playerController)

        viewModel.videoDuration?.compareTo(52000L)
        VideoPlayerManager(
            viewLifecycleOwner.lifecycle, ctx, playerView!!, videoUri, 1.0f, false, false, playerController
        )

        val сontinueBtn = view.findViewById<View>(R.id.сontinueBtn)
        val message = view.findViewById<TextView>(R.id.message)
        val frameViews = arrayOf<ShapeableImageView>(
            view.findViewById(R.id.frame1),
            view.findViewById(R.id.frame2),
            view.findViewById(R.id.frame3),
            view.findViewById(R.id.frame4),
        )
        // One loader per thumbnail, index-aligned with frameViews, so frames[i] always lands in
        // slot i.
        val frameLoaders = frameViews.map { VideoPreviewLoader(it, videoUri) }

        // A single listener instance is shared by all four thumbnails.
        val frameClickListener = ViewClickDispatcher2(15, frameViews, viewModel)
        frameViews.forEach { btn ->
            btn.setOnClickListener(frameClickListener)
        }
        сontinueBtn.setOnClickListener(ViewClickDispatcher(this, 3, ctx, viewModel))

        // Observe selected frame — update strokes, seek player, icons
        viewModel.frameIndexLive.observe(viewLifecycleOwner) { selectedIndex ->
            frameViews.forEachIndexed { i, btn ->
                btn.strokeColor = if (selectedIndex != null && i == selectedIndex) activeTint else null
            }
            // Seek the player to the selected frame
            selectedIndex?.let { viewModel.framesLive.value?.get(it) }?.let { frame ->
                playerView?.player?.let { player ->
                    player.pause()
                    // The frame timestamp serves as a player position in milliseconds here, and
                    // the same value is passed to VideoPreviewLoader as timeMs.
                    player.seekTo(frame.timestamp)
                    playerController.updatePreview(show = true)
                }
            }
            // Runs after the seek, so the badge compares the selected timestamp with the position
            // just requested.
            updatePreviewIcons(viewModel)
        }

        // Observe frames — show Continue button, update message, load thumbnails
        viewModel.framesLive.observe(viewLifecycleOwner) { frames ->
            frameLoaders.forEachIndexed { i, loader ->
                loader.load(frames[i]?.timestamp, frameLoadListener)
            }
            // Only non-null slots count. For example, two filled slots give the "more" text with 4
            // − 2 = 2, none gives the empty text with 1 and 4, three gives the single-frame text,
            // and four gives the edit text.
            val validCount = frames.count { it != null }
            message.text = when {
                validCount == 0 -> getString(R.string.sd_video_select_frame_empty, 1, 4)
                validCount in 1..2 -> getString(R.string.sd_video_select_frame_more, 4 - validCount)
                validCount == 3 -> getString(R.string.sd_video_select_frame_one)
                else -> getString(R.string.sd_video_select_frame_edit)
            }
            // Continue stays hidden until at least one frame is chosen.
            сontinueBtn.isVisible = validCount > 0

            updatePreviewIcons(viewModel)
        }

        // Tap on the preview popup
        previewLayout.setOnClickListener(
            FragmentClickListener(this, viewModel, frameViews, ctx, 1)
        )

        // Tutorial
        val needTutorial = SdVideoFramesTutorialLayout.enabled
        // The flag is cleared before the tutorial is shown, so later creations of this view skip
        // it while the flag stays false; the prompt is hidden meanwhile.
        if (needTutorial) {
            SdVideoFramesTutorialLayout.enabled = false
            message.visibility = View.INVISIBLE
            activity.showTutorial(
                SdVideoFramesTutorialLayout(ctx),
                TimelineMessageDismissListener(this, message)
            )
        }
    }

    /**
     * The badge counts as selected only when the selected frame's timestamp exactly equals the
     * player position. For example, 1500 against 1500 gives the close icon with activeTint, while
     * 1501, no selection or no player gives the ready icon with inactiveTint.
     */
    private fun updatePreviewIcons(viewModel: SdVideoViewModel) {
        val selectedTs = viewModel.getSelectedFrame()?.timestamp
        val currentPos = playerView?.player?.currentPosition
        val isSelected = selectedTs != null && selectedTs == currentPos

        previewBadge?.let { badge ->
            badge.setImageResource(
                if (isSelected) R.drawable.sd_video_close_icon else R.drawable.sd_video_ready_icon
            )
            ViewCompat.setBackgroundTintList(badge, if (isSelected) activeTint else inactiveTint)
        }
        previewBackView?.let { bg ->
            ViewCompat.setBackgroundTintList(bg, if (isSelected) activeTint else inactiveTint)
        }
    }

    /**
     * Shared by the thumbnail loaders and the popup loader, so a failure in either reports the
     * same way.
     */
    private val frameLoadListener = object : RequestListener<Bitmap> {
        override fun onLoadFailed(
            e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean
        ): Boolean {
            val activity = activity
            val viewModel = if (activity is SdVideoActivity) activity.viewModel else null
            // A plain Exception stands in when Glide gives no cause, so an event is always posted;
            // postValue allows delivery from a background thread.
            viewModel?.errorEvent?.postValue(e ?: Exception())
            // Returning true tells Glide the failure is handled, so it does not apply its own
            // error handling to the target.
            return true
        }

        // Returning false lets Glide set the decoded bitmap on the target as usual.
        override fun onResourceReady(
            resource: Bitmap, model: Any, target: Target<Bitmap>?,
            dataSource: DataSource, isFirstResource: Boolean
        ) = false
    }

    companion object {
        private val TAG = UtilsCommon.getTag("SdVideoTimelineFragment")
        /**
         * This is public and is used both for the selected thumbnail stroke and for the badge and
         * background tint.
         */
        val activeTint = ColorStateList.valueOf(0xFF0AF9F0.toInt())
        private val inactiveTint = ColorStateList.valueOf(0xFFFFFFFF.toInt())
    }
}
