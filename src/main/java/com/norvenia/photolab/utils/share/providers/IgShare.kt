/*
 * Shares a downloaded result with an app, either directly or through
 * ShareToInstagramDialogFragment. WebP and PNG results are first re-encoded off the main thread
 * into a JPEG file beside the original. share then calls itself again with that file on the UI,
 * with RESUMED as the required state. For any other file it builds an ACTION_SEND intent with a
 * granted FileProvider uri. It then either shows the dialog carrying that intent and forwards the
 * dialog's success to the callback, or starts the intent at once and reports onShared.
 */
package com.norvenia.photolab.utils.share.providers

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.ShareToInstagramDialogFragment
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.models.WebShareData
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebShareProcessor
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IgShare {
    companion object {
        fun share(
            activityOrFragment: ActivityOrFragment,
            shareItem: AppShareItem,
            shareData: WebShareData,
            downloadedRemoteResultFile: File,
            tabOrTemplateId: String?,
            callback: WebShareProcessor.OnShareCallback?
        ) {
            // The empty default means a name without a dot takes the direct path; "res.PNG" yields
            // "PNG", which still matches because the comparison ignores case.
            val ext = downloadedRemoteResultFile.name.substringAfterLast('.', "")
            // WebP and PNG results are converted to a JPEG copy first, then shared again
            if ("webp".equals(ext, ignoreCase = true) || "png".equals(ext, ignoreCase = true)) {
                activityOrFragment.lifecycleScope.launch(Dispatchers.IO) {
                    // If decoding fails, the coroutine ends quietly: nothing is shared and
                    // callback is never invoked.
                    val bitmap = BitmapFactory.decodeFile(downloadedRemoteResultFile.absolutePath)
                        ?: return@launch
                    val path = downloadedRemoteResultFile.absolutePath
                    // Keeps the path up to and including the last dot and appends "jpeg", so
                    // "/c/res.webp" becomes "/c/res.jpeg". The recursive call then sees "jpeg" and
                    // cannot convert again.
                    val jpegFile = File(path.substring(0, path.lastIndexOf('.') + 1) + "jpeg")
                    if (jpegFile.isFile)
                        jpegFile.delete()
                    FileOutputStream(jpegFile).use {
                        // Quality 80 is on the 0 to 100 scale. use closes the stream even if
                        // compress throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it)
                    }
                    // The second pass reads the context and may show a dialog, so it is handed to
                    // launchUi rather than run on the IO dispatcher.
                    ActivityOrFragment.launchUi(activityOrFragment, Lifecycle.State.RESUMED) {
                        share(
                            activityOrFragment,
                            shareItem,
                            shareData,
                            jpegFile,
                            tabOrTemplateId,
                            callback
                        )
                    }
                }
                // Returning here means only the JPEG copy is shared, never the original WebP or
                // PNG file.
                return
            }
            val ctx = activityOrFragment.requireContext()
            var intent: Intent
            intent = Intent(Intent.ACTION_SEND)
            shareItem.setPackage(intent)
            intent.type =
                if (shareItem.kind === ProcessingResultEvent.Kind.VIDEO) "video/*" else "image/*"
            FileProvider.getUriForFile(ctx, Utils.FILE_PROVIDER_AUTHORITY, downloadedRemoteResultFile).apply {
                Utils.grantUriToActivities(ctx, intent, this)
                intent.putExtra(Intent.EXTRA_STREAM, this)
            }
            // The lazy block runs only if showIgTagDialog is true, because && stops before value
            // is read. Later reads of value reuse the same fragment, or the same null.
            val instagramDialog =
                lazy {
                    val hashtag = shareData.hashtag
                    val showIgChooser = shareData.igData.showIgChooser
                    val igDialogTitle = shareData.igData.igDialogTitle
                    val igDialogText = shareData.igData.igDialogText
                    // A null result here makes the condition below false, so a finished screen
                    // falls through to starting the intent directly.
                    if (Utils.isScreenFinished(activityOrFragment)) {
                        return@lazy null
                    }
                    val tag = ShareToInstagramDialogFragment.TAG
                    val fm = activityOrFragment.getSupportFragmentManager()
                    // Removing a dialog already shown under the same tag keeps at most one copy on
                    // screen.
                    val f = fm.findFragmentByTag(tag)
                    if (f != null) {
                        fm.beginTransaction().remove(f).commit()
                    }
                    val fragment = ShareToInstagramDialogFragment().apply {
                        arguments = Bundle().apply {
                            // The dialog receives the fully prepared intent, with its stream extra
                            // and uri grants, so it can launch the share itself.
                            putParcelable(Intent.EXTRA_INTENT, intent)
                            putString("template_legacy_id", tabOrTemplateId)
                            putString("hashtag", hashtag)
                            putBoolean("show_chooser", showIgChooser)
                            putString("custom_title", igDialogTitle)
                            putString("custom_text", igDialogText)
                        }
                    }
                    Utils.showDialogFragment(fm, fragment, tag)
                    fragment
                }
            // On the dialog path, onShared fires only when the dialog reports success. cancel does
            // nothing, so a cancelled share never reaches the callback.
            if (shareData.igData.showIgTagDialog && instagramDialog.value != null) {
                if (callback != null) instagramDialog.value!!.callback =
                    object : ShareToInstagramDialogFragment.Callback {
                        override fun onSuccess() {
                            callback.onShared()
                        }

                        override fun cancel() {
                            // empty
                        }
                    }
            } else {
                // On the direct path, onShared is reported as soon as startActivity returns,
                // without waiting for the target app.
                ctx.startActivity(intent)
                callback?.onShared()
            }
        }


    }
}
