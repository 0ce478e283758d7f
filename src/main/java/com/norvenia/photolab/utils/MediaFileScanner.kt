/*
 * Gets a media store uri for one file while blocking the caller. scan() connects a
 * MediaScannerConnection, which calls onMediaScannerConnected to start the scan; onScanCompleted
 * then stores the uri and signals the condition scan() waits on. scannedUri, the lock and its
 * condition are shared between the scanner callbacks and the waiting thread. If no uri arrives
 * before the connection drops or the timeout passes, scan() looks the path up in the media store
 * or inserts it. A uri queues face-finder work; without one, a legacy scan broadcast is sent.
 */
package com.norvenia.photolab.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore

import androidx.work.ExistingWorkPolicy

import com.norvenia.photolab.services.FaceFinderService
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.stickers.utils.MimeUtils
import com.norvenia.stickers.utils.UtilsCommon

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

open class MediaFileScanner(context: Context, val file: File, timeoutMs: Long) :
    MediaScannerConnection.MediaScannerConnectionClient {

    companion object {
        const val DEFAULT_FLAGS = 0

        private val TAG = UtilsCommon.getTag("MediaFileScanner")

        val DEFAULT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2)
    }

    private val appContext = context.applicationContext
    private var scannedUri: Uri? = null
    private var scanStartTime: Long = -1
    /**
     * A zero or negative timeout falls back to two minutes.
     */
    private val timeoutMs = if (timeoutMs > 0) timeoutMs else DEFAULT_TIMEOUT_MS
    private val lock = ReentrantLock()
    private val scanCondition = lock.newCondition()
    private val connection = MediaScannerConnection(context, this)

    fun scan(): Uri? {
        val timeoutMs = timeoutMs
        val appContext = appContext

        // Instances are single-use: scanStartTime is never reset, so a second call throws.
        if (scanStartTime > 0) throw IllegalStateException("Scan is already running!")
        scanStartTime = SystemClock.uptimeMillis()

        lock.lock()
        try {
            connection.connect()
            // Timed waits can return early or be interrupted, so errors are logged and the loop
            // re-checks for a uri, a live connection and the deadline; with a 120000 ms timeout it
            // gives up 120000 ms after the start.
            do {
                try {
                    scanCondition.await(timeoutMs, TimeUnit.MILLISECONDS)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    AnalyticsUtils.recordCrash(appContext, null, t)
                }
            } while (UtilsCommon.isEmpty(scannedUri) && connection.isConnected && SystemClock.uptimeMillis() < scanStartTime + timeoutMs)

        } finally {
            // Unlock first, then disconnect if the callback has not already done so.
            lock.unlock()
            if (connection.isConnected) {
                connection.disconnect()
            }
        }

        var saveUri = !UtilsCommon.isEmpty(scannedUri)
        val file = file
        if (!saveUri) {
            // The scanner gave no uri: look the file up in the media store or insert it there
            val resolver = appContext.contentResolver
            val abspath = file.absolutePath
            val mimeType = MimeUtils.getMimeTypeFromFile(file) ?: "image/jpeg"
            var uri: Uri? = null
            try {
                // IS_PENDING is only read when isQ() holds.
                val columns =
                    if (UtilsCommon.isQ()) arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.IS_PENDING)
                    else arrayOf(MediaStore.MediaColumns._ID)
                resolver.query(
                    UtilsCommon.getContentUri(), columns,
                    MediaStore.MediaColumns.DATA + "=?",
                    arrayOf(abspath), null
                )?.use {
                    if (it.moveToFirst()) {
                        val indexId = it.getColumnIndex(MediaStore.MediaColumns._ID)
                        val id = it.getInt(indexId)
                        uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong())

                        if (UtilsCommon.isQ()) {
                            val indexIsPending = it.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
                            // A row left pending would stay hidden, so it is published with its
                            // type and orientation; a failed update is only logged.
                            if (it.getInt(indexIsPending) == 1) {
                                val values = ContentValues(3)
                                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                MediaStoreHelper.putOrientation(values, file)
                                try {
                                    resolver.update(uri!!, values, null, null)
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            // No matching row was found, so one is inserted pointing at the absolute path; on
            // failure uri stays null.
            if (uri == null) {
                val values = ContentValues(3)
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                values.put(MediaStore.MediaColumns.DATA, abspath)
                MediaStoreHelper.putOrientation(values, file)
                try {
                    uri = resolver.insert(UtilsCommon.getContentUri(), values)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            scannedUri = uri
            saveUri = !UtilsCommon.isEmpty(uri)
        }

        if (saveUri) {
            FaceFinderService.enqueue(appContext, -1, ExistingWorkPolicy.APPEND)
        } else {
            // Falls back to asking the system to scan the file uri.
            appContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        }
        return scannedUri
    }

    /**
     * A null mime type lets the scanner infer the type from the file extension.
     */
    override fun onMediaScannerConnected() = connection.scanFile(file.absolutePath, null)

    override fun onScanCompleted(path: String?, uri: Uri?) {
        // Runs on the scanner's side; the signal must be sent while holding the lock that the
        // waiting scan() released in await.
        scannedUri = uri
        if (connection.isConnected) {
            connection.disconnect()
        }
        lock.withLock {
            scanCondition.signal()
        }
    }
}
