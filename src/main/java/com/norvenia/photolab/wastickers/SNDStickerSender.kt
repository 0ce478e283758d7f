/*
 * Shares a sticker image through the system share chooser, turning non-GIF images into JPEG files
 * first. send checks the file extension. GIFs go straight to shareImage. Any other image is
 * converted on the IO dispatcher inside the fragment's lifecycle scope, then shared, or an error
 * toast is shown if the conversion returns null. shareImage wraps file-scheme URIs through
 * FileProvider and adds caption extras for non-pro users. It also attaches a broadcast
 * PendingIntent that carries the composition id, which the chooser fires when a target is picked.
 */
package com.norvenia.photolab.wastickers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.glide.GlideUtils
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.toast.ToastType
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SNDStickerSender {
    companion object {
        @JvmField
        val LOG_TAG = KtUtils.tagOf(SNDStickerSender::class)

        @JvmStatic
        fun shareImage(context: Context, uri: Uri, compositionId: Int) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            // Only file-scheme URIs are wrapped as FileProvider content URIs. Other schemes go
            // into EXTRA_STREAM unchanged. This block sits outside the try, so a null path throws
            // to the caller.
            if ("file" == uri.scheme) {
                val fleUri = File(uri.path!!)
                val bigUri = FileProvider.getUriForFile(context, com.norvenia.stickers.utils.UtilsCommon.FILE_PROVIDER_AUTHORITY, fleUri)
                Utils.grantUriToActivities(context, shareIntent, bigUri)
                shareIntent.putExtra(Intent.EXTRA_STREAM, bigUri)
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            }
            // The caption, title and subject extras are added only when loadProState returns
            // false. Pro users share the bare image.
            if (!BillingWrapper.loadProState(context)) {
                val resources = context.resources
                val text = resources.getString(R.string.share_server_caption, resources.getString(R.string.app_name), "#dollme")
                shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                shareIntent.putExtra(Intent.EXTRA_TITLE, text)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.getStringWithAppName(resources, R.string.email_subject))
            }
            // The try covers only the chooser launch and the analytics call. If startActivity
            // throws, the event is not sent and the error is only printed.
            try {
                val intent = Intent("com.informe.barbify.SHARE_ACTION").apply {
                    putExtra("combo_id", compositionId)
                }
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares.
                // Each call replaces its combo_id with the latest compositionId.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                context.startActivity(Intent.createChooser(shareIntent, null, pendingIntent.intentSender))
                AnalyticsWrapper.getManager(context).sendEvent(
                    "sticker_share_tapped",
                    EventParams.newBuilder()
                        .putInt(compositionId, "compositionId")
                        .create(),
                    false
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        private fun convertToJpg(context: Context, uri: Uri): Uri? {
            return try {
                val path = uri.path
                // The extension is swapped, so "/x/s12.webp" becomes "/x/s12.jpg" beside the
                // source. A path with no '.' makes substring throw, and the catch turns that into
                // null.
                val newPath = path?.substring(0, path.lastIndexOf('.')) + ".jpg"
                val fle = File(newPath)
                val bigUri = Uri.fromFile(fle)
                // reuse a previously converted file if it can be loaded
                val alreadyConverted = GlideUtils.findExistingUri(context, bigUri)
                if (null != alreadyConverted) {
                    return bigUri
                } else {
                    // The file at the target path is removed before a fresh one is written.
                    fle.delete()
                }

                // The blocking get() must not run on the main thread, which is why send calls this
                // inside withContext(Dispatchers.IO).
                val bm = Glide.with(context)
                    .asBitmap()
                    .load(uri)
                    .submit()
                    .get()
                // JPEG has no alpha, so draw onto a white background
                val newBm = Bitmap.createBitmap(bm.width, bm.height, Bitmap.Config.ARGB_8888)
                newBm.eraseColor(Color.WHITE)
                val canvas = Canvas(newBm)
                canvas.drawBitmap(bm, 0f, 0f, null)
                FileOutputStream(fle).use {
                    // 80 is the JPEG quality on a 0–100 scale. use closes the stream even if
                    // compress fails.
                    newBm.compress(Bitmap.CompressFormat.JPEG, 80, it)
                }

                bigUri
            } catch (t: Throwable) {
                Log.e(LOG_TAG, "Convert failed $uri", t)
                AnalyticsUtils.recordCrash(context, null, t)
                null
            }
        }
    }

    /**
     * The GIF check comes first, so animated stickers keep their format and skip the conversion.
     */
    fun send(context: Context, fragment: SNDStickersResultFragment, uri: Uri, compositionId: Int) {
        val ext = FileExtension.getExtension(uri)
        if (FileExtension.isGif(ext)) {
            shareImage(context, uri, compositionId)
        } else {
            // The coroutine belongs to the fragment's lifecycle. If the fragment is destroyed
            // mid-conversion, neither the share nor the toast happens.
            fragment.lifecycleScope.launch {
                val jpgUri: Uri? = withContext(Dispatchers.IO) { convertToJpg(context, uri) }
                if (null != jpgUri) {
                    // The coroutine resumes here on lifecycleScope's main dispatcher, where
                    // starting the chooser activity is allowed.
                    shareImage(context, jpgUri, compositionId)
                } else {
                    // No chooser opens on failure, so lastLockTime is reset to 0.
                    fragment.lockNextActivity.lastLockTime = 0
                    Utils.showToast(context, R.string.error_could_not_load_photo, ToastType.ERROR)
                }
            }
        }
    }
}
