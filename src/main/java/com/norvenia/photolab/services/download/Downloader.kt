/*
 * Saves a processed photo, GIF or video into shared device storage and announces the result with
 * notifications and an optional toast. startDownload first checks, under a mutex shared by all
 * instances, whether the same unique id was already saved and its media still exists. If so, it
 * only reloads a thumbnail and posts the success notification again; otherwise it calls download.
 * download posts a progress notification, writes the content to a file, registers it with the
 * media store, records the id and uri in DownloadedStorage, and then builds a thumbnail and a
 * success notification.
 */
package com.norvenia.photolab.services.download

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.informe.barbify.R
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.ExternalStorageAbsent
import com.norvenia.photolab.services.Share
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.MediaFileScanner
import com.norvenia.photolab.utils.MediaStoreHelper
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastCompat
import com.norvenia.stickers.utils.toast.ToastType
import com.norvenia.stickers.utils.toast.ToastUtils
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import unnamed.AndroidCompatUtils
import unnamed.CameraPreviewHelper

/**
 * Holds the application context for its own work, but builds the notification manager and Glide
 * request manager from the context passed in.
 */
@SuppressLint("StaticFieldLeak")
class Downloader(context: Context) {

    companion object {
        private val TAG = KtUtils.tagOf(Downloader::class)
        /**
         * Both startDownload's duplicate check and download's file-writing block lock this mutex
         * on Dispatchers.IO, and each releases it in a finally. A second request for the same id
         * therefore sees the first one's DownloadedStorage entry.
         */
        private val downloadMutex = Mutex()

        /**
         * Inflates saved_toast under the given style, or Theme_Photo_Styled when style is null.
         * The text comes from kind exactly as in the success notification title: VIDEO and GIF get
         * their own strings, and every other kind shares downloaded_title.
         */
        fun createSavedToast(context: Context, kind: ProcessingResultEvent.Kind, style: Int?): ToastCompat {
            val ctx = ContextThemeWrapper(context, style ?: R.style.Theme_Photo_Styled)

            val string = when (kind) {
                ProcessingResultEvent.Kind.VIDEO -> R.string.downloaded_title_video
                ProcessingResultEvent.Kind.GIF -> R.string.downloaded_title_gif
                else -> R.string.downloaded_title
            }
            val textView = LayoutInflater.from(ctx)
                .inflate(R.layout.saved_toast, null, false) as TextView
            textView.setText(string)

            val toast = ToastUtils.makeToast(ctx, ctx.getString(string), ToastType.MESSAGE);
            toast.setView(textView)

            // The toast is anchored to the top and stretched horizontally, pushed down by the
            // toolbar height in pixels.
            val y = context.resources.getDimensionPixelSize(R.dimen.toolbar_height);
            toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, y)
            return toast
        }
    }

    /**
     * Public because the top-level loadBitmapIfExists reads its content resolver.
     */
    val appContext: Context = context.applicationContext

    private val notificationManager = NotificationManagerCompat.from(context);

    private val glideManager = Glide.get(context).getRequestManagerRetriever().get(context);

    private val downloadedStorage = DownloadedStorage.getInstance()

    /**
     * Counts download calls in progress. Each call increments it on entry and decrements it in its
     * finally, and the shared progress notification is cancelled only when the count reaches zero
     * or below.
     */
    val activeDownloads = AtomicInteger(0)

    private fun buildProgressNotification(): Notification {
        val title = appContext.getString(R.string.downloading_title)
        val builder = NotificationUtils.createBuilder(appContext, R.string.share_notification_channel, "saving_and_sharing");
        builder.setContentTitle(title);
        builder.setContentText("");
        builder.setTicker(title);
        // With indeterminate set to true, the bar ignores the 100 and 0 and only animates.
        builder.setProgress(100, 0, true);

        // An empty Intent with no target gives the notification a content action that opens
        // nothing specific.
        val intent = Intent()
        builder.setContentIntent(PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        builder.setSmallIcon(R.drawable.ic_notification_download)
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setTimeoutAfter(NotificationUtils.DEFAULT_TIMEOUT_MILLIS)
        builder.setWhen(System.currentTimeMillis())

        builder.setAutoCancel(true);
        // Ongoing keeps the user from swiping it away. It disappears through the cancel in
        // download's finally or through the timeout set above.
        builder.setOngoing(true);

        return builder.build();
    }

    /**
     * Writes data to storage and returns its uri together with requestId. Failures such as missing
     * storage, an uncreatable folder or a missing source are thrown to the caller, and
     * cancellation is honoured before and after the locked section.
     */
    @Throws(Throwable::class)
    suspend fun download(data: DownloadInputData): DownloadResult {
        val res = appContext.resources
        val name = CameraPreviewHelper.concat3(UUID.randomUUID().toString(), ".", data.extension)

        // Incremented before the try, so the decrement in the finally always pairs with it, even
        // when ensureActive throws right away.
        activeDownloads.incrementAndGet()
        try {
            coroutineContext.ensureActive()
            // Uses the same fixed id as the cancel below, so concurrent downloads share one
            // progress notification instead of stacking several.
            notificationManager.notify(1741334350, buildProgressNotification())

            if (data.showToast) {
                Utils.showToastText(appContext, res.getString(R.string.downloading_title), ToastType.MESSAGE)
            }

            // Thumbnail loading happens after the unlock, so a slow Glide load does not hold up
            // other downloads waiting on the mutex.
            val (uri, bitmap) = withContext(Dispatchers.IO) {
                downloadMutex.lock();
                val uri = try {
                    if (!UtilsCommon.hasExternalStorage()) {
                        throw ExternalStorageAbsent()
                    }

                    val contentResolver = appContext.contentResolver;

                    val pictures = if (data.kind == ProcessingResultEvent.Kind.VIDEO) {
                        Environment.DIRECTORY_MOVIES
                    } else {
                        Environment.DIRECTORY_PICTURES
                    }

                    // Under scoped storage, every download with a given extension writes to the
                    // same temp file; the mutex keeps two writers apart, and the file is deleted
                    // after its bytes reach the media store.
                    val file = if (UtilsCommon.isScopedStorage()) {
                        File(
                            UtilsCommon.getTempDir(appContext).toString() + File.separator +
                                "download_scoped_storage_temp." + data.extension
                        )
                    } else {
                        // A false result from mkdirs on an existing folder is fine; the download
                        // fails only if the path is still not a directory.
                        val dirUri = File(Environment.getExternalStoragePublicDirectory(pictures), "DollMe")
                        if (!dirUri.mkdirs() && !dirUri.isDirectory) {
                            throw Exception(res.getString(R.string.error_local_file_not_created))
                        }

                        // When a targetUri is given, its DATA path becomes the destination, so
                        // that existing file is overwritten. A lookup error, an empty cursor or an
                        // empty path falls back to a new UUID-named file in DollMe.
                        val filePath =
                            if (UtilsCommon.isEmpty(data.targetUri)) null else try {
                                AndroidCompatUtils.queryUri(
                                    contentResolver,
                                    data.targetUri!!,
                                    arrayOf(MediaStore.MediaColumns.DATA)
                                )?.use { cursor ->
                                    if (cursor.moveToFirst()) {
                                        cursor.getString(0)
                                    } else {
                                        null
                                    }
                                }
                            } catch (t: Throwable) {
                                t.printStackTrace()
                                null
                            }

                        if (filePath.isNullOrEmpty()) {
                            File(dirUri, name)
                        } else {
                            File(filePath)
                        }
                    }

                    // Precedence makes the test: no bytes, and (copyViaShare, or an extension that
                    // is neither image nor video, or a remote source). For example, a local jpg
                    // with no bytes and copyViaShare false skips Share and is streamed directly
                    // below.
                    val bytes = data.uniqueId.bytes
                    // no bytes in memory: let Share prepare the file from the source uri
                    if ((bytes == null || bytes.isEmpty()) &&
                        (data.copyViaShare || !FileExtension.isImage(data.extension) && !FileExtension.isVideo(data.extension) ||
                            UtilsCommon.isRemoteUri(data.sourceUri))
                    ) {
                        Share.prepareShareFile(appContext, data.copyViaShare, data.sourceUri!!, data.sourceMeta, file, false)
                    } else {
                        try {
                            if (bytes == null || bytes.isEmpty()) {
                                // sourceUri must be non-null here, or the !! throws.
                                BufferedInputStream(contentResolver.openInputStream(data.sourceUri!!)).use {
                                    UtilsCommon.copyToFile(it, file)
                                }
                            } else {
                                ByteArrayInputStream(bytes).use { `in`: ByteArrayInputStream ->
                                    UtilsCommon.copyToFile(
                                        `in`,
                                        file
                                    )
                                }
                            }
                        } catch (ex: FileNotFoundException) {
                            // Only FileNotFoundException, such as from openInputStream on a
                            // missing source, is rewrapped as the not-created message; other
                            // errors propagate unchanged.
                            throw Exception(
                                res.getString(R.string.error_local_file_not_created)
                            )
                        }
                    }

                    // Before scoped storage, the written file is handed to the scanner with a
                    // 30000 ms limit; a null result makes the !! throw and fails the download.
                    val uri = if (!UtilsCommon.isScopedStorage()) {
                        MediaFileScanner(
                            appContext,
                            file,
                            TimeUnit.SECONDS.toMillis(30)
                        ).scan()!!
                    } else {
                        // Without a targetUri, a new media store entry is inserted under a
                        // relative path such as Pictures/DollMe. With one, the target is opened in
                        // mode "wt", so it is truncated before the copy and no tail of older,
                        // longer content remains.
                        val uri = if (UtilsCommon.isEmpty(data.targetUri)) {
                            MediaStoreHelper.insertImage(
                                contentResolver,
                                file,
                                name,
                                "$pictures/DollMe"
                            )
                        } else {
                            FileInputStream(file).use { input ->
                                contentResolver.openOutputStream(data.targetUri!!, "wt")!!.use { output ->
                                    UtilsCommon.copyStream(
                                        input,
                                        output
                                    )
                                }
                            }
                            data.targetUri!!
                        }
                        file.delete()
                        uri
                    }

                    // Appended while the mutex is still held, so a later startDownload finds the
                    // entry. The id and uri are added together, keeping their indices aligned for
                    // the indexOf lookup there.
                    synchronized(downloadedStorage) {
                        downloadedStorage.ids.add(data.uniqueId)
                        downloadedStorage.uris.add(uri)
                    }
                    uri
                } finally {
                    downloadMutex.unlock()
                }
                // Checked after the mutex is released, so cancellation here cannot leave it
                // locked; the saved file and storage entry stay in place.
                ensureActive()
                Pair(uri, loadThumbnail(data.kind, uri))
            }

            showSuccessNotification(uri, bitmap, data.kind, data.showToast)
            return DownloadResult(data.requestId, uri)
        } finally {
            // Only the last concurrent download to finish removes the shared progress
            // notification. A failure there is logged rather than thrown, so it cannot replace the
            // result or the original exception.
            if (activeDownloads.decrementAndGet() <= 0) {
                try {
                    notificationManager.cancel(1741334350)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    AnalyticsUtils.logError(appContext, null, t)
                }
            }
        }
    }

    /**
     * Blocks the calling thread: Glide's get() waits for the load, so both callers run this on
     * Dispatchers.IO. Any failure is printed and yields null. GIFs use the media store's MINI_KIND
     * thumbnail looked up by the row's _ID; other kinds load a 300x300 bitmap with the memory and
     * disk caches skipped, so the current file content is read each time.
     */
    fun loadThumbnail(kind: ProcessingResultEvent.Kind, uri: Uri): Bitmap? {
        var bm: Bitmap? = null
        try {
            if (kind == ProcessingResultEvent.Kind.GIF) {
                // GIFs use the media store thumbnail
                val contentResolver = appContext.contentResolver
                contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val video = MediaStore.Images.Thumbnails.getThumbnail(
                            contentResolver,
                            cursor.getInt(0).toLong(),
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null /*BitmapOptions*/
                        )
                        if (video != null) {
                            bm = video
                        }
                    }
                }
            } else {
                bm = GlideUtils.createBitmapRequest(glideManager, uri)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .submit(300, 300)
                    .get()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return bm
    }

    /**
     * The title follows kind as in createSavedToast. Tapping opens uri with ACTION_VIEW, and the
     * fixed id makes each new success notification replace the previous one.
     */
    private fun showSuccessNotification(uri: Uri, bitmap: Bitmap?, kind: ProcessingResultEvent.Kind, showToast: Boolean) {
        val title = appContext.getString(
            when (kind) {
                ProcessingResultEvent.Kind.VIDEO -> R.string.downloaded_title_video
                ProcessingResultEvent.Kind.GIF -> R.string.downloaded_title_gif
                else -> R.string.downloaded_title
            }
        )

        val intent = Intent(Intent.ACTION_VIEW, uri)
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationUtils.createBuilder(appContext, R.string.share_notification_channel, "saving_and_sharing")
        builder.setContentTitle(title)
        builder.setTicker(title)
        builder.setContentText(appContext.getString(R.string.downloaded_text))
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(R.drawable.ic_notification_success)
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setAutoCancel(true)
        builder.setOngoing(false)

        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
            val bigPicStyle = NotificationCompat.BigPictureStyle()
            bigPicStyle.bigPicture(bitmap)
            // Clearing the large icon in the expanded big-picture view keeps the thumbnail from
            // showing twice.
            bigPicStyle.bigLargeIcon(null as Bitmap?)
            builder.setStyle(bigPicStyle)
        }

        val notificationId = 1954869360;
        val notification = builder.build()

        // The toast and notify share one try, so a toast failure also skips the notification;
        // either error is logged and not rethrown.
        try {
            if (showToast) {
                createSavedToast(appContext, kind, null).show()
            }

            notificationManager.notify(notificationId, notification);
        } catch (t: Throwable) {
            AnalyticsUtils.logError(appContext, null, t)
            t.printStackTrace()
        }
    }

    /**
     * Avoids saving the same uniqueId twice: if a recorded uri still resolves to a thumbnail, it
     * is reused, and no progress notification is posted or counted in activeDownloads.
     */
    @Throws(Throwable::class)
    suspend fun startDownload(data: DownloadInputData): DownloadResult {
        // Instead of adding the same savedUrl twice, load existed and add notification
        val readyResult = withContext(Dispatchers.IO) {
            downloadMutex.lock();

            try {
                // For an unknown id, indexOf returns -1 and getOrNull(-1) gives null, so the block
                // returns null and a full download follows.
                val existedUri = synchronized(downloadedStorage) {
                    val index = downloadedStorage.ids.indexOf(data.uniqueId)
                    downloadedStorage.uris.getOrNull(index)
                } ?: return@withContext null

                val bitmap = loadBitmapIfExists(this@Downloader, data, existedUri)

                if (bitmap == null) {
                    Log.w(TAG, "check readyResult failed: Save again")
                    // A recorded uri that no longer yields a bitmap is dropped, so the fresh
                    // download records a new id and uri pair.
                    downloadedStorage.remove(data.uniqueId);
                    return@withContext null
                }

                return@withContext Pair(existedUri, bitmap)
            } finally {
                downloadMutex.unlock()
            }
        }

        if (readyResult != null) {
            val (uri, bitmap) = readyResult
            showSuccessNotification(uri, bitmap, data.kind, data.showToast)
            return DownloadResult(data.requestId, uri)
        }

        // Called after the mutex is released. download locks it again, and a kotlinx Mutex is not
        // reentrant, so calling it inside the locked block would suspend forever.
        return download(data)
    }
}

/**
 * Returns a thumbnail only if existedUri still points at live media. On API 30 and above, a null
 * cursor, no row, or IS_TRASHED equal to 1 gives null; for example, a trashed row makes isAlive
 * false, and startDownload then saves again. On older APIs, only a failed thumbnail load signals
 * that the media is gone.
 */
private fun loadBitmapIfExists(
    downloader: Downloader,
    data: DownloadInputData,
    existedUri: Uri
): Bitmap? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val isAlive = AndroidCompatUtils.queryUri(
            downloader.appContext.contentResolver,
            existedUri, arrayOf(MediaStore.Files.FileColumns.IS_TRASHED)
        )?.use { it.moveToFirst() && it.getInt(0) != 1 } == true
        if (!isAlive) {
            return null
        }
    }

    return downloader.loadThumbnail(data.kind, existedUri)
}
