/*
 * Handles taps on the keyboard service's buttons, choosing one branch by the action code fixed at
 * construction. For some actions, the tapped view's id then picks the exact behaviour: send versus
 * download, or delete versus a kind of photo edit. The branches read and change state held on the
 * SdKbdIme instance, such as pendingResult, pendingPack, refreshJob, pendingRefresh,
 * settingsVisibility and the expandable button. Five of the branches skip their main work while
 * UtilsCommon.isLocked returns true for the service.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.informe.barbify.R
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.sdkeyboard.SdKbdIme
import com.norvenia.photolab.services.download.DownloadInputData
import com.norvenia.photolab.services.download.DownloadUniqueId
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.sdkeyboard.utils.KbdUtils
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.sdkeyboard.activities.SdKeyboardBannerActivity
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import java.io.File

/**
 * The action value selects the branch in onClick. Values 0 to 6 match the companion constants, and
 * any other value falls to the else branch, which resets settings visibility.
 */
class KbdClickListener(
    val ime: SdKbdIme,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The IME service itself serves as the Context for analytics, intents, toasts and string
        // lookups.
        val context = ime

        when (action) {
            ACTION_GET_STARTED -> {
                AnalyticsEvent.logToonmeKbdButtonTapped(
                    context, "ime_get_started",
                    null
                )

                // The tap is logged even while locked; only the activity launch is skipped.
                if (!UtilsCommon.isLocked(context)) {
                    val intent = SdKeyboardActivity.createIntent(
                        context, true, R.id.addPhotoBtn
                    )
                    context.startActivity(intent)
                }

            }
            ACTION_SHOW_SETTINGS -> {
                // pendingRefresh is cleared here, while the edit-photo branch sets it to true
                // after launching the keyboard activity.
                context.pendingRefresh = false
                AnalyticsEvent.logToonmeKbdButtonTapped(
                    context, "ime_settings",
                    null
                )

                // Assigns only when the value is not already true, so a null value counts as not
                // shown and an unchanged true is not set again.
                if (context.settingsVisibility.value != true) {
                    context.settingsVisibility.value = true
                }
            }
            ACTION_SWITCH_KEYBOARD -> {
                AnalyticsEvent.logToonmeKbdButtonTapped(
                    context, "ime_switch_keyboard",
                    null
                )
                KbdUtils.switchToNextIme(context)
            }
            ACTION_GO_PRO -> {
                if (!UtilsCommon.isLocked(context)) {
                    AnalyticsEvent.logToonmeKbdButtonTapped(context, "ime_go_pro", null)
                    // If the stored pro state reports a purchase, a tip toast is shown instead of
                    // the upgrade screen.
                    if (BillingWrapper.loadProState(context)) {
                        context.showToast(
                            context.getString(R.string.inapp_already_purchased),
                            ToastType.TIP
                        )
                    } else {
                        val intent = SdKeyboardBannerActivity.createIntent(context)
                        // NEW_TASK is needed because the activity is started from a service
                        // context rather than from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(intent)
                    }
                }
            }
            ACTION_COPY -> {
                // Without a pending result or a full-size path, this branch does nothing at all.
                val uri = context.pendingResult?.second?.fullsizeLocalPath
                if (!UtilsCommon.isLocked(context) && uri != null) {
                    val file = File(uri)

                    // sendBtn shares the image into the focused app; any other view in this branch
                    // downloads it instead.
                    if (v.id == R.id.sendBtn) {
                        val params = context.pendingResult?.second?.param
                        AnalyticsEvent.logKbdResultSend(context, params)

                        val contentUri = FileProvider.getUriForFile(context, UtilsCommon.FILE_PROVIDER_AUTHORITY, file)

                        // For example, a file extension of jpg yields image/jpeg and png yields
                        // image/png. An accepted type of image/png with a png file is kept, while
                        // an accepted type of image/gif or an empty one is replaced by image/png.
                        var mimeType = context.acceptedMimeType ?: ""
                        val ext = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())
                        val mimeType2 = "image/" + (if ("jpg" == ext) "jpeg" else ext)
                        if (mimeType.isEmpty() || !mimeType.startsWith(mimeType2)) {
                            mimeType = mimeType2
                        }
                        val editorInfo = context.currentInputEditorInfo

                        var success = false
                        try {
                            // commitContent is tried only when the editor advertises a matching
                            // MIME type. If there is no match, or if the commit returns false, the
                            // share-intent fallback below runs.
                            val supportedMimeTypeContentReceiver = KbdUtils.findMatchingMimeType(
                                editorInfo,
                                listOf(mimeType)
                            )

                            if (supportedMimeTypeContentReceiver != null) {
                                success = KbdUtils.commitContent(
                                    context,
                                    contentUri,
                                    mimeType
                                )
                            }

                            // Fall back to sharing the image directly with the target app
                            if (!success) {
                                // The fallback targets the editor's own package, so the image goes
                                // to the app being typed into.
                                val packageName = editorInfo.packageName
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    putExtra(Intent.EXTRA_STREAM, contentUri)
                                    `package` = packageName
                                    type = mimeType
                                    addFlags(
                                        (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                or Intent.FLAG_ACTIVITY_NEW_TASK))
                                }
                                // Read access is granted explicitly to the target package, in
                                // addition to the flag carried on the intent.
                                context.grantUriPermission(
                                    packageName,
                                    contentUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                                context.startActivity(intent)
                                // Counted as success once startActivity returns without throwing.
                                success = true
                            }
                        } catch (th: Throwable) {
                            // Anything thrown while matching, committing or launching is printed
                            // and recorded, which leaves success false and so shows the error
                            // toast.
                            th.printStackTrace()
                            AnalyticsUtils.recordCrash(context, null, th)
                        }

                        if (!success) {
                            context.showToast(
                                context.getString(R.string.sd_kbd_send_error),
                                ToastType.TIP
                            )
                        }
                    } else {
                        val params = context.pendingResult?.second?.param
                        AnalyticsEvent.logKbdResultDownload(context, params)

                        // Downloading uses a plain file URI rather than the FileProvider content
                        // URI used for sending.
                        val downloadUri = Uri.fromFile(file)
                        context.downloadViewModel.startDownload(
                            DownloadInputData(
                                DownloadUniqueId(downloadUri, null, null, null),
                                null, false, false, null
                            )
                        )
                    }
                }
            }
            ACTION_EDIT_PHOTO -> {
                if (!UtilsCommon.isLocked(context)) {
                    // The expandable button is collapsed before any edit action runs.
                    context.expandFab.isExpanded = false
                    // Picks the analytics name from the tapped view; any id not listed here is
                    // logged as adding a photo.
                    val stringRes = when (v.id) {
                        R.id.editDeleteFab -> "ime_delete"
                        R.id.editPhotoFab -> "ime_edit_photo"
                        R.id.editStyleFab -> "ime_edit_style"
                        else -> "ime_add_photo"
                    }

                    AnalyticsEvent.logToonmeKbdButtonTapped(context, stringRes, null)
                    if (v.id == R.id.editDeleteFab) {
                        // Deleting is handled in place; every other id launches the keyboard
                        // activity, which receives the view id.
                        context.selfieViewModel.deleteSelectedSelfie()
                    } else {
                        val intent = SdKeyboardActivity.createIntent(
                            context, true, v.id
                        )
                        context.startActivity(intent)
                        context.pendingRefresh = true
                    }
                }
            }
            ACTION_CANCEL -> {
                if (!UtilsCommon.isLocked(context)) {
                    // The pending result and pack are cleared and any running refresh is cancelled
                    // before refreshState is called, so refreshState sees both fields null and
                    // refreshJob unset.
                    context.pendingResult = null
                    context.pendingPack = null
                    context.refreshJob?.cancel()
                    context.refreshJob = null
                    context.refreshState()

                    context.expandFab.isExpanded = false
                }
            }
            else -> {
                // Any unrecognised action code only resets settings visibility.
                context.resetSettingsVisibility()
            }
        }
    }

    /**
     * These codes are private, so they can only be referenced from inside this class.
     */
    companion object {
        private const val ACTION_CANCEL = 0
        private const val ACTION_COPY = 1
        private const val ACTION_GET_STARTED = 2
        private const val ACTION_SHOW_SETTINGS = 3
        private const val ACTION_SWITCH_KEYBOARD = 4
        private const val ACTION_GO_PRO = 5
        private const val ACTION_EDIT_PHOTO = 6
    }
}
