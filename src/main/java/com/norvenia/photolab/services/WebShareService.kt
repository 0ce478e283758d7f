/*
 * Prepares files for a share started from web content and reports them on EventBus. start copies
 * the image at imageUri into a fresh cache folder named web_share. If a Snapchat sticker URI is
 * given, it also saves that into the sticker directory. Both files are then sent in a
 * WebShareEvent tagged with the session id. The singleton instance holds the shared state
 * (sessionId, job, isRunning), so each call to start first cancels whatever job is current. A
 * failure in the image step aborts with WebShareErrorEvent, while a failure in the sticker step
 * only drops the sticker.
 */
package com.norvenia.photolab.services

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.informe.barbify.R
import com.norvenia.photolab.events.WebShareErrorEvent
import com.norvenia.photolab.events.WebShareEvent
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import com.norvenia.stickers.utils.UtilsCommon

import java.io.File
import java.io.IOException

import org.greenrobot.eventbus.EventBus

class WebShareService(context: Context) : FgService<Double>(context) {

    override val id = 1862457328

    companion object : SingletonHolder1<WebShareService, Context>(::WebShareService) {

        private val TAG = KtUtils.getTag(WebShareService::class)

        @JvmStatic
        fun start(context: Context, sessionId: Double, imageUri: Uri?, snapchatStickerUri: String?) {
            val instance = getInstance(context)
            // Computed before the cancel below, from the session the instance was last started
            // with.
            val sameJob = sessionId == instance.sessionId && instance.isRunning()

            // The current job is cancelled in every case, and when sameJob is true nothing new is
            // started, so a second start for a running session simply stops it.
            instance.job?.cancel()

            if (!sameJob) {
                val applicationContext = instance.context
                val title = applicationContext.getString(R.string.share_notification_title)
                val builder = NotificationUtils.createBuilder(
                    applicationContext, R.string.share_notification_channel,
                    "saving_and_sharing"
                )

                builder.setContentTitle(title)
                builder.setContentText(title)
                builder.setSmallIcon(R.drawable.ic_notification_processing)
                builder.setWhen(System.currentTimeMillis())
                // The indeterminate flag is true, so the 100 and 0 values show no percentage.
                builder.setProgress(100, 0, true)
                builder.setOngoing(true)
                builder.setCategory(NotificationCompat.CATEGORY_PROGRESS)
                builder.priority = NotificationCompat.PRIORITY_MAX
                builder.setTimeoutAfter(NotificationUtils.DEFAULT_TIMEOUT_MILLIS)
                builder.setAutoCancel(true)

                instance.runInForeground(sessionId, builder.build(), "VM-WebShareSrvc") {
                    try {
                        val pathToSharedFile = if (!UtilsCommon.isEmpty(imageUri)) {
                            // File(it).name keeps only the final name. For example, a decoded
                            // segment "x/../y.jpg" gives "y.jpg", so the copy cannot land outside
                            // the web_share folder.
                            val fileName = imageUri!!.lastPathSegment?.let { File(it).name }
                            // Empty, "." or ".." would make dest the folder itself or its parent
                            // rather than a file inside it.
                            if (TextUtils.isEmpty(fileName) || fileName == "." || fileName == "..") {
                                throw IOException("Invalid web share url last path segment: $imageUri")
                            }
                            val dir = File(UtilsCommon.getCacheDir(instance.context), "web_share")
                            // The folder is emptied on each share, so only the current share's
                            // file remains in it.
                            if (dir.isDirectory) {
                                // Remove files left from previous shares
                                val listed = dir.listFiles()
                                if (!UtilsCommon.isEmpty(listed)) {
                                    listed!!.forEach { Utils.deleteRecursively(it) }
                                }
                            } else {
                                if (!dir.mkdirs()) {
                                    throw IOException("Parent directory hasn't been created")
                                }
                            }
                            val dest = File(dir, fileName)
                            Share.prepareShareFile(instance.context, false, imageUri, null, dest, true)
                            // The same dest File becomes the shared path once prepareShareFile
                            // returns without throwing.
                            dest
                        } else null

                        // The sticker step has its own try, so a failure here leaves
                        // pathToStickerFile null while the image result is still posted.
                        val pathToStickerFile = if (!TextUtils.isEmpty(snapchatStickerUri)) {
                            try {
                                val uri = Uri.parse(snapchatStickerUri)
                                val lastPathSegment = uri.lastPathSegment
                                if (!TextUtils.isEmpty(lastPathSegment)) {
                                    // For a URI ending in s1.png the file is web_s1.png in the
                                    // sticker directory.
                                    val dest = File(Share.getStickerDir(instance.context), "web_$lastPathSegment")
                                    // An existing file is reused, so a sticker with the same last
                                    // segment is saved only once.
                                    if (!dest.isFile) {
                                        Share.saveUriToFile(instance.context, uri, dest)
                                    }
                                    dest
                                } else null
                            } catch (ce: Throwable) {
                                ce.printStackTrace()
                                AnalyticsUtils.recordCrash(instance.context, null, ce)
                                null
                            }
                        } else null

                        // Either path can be null, and both are null when neither input was given.
                        EventBus.getDefault().post(WebShareEvent(sessionId, pathToSharedFile, pathToStickerFile))
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AnalyticsUtils.recordCrash(instance.context, null, e)
                        EventBus.getDefault().post(WebShareErrorEvent(sessionId, e))
                    }
                }
            }
        }
    }
}
