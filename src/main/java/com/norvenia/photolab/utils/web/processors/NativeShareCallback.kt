/*
 * Sends the outcome of a native share back to the web page as a nativeShare JSON result, using the
 * callback name, web extra and callback target held by the shared NativeShareProcessor. As an
 * activity-result callback it reports success only for RESULT_OK, while onShared always reports
 * success.
 */
package com.norvenia.photolab.utils.web.processors

import android.app.Activity
import android.text.TextUtils
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.photolab.utils.web.WebShareProcessor

class NativeShareCallback(private val processor: NativeShareProcessor) : WebShareProcessor.OnShareCallback, ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        val success = result.resultCode == Activity.RESULT_OK
        val webExtra = processor.webExtra
        // Nothing is sent when func is null or empty, and the !! below relies on this check.
        if (!TextUtils.isEmpty(processor.func)) {
            val jsonResult = WebActionUtils.toJsonString(NativeShareProcessor.Result(success, webExtra), "nativeShare")
            processor.webActionCallback?.callbackWithResult(processor.func!!, jsonResult)
        }
    }

    override fun onShared() {
        val webExtra = processor.webExtra
        if (!TextUtils.isEmpty(processor.func)) {
            val jsonResult = WebActionUtils.toJsonString(NativeShareProcessor.Result(true, webExtra), "nativeShare")
            processor.webActionCallback?.callbackWithResult(processor.func!!, jsonResult)
        }
    }
}
