/*
 * Turns a nativePhotoSelect web URL into a launch of either the portrait camera or the photo
 * chooser activity, and reports the chosen photos back to the page by evaluating a JavaScript
 * callback. shouldOverrideUrl reads the query parameters, stores the callback name in
 * callbackFunc, builds a StubModel and calls processPhotoSelect, which picks a launcher. Both
 * launchers, registered in init, share one ActivityResultCallback that passes the parsed
 * CropNRotateModel array to deliverResults. deliverResults wraps each model in a
 * PhotoSelectResult, fills in missing upload times from the recent-image database on the IO
 * dispatcher, then sends the Gson JSON to the callback on the main thread. callbackFunc is the
 * only state shared across these steps and is kept in the saved-state bundle.
 */
package com.norvenia.photolab.utils.web.processors

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.activities.WebPhotoChooserActivity
import com.norvenia.photolab.activities.WebPortraitCameraActivity
import com.norvenia.photolab.data.DatabaseSource
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.FaceFilter
import com.norvenia.photolab.models.StubModel
import com.norvenia.photolab.models.TemplateFlags
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.isNotEmpty
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.OnExtraTheme
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.stickers.utils.UtilsCommon
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles the nativePhotoSelect web action: opens the photo chooser or the portrait camera
 * and passes the selected photos to the JS callback function.
 */
