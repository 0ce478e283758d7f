/*
 * Turns web-generated share data into share actions for one session: Facebook dialogs, Snapchat,
 * Instagram, TikTok, plain intents or a system chooser. When the remote result or a Snapchat
 * sticker file is needed but not yet local, share() or shareDownloadedFile() starts
 * WebShareService and shows a progress dialog. The handle() subscribers then receive the service's
 * sticky events on the main thread, filter them by sessionId and store the downloaded files. They
 * either call share() again with the remembered shareItem or fall through to
 * shareDownloadedFile(). Event-bus registration follows the host's resume/pause, and saveState()
 * stores the fields needed to rebuild the processor.
 */
package com.norvenia.photolab.utils.web

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.savedstate.SavedStateRegistry
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.events.WebShareErrorEvent
import com.norvenia.photolab.events.WebShareEvent
import com.norvenia.photolab.fragments.ProgressDialogFragment
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.models.WebShareData
import com.norvenia.photolab.services.FgService
import com.norvenia.photolab.services.WebShareService
import com.norvenia.photolab.services.download.DownloadInputData
import com.norvenia.photolab.services.download.DownloadResult
import com.norvenia.photolab.services.download.DownloadUniqueId
import com.norvenia.photolab.services.download.DownloadViewModel
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.isNotEmpty
import com.norvenia.photolab.utils.isValidActivityInfo
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.share.FbUtils
import com.norvenia.photolab.utils.share.IgUtils
import com.norvenia.photolab.utils.share.ShareUtils
import com.norvenia.photolab.utils.share.SnapchatUtils
import com.norvenia.photolab.utils.share.TiktokUtils
import com.norvenia.photolab.utils.share.providers.DefaultShare
import com.norvenia.photolab.utils.share.providers.IgShare
import com.norvenia.photolab.utils.share.providers.SnapchatCommon
import com.norvenia.photolab.utils.share.providers.TiktokShare
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.MimeUtils
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Binds one share session to a host; sessionId is compared with the timestamp of every
 * WebShareEvent and WebShareErrorEvent and with the service's sessionId, so work from another
 * session is ignored.
 */
