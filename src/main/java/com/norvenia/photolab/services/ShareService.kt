package com.norvenia.photolab.services

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.norvenia.photolab.events.ShareErrorEvent
import com.norvenia.photolab.events.ShareEvent
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import com.norvenia.stickers.controls.CollageView
import com.norvenia.stickers.gif.EncodeAndMux
import com.norvenia.stickers.gif.GifToMp4Converter
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import java.io.IOException
import org.greenrobot.eventbus.EventBus

/**
 * Renders the files that ShareActivity hands to a share target: the result with the stickers of
 * the collage drawn in (without the watermark when asked), and, for targets that take video, an
 * mp4 of it. The files go to the cache folder under the given "DollMe_" name, where
 * ShareCacheCleanerService removes them. The outcome is posted as a sticky ShareEvent or
 * ShareErrorEvent for the session.
 */
class ShareService(context: Context) : FgService<Double>(context) {

    override val id = 1862457327

    companion object {
        private val TAG = UtilsCommon.getTag("ShareService")

        @JvmField
        val holder = SingletonHolder1<ShareService, Context>(::ShareService)

        /**
         * imageUri is the result, fileWithStickers a still rendered by an earlier pass (reused
         * when set), collage the collage state with the stickers to draw in.
         */
        @JvmStatic
        fun start(
            context: Context, imageUri: Uri, fileWithStickers: Uri?, collage: Bundle?,
            fileName: String, sessionId: Double, isVideo: Boolean, removeWatermark: Boolean,
            intent: Intent, shareItem: AppShareItem
        ) {
            val instance = holder.getInstance(context)
            val appContext = instance.context
            instance.runInForeground(sessionId, Share.buildNotification(appContext), "VM-ShareSrvc") {
                try {
                    val still: File = if (!UtilsCommon.isEmpty(fileWithStickers)) {
                        File(fileWithStickers!!.path!!)
                    } else {
                        val dir = UtilsCommon.getCacheFolder(appContext)
                        if (!dir.isDirectory && !dir.mkdirs()) {
                            throw IOException("Parent directory hasn't been created")
                        }
                        val dest = File(dir, fileName)
                        val extras = collage?.let { Bundle(it) }
                        if (extras != null && removeWatermark) {
                            CollageView.removeWatermarkStickers(extras)
                        }
                        Share.prepareShareFile(appContext, extras != null, imageUri, extras, dest, true)
                        dest
                    }

                    val video: File? = if (isVideo) {
                        val path = still.absolutePath
                        val dot = path.lastIndexOf('.')
                        val dest = File((if (dot > path.lastIndexOf(File.separatorChar)) path.substring(0, dot) else path) + ".mp4")
                        if (FileExtension.isMp4(FileExtension.getExtension(Uri.fromFile(still)))) {
                            still
                        } else {
                            if (dest.isFile) {
                                dest.delete()
                            }
                            if (FileExtension.isGif(FileExtension.getExtension(Uri.fromFile(still)))) {
                                GifToMp4Converter.convert(appContext, Uri.fromFile(still), dest.absolutePath)
                            } else {
                                val bitmap = BitmapFactory.decodeFile(path)
                                    ?: throw IOException("Can't decode $path")
                                try {
                                    EncodeAndMux().encodeBitmap(bitmap, dest.absolutePath)
                                } finally {
                                    bitmap.recycle()
                                }
                            }
                            dest
                        }
                    } else null

                    EventBus.getDefault().postSticky(
                        ShareEvent(
                            sessionId, Uri.fromFile(still), video?.let { Uri.fromFile(it) },
                            removeWatermark, intent, shareItem
                        )
                    )
                } catch (e: Throwable) {
                    Log.e(TAG, "share", e)
                    AnalyticsUtils.recordCrash(appContext, null, e)
                    EventBus.getDefault().postSticky(ShareErrorEvent(sessionId, e))
                }
            }
        }
    }
}