class NativePhotoSelectProcessor(
    private val host: ActivityOrFragment,
    private val callback: WebActionCallback
) : SavedStateHelper(host, TAG), WebUrlActionProcessor {

    companion object {
        /**
         * TAG is also passed to the SavedStateHelper constructor along with the host.
         */
        @JvmField
        val TAG = KtUtils.tagOf(NativePhotoSelectProcessor::class)

        /**
         * Takes the processor explicitly because it runs from the shared activity result callback.
         * A null or empty models array is reported to the page as an empty photo list rather than
         * skipped.
         */
        fun deliverResults(
            processor: NativePhotoSelectProcessor,
            models: Array<CropNRotateModel>?
        ) {
            if (processor.host.isFragmentAttached() || TextUtils.isEmpty(processor.callbackFunc)) {
                return
            }

            // The checks are repeated here because this can run after the IO lookup below, when
            // the host state or callbackFunc may have changed.
            fun onResults(results: Array<PhotoSelectResult>?) {
                if (processor.host.isFragmentAttached() || TextUtils.isEmpty(processor.callbackFunc)) {
                    return
                }

                // For a callbackFunc of onPhotos this evaluates onPhotos({"photos":[]}), the same
                // shape as a real result.
                if (results == null) {
                    processor.callback.evaluateJs(
                        processor.callbackFunc
                            .plus("({")
                            .plus("\"photos\":[]")
                            .plus("})")
                    )
                } else {
                    // The JSON array from Gson is inserted in place of %s, for example
                    // onPhotos({"photos":[{"image_url":...}]}).
                    val out = String.format(
                        Locale.US,
                        processor.callbackFunc + "({\"photos\":%s})",
                        Gson().toJson(results)
                    )
                    processor.callback.evaluateJs(out)

                    // The timestamp is written to the analytics preferences only when real results
                    // were delivered, not for the empty-list case.
                    processor.host.requireContext()
                        .getSharedPreferences(AnalyticsDeviceInfo.prefsName, Context.MODE_PRIVATE)
                        .edit()
                        .putLong("last_processing_time", System.currentTimeMillis())
                        .apply()
                }
            }

            if (models != null && models.isNotEmpty()) {
                val results = Array(models.size) {
                    PhotoSelectResult(models[it])
                }

                // The database lookup is started only if at least one result has no upload time
                // taken from its remote URI.
                val needUpload =
                    results.firstOrNull { it.uploadTime == null }

                if (needUpload != null) {
                    val context = processor.host.getContext()
                    // With no usable context the database source cannot be obtained, so the page
                    // gets an empty list instead of waiting.
                    if (UtilsCommon.isDestroyed(context)) {
                        onResults(null)
                        return
                    }

                    // HiltEntryPoint lets this non-injected class obtain the singleton
                    // DatabaseSource from the application context.
                    val source =
                        EntryPointAccessors.fromApplication<HiltEntryPoint>(context!!.applicationContext)
                            .getDatabaseSource()

                    processor.host.lifecycleScope.launch(Dispatchers.IO) {
                        results.forEach {
                            // Entries whose uploadTime.isNotEmpty() is false are looked up by
                            // their local source URI; if no remote image or upload time is found,
                            // uploadTime stays null and is omitted from the JSON.
                            if (!it.uploadTime.isNotEmpty()) {
                                it.uploadTime = source.recentImageSource.getRemoteImage(it.localUri)
                                    ?.uploadTimeUtc
                                    ?.let(PhotoSelectResult.Companion::formatUploadTime)
                            }
                        }

                        // The PhotoSelectResult objects were updated in place on the IO thread;
                        // the JS call and preference write happen back on the main thread.
                        withContext(Dispatchers.Main) {
                            onResults(results)
                        }
                    }
                } else {
                    onResults(results)
                }
            } else {
                onResults(null)
            }
        }
    }

    /**
     * Both launchers are created in init because the Activity Result API requires registration
     * while the host is being set up, before it is started.
     */
    private val photoChooserLauncher: ActivityResultLauncher<WebPhotoChooserInputData>
    private val portraitCameraLauncher: ActivityResultLauncher<WebPortraitCameraInputData>
    /**
     * Name of the JS function to call with the results; it is set for each nativePhotoSelect URL
     * before any launch.
     */
    private var callbackFunc: String? = null

    init {
        // One callback serves both launchers, so camera and chooser results take the same path
        // into deliverResults.
        val callback = ActivityResultCallback<Array<CropNRotateModel>?> { models ->
            deliverResults(this, models)
        }
        photoChooserLauncher = host.registerForActivityResult(
            WebPhotoChooserResultContract(),
            callback
        )
        portraitCameraLauncher = host.registerForActivityResult(
            WebPortraitCameraResultContract(),
            callback
        )
    }

    /**
     * Keeps callbackFunc under js_callback_func so restoreState can put it back if the host is
     * recreated while the chooser or camera is open.
     */
    override fun saveState(): Bundle {
        return Bundle().apply {
            putString("js_callback_func", callbackFunc)
        }
    }

    override fun restoreState(bundle: Bundle) {
        callbackFunc = bundle.getString("js_callback_func")
    }

    /**
     * Returns false only for other actions; for nativePhotoSelect it returns true even when
     * nothing is launched, so the URL is always consumed.
     */
    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        if ("nativePhotoSelect" != action) {
            return false
        }

        val context = host.getContext()
        // While the host reports it is locked against starting another activity, the request is
        // swallowed; processPhotoSelect refreshes that lock after each launch.
        if (UtilsCommon.isDestroyed(context) || host.isLockedStartNextActivity()) {
            return true
        }

        // Stored before validation; if the name is rejected, the failure is reported and no
        // activity is started.
        callbackFunc = uri.getQueryParameter("func")
        if (!WebActionCallback.isCallbackName(callbackFunc)) {
            callback.reportUriFailure(uri, null, "Missing callback func")
            return true
        }

        val uriNumPhotos: String? = uri.getQueryParameter("num_photos")
        // Any missing, non-numeric or out-of-range value falls back to one photo: num_photos=0,
        // num_photos=150 and num_photos=abc all give 1, while num_photos=3 gives 3.
        var numPhotos = 1
        if (!TextUtils.isEmpty(uriNumPhotos)) {
            try {
                numPhotos = uriNumPhotos!!.toInt()
                if (numPhotos !in 1..100) {
                    numPhotos = 1
                }
            }  catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(context!!, null, e)
                numPhotos = 1
            }
        }

        val asp = uri.getQueryParameter("original_asp")
        val originalAsp = "1" == asp
        val aspect = uri.getQueryParameter("asp")
        // The aspect string is parsed against numPhotos, and an empty result is replaced by
        // StubModel.DEFAULT_ASP.
        val aspects = TemplateModel.paranoiсParseAspects(aspect, numPhotos).let {
            if (UtilsCommon.isEmpty(it)) StubModel.DEFAULT_ASP else it
        }
        val it = uri.getQueryParameter("use_crop")
        // Crop is on when use_crop is absent or equals 1; any other value such as 0 turns it off.
        val cropEnabled = (TextUtils.isEmpty(it) || "1" == it)
        // Showing the camera directly is possible only for a single photo and show=camera,
        // compared case-insensitively after trimming.
        val cameraEnabled = numPhotos == 1 && uri.getQueryParameter("show")?.trim().equals("camera", ignoreCase = true)
        var camera = uri.getQueryParameter("camera")?.trim()
        val isNeuroCamera = "1" == uri.getQueryParameter("neurocamera")?.trim()
        // For several photos no camera is passed. For one photo, an empty camera with
        // neurocamera=1 becomes neuro_portrait; otherwise the given camera is kept only if
        // Settings.getPhotoChooserItem returns an item for it, and is set to null if not.
        camera = if (numPhotos == 1) {
            if (TextUtils.isEmpty(camera) && isNeuroCamera) {
                "neuro_portrait"
            } else {
                Settings.getPhotoChooserItem(context!!, camera)
                    ?.let { camera }
            }
        } else {
             null
        }

        var iw: String? = null
        val tab = uri.getQueryParameter("tab")
        var faceDetection = false
        val defaultWebTab: Boolean

        // celebs opens that web tab by default with face detection, faces shows the same tab with
        // face detection but not by default, any other tab opens by default without face
        // detection, and no tab leaves iw null and the default off.
        if (!TextUtils.isEmpty(tab)) {
            when (tab) {
                "celebs" -> {
                    iw = tab
                    faceDetection = true
                    defaultWebTab = true
                }
                "faces" -> {
                    // the celebs web tab is shown, but not opened by default
                    iw = "celebs"
                    faceDetection = true
                    defaultWebTab = false
                }
                else -> {
                    iw = tab
                    defaultWebTab = true
                }
            }
        } else {
            defaultWebTab = false
        }

        val search = uri.getQueryParameter("search")
        val hiRes = "1" == uri.getQueryParameter("hi_res")

        val faceFilter = FaceFilter.extractFaceFilterQueries(uri)

        val originalPreviewUrl = uri.getQueryParameter("preview_before_url")
        val resultPreviewUrl = uri.getQueryParameter("preview_after_url")
        val originalUrlAspect = uri.getQueryParameter("preview_before_asp")
        val resultUrlAspect = uri.getQueryParameter("preview_after_asp")

        // A combo_id that is not an integer is passed on as null.
        val comboId: Int? = uri.getQueryParameter("combo_id")?.toIntOrNull()

        // Snackbars are hidden before the next activity is started.
        ErrorHandler.hideSnackbars()
        processPhotoSelect(
            host,
            StubModel.Builder(900000003L, "photo_chooser")
                .withMaxPhotos(numPhotos)
                .withAspects(
                    if (UtilsCommon.isEmpty(aspects))
                        StubModel.DEFAULT_ASP
                    else
                        aspects!!
                )
                .withFaceDetection(faceDetection)
                .withIws(iw?.let { arrayOf(it) })
                .withIsWebTabDefault(defaultWebTab)
                .withExtraParams(
                    if (TextUtils.isEmpty(search)) null else TemplateModel.ExtraParamsBuilder()
                        .setWebTabSearchQuery(search)
                        .build()
                )
                .withFlags(if (originalAsp) TemplateFlags.ORIGINAL_ASP else TemplateFlags.EMPTY_FLAGS)
                .withFaceFilter(faceFilter)
                .apply {
                    // Preview URLs and their aspects are applied only when both URLs are present;
                    // each aspect string goes through parseFloat and then Utils.sanitizeScale.
                    if (originalPreviewUrl.isNotEmpty() && resultPreviewUrl.isNotEmpty()) {
                        withOriginalUrl(originalPreviewUrl)
                        withResultUrl(resultPreviewUrl)
                        withOriginalAspect(Utils.sanitizeScale(UtilsCommon.parseFloat(originalUrlAspect)))
                        withResultAspect(Utils.sanitizeScale(UtilsCommon.parseFloat(resultUrlAspect)))
                    }
                }
                .build(),
            cropEnabled,
            camera,
            cameraEnabled,
            hiRes,
            comboId
        )

        return true
    }

    private fun processPhotoSelect(
        host: ActivityOrFragment,
        model: StubModel,
        isCropEnabled: Boolean,
        camera: String?,
        showCamera: Boolean,
        hiRes: Boolean,
        comboId: Int?
    ) {
        // The portrait camera is launched only when showing the camera was requested and a camera
        // survived the checks; otherwise the chooser is launched and still receives the camera and
        // showCamera values.
        if (showCamera && camera != null) {
            portraitCameraLauncher.launch(
                WebPortraitCameraInputData(
                    host,
                    model,
                    isCropEnabled,
                    hiRes,
                    camera,
                    comboId,
                )
            )
        } else {
            photoChooserLauncher.launch(
                WebPhotoChooserInputData(
                    host,
                    model,
                    isCropEnabled,
                    camera,
                    showCamera,
                    hiRes,
                    comboId,
                )
            )
        }

        // Called after either launch, it updates the host state that isLockedStartNextActivity
        // checks for the next URL.
        host.updateLockTime()
    }

    /**
     * Gson writes only the fields with SerializedName; model and localUri are transient and are
     * not written. Values are read from the model when the object is built, except uploadTime,
     * which deliverResults may fill in later.
     */
    class PhotoSelectResult(@Transient val model: CropNRotateModel) {
        @SerializedName(value = "image_url")
        val imageUrl: String? = model.uriPair.remote?.uri?.toString()

        /**
         * Null when the model has no crop rect; otherwise the rect is passed through
         * Utils.normalizeCropRect and written as [left, top, right, bottom].
         */
        @SerializedName(value = "crop")
        val crop: FloatArray? =
            model.cropNRotate.cropRect?.also(Utils::normalizeCropRect)?.run {
                floatArrayOf(left, top, right, bottom)
            }

        @SerializedName(value = "rotation")
        val rotation = model.cropNRotate.rotateDegrees

        @SerializedName(value = "flip")
        val flip = model.cropNRotate.flip

        @SerializedName(value = "size")
        val size = model.uriPair.remote?.size

        @SerializedName(value = "upload_time")
        var uploadTime: String? = model.uriPair.remote?.uploadTimeUtc?.let(::formatUploadTime)

        @Transient
        val localUri = model.uriPair.source.uri

        companion object {
            private val TIME_ZONE_UTC = TimeZone.getTimeZone("UTC")
            /**
             * The pattern gives year-month-day, a literal T and 24-hour time with no zone suffix,
             * and the formatter always uses UTC.
             */
            private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TIME_ZONE_UTC
            }

            // shifts the time by the local zone offset before formatting it in UTC
            fun formatUploadTime(it: Long): String {
                // In a zone at UTC+2, an instant of 10:00 UTC gains two hours and is printed as
                // 12:00, the local wall-clock time.
                val time = it + TimeZone.getDefault().getOffset(it)
                return DATE_FORMAT.format(Date(time))
            }
        }
    }

    internal class WebPhotoChooserInputData(
        val host: OnExtraTheme,
        val model: TemplateModel,
        val cropEnabled: Boolean,
        val camera: String?,
        val showCamera: Boolean,
        val hiRes: Boolean,
        val comboId: Int?,
    ) {
        /**
         * cameraFirst is false for every instance and is passed through to the chooser intent.
         */
        @JvmField
        val cameraFirst: Boolean = false
    }

    abstract class BaseResultContract<I : Any> : ActivityResultContract<I, Array<CropNRotateModel>?>() {
        /**
         * A cancelled or failed activity, or a result with no extras, gives null, which
         * deliverResults reports as an empty photo list.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Array<CropNRotateModel>? {
            if (resultCode != Activity.RESULT_OK) {
                return null
            }
            return intent?.extras?.let {
                @Suppress("UNCHECKED_CAST")
                Utils.getCropModelArray(it, CropNRotateModel.TAG) as Array<CropNRotateModel>?
            }
        }
    }

    internal class WebPhotoChooserResultContract : BaseResultContract<WebPhotoChooserInputData>() {
        override fun createIntent(context: Context, input: WebPhotoChooserInputData): Intent {
            return WebPhotoChooserActivity.createIntent(
                context,
                input.model,
                input.cameraFirst,
                input.cropEnabled,
                input.camera,
                input.showCamera,
                input.hiRes,
                input.comboId,
            ).apply {
                // The host's extra theme is added to the intent after the chooser intent is built.
                input.host.withExtraTheme(this)
            }
        }
    }

    internal class WebPortraitCameraInputData(
        val host: OnExtraTheme,
        val model: TemplateModel,
        val cropEnabled: Boolean,
        val hiRes: Boolean,
        val camera: String?,
        val comboId: Int?,
    ) {
        /**
         * cameraFirst is false for every instance and is passed through to the camera intent.
         */
        @JvmField
        val cameraFirst: Boolean = false
    }

    internal class WebPortraitCameraResultContract : BaseResultContract<WebPortraitCameraInputData>() {
        override fun createIntent(context: Context, input: WebPortraitCameraInputData): Intent {
            // The argument order differs from the chooser intent: cropEnabled comes before
            // cameraFirst here, and camera comes after hiRes.
            return WebPortraitCameraActivity.createIntent(
                context,
                input.model,
                input.cropEnabled,
                input.cameraFirst,
                input.hiRes,
                input.camera,
                input.comboId,
            ).apply {
                input.host.withExtraTheme(this)
            }
        }
    }

    /**
     * Used only in deliverResults, where it is resolved through
     * EntryPointAccessors.fromApplication to reach the DatabaseSource.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface HiltEntryPoint {
        fun getDatabaseSource(): DatabaseSource
    }
}