class WebShareProcessor(
    val host: ActivityOrFragment,
    val sessionId: Double,
    private val shareData: WebShareData,
    private val shareCallback: OnShareCallback?,
    private var shareItem: AppShareItem?,
    downloadedRemoteResultPath: String?,
    private val permissionHelper: PermissionHelper,
    private val tabOrTemplateId: String?,
) : SavedStateRegistry.SavedStateProvider {

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("WebShareProcessor")

        /**
         * Builds the list of share kinds offered for the data, URL first. For example, a non-empty
         * shareUrl plus a non-empty uri gives [URL, kind guessed from the uri's extension];
         * neither gives an empty list.
         */
        @JvmStatic
        fun getShareKinds(uri: Uri?, shareUrl: String?): ArrayList<ProcessingResultEvent.Kind> {
            val kinds = ArrayList<ProcessingResultEvent.Kind>()
            if (!TextUtils.isEmpty(shareUrl)) {
                kinds.add(ProcessingResultEvent.Kind.URL)
            }
            if (!UtilsCommon.isEmpty(uri)) {
                kinds.add(ProcessingResultEvent.Kind.getKindByFileExtension(uri))
            }
            return kinds
        }
    }

    /**
     * Attached to the progress dialog so that cancelling it stops the download; it returns without
     * cancelling when host.isFragmentAttached() is true.
     */
    private val cancelListener = ProgressDialogFragment.OnCancelListener {
        if (host.isFragmentAttached()) {
            return@OnCancelListener
        }
        val service: FgService<Double> = WebShareService.getInstance(host.requireContext())
        // Cancels only when the running service belongs to this session, so a dialog from one
        // session cannot stop another session's job.
        if (sessionId == service.sessionId) {
            service.cancel()
        }
    }

    /**
     * Reports a finished share when the download view model publishes a result for this share's
     * remote result URI.
     */
    val downloadObserver = Observer<DownloadResult?> { result ->
        if (result != null && result.uri === shareData.remoteResultUri) {
            shareCallback?.onShared()
        }
    }

    /**
     * Ties event-bus registration to the host being resumed, so subscriber methods only run while
     * the screen is in the foreground.
     */
    val lifecycleObserver: DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            register()
        }

        override fun onPause(owner: LifecycleOwner) {
            unregister()
        }
    }

    val downloadViewModel = ViewModelProvider(host).get(DownloadViewModel::class.java)
    private var downloadedRemoteResultFile: File? = downloadedRemoteResultPath?.let { File(it) }
    private var snapchatStickerCacheFile: File? = null
    private var shareWhenDownloaded = false

    /**
     * The result observer is bound to the host's lifecycle. register() runs here when the host is
     * already resumed; register() checks isRegistered, so a second call from onResume does not
     * register the bus twice, which EventBus would reject.
     */
    init {
        downloadViewModel.result.observe(host, downloadObserver)
        val lifecycle = host.lifecycle
        lifecycle.addObserver(lifecycleObserver)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            register()
        }
    }

    /**
     * Stores shareData, sessionId, shareItem, the downloaded file path and tabOrTemplateId under
     * fixed keys; a null file gives a null string.
     */
    override fun saveState(): Bundle {
        val bundle = Bundle()
        bundle.putParcelable(WebShareData.EXTRA, shareData)
        bundle.putDouble("session_id", sessionId)
        bundle.putParcelable(AppShareItem.EXTRA, shareItem)
        bundle.putString(
            "downloaded_remote_result_file",
            downloadedRemoteResultFile?.absolutePath
        )
        bundle.putString("tab_or_template_id", tabOrTemplateId)
        return bundle
    }

    /**
     * Saves the result through the download view model instead of sharing it to an app. It returns
     * without acting when host.isFragmentAttached() is true, or when there is neither a remote
     * result URI nor non-empty original bytes.
     */
    fun saveAndShare(originalImageBytes: ByteArray?) {
        if (host.isFragmentAttached()) {
            return
        }
        if (UtilsCommon.isEmpty(shareData.remoteResultUri) && originalImageBytes?.isNotEmpty() != true) {
            return
        }

        // The lambda passed to requestPermission and the block taken when it returns true run the
        // same steps. Both replace shareItem with a kind guessed from the bytes' image extension,
        // log a "download" save, and hand the URI and bytes to the view model.
        if (permissionHelper.requestPermission(
                PermissionHelper.getStoragePermission(),
                true,
                { _ ->
                    val extension =
                        FileExtension.guessImageExtension(originalImageBytes)
                    shareItem =
                        AppShareItem(
                            null, ProcessingResultEvent.Kind.getKindByFileExtension(
                                extension
                            ), null
                        )

                    AnalyticsEvent.saveAndShare(
                        host.requireContext(),
                        manualSaving = false,
                        provider = "download",
                    )

                    val downloadInputData =
                        DownloadInputData(
                            DownloadUniqueId(shareData.remoteResultUri, originalImageBytes, null, null),
                            null,
                            true,
                            false,
                            null
                        )
                    downloadViewModel.load(downloadInputData)
                }
            )
        ) {
            shareItem = AppShareItem(
                null, ProcessingResultEvent.Kind.getKindByFileExtension(
                    FileExtension.guessImageExtension(originalImageBytes)
                ), null
            )

            AnalyticsEvent.saveAndShare(
                host.requireContext(),
                manualSaving = false,
                provider = "download",
            )

            val downloadInputData =
                DownloadInputData(
                    DownloadUniqueId(shareData.remoteResultUri, originalImageBytes, null, null),
                    null,
                    true,
                    false,
                    null
                )
            downloadViewModel.load(downloadInputData)
        }
    }

    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Re-attaches cancelListener to a progress dialog that is already showing, such as one
     * restored by the fragment manager. It then subscribes to the bus so results from a service
     * started earlier can still arrive.
     */
    fun register() {
        host.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG)
            ?.let { progressFragment ->
                if (progressFragment is ProgressDialogFragment) {
                    progressFragment.cancelListener = cancelListener
                }
            }
        val bus = EventBus.getDefault()
        if (!bus.isRegistered(this)) {
            bus.register(this)
        }
    }

    /**
     * Logs the share and notifies shareCallback. The provider name is chosen in this order: the
     * item's provider if set, otherwise the provider mapped from its package name, otherwise the
     * raw package name. Returns silently if the host has no context.
     */
    fun reportShared(shareItem: AppShareItem) {
        val context = host.getContext() ?: return

        val provider =
            if (!TextUtils.isEmpty(shareItem.provider)) {
                shareItem.provider
            } else {
                val packageProvider = ShareUtils.getPackageProvider(shareItem.packageName)
                if (TextUtils.isEmpty(packageProvider)) shareItem.packageName else packageProvider
            }

        AnalyticsEvent.saveAndShare(
            context,
            manualSaving = false,
            provider = provider,
        )

        shareCallback?.onShared()
    }

    /**
     * Checks share routes in a fixed order, and the first that applies shares and returns:
     * Facebook link dialog, Facebook inspiration-camera activity, Snapchat sticker-only,
     * file-based routes, and finally a plain-text URL intent. shareItem is stored first, so
     * handle() can call this again once a needed download finishes.
     */
    fun share(share: AppShareItem) {
        if (Utils.isScreenFinished(host) || !isValidActivityInfo(share.resolveInfo)) {
            return
        }
        shareItem = share
        val shareData = shareData
        // Facebook link dialog: needs advanced share allowed, a URL item whose resolve info
        // Facebook supports, a share URL, the platform present and the dialog able to show link
        // content.
        if (ShareUtils.isAdvancedShareAllowed(host) &&
            share.kind == ProcessingResultEvent.Kind.URL &&
            share.resolveInfo?.let { ri -> FbUtils.isSupported(ri) } == true
            && !UtilsCommon.isEmpty(shareData.shareUrl)
            && FbUtils.isPlatformPresent(host)
            && ShareDialog.canShow(ShareLinkContent::class.java)
        ) {
            val builder = ShareLinkContent.Builder().setContentUrl(shareData.shareUrl)
            val hashtag = shareData.hashtag
            if (hashtag.isNotEmpty()) {
                builder.setShareHashtag(ShareHashtag.Builder().setHashtag(hashtag).build())
            }
            ShareDialog.show(host.requireActivity(), builder.build())

            reportShared(share)
            return
        }

        // The same link dialog, chosen by an exact match on the target activity name rather than
        // by FbUtils.isSupported.
        if (ShareUtils.isAdvancedShareAllowed(host) &&
            share.kind == ProcessingResultEvent.Kind.URL &&
            share.resolveInfo?.activityInfo?.targetActivity ==
            "com.facebook.inspiration.platformsharing.activity.InspirationCameraExternalShareActivity" &&
            !UtilsCommon.isEmpty(shareData.shareUrl)
            && FbUtils.isPlatformPresent(host)
            && ShareDialog.canShow(ShareLinkContent::class.java)
        ) {
            val builder = ShareLinkContent.Builder().setContentUrl(shareData.shareUrl)
            val hashtag = shareData.hashtag
            if (hashtag.isNotEmpty()) {
                builder.setShareHashtag(ShareHashtag.Builder().setHashtag(hashtag).build())
            }
            ShareDialog.show(host.requireActivity(), builder.build())

            reportShared(share)
            return
        }

        // The sticker-only route applies only with advanced share allowed, a Snapchat package, a
        // cached sticker file, no share URL and no remote result URI (null or Uri.EMPTY), and
        // Creative Kit support.
        val snapchatStickerFile = snapchatStickerCacheFile
        val downloadedSnapStickerImage: Boolean =
            if (!ShareUtils.isAdvancedShareAllowed(host)) {
                false
            } else if (!SnapchatUtils.isSupported(share.packageName) || snapchatStickerFile == null) {
                false
            } else if (!(shareData.shareUrl == null || Uri.EMPTY == shareData.shareUrl)) {
                false
            } else {
                (shareData.remoteResultUri == null || Uri.EMPTY == shareData.remoteResultUri) &&
                        SnapchatUtils.isCreativeKitSupported()
            }
        if (downloadedSnapStickerImage) {
            val context = host.requireContext()
            val intent = Intent(Intent.ACTION_SEND)
            SnapchatCommon.addSnapchatExtras(
                context,
                intent,
                snapchatStickerFile,
                shareData.scData
            )
            intent.setDataAndType(
                Uri.parse("snapchat://camera?link=00000000-0000-0000-0000-000000000000"),
                "*/*"
            )
            context.startActivity(intent)

            reportShared(share)
            return
        }

        // File routes are used when the item is not a URL, when there is no share URL, or when a
        // remote result exists and the target is Instagram, Snapchat or TikTok. In those cases the
        // result file, not the link, is shared.
        if (share.kind != ProcessingResultEvent.Kind.URL || UtilsCommon.isEmpty(shareData.shareUrl) ||
            (!UtilsCommon.isEmpty(shareData.remoteResultUri) &&
                    (IgUtils.isSupported(share.packageName) ||
                            SnapchatUtils.isSupported(share.packageName) ||
                            TiktokUtils.isSupported(share.packageName)))
        ) {
            val remoteResultFile = downloadedRemoteResultFile
            // A missing download stops sharing here. This happens when there is a remote result
            // but no local file, or when the target is Snapchat with a sticker URL but no cached
            // sticker. The service is started, and handle(WebShareEvent) later calls share() again
            // with the stored item.
            if ((remoteResultFile == null && !UtilsCommon.isEmpty(shareData.remoteResultUri)) ||
                (snapchatStickerCacheFile == null && SnapchatUtils.isSupported(share.packageName) &&
                        !TextUtils.isEmpty(shareData.scData.stickerUrl))
            ) {
                startWebShareService()
                return
            }

            // Facebook photo dialog for image items; it shares the local result file as a file
            // URI, with the hashtag when one is set.
            if (ShareUtils.isAdvancedShareAllowed(host)
                && share.kind == ProcessingResultEvent.Kind.IMAGE
                && share.resolveInfo?.let { ri -> FbUtils.isSupported(ri) } == true
                && !UtilsCommon.isEmpty(shareData.remoteResultUri)
                && FbUtils.isPlatformPresent(host)
                && ShareDialog.canShow(SharePhotoContent::class.java)
                && remoteResultFile != null
            ) {
                val photo =
                    SharePhoto.Builder().setImageUrl(Uri.fromFile(remoteResultFile)).build()
                val content = SharePhotoContent.Builder().setPhotos(listOf(photo))
                val hashtag = shareData.hashtag
                if (hashtag.isNotEmpty()) {
                    content.setShareHashtag(
                        ShareHashtag.Builder().setHashtag(hashtag).build()
                    )
                }
                ShareDialog.show(host.requireActivity(), content.build())

                reportShared(share)
                return
            }

            // Instagram sharing reports back through its own callback, so reportShared runs only
            // when IgShare signals completion.
            if (IgUtils.isSupported(share.packageName)) {
                IgShare.share(
                    host, share, shareData, remoteResultFile!!, tabOrTemplateId,
                    object : OnShareCallback {
                        override fun onShared() { reportShared(share) }
                    }
                )
                return
            }

            // TikTok reports only when shareVideo returns true; otherwise control falls through to
            // the Snapchat and default intents below.
            if (TiktokShare.isTiktokAvailable(
                    host.requireContext(),
                    share.packageName
                )
            ) {
                val uri = Uri.fromFile(remoteResultFile!!)
                if (TiktokShare.shareVideo(host, shareData.hashtag, uri)) {
                    reportShared(share)
                    return
                }
            }

            // Reads the kind and package from the shareItem field, which was set to share at the
            // top of this method. It sends the result file with Snapchat extras, plus the sticker
            // file when one is cached, for image, GIF or video items.
            if (ShareUtils.isAdvancedShareAllowed(host) &&
                SnapchatUtils.isSupported(shareItem?.packageName) &&
                SnapchatUtils.isCreativeKitSupported() &&
                (shareItem?.kind == ProcessingResultEvent.Kind.IMAGE || shareItem?.kind == ProcessingResultEvent.Kind.GIF || shareItem?.kind == ProcessingResultEvent.Kind.VIDEO) &&
                remoteResultFile != null
            ) {
                val context = host.requireContext()
                val intent =
                    DefaultShare.createShareIntent(host, share, remoteResultFile)
                SnapchatCommon.addSnapchatExtras(
                    context,
                    intent,
                    snapchatStickerCacheFile,
                    shareData.scData
                )
                context.startActivity(intent)

                reportShared(share)
                return
            }

            // Default route: a generic share intent for the result file. A failed start is logged,
            // and reportShared still runs afterwards.
            val context = host.requireContext()
            val intent =
                DefaultShare.createShareIntent(host, share, remoteResultFile!!)
            try {
                context.startActivity(intent)
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.logException(context, null, t)
            }

            reportShared(share)
            return
        }

        // Plain-text URL share. The text is the URL followed by a space and the hashtag when both
        // are non-empty; for example, URL "u" and hashtag "#h" give "u #h", and an empty hashtag
        // gives just "u".
        val shareText: Uri = shareData.shareUrl!!
        val hashtag = shareData.hashtag

        val intent = Intent(Intent.ACTION_SEND)
        share.setPackage(intent)
        intent.type = "text/plain"
        val urlString = shareText.toString()
        intent.putExtra(
            Intent.EXTRA_TEXT, if (urlString.isNotEmpty() && hashtag.isNotEmpty())
                "$urlString $hashtag"
            else
                urlString
        )
        host.requireContext().startActivity(intent)

        reportShared(share)
    }

    /**
     * Handles the service's completion for this session only. The sticky event is removed so it is
     * not delivered again on the next register().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: WebShareEvent) {
        if (Utils.isScreenFinished(host) || event.timestamp != sessionId) {
            return
        }
        EventBus.getDefault().removeStickyEvent(WebShareEvent::class.java)

        // The source file becomes the downloaded remote result, and the result file becomes the
        // Snapchat sticker cache that later share calls check.
        this.downloadedRemoteResultFile = event.sourceFile
        this.snapchatStickerCacheFile = event.resultFile

        val dismissed = ProgressDialogFragment.dismissExisting(host.getSupportFragmentManager())

        // Resumes share() only when a progress dialog was actually dismissed, sessionId is not
        // -1.0 and an item was chosen. Otherwise a pending shareDownloadedFile() request is
        // completed.
        if (dismissed && sessionId != -1.0) {
            val shareItem = this.shareItem
            if (shareItem != null) {
                share(shareItem)
                return
            }
        }

        if (shareWhenDownloaded) {
            shareDownloadedFile()
        }
    }

    /**
     * Offers the downloaded remote result through the system chooser. If the file is not local
     * yet, it sets shareWhenDownloaded and starts the service, and handle(WebShareEvent) calls
     * back here once the file arrives.
     */
    fun shareDownloadedFile() {
        if (host.isFragmentAttached()) {
            return
        }
        if (UtilsCommon.isEmpty(shareData.remoteResultUri)) {
            return
        }
        val remoteResultFile = downloadedRemoteResultFile
        if (remoteResultFile == null) {
            shareWhenDownloaded = true
            startWebShareService()
            return
        }
        val context = host.requireContext()

        // Cleared before the intent is built, so a later completion event does not open the
        // chooser a second time.
        shareWhenDownloaded = false
        try {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.putExtra(
                Intent.EXTRA_STREAM,
                Utils.getFileUri(context, remoteResultFile)
            )
            // Lets the receiving app read the content URI from getFileUri; the MIME type is
            // derived from the file itself.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sendIntent.type = MimeUtils.getMimeTypeFromFile(remoteResultFile)
            val chooser = Intent.createChooser(sendIntent, null)
            context.startActivity(chooser)
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.logException(context, null, t)
        }
    }

    /**
     * Starts the download for this session with the remote result URI and sticker URL. It then
     * shows the progress dialog, with cancelListener set on the returned dialog; it does nothing
     * when the host has no context.
     */
    private fun startWebShareService() {
        val context = host.getContext() ?: return

        WebShareService.start(
            context,
            sessionId,
            shareData.remoteResultUri,
            shareData.scData.stickerUrl
        )
        host.getContext()?.let { context ->
            ProgressDialogFragment.show(
                context,
                host.getSupportFragmentManager()
            )
        }?.cancelListener = cancelListener
    }

    /**
     * Handles the service's failure for this session. The error is shown only if a progress dialog
     * was dismissed, and the sticky event is removed so it is not handled again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: WebShareErrorEvent) {
        if (Utils.isScreenFinished(host)) {
            return
        }

        if (event.timestamp != sessionId) {
            return
        }
        EventBus.getDefault().removeStickyEvent(WebShareErrorEvent::class.java)

        val dismissed = ProgressDialogFragment.dismissExisting(host.getSupportFragmentManager())

        if (dismissed) {
            ErrorLocalization.logAndShowError(
                host.requireContext().applicationContext,
                TAG,
                event.error
            )
        }
    }

    /**
     * Completion hook passed in by the owner; it is called after a share is reported or when a
     * matching download result arrives.
     */
    interface OnShareCallback {
        fun onShared()
    }
}
