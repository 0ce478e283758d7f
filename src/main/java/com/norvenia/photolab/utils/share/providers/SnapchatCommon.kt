/*
 * Fills an intent with the extras that the com.snapchat.android package reads: client identity, a
 * preview deep-link data uri, an optional sticker described as JSON, an attachment URL, a caption
 * and a one-shot result PendingIntent. addSnapchatExtras is the base step and expects the caller
 * to have set the intent's MIME type already. addSnapchatExtrasForLayout derives sticker size and
 * vertical position from the visible window frame and the result's aspect ratio, then calls the
 * base step. prepareIntent runs that layout step and then writes a deep link over the attachment
 * URL.
 */
package com.norvenia.photolab.utils.share.providers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.informe.barbify.R
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.WebShareSnapchatData
import com.norvenia.photolab.utils.isNotEmpty
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

class SnapchatCommon {
    companion object {
        fun addSnapchatExtras(
            context: Context,
            intent: Intent,
            file: File?,
            scData: WebShareSnapchatData
        ) {
            intent.putExtra(
                "CLIENT_APP_NAME",
                context.getString(R.string.app_name)
            )
            intent.putExtra("CLIENT_ID", "00000000-0000-0000-0000-000000000000")
            intent.putExtra(
                "KIT_VERSION",
                "1.13.1"
            )
            intent.putExtra(
                "KIT_VERSION_CODE",
                40
            )
            intent.putExtra("deep_link_intent", true)
            intent.putExtra("sdk_is_from_react_native_plugin", false)
            val mimeType = intent.type
            val data = String.format(
                "snapchat://%s?link=%s",
                "preview",
                "00000000-0000-0000-0000-000000000000"
            )
            intent.setDataAndType(
                Uri.parse(data),
                if ("video/*" == mimeType) "snapvideo/*" else mimeType
            )
            // Clearing the component drops any explicit target set earlier, so the intent resolves
            // only by the package set next.
            intent.component = null
            intent.setPackage("com.snapchat.android")

            // A null file adds no sticker extra at all.
            if (file != null) {
                val sticker = JSONObject()
                try {
                    val density = context.resources.displayMetrics.density
                    // getUriForFile throws IllegalArgumentException for files outside the
                    // configured paths; the JSONException handler below does not catch it.
                    val uri = FileProvider.getUriForFile(context, Utils.FILE_PROVIDER_AUTHORITY, file)
                    Utils.grantUriToActivities(context, intent, uri)
                    sticker.put("uri", uri)
                    // Missing values fall back to posX 0.5, posY 0.35, rotation 0 and a 200 by 200
                    // size. The Dp fields divide by density, so 200 at density 2.0 gives 100.
                    sticker.put("posX", scData.stickerPosX ?: 0.5)
                    sticker.put("posY", scData.stickerPosY ?: 0.35)
                    sticker.put("rotation", scData.stickerRotation ?: 0.0)
                    sticker.put("width", scData.stickerWidth ?: 200.0)
                    sticker.put("widthDp", (scData.stickerWidth ?: 200.0) / density)
                    sticker.put("height", scData.stickerHeight ?: 200.0)
                    sticker.put("heightDp", (scData.stickerHeight ?: 200.0) / density)
                    sticker.put("isAnimated", false)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    AnalyticsUtils.recordCrash(context, null, e)
                }
                intent.putExtra("sticker", sticker.toString())
            }

            if (scData.attachmentUrl.isNotEmpty()) {
                intent.putExtra("attachmentUrl", scData.attachmentUrl)
            }
            if (scData.captionText.isNotEmpty()) {
                intent.putExtra("captionText", scData.captionText)
            }

            // The broadcast wraps an empty Intent and can fire at most once. Since Android 12 a
            // PendingIntent must declare its mutability, which FLAG_IMMUTABLE does.
            val resultPendingIntent = PendingIntent.getBroadcast(
                context,
                17,
                Intent(),
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            intent.putExtra("RESULT_INTENT", resultPendingIntent)
            // Plain assignment replaces any flags already on the intent instead of adding to them.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP


        }

        /**
         * Sizes the sticker from the smaller visible screen dimension. It places the sticker
         * vertically just under where a result of stickerSize's aspect ratio would sit, centred
         * above a 48dp band, and passes the geometry on to addSnapchatExtras.
         */
        fun addSnapchatExtrasForLayout(
            activity: FragmentActivity,
            intent: Intent,
            stickerSize: Size?,
            file: File?,
            captionText: String?,
        ) {
            val rect = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(rect)
            // rect.bottom counts from the window's top edge, so this "height" includes rect.top as
            // well as rect.height().
            val minScreenDimension = min(rect.width(), rect.bottom)
            val maxScreenDimension = max(rect.width(), rect.bottom)
            // With a minimum dimension of 1080, the width is 1080 / 5.429864 * 1.5 ≈ 298.35 and
            // the height is 298.35 / 4.3333335 ≈ 68.85.
            val stickerWidth = (minScreenDimension / 5.429864f * 1.5f).toDouble()
            val stickerHeight = stickerWidth / 4.3333335f
            val stickerPosX = 0.5
            // vertical sticker position as a fraction of the screen height
            val stickerPosY =
                if (stickerSize == null) 0.66
                else
                    try {
                        // Example on a 1080 by 2340 frame, assuming dpToPx(48) is 144 and
                        // dpToPx(9) is 27, with a 1000 by 1500 source. The real height is 1620 and
                        // the top is (2340 - 144 - 1620) / 2 = 288. posY is then (2340 - 288 -
                        // 68.85 - 144 - 27) / 2340 ≈ 0.774.
                        val stickerRealHeight =
                            (stickerSize.height * minScreenDimension).toDouble() / stickerSize.width
                        val stickerTop =
                            (maxScreenDimension - UtilsCommon.dpToPx(48) - stickerRealHeight) / 2
                        (maxScreenDimension - stickerTop - stickerHeight - UtilsCommon.dpToPx(48) -
                                UtilsCommon.dpToPx(9)) / maxScreenDimension
                    } catch (e: Throwable) {
                        // Any failure in the calculation is recorded and replaced by the same 0.66
                        // used when no size is known.
                        e.printStackTrace()
                        AnalyticsUtils.recordCrash(activity, null, e)
                        0.66
                    }
            val scData = WebShareSnapchatData(
                captionText = captionText,
                stickerPosX = stickerPosX,
                stickerPosY = stickerPosY,
                stickerWidth = stickerWidth,
                stickerHeight = stickerHeight,
            )
            addSnapchatExtras(
                context = activity,
                intent = intent,
                file = file,
                scData = scData
            )
        }

        /**
         * The sticker goes under the result, placed for the result's size, and deepLink is the
         * link that the snap carries.
         */
        fun prepareIntent(
            activity: FragmentActivity,
            intent: Intent,
            resultContent: CropNRotateModel?,
            file: File?,
            deepLink: String?,
        ) {
            // A null resultContent or a missing source size gives the 0.66 default position. The
            // caption is passed as null, so no captionText extra comes from this call.
            addSnapchatExtrasForLayout(activity, intent, resultContent?.uriPair?.source?.size, file, null)
            // Written after the base step, this replaces any attachmentUrl extra already on the
            // intent.
            if (deepLink.isNotEmpty()) {
                intent.putExtra("attachmentUrl", deepLink)
            }
        }
    }
}
