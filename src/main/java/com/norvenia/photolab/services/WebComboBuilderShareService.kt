/*
 * Uploads a result to a web combo builder's save endpoint. enqueue gets the single shared instance
 * and passes a block to runInForeground, keyed by the session id and shown with the notification
 * from Share.buildNotification. The block POSTs a multipart form to data.endpointSaveUrl. On
 * success it posts WebComboBuilderShareEvent with the combo builder path and the session id on the
 * default EventBus. Any failure is recorded and posted as WebComboBuilderShareErrorEvent instead,
 * and the response is closed in every case.
 */
package com.norvenia.photolab.services

import android.content.Context

import com.norvenia.photolab.activities.ConstructorActivity
import com.norvenia.photolab.events.WebComboBuilderShareErrorEvent
import com.norvenia.photolab.events.WebComboBuilderShareEvent
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import com.norvenia.photolab.utils.web.WebComboBuilderUtils
import com.norvenia.stickers.utils.UtilsCommon

import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class WebComboBuilderShareService(context: Context) : FgService<Double>(context) {

    override val id = 1785475659

    companion object : SingletonHolder1<WebComboBuilderShareService, Context>(::WebComboBuilderShareService) {

        private val TAG = KtUtils.getTag(WebComboBuilderShareService::class)

        @JvmStatic
        fun enqueue(context: ConstructorActivity, sessionId: Double, data: WebComboBuilderUtils.Data, resultRemoteUri: String) {
            val instance = getInstance(context)
            instance.runInForeground(sessionId, Share.buildNotification(instance.context), "VM-WebComboBShS") {
                // Declared outside the try so that finally can close it; it stays null when the
                // call fails before a response arrives.
                var response: Response? = null
                try {
                    // The img_jpg part carries the resultRemoteUri string as its body, not image
                    // bytes.
                    val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                    "img_jpg", null, resultRemoteUri.toRequestBody(null)
                    )
                    .build()

                    val request = Request.Builder()
                    .url(data.endpointSaveUrl)
                    .addHeader("Accept", "application/json")
                    .method("POST", body)
                    .build()

                    response = OkHttpUtils.getOkHttpClient(instance.context).newCall(request).execute()
                    // Non-2xx codes become HttpException, so they follow the same error-event path
                    // as network failures.
                    if (!response.isSuccessful) throw HttpException(response.code, response.message)

                    EventBus.getDefault().post(WebComboBuilderShareEvent(data.comboBuilderPath, sessionId))
                } catch (e: Throwable) {
                    e.printStackTrace()
                    AnalyticsUtils.recordCrash(instance.context, null, e)
                    EventBus.getDefault().post(WebComboBuilderShareErrorEvent(sessionId, e))
                } finally {
                    UtilsCommon.closeSilently(response)
                }
            }
        }
    }
}
