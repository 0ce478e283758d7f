/*
 * Creates files for camera photos and videos and publishes them to the media store.
 * createMediaFile places a file either in the app temp directory with a temporary prefix or in a
 * public DCIM subfolder. publishToMediaStore later checks for that prefix to decide between
 * scanning the file in place through MediaFileScanner on a new thread and copying it into the
 * store with insertImage. Names come from createTimestampName, which keeps its last second and
 * counter in the shared fileNamer so that names made within one second differ.
 */
package com.norvenia.photolab.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.exifinterface.media.ExifInterface

import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.stickers.utils.MimeUtils
import com.norvenia.stickers.utils.UtilsCommon

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import unnamed.CameraPreviewHelper
import unnamed.MediaScanRunnable

object MediaStoreHelper {

    /**
     * Shared by every createTimestampName call.
     */
    val fileNamer = ImageFileNamer()

    /**
     * Returns a new file with a unique timestamped name for a camera photo or video
     */
    @Throws(IOException::class)
    fun createMediaFile(context: Context, isVideo: Boolean): File {
        val preScopedStorage = !UtilsCommon.isQAndForcedScopedStorage()
        val isNoPermission = context.checkSelfPermission(
            if (isVideo) PermissionHelper.getReadMediaVideoPermission()
            else PermissionHelper.getStoragePermission()
        ) != PackageManager.PERMISSION_GRANTED

        val tempFileName =
            if (isVideo) CameraPreviewHelper.joinThree(
                "temp_camera_internal_",
                createTimestampName(),
                ".mp4"
            )
            else
                CameraPreviewHelper.joinThree(
                    "temp_camera_internal_",
                    createTimestampName(),
                    ".jpg"
                )
        // The temp directory is used whenever isQ() holds, the permission is missing or the device
        // is pre scoped storage; the public folder is used only when all three are false.
        return if (UtilsCommon.isQ() || isNoPermission || preScopedStorage) {
            File(UtilsCommon.getTempDir(context), tempFileName)
        } else {
            // The temp name and this name each call createTimestampName, so within one second this
            // name gets a _1 suffix after the temp one.
            val fileName =
                if (isVideo) CameraPreviewHelper.joinThree(
                    "DollMe",
                    createTimestampName(),
                    ".mp4"
                )
                else CameraPreviewHelper.joinThree("DollMe", createTimestampName(), ".jpg")

            @Suppress("DEPRECATION")
            val storageDirectory = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "DollMe"
            )
            // mkdirs returns false if another caller created the folder meanwhile, hence the
            // second isDirectory check; on a real failure the error is recorded and a temp-dir
            // file is returned instead of throwing.
            if (!storageDirectory.isDirectory && !storageDirectory.mkdirs() && !storageDirectory.isDirectory) {
                val error = IOException("Photo file is not created.")
                AnalyticsUtils.recordCrash(context, null, error)
                File(UtilsCommon.getTempDir(context), tempFileName)
            } else {
                File(storageDirectory, fileName)
            }
        }
    }

    @Suppress("DEPRECATION")
    @JvmStatic fun createTimestampName(): String {
        val timestamp = System.currentTimeMillis()
        val date = Date(timestamp)
        var name = fileNamer.format.format(date)
        // Within the same second as the stored timestamp, an incremented counter is appended, so
        // three calls in one second give name, name_1 and name_2; lastTimestamp keeps the first
        // call of that second.
        if (timestamp / 1000L == fileNamer.lastTimestamp / 1000L) {
            name += "_" + ++fileNamer.sequence
        } else {
            fileNamer.lastTimestamp = timestamp
            fileNamer.sequence = 0
        }
        return name
    }

    /**
     * Insert the image from filePath uri to media store
     *
     * @param fileUri The uri to file
     */
    @Throws(IOException::class)
    fun publishToMediaStore(context: Context, fileUri: Uri, isVideo: Boolean): Uri {
        val file = File(fileUri.path)
        val fileStringUri = fileUri.toString()
        // A uri without the temp prefix is treated as already in its final place: it is scanned in
        // the background and returned at once, without waiting for a media store uri.
        val hasNoFileTemp = !fileStringUri.contains("temp_camera_internal_")
        return if (hasNoFileTemp) {
            val fileScanner =
                MediaFileScanner(context, file, MediaFileScanner.DEFAULT_TIMEOUT_MS)
            Thread(MediaScanRunnable(fileScanner, null), "VM-MediaFileScn").start()
            fileUri
        } else if (UtilsCommon.isQAndForcedScopedStorage()) {
            // Without the matching media permission, the temp file is kept and its uri is
            // returned.
            if (isVideo && !PermissionHelper.hasVideoPermission(context) ||
                !isVideo && !PermissionHelper.hasImagePermission(context)
            )
                return fileUri
            var image: Uri? = null
            try {
                val fileName =
                    if (isVideo) "DollMe" + createTimestampName() + ".mp4"
                    else "DollMe" + createTimestampName() + ".jpg"
                val contentResolver: ContentResolver = context.contentResolver
                image =
                    insertImage(contentResolver, file, fileName, Environment.DIRECTORY_DCIM + "/DollMe")

                // The temp copy is deleted only after insertImage returns; if it throws, the crash
                // is recorded and the file uri is returned.
                file.delete()
            } catch (t: Throwable) {
                AnalyticsUtils.recordCrash(context, null, t)
                t.printStackTrace()
            }
            image ?: fileUri
        } else {
            fileUri
        }
    }

    /**
     * Inserts an image in the gallery's media store
     *
     * @param resolver     a [ContentResolver] to is used to access the media store
     * @param imageFile    the image file
     * @param imageName    the desired image name
     * @param relativePath the image relative path
     * @return the [Uri] to the inserted image
     */
    @Throws(IOException::class)
    fun insertImage(
        resolver: ContentResolver,
        imageFile: File,
        imageName: String,
        relativePath: String,
    ):
            Uri {
        // image type
        val mimeType = MimeUtils.getMimeTypeFromFile(imageFile) ?: "image/jpeg"
        // Videos go to the video collection, and anything else goes to the image collection.
        val isVideo = mimeType.contains("video/")

        // write metadata
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName)

        putOrientation(values, imageFile)

        // On isQ() the row is hidden as pending while bytes are copied and made visible by the
        // update below; earlier versions point DATA at the existing file.
        if (UtilsCommon.isQ()) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            values.put(MediaStore.MediaColumns.DATA, imageFile.absolutePath)
        }

        // copying the image
        val imageUri = resolver.insert(
            if (isVideo) UtilsCommon.getContentUriVideo()
            else UtilsCommon.getContentUri(), values
        )
        // Copies the file's bytes into the stream the resolver opens for the new row.
        FileInputStream(imageFile).use { imageSource ->
            resolver.openOutputStream(imageUri!!)!!.use { imageOut -> UtilsCommon.copyStream(imageSource, imageOut) }
        }
        if (UtilsCommon.isQ()) {
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(imageUri!!, values, null, null)
        }

        return imageUri!!
    }

    fun putOrientation(values: ContentValues, imageFile: File) {
        try {
            val exifInterface =
                ExifInterface(imageFile)
            val orientation =
                exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // Maps EXIF orientation to degrees, so ROTATE_90 gives 90; mirrored and transposed
            // values give 0, and if the EXIF read fails no orientation is put.
            values.put(
                MediaStore.MediaColumns.ORIENTATION,
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            )
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    class ImageFileNamer {
        /**
         * Locale.US keeps the digits ASCII whatever the device locale; the pattern has second
         * precision, which is why a counter is needed.
         */
        val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        var lastTimestamp: Long = 0
        var sequence = 0
    }
}
