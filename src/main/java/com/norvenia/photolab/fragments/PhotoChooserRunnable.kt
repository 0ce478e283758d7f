/*
 * Defers three actions behind one Runnable. Actions 0 and 1 forward a recent photo or a single web
 * photo from PhotoChooserWebFragment to PhotoChooserPagerFragment. Action 2 swaps in a fresh
 * WebShareProcessor and starts a share. The first constructor takes the action number, and the
 * second always produces action 2, where position selects the share mode instead of a list
 * position. Fields are stored as Any and cast back in run, so each action needs the value types
 * its constructor stored.
 */
package com.norvenia.photolab.fragments

import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.models.RecentData
import com.norvenia.photolab.models.WebShareData
import com.norvenia.photolab.utils.web.WebShareProcessor
import com.norvenia.photolab.utils.web.processors.NativeShareProcessor
import com.norvenia.stickers.utils.UtilsCommon
import kotlin.jvm.internal.Ref
import java.util.Collections

class PhotoChooserRunnable: Runnable {
    val action: Int
    val target: Any
    val secondary: Any
    val extra: Any?
    val payload: Any
    val position: Int

    /**
     * extra must be a RecentData for action 0 or a Uri for action 1, and payload must be a
     * PhotoChooserViewHolder. Other actions passed here reach the share branch and fail its casts.
     */
    constructor(
        target: PhotoChooserWebFragment,
        secondary: PhotoChooserPagerFragment,
        extra: Any?,
        payload: RecyclerView.ViewHolder,
        position: Int,
        action: Int
    ) {
        this.action = action
        this.target = target
        this.secondary = secondary
        this.extra = extra
        this.payload = payload
        this.position = position
    }

    /**
     * The action is fixed at 2, which reaches the else branch of run.
     */
    constructor(
        target: NativeShareProcessor,
        secondary: WebShareData,
        extra: Ref.ObjectRef<*>,
        position: Int,
        payload: NativeShareProcessor.ShareInputData,
    ) {
        action = 2
        this.target = target
        this.secondary = secondary
        this.extra = extra
        this.position = position
        this.payload = payload
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (action) {
            0 -> {
                val fragment: PhotoChooserWebFragment = target as PhotoChooserWebFragment

                val activity: PhotoChooserPagerFragment = secondary as PhotoChooserPagerFragment
                val item: RecentData = extra as RecentData
                val holder: RecyclerView.ViewHolder = payload as RecyclerView.ViewHolder
                // The holder's icon view and the adapter position go along with the recent item's
                // data and the fragment's current tab.
                activity.onRecentPhotoSelected(
                    item.sourceUri, item.originalSize, item.cacheFile, item.remoteUri,
                    item.uploadSize, fragment.mTab,
                    (holder as PhotoChooserViewHolder).icon, position, item.celebrity
                )
            }

            1 -> {
                val fragment: PhotoChooserWebFragment = target as PhotoChooserWebFragment

                val activity: PhotoChooserPagerFragment = secondary as PhotoChooserPagerFragment
                val item: Uri = extra as Uri
                val holder: RecyclerView.ViewHolder = payload as RecyclerView.ViewHolder
                // The single URI is wrapped in a one-item list, together with the fragment's tab,
                // query and celebrity JSON.
                activity.onWebPhotosSelected(
                    Collections.singletonList(item),
                    (holder as PhotoChooserViewHolder).icon,
                    fragment.mTab, position,
                    fragment.mQuery,
                    fragment.celebsJson
                )
            }
            else -> {
                val shareProcessor: NativeShareProcessor = target as NativeShareProcessor
                val shareData: WebShareData = secondary as WebShareData
                val ref: Ref.ObjectRef<*> = extra as Ref.ObjectRef<*>
                val shareInputData: NativeShareProcessor.ShareInputData =
                    payload as NativeShareProcessor.ShareInputData
                // The old processor's two observers are removed and it is unregistered before
                // replacement, so it stops reacting to download and lifecycle updates.
                val previous = shareProcessor.webShareProcessor
                if (previous != null) {
                    previous.downloadViewModel.result.removeObserver(previous.downloadObserver)
                    previous.host.lifecycle.removeObserver(previous.lifecycleObserver)
                    previous.unregister()
                }
                // The first AppShareItem is taken from ref.element, or null when the list is null.
                // A non-null list must be non-empty, because get(0) throws otherwise.
                shareProcessor.webShareProcessor = WebShareProcessor(
                    shareProcessor.activityOrFragment,
                    shareProcessor.sessionId,
                    shareData,
                    shareProcessor.resultCallback,
                    (ref.element as List<AppShareItem>?)?.get(0),
                    null,
                    shareProcessor.permissionHelper,
                    shareProcessor.tabOrPlacementId
                )
                // Position 0 saves and shares the raw image. Position 13 shares the downloaded
                // file, only when remoteResultUri is not empty. Any other value saves first when
                // autoSave is on, then shares the first app item if there is one.
                when (position) {
                    0 -> {
                        shareProcessor.webShareProcessor?.saveAndShare(shareInputData.rawImage)
                    }
                    13 -> {
                        if (!UtilsCommon.isEmptyUri(shareData.remoteResultUri)) {
                            shareProcessor.webShareProcessor?.shareDownloadedFile()
                        }
                    }
                    else -> {
                        if (shareData.autoSave) {
                            shareProcessor.webShareProcessor?.saveAndShare(shareInputData.rawImage)
                        }
                        (ref.element as List<AppShareItem>?)?.get(0)?.let { item ->
                            shareProcessor.webShareProcessor?.share(item)

                        }
                    }
                }

            }
        }
    }
}
