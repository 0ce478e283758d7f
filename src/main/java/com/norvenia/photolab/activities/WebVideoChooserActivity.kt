/*
 * Lets the user pick a video, checks its length, trims it when it is too long, transcodes it into
 * a cache file, uploads it and returns the result to the caller. onCreate converts the limits to
 * milliseconds, shows the chooser fragment and sends the "video_selected" and "video_trimmed"
 * fragment results to one shared handler. onVideoSelected reads the clip's duration and size and
 * takes one of three paths: a toast for a clip that is too short, the trimmer fragment for one
 * that is too long, or onVideoTrimmed directly. onVideoTrimmed runs the transcode and upload on a
 * coroutine tied to a progress dialog, then ends the activity through finishWithResult with a
 * CropNRotateModel.
 */
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.informe.barbify.R
import com.norvenia.photolab.fragments.ProgressDialogFragment
import com.norvenia.photolab.fragments.VideoChooserFragment
import com.norvenia.photolab.fragments.videotrimmer.VideoTrimTransformer
import com.norvenia.photolab.fragments.videotrimmer.VideoTrimmerFragment
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.RemoteImageUri
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant
import unnamed.BackStackChangeListener
import unnamed.JobCancelListener

class WebVideoChooserActivity : ToolbarActivity() {
    override val baseContentLayout: Int
        get() = -1

    override val contentContainerLayout: Int
        get() = R.layout.web_video_chooser_content_container

    /**
     * Both limits hold milliseconds once onCreate has run; the initial 5 is overwritten there
     * before either limit is read.
     */
    var minDuration = 0
    var maxDuration = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is in seconds. With the default of 5 the limit becomes 5000 ms.
        maxDuration = intent.getIntExtra("max_duration", 5) * 1000
        minDuration = 2 * 1000
        // The chooser gets a bound of at least two hours. With maxDuration 5000 it is
        // max(7,200,000, 5000) = 7,200,000 ms.
        val dbMaxDuration = max(2 * 60 * 60 * 1000, maxDuration)

