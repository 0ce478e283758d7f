/*
 * Hands a finished render to sharing: on each rendered URI it starts the share activity, then
 * passes the URI to the shared post-download handling.
 */
package com.norvenia.photolab.draw

import android.net.Uri

import com.norvenia.photolab.services.download.DownloadUniqueId
import com.norvenia.photolab.utils.share.ShareActivityHelper

class RenderResultDownloader(
    private val activity: ShareDrawTransitionActivity
) : ShareDrawTransitionFragment.RenderCallback {
    /**
     * Both flags are fixed at false, so the last argument below always resolves to null.
     */
    val shareFromDraw: Boolean = false
    val useDownloadedUri: Boolean = false

    override fun onRendered(uri: String) {
        activity.startShareActivity(null, shareFromDraw)
        ShareActivityHelper.handlePostDownload(
            activity,
            activity.mDownloadViewModel,
            DownloadUniqueId(Uri.parse(uri), null, null, null),
            null,
            useDownloadedUri,
            activity.mDownloadedUri.takeIf { useDownloadedUri }
        )
    }
}
