package com.norvenia.photolab.utils.web.js

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.photolab.utils.web.processors.ComboBuilderProcessor
import com.norvenia.photolab.utils.web.processors.GetAppVersionCodeProcessor
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor
import com.norvenia.photolab.utils.web.processors.GetComboContentProcessor
import com.norvenia.photolab.utils.web.processors.GetCurrentUserProcessor
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor
import com.norvenia.photolab.utils.web.processors.LoginProcessor
import com.norvenia.photolab.utils.web.processors.NativeVideoSelectProcessor
import com.norvenia.photolab.utils.web.processors.ScreenshotProcessor
import com.norvenia.photolab.utils.web.processors.SdKbdPhotoDescriptorsProcessor
import com.norvenia.photolab.utils.web.processors.SetTitleProcessor
import com.norvenia.photolab.utils.web.processors.ShowInterstitialAdProcessor
import com.norvenia.photolab.utils.web.processors.ShowRewardedAdProcessor
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor
import com.norvenia.photolab.utils.web.processors.SignRequestProcessor
import com.norvenia.photolab.utils.web.processors.StartSdVideoProcessor
import com.norvenia.photolab.utils.web.processors.TestChromeCrashProcessor
import com.norvenia.photolab.utils.web.processors.WebActionProcessor
import com.norvenia.photolab.utils.web.processors.WebActionRunnable
import unnamed.ShowWebSpinnerAdRunnable
import unnamed.TaskDispatchRunnable2
import unnamed.WebActionProcessorRunnable

/**
 * The object a page reaches as window.NorveniaNativeApi. Each method is an action the page may
 * call with a JSON string (its input, with an optional web_extra that is echoed back); it hands
 * the action to the page's processor of that kind and returns a JSON result at once. Results that
 * come later go to the callback function named in the input. An action whose processor the page
 * does not have returns an error result.
 *
 * Methods run on the WebView's JavaBridge thread; work with views is posted to the main thread.
 */
