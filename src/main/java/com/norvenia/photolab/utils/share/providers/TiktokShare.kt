/*
 * Shares a video through the TikTok open SDK. isTiktokAvailable requires three conditions
 * together: the shareWithoutApiController setting is off, the package passes
 * TiktokUtils.isTiktokPackage, and a string check holds. shareVideo wraps a single uri, plus
 * optional hashtags, in a Share.Request and returns the SDK's boolean result from share.
 */
package com.norvenia.photolab.utils.share.providers

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig
import com.bytedance.sdk.open.tiktok.base.MediaContent
import com.bytedance.sdk.open.tiktok.base.VideoObject
import com.bytedance.sdk.open.tiktok.share.Share
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.utils.isNotEmpty
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.share.TiktokUtils
import java.io.File

class TiktokShare {
    companion object {

        fun isTiktokAvailable(context: Context, packageName: String): Boolean {
            // A true value from shareWithoutApiController.get disables this path whatever the
            // package name is.
            return !EasterEggDialogFragment.shareWithoutApiController.get(context)
                    && TiktokUtils.isTiktokPackage(packageName)
                    && "".isNotEmpty()
        }

        fun shareVideo(
            activityOrFragment: ActivityOrFragment,
            hashTags: String?,
            fileUri: Uri
        ): Boolean {
            val ctx = activityOrFragment.requireContext()
            // The factory is initialised on every call, before create builds the API object from
            // the context.
            TikTokOpenApiFactory.init(TikTokOpenConfig(""))
            val tiktokOpenApi = TikTokOpenApiFactory.create(ctx)
            val request = Share.Request()
            val videoPaths = ArrayList<String>()
            // local files are shared through the FileProvider, other uris are passed as is
            if ("file" == fileUri.scheme) {
                if ("file" != fileUri.scheme)
                    throw IllegalArgumentException("Uri lacks 'file' scheme: $fileUri")
                val path = fileUri.path
                    ?: throw IllegalArgumentException("Uri path is null: $fileUri")
                // The file uri is turned into a FileProvider content uri, and read permission is
                // granted by name to both listed packages, so either one can open it.
                FileProvider.getUriForFile(ctx, Utils.FILE_PROVIDER_AUTHORITY, File(path)).apply {
                    ctx.grantUriPermission("com.zhiliaoapp.musically", this, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    ctx.grantUriPermission("com.ss.android.ugc.trill", this, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    videoPaths.add(this.toString())
                }
            } else {
                // Non-file uris, such as content uris, are passed on as strings without any grant
                // from this method.
                videoPaths.add(fileUri.toString())
            }
            request.mMediaContent = MediaContent().apply {
                mMediaObject = VideoObject().apply {
                    mVideoPaths = videoPaths
                }
            }
            if (hashTags.isNotEmpty()) {
                // Splitting on single spaces turns "#cat #dog" into ["#cat", "#dog"]. A double
                // space leaves an empty entry, which is added as well.
                val hashTagList = hashTags.split(" ")
                // A list is created only when the request has none, so the tags are appended to
                // any existing entries.
                if (request.mHashTagList == null) {
                    request.mHashTagList = ArrayList()
                }
                request.mHashTagList.addAll(hashTagList)
            }
            return tiktokOpenApi.share(request)
        }


    }
}
