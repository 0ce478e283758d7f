/*
 * Takes a photo URI and, if a face is required, rejects the photo when detection finds none. It
 * then publishes the image to the MediaStore, records it among recent images and hands back a
 * CropNRotateModel or an error. The work runs on Dispatchers.IO inside a coroutine launched in the
 * supplied scope. The callback then runs in that launching coroutine, which for a fragment's
 * lifecycleScope, as used by processFromFragment, is the main thread.
 */
package com.norvenia.photolab.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.norvenia.photo.opeapi.exceptions.NoFace
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.services.FaceFinderService
import com.norvenia.photolab.utils.KtUtils.Companion.tagOf
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AsyncPhotoChooseProcessor {

    companion object {

        @JvmField val TAG = tagOf(AsyncPhotoChooseProcessor::class)

        /**
         * Any Throwable, including NoFace, reaches the callback as the error with a null model; a
         * null model with a null error means the coroutine was found inactive before publishing.
         */
        fun fromCamera(context: Context, scope: CoroutineScope, uri: Uri, faceRequired: Boolean, callback: Callback) {
            scope.launch {
                try {
                    val model = withContext(Dispatchers.IO) {
                        if (faceRequired && isNoFaceFound(context, uri)) {
                            // The local file at the URI's path is deleted before NoFace is thrown,
                            // so a rejected capture does not stay on disk.
                            File(uri.path).delete()
                            throw NoFace()
                        }
                        // Checked after the possibly slow face detection, so a cancelled caller
                        // skips publishing and the database writes.
                        if (!isActive) {
                            return@withContext null
                        }
                        val moveFile = false
                        val imgUri = MediaStoreHelper.publishToMediaStore(context, uri, moveFile)
                        val recentSource = RecentImageSource.getInstance(context)
                        // When insertRecent returns false, the same URI is passed to addWorkspace
                        // instead.
                        if (!recentSource.insertRecent(imgUri, null, null)) {
                            recentSource.addWorkspace(imgUri, null)
                        }
                        // Only the published URI is kept; the other three ImageUriPair fields are
                        // null.
                        CropNRotateModel(ImageUriPair(imgUri, null, null, null))
                    }
                    callback.onResult(model, null)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    callback.onResult(null, ex)
                }
            }
        }

        fun processFromFragment(fragment: Fragment, uri: Uri, faceRequired: Boolean, callback: Callback) {
            val context = fragment.requireContext()
            fromCamera(context, fragment.lifecycleScope, uri, faceRequired, callback)
        }

        /**
         * Returns true only when detection completed and reported no face; a detector failure is
         * recorded and returns false, so a broken detector never rejects a photo.
         */
        fun isNoFaceFound(context: Context, uri: Uri): Boolean {
            var faceFound = false
            try {
                Log.i(TAG, "start face detector")
                faceFound = FaceFinderService.hasFace(context, uri, null)
                Log.i(TAG, "face detector finished - faceFound=$faceFound")
            } catch (e: Throwable) {
                Log.e(TAG, "face detector failed", e)
                AnalyticsUtils.recordCrash(context, null, e)
                return false
            }
            return !faceFound
        }

    }

    interface Callback {
        /**
         * This holds only when the launching scope dispatches to the main thread, as a fragment's
         * lifecycleScope does.
         */
        @MainThread
        fun onResult(model: CropNRotateModel?, error: Throwable?)
    }
}
