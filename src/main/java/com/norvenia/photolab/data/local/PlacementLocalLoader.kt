/*
 * Loads a banner placement's HTML either from the app's bundled assets or from a cache file and
 * wraps it, with a request URL and a source-tagged banner id, in PlacementWebPageData. Each loader
 * works out the id and URL, reads the text on the IO dispatcher, and passes any thrown error to
 * handleError, which logs and records it and returns PlacementThrowableData. The cache path reads
 * its file only while holding the lock from LockUtils.lockFileSuspend.
 */
package com.norvenia.photolab.data.local

import android.content.Context
import android.util.Log
import com.norvenia.photolab.domain.model.placement.PlacementContent
import com.norvenia.photolab.domain.model.placement.PlacementErrorData
import com.norvenia.photolab.domain.model.placement.PlacementThrowableData
import com.norvenia.photolab.domain.model.placement.PlacementWebPageData
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.domain.model.web.WebPageData.WebPageSource
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.LockUtils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlacementLocalLoader(private val context: Context) {

    companion object {
        private val logTag: String = KtUtils.tagOf(PlacementLocalLoader::class)
        private val baseUrl: String = WebPageData.BASE_URI.toString()
    }

    suspend fun loadAssetsPlacement(banner: Banner, requestUrl: String?): PlacementContent {
        // The chosen source is passed both into the banner id modification and into the returned
        // data.
        val bannerSource = if (banner.canShowEmbedded(context)) {
            WebPageSource.EMBEDDED
        } else {
            WebPageSource.ASSETS
        }
        val filePath = banner.buildAssetsFilePath(context)
        if (filePath.isNullOrBlank()) {
            return PlacementErrorData("Placement \"${banner.placement}\" file not found in assets!")
        }
        val bannerId = Banner.modifyAssetsBannerId(
            banner.getBannerInfo(context)
                ?.let {
                    val etag = it.etag
                    if (!etag.isNullOrBlank()) {
                        // The stored banner id applies only when the bundled file is named after its etag
                        val start = filePath.lastIndexOf(File.separator)
                        val end = filePath.lastIndexOf('.')
                        // For a path like "banners/abc123.html" with etag "abc123", start points
                        // at the slash and end at the dot, so the name "abc123" matches and the
                        // stored id is kept; any mismatch or missing etag yields "built_in".
                        if (start != -1 && end != -1 && start + 1 < end && filePath.substring(start + 1, end) == etag) it.id else null
                    } else null
                } ?: "built_in",
            bannerSource
        )
        // A given requestUrl wins; otherwise the head URL comes from the banner, then from the
        // fixed host. Because this runs outside the try, the !! throws to the caller instead of
        // producing error data.
        val url = requestUrl ?: (banner.buildHeadRequestUrl(context)
            ?: banner.buildHeadRequestUrl(context, "https://banner.service.example/android/app"))!!
            .let { banner.buildGetRequestUrl(context, it, bannerId) }
        return try {
            // The asset stream is opened on the caller's dispatcher and only the read moves to IO;
            // use closes the stream even when reading fails.
            val html = context.assets.open(filePath).use {
                withContext(Dispatchers.IO) { InputStreamReader(it).use { reader -> reader.readText() } }
            }
            PlacementWebPageData(
                url,
                html,
                "text/html",
                baseUrl,
                bannerId,
                bannerSource,
                -1L,
                true
            )
        } catch (t: Throwable) {
            handleError(banner.placement, bannerId, t)
        }
    }

    suspend fun loadCachePlacement(
        file: File,
        placement: String,
        cacheId: String?,
        requestUrl: String?
    ): PlacementContent {
        val bannerSource = WebPageSource.CACHE
        // A null cacheId becomes "cache" before the source-specific modification.
        val bannerId = Banner.modifyAssetsBannerId(cacheId ?: "cache", bannerSource)
        return try {
            // Unlike the assets path, URL building sits inside the try, so a failure here is
            // returned as error data.
            val url = requestUrl ?: run {
                val banner = Banner(placement, context)
                (banner.buildHeadRequestUrl(context)
                    ?: banner.buildHeadRequestUrl(context, "https://banner.service.example/android/app"))!!
                    .let { banner.buildGetRequestUrl(context, it, bannerId) }
            }
            // The lock covers opening and reading, so the file is read whole while locked.
            val html = LockUtils.lockFileSuspend(file) {
                FileInputStream(file).use {
                    withContext(Dispatchers.IO) { InputStreamReader(it).use { reader -> reader.readText() } }
                }
            }
            PlacementWebPageData(
                url,
                html,
                "text/html",
                baseUrl,
                bannerId,
                bannerSource,
                -1L,
                true
            ).also {
                file.absolutePath
            }
        } catch (t: Throwable) {
            handleError(placement, bannerId, t)
        }
    }

    /**
     * The same message goes to the log and the crash record, so both can be matched by placement
     * and banner id.
     */
    private fun handleError(placement: String, bannerId: String, t: Throwable): PlacementThrowableData {
        val msg = "placement=$placement, bannerId=$bannerId"
        Log.e(logTag, msg, t)
        AnalyticsUtils.recordCrash(context, msg, t)
        return PlacementThrowableData(t)
    }
}