class DefaultJsInterface(
    private val processors: List<WebActionProcessor>,
    private val onAction: (actionName: String) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    private inline fun <reified T : WebActionProcessor> find(): T? =
        processors.firstOrNull { it is T } as T?

    /**
     * Logs the action and runs [block] with the page's processor of type T; errors become error
     * results.
     */
    private inline fun <reified T : WebActionProcessor> call(
        action: String,
        input: String?,
        block: (T) -> String,
    ): String {
        onAction(action)
        val processor = find<T>()
            ?: return WebActionUtils.createErrorResultFromJson(action, "Action is not supported", input)
        return try {
            block(processor)
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(null, null, e)
            WebActionUtils.createExceptionResult(action, e, WebActionUtils.extractWebExtra(input))
        }
    }

    private fun <T> parse(input: String?, type: Class<T>): T {
        if (input.isNullOrBlank()) {
            throw WebActionUtils.WebCallbackException("Empty input data")
        }
        return Helper.getGson().fromJson(input, type)
    }

    private fun ok(action: String, input: String?): String = WebActionUtils.createOkResult(action, input)

    /** The page's document is complete: queued JS calls may run. */
    @JavascriptInterface
    fun onDomReady(input: String?) {
        find<JsController>()?.onDomReady()
    }

    @JavascriptInterface
    fun getAppVersionCode(input: String?): String =
        call<GetAppVersionCodeProcessor>("getAppVersionCode", input) { GetAppVersionCodeProcessor.buildResponse(input) }

    @JavascriptInterface
    fun getWebviewVersion(input: String?): String =
        call<GetWebviewVersionProcessor>("getWebviewVersion", input) { it.buildResponse(input) }

    @JavascriptInterface
    fun getBatteryInfo(input: String?): String =
        call<GetBatteryInfoProcessor>("getBatteryInfo", input) { it.processInput(input) }

    @JavascriptInterface
    fun setTitle(input: String?): String =
        call<SetTitleProcessor>("setTitle", input) { it.setTitle(input) }

    @JavascriptInterface
    fun signRequest(input: String?): String =
        call<SignRequestProcessor>("signRequest", input) { SignRequestProcessor.signWebRequest(input) }

    /** The token of the signed-in user, null when nobody is signed in. */
    @JavascriptInterface
    fun getCurrentUser(input: String?): String =
        call<GetCurrentUserProcessor>("getCurrentUser", input) {
            val token = GetCurrentUserProcessor.getTokenOrNull(it.activity.requireContext())
            WebActionUtils.toJsonString(
                GetCurrentUserProcessor.Result(token, WebActionUtils.extractWebExtra(input)),
                "getCurrentUser"
            )
        }

    @JavascriptInterface
    fun preloadAd(input: String?): String =
        call<ShowInterstitialAdProcessor>("preloadAd", input) { it.handlePreloadAd(input) }

    @JavascriptInterface
    fun showAd(input: String?): String =
        call<ShowInterstitialAdProcessor>("showAd", input) { it.showAd(input) }

    @JavascriptInterface
    fun preloadRewardedAd(input: String?): String =
        call<ShowRewardedAdProcessor>("preloadRewardedAd", input) { it.handlePreloadAd(input) }

    @JavascriptInterface
    fun showRewardedAd(input: String?): String =
        call<ShowRewardedAdProcessor>("showRewardedAd", input) { it.showAd(input) }

    /** Loads the configured spinner ad; onCompleteCallback learns the outcome. */
    @JavascriptInterface
    fun preloadWebSpinnerAd(input: String?): String =
        call<ShowWebSpinnerAdProcessor>("preloadWebSpinnerAd", input) { processor ->
            val data = parse(input, ShowWebSpinnerAdProcessor.PreloadWebSpinnerAdInputData::class.java)
            val context = processor.activityOrFragment.requireContext()
            mainHandler.post(WebActionRunnable(processor, -1, context, data))
            ok("preloadWebSpinnerAd", input)
        }

    /** Shows the preloaded spinner ad: full screen, or inline in the page's ad container. */
    @JavascriptInterface
    fun showWebSpinnerAd(input: String?): String =
        call<ShowWebSpinnerAdProcessor>("showWebSpinnerAd", input) { processor ->
            val data = parse(input, ShowWebSpinnerAdProcessor.ShowWebSpinnerAdInputData::class.java)
            val ad = processor.spinnerAd
                ?: return@call WebActionUtils.createErrorResult("showWebSpinnerAd", "Ad is not preloaded", data.webExtra)
            processor.spinnerAd = null
            val kind = if (ad is WebInterstitialAd) 0 else 1
            processor.activityOrFragment.launchUi(block = ShowWebSpinnerAdRunnable(processor, ad, data, kind))
            ok("showWebSpinnerAd", input)
        }

    /** {"enable": true} lets the user take screenshots of the page, false forbids them. */
    @JavascriptInterface
    fun setScreenshotEnabled(input: String?): String =
        call<ScreenshotProcessor>("setScreenshotEnabled", input) { processor ->
            val data = parse(input, ScreenshotProcessor.InputData::class.java)
            mainHandler.post { processor.updateShowScreenshot(data.enable) }
            ok("setScreenshotEnabled", input)
        }

    /** Reads a stored combo; the combo goes to the input's func. */
    @JavascriptInterface
    fun getComboContent(input: String?): String =
        call<GetComboContentProcessor>("getComboContent", input) { processor ->
            val data = parse(input, GetComboContentProcessor.InputData::class.java)
            Thread(WebActionProcessorRunnable(0, processor, data), "VM-GetComboContent").start()
            ok("getComboContent", input)
        }

    /** Opens the video chooser; the chosen and uploaded video goes to the input's func. */
    @JavascriptInterface
    fun nativeVideoSelect(input: String?): String =
        call<NativeVideoSelectProcessor>("nativeVideoSelect", input) { processor ->
            val data = parse(input, NativeVideoSelectProcessor.InputData::class.java)
            mainHandler.post {
                processor.inputData = data
                WebActionProcessorRunnable(2, processor, data).run()
            }
            ok("nativeVideoSelect", input)
        }

    /** Opens sign-in; the signed-in user goes to the input's func. */
    @JavascriptInterface
    fun login(input: String?): String =
        call<LoginProcessor>("login", input) { processor ->
            mainHandler.post {
                processor.inputJson = input
                TaskDispatchRunnable2(processor, 7).run()
            }
            ok("login", input)
        }

    /** The descriptors page's photo descriptors (a JSON list) for the keyboard's selfie. */
    @JavascriptInterface
    fun sendDescriptor(input: String?): String =
        call<SdKbdPhotoDescriptorsProcessor>("sendDescriptor", input) { processor ->
            mainHandler.post(WebActionProcessorRunnable(4, processor, input ?: ""))
            ok("sendDescriptor", input)
        }

    @JavascriptInterface
    fun startSdVideo(input: String?): String =
        call<StartSdVideoProcessor>("startSdVideo", input) { processor ->
            mainHandler.post(TaskDispatchRunnable2(processor, 10))
            ok("startSdVideo", input)
        }

    @JavascriptInterface
    fun startComboBuilder(input: String?): String =
        call<ComboBuilderProcessor>("startComboBuilder", input) { processor ->
            mainHandler.post(TaskDispatchRunnable2(processor, 6))
            ok("startComboBuilder", input)
        }

    @JavascriptInterface
    fun testChromeCrash(input: String?): String =
        call<TestChromeCrashProcessor>("testChromeCrash", input) { processor ->
            mainHandler.post(TaskDispatchRunnable2(processor, 11))
            ok("testChromeCrash", input)
        }
}