        val fm = supportFragmentManager
        // The chooser is added only when the frame is empty, so a recreated activity keeps the
        // fragment the manager restored.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            val logTag: String = VideoChooserFragment.TAG
            fm.beginTransaction()
                .replace(
                    R.id.content_frame,
                    VideoChooserFragment.newInstance(minDuration, dbMaxDuration, maxDuration),
                    logTag
                )
                .commit()
        }

        // One handler instance serves both result keys registered below.
        val handler = ActivityResultHandler(
            this,
            4,
        )

        fm.setFragmentResultListener("video_selected", this, handler)
        fm.setFragmentResultListener(
            "video_trimmed",
            this,
            handler
        )
        // Watches the back stack so the toolbar can follow the swap between the chooser and the
        // trimmer.
        fm.addOnBackStackChangedListener(BackStackChangeListener(fm, this))
    }

    override fun updateTitle() {
        setTitleRes(R.string.sd_video_select_video_title)
        showIconButton(R.drawable.stckr_ic_close)
    }

    /**
     * from and to are passed to the transformer as Longs. Null for both, as onVideoSelected
     * passes, means the source is not clipped.
     */
    fun onVideoTrimmed(
        videoUri: Uri, videoWidth: Int, videoHeight: Int, from: Int?, to: Int?,
    ) {
        val activity = this
        val progressDialog = ProgressDialogFragment.show(activity, supportFragmentManager)

        val scope = lifecycleScope
        // Dispatchers.Main posts the body instead of running it at once, so the cancel listener
        // set at the end of this method is in place before any work starts.
        val job = scope.launch(Dispatchers.Main) {
            try {
                val pair = withContext(Dispatchers.IO) {
                    val trimmed = File(
                        UtilsCommon.getCacheDir(activity),
                        "tmp_selected_video.mp4"
                    )
                    // Removes the previous run's output so the transcoder starts from an empty
                    // target file.
                    if (trimmed.exists()) {
                        trimmed.delete()
                    }

                    // Transcodes the (optionally clipped) source video into the cache file
                    withContext(Dispatchers.Main) {
                        VideoTrimTransformer.transformVideo(
                            activity,
                            trimmed.absolutePath,
                            videoUri,
                            from?.toLong(),
                            to?.toLong(),
                            videoWidth,
                            videoHeight
                        )
                    }

                    val result = Uri.fromFile(trimmed)
                    // The current time is recorded once and stored both in the RemoteImageUri and
                    // as the second half of the returned pair.
                    val expirationDate = Instant.now().toEpochMilli()
                    val remoteImageUri =
                        CacheAndUpload.uploadToRemote(
                            activity,
                            null,
                            result,
                            null,
                            AnalyticsEvent.ProcessingStage.Upload_1
                        ).uri

                    // The size reported by the caller describes the original source, not the
                    // transcoded file.
                    val originSizeMedia = Size(videoWidth, videoHeight)

                    val metadataRetriever = MediaMetadataRetriever()
                    metadataRetriever.setDataSource(activity, result)
                    // The stored size is read from the transcoded file and corrected for rotation,
                    // so it can differ from videoWidth and videoHeight.
                    val size =
                        metadataRetriever.readVideoSize()
                    metadataRetriever.release()

                    // The pair links the original Uri and its size, the local transcoded file, and
                    // the uploaded copy with its size and timestamp.
                    val model =
                        CropNRotateModel(
                            ImageUriPair(
                                SizedImageUri(videoUri, originSizeMedia),
                                result,
                                RemoteImageUri(remoteImageUri, size, expirationDate),
                                null
                            )
                        )

                    model to expirationDate
                }

                // If the job was cancelled while IO work ran, this throws instead of delivering a
                // result from a dismissed dialog.
                ensureActive()

                finishWithResult(activity, pair.first)
            } catch (e: CancellationException) {
                // do nothing
            } catch (e: Throwable) {
                // Any other failure, from transcode, upload or metadata, is logged and shown to
                // the user, and the activity stays open.
                Log.w(TAG, "MediaMetadataRetriever failed", e)
                ErrorHandler.showError(activity, e)
            } finally {
                // Runs on success, error and cancellation alike. The safe call copes with show
                // having returned no dialog.
                progressDialog?.dismissAllowingStateLoss()
            }
        }

        // Gives the dialog's cancel listener the job, so dismissing the dialog can reach the
        // coroutine.
        progressDialog?.cancelListener = JobCancelListener(job, 1)
    }

    /**
     * The caller supplies the dialog, and this method always dismisses it in finally, even when it
     * hands off to onVideoTrimmed, which shows its own.
     */
    suspend fun onVideoSelected(uri: Uri, progressDialog: ProgressDialogFragment?) {
        val activity = this
        try {
            // A missing duration or size makes the non-null assertions throw; the generic catch
            // below turns that into an error message.
            val (duration, videoWidth, videoHeight) =
                withContext(Dispatchers.IO) {
                    val mediaMetadataRetriever = MediaMetadataRetriever()
                    try {
                        mediaMetadataRetriever.setDataSource(activity, uri)
                        val duration =
                            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
                                .toLong()
                        val size = mediaMetadataRetriever.readVideoSize()

                        Triple(duration, size.width, size.height)
                    } finally {
                        mediaMetadataRetriever.release()
                    }
                }
            // Stops before touching the UI if the caller's coroutine was cancelled during the
            // metadata read.
            coroutineContext.ensureActive()

            // With maxDuration 5000: a 1500 ms clip gets the toast, a 9000 ms clip opens the
            // trimmer, and a 4000 ms clip goes straight to onVideoTrimmed.
            if (duration < minDuration) {
                Utils.showToast(activity, R.string.sd_video_duration_message_short, ToastType.ERROR)
            } else if (duration > maxDuration) {
                openVideoTrimmer(activity, uri, videoWidth, videoHeight)
            } else {
                onVideoTrimmed(uri, videoWidth, videoHeight, null, null)
            }
        } catch (e: CancellationException) {
            // do nothing
        } catch (e: Throwable) {
            Log.w(TAG, "MediaMetadataRetriever failed", e)
            ErrorHandler.showError(activity, e)
        } finally {
            progressDialog?.dismissAllowingStateLoss()
        }
    }

    companion object {
        val TAG: String = UtilsCommon.getTag("WebPhotoChooserActivity")

        /**
         * Picks a video of at most maxDuration seconds; a longer one is trimmed first. The result
         * holds the uploaded video as a CropNRotateModel.
         */
        fun createIntent(context: Context, maxDuration: Int): Intent =
            Intent(context, WebVideoChooserActivity::class.java).putExtra("max_duration", maxDuration)

        /**
         * Width and height must be present or the assertions throw. Rotation is optional and
         * counts as 0 when it is missing or not a number.
         */
        private fun MediaMetadataRetriever.readVideoSize(): Size {
            val width = this.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
                .toInt()
            val height = this.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
                .toInt()
            val rotation =
                this.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
            // A quarter-turn swaps the axes. A 1920x1080 stream with rotation 90 gives Size(1080,
            // 1920).
            val size = if (rotation == 90 || rotation == 270) {
                Size(height, width)
            } else {
                Size(width, height)
            }
            return size
        }

        /**
         * The caller reads the model from the result intent under CropNRotateModel.TAG.
         */
        private fun finishWithResult(activity: WebVideoChooserActivity, model: CropNRotateModel) {
            val intent = Intent()
            intent.putExtra(CropNRotateModel.TAG, model)

            activity.setResult(RESULT_OK, intent)
            activity.finish()
            // The slide animations are set right after finish so they apply to this activity's
            // exit.
            activity.overridePendingTransition(
                R.anim.slide_in_left,
                R.anim.slide_out_left
            )
        }

        private fun openVideoTrimmer(
            activity: WebVideoChooserActivity,
            videoUri: Uri,
            videoWidth: Int,
            videoHeight: Int,
        ) {
            // The title and back icon change at once, before the fragment transaction commits.
            activity.setTitleText(0, "Trim video")
            activity.showBackIcon()

            val logTag = VideoTrimmerFragment.logTag
            val minDuration = activity.minDuration
            // Both limits are passed to the trimmer in milliseconds.
            val maxDuration = activity.maxDuration

            val fragment: Fragment = VideoTrimmerFragment()
            val argument = Bundle()
            // The Uri goes in as a string, since the Bundle is given no Uri entry.
            argument.putString("video_uri", videoUri.toString())
            argument.putInt("video_width", videoWidth)
            argument.putInt("video_height", videoHeight)
            argument.putInt("min_duration", minDuration)
            argument.putInt("max_duration", maxDuration)

            fragment.arguments = argument

            val fm = activity.supportFragmentManager
            // Adding to the back stack lets back navigation bring the chooser back instead of
            // closing the activity.
            fm.beginTransaction()
                .replace(R.id.content_frame, fragment, logTag)
                .addToBackStack(logTag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
        }
    }
}
