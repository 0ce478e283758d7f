/*
 * Takes an image that another app shares, views or edits, makes sure a local sized copy exists,
 * and opens the portrait constructor on top of a freshly cleared main screen. onCreate reads the
 * Uri from the intent and launches handleImage in the lifecycle scope. handleImage does the
 * storage, caching and face check on the IO dispatcher, then starts the activities on the caller's
 * dispatcher. Both a missing Uri and a failure end in finish().
 */
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.norvenia.kbd.activities.KbdResultActivity
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.services.FaceFinderService
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExternalAppEntryPointActivity : BaseActivity() {

    /**
     * Closes this entry point as soon as any activity started for a result returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        when {
            intent?.action == Intent.ACTION_SEND -> {
                // SEND delivers the image in EXTRA_STREAM; an absent extra or one that is not a
                // Uri casts to null and ends here.
                val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                if (imageUri == null) {
                    finish()
                    return
                }

                lifecycleScope.launch {
                    handleImage(imageUri)
                }
            }
            intent?.action == Intent.ACTION_VIEW || intent?.action == Intent.ACTION_EDIT -> {
                // VIEW and EDIT carry the image as the intent data instead.
                val imageUri = intent.data
                if (imageUri == null) {
                    finish()
                    return
                }

                lifecycleScope.launch {
                    handleImage(imageUri)
                }
            }
            else -> {
                // Unsupported actions close immediately without touching storage.
                finish()
                return
            }
        }
    }

    private suspend fun handleImage(uri: Uri) {
        try {
            val launchIntent = withContext(Dispatchers.IO) {
                val context = this@ExternalAppEntryPointActivity

                val source = RecentImageSource.getInstance(context)
                // A true result from insertRecent yields null and forces the caching path; false
                // reads the stored sized image, and a null from that also falls through.
                val image = source.let {
                    @Suppress("BlockingMethodInNonBlockingContext")
                    val res = it.insertRecent(uri, null, null)

                    when {
                        res -> null
                        else -> it.getSizedImage(uri)
                    }
                } ?: run {
                    // Caches the image; if the returned map has no entry for this Uri, the source
                    // is read again, and only when both are empty is an IOException thrown, which
                    // the catch below swallows.
                    val added = addToDb(context, uri)
                    added?.get(uri)
                        ?: source.getSizedImage(uri)
                        ?: throw IOException("Image loading error")
                }

                val faceFound = FaceFinderService.hasFace(context, image.uri, null)
                val imagePair = ImageUriPair(uri, image.uri, null, null)
                Intent(context, ConstructorActivityPortrait::class.java).apply {
                    putExtras(Bundle().apply {
                        putBoolean("extra_from_external_app", true)
                        putParcelable(ImageUriPair.EXTRA, imagePair)
                        putInt("extra_face_found", if (faceFound) 3 else 0)
                    })
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
                }
            }

            // MainActivity becomes the new task root and the constructor is stacked above it, so
            // leaving the constructor lands on the main screen.
            val finalIntent = MainActivity.getStartIntent(this).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            val intents = arrayOf(finalIntent, launchIntent)
            // If the pair cannot be started together, the constructor alone starts and clears the
            // task.
            if (!ContextCompat.startActivities(this, intents)) {
                startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }

            // Suppresses the transition so this hop shows no animation.
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)

        } catch (e: Exception) {
            // Any failure is only printed; the activity still finishes below.
            e.printStackTrace()
        }
        finish()
    }

    /**
     * Queues a cache job with stub analytics and blocks the calling thread until it completes or
     * MAX_PROCESSING_TIME passes, returning the map from source Uri to sized image, which may be
     * null.
     */
    @WorkerThread
    private fun addToDb(context: Context, imageUri: Uri): Map<Uri, SizedImageUri>? {
        val event = KbdResultActivity.defaultStub
        val info = AnalyticsInfo.create(
            event,
            AnalyticsEvent.ProcessingType.getProcessingType(context, event)
        )

        val cacheAndUpload = CacheAndUpload.getInstance(context.applicationContext)
        cacheAndUpload.queueCache(
            BaseEvent.nextRandom(),
            ImageUriPair(imageUri, null, null, null),
            true,
            false,
            info,
            AnalyticsEvent.ProcessingStage.Cache
        )

        return cacheAndUpload.awaitCacheCompletion(
            WaitCacheNUploadDialogFragment.MAX_PROCESSING_TIME
        )
    }

    override val shouldHandleBackOnRoot = false
}
