/*
 * Turns app actions into named analytics events. Nearly every function builds an EventParams set
 * and passes it, with an event name, to the manager that AnalyticsWrapper.getManager returns for
 * the given context. Helpers shape values the same way across events: sanitizeLegacyId trims ids
 * and turns spaces into underscores, stripAdPrefix and stripResultSuffix cut a fixed prefix or
 * suffix, and truncateTo40 caps free text. State lives in the analytics preferences and in mutable
 * fields. updateSessionIndex starts a new session number only when the time last written by
 * logAppEnterBackground is more than 30 minutes old, and fields such as videoProcessingCount,
 * neuroPortraitStep and maxStepsIndex are read by later events at the moment those events are
 * sent. The enums hold the fixed strings that callers pass in, and three of them can be written to
 * a Parcel as their ordinal.
 */
package com.norvenia.photolab.utils.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Pair
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticProvider
import com.norvenia.photolab.PhotoLab
import com.norvenia.photolab.activities.CompositionLoginActivity
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.adapters.TagChipAdapter
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.Profile
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.events.NewSessionEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.RateUsDialogFragment
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.SocialProvider
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.ShowOnLaunchReason
import com.norvenia.photolab.sdvideo.SdVideoActivity
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.truncate
import com.norvenia.photolab.wastickers.WAImage
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.utils.IStickerAnalyticsTracker
import com.norvenia.stickers.utils.UtilsCommon
import java.nio.charset.StandardCharsets
import java.util.TreeSet
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import unnamed.EventParamsUtils

object AnalyticsEvent {
    /**
     * Log tag built once by UtilsCommon.getTag. logCheckVersion and logTokenInfo pass it to Log.e,
     * and LOG_TAG near the end exposes the same value under a second name.
     */
    @JvmField
    val TAG: String? = UtilsCommon.getTag("AnalyticsEvent")

    /**
     * Nullable session number. In this object it is read and written only through the
     * lastSessionIndex property, which is a second name for it, so a value written through either
     * name is what both return.
     */
    @JvmField
    var pendingSessionIndex: Int? = null

    @JvmField
    var pendingAdNumber: Int? = null

    /**
     * Starts at -1, which updateMaxSteps treats as "not tracking yet". After a call with 0 it
     * holds the largest step count seen. The construct functions have a parameter with the same
     * name that hides this field inside them, so those functions send the caller's value, not this
     * one.
     */
    @JvmField
    var maxStepsIndex: Int = -1

    /**
     * Counter sent as video_processing_cnt by the sdv result and frame events. This object only
     * reads it, so those events carry whatever value a caller last stored here.
     */
    @JvmField
    var videoProcessingCount: Int = 0

    /**
     * Adapter handed to the stickers module. Its events go through the same AnalyticsWrapper
     * manager with false as the last sendEvent argument, like the functions here. Its onStart and
     * onStop hooks are empty, so a start or stop notification sends nothing.
     */
    @JvmField
    val stickerAnalyticsTracker: IStickerAnalyticsTracker = object : IStickerAnalyticsTracker {
        override fun trackEvent(context: Context?, name: String?, params: EventParams?) {
            AnalyticsWrapper.getManager(context)
                    .sendEvent(name, params, false)
        }

        override fun onStart() {}
        override fun onStop() {}
    }

    /**
     * Sends tab_selected with the sanitized legacy id and the from text as given. Both
     * logCategorySelected overloads forward here; the enum overload passes
     * CategorySelectedFrom.toString, which is the bare lowercase value such as drawer.
     */
    @JvmStatic
    fun logTabSelected(context: Context, legacyId: String?, from: String?) {
        val sanitizeLegacyId: String? = sanitizeLegacyId(legacyId)
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "tab_selected",
                        EventParamsUtils.newEventParams("legacy_id", sanitizeLegacyId, "from", from).eventParams, false
                )
    }

    /**
     * The from enum's value is passed through sanitizeLegacyId and sent as groupName. None of the
     * listed values holds a space, so they arrive unchanged. variants is sent as 1 or 0 because
     * the event carries it as an int. templateSelected forwards here.
     */
    @JvmStatic
    fun logTemplateSelected(
            context: Context,
            legacyId: String?,
            from: TemplateSelectedFrom,
            sourceLegacyId: String?,
            variants: Boolean
    ) {
        // In this EventParams builder, putString takes the key first, while putInt, putLong and
        // putObject take the value first. When adding a field, copy the argument order of a
        // neighbouring call of the same kind.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "template_selected",
                        EventParams.newBuilder()
                                .putString("legacyId", sanitizeLegacyId(legacyId))
                                .putString("groupName", sanitizeLegacyId(from.value))
                                .putString("sourceLegacyId", sanitizeLegacyId(sourceLegacyId))
                                .putInt(if (variants) 1 else 0, "variants")
                                .eventParams, false
                )
    }

    /**
     * Generic button event. action and screenName open the params through
     * EventParamsUtils.newEventParams, followed by up to five extra strings under extraV2 to
     * extraV6. logButtonTappedWithScreen, logButtonTappedSimple, profileCounterClick and
     * logCollectionAction all end here, so changing this payload changes every one of them.
     */
    @JvmStatic
    fun logButtonTapped(
            context: Context?, action: String?, screenName: String?,
            extraV2: String?,
            extraV3: String?,
            extraV4: String?,
            extraV5: String?,
            extraV6: String?
    ) {
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "button_tapped", EventParamsUtils.newEventParams(
                        "action", action, "screenName", screenName
                )
                        .putString("extraV2", extraV2)
                        .putString("extraV3", extraV3)
                        .putString("extraV4", extraV4)
                        .putString("extraV5", extraV5)
                        .putString("extraV6", extraV6)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logButtonTappedWithScreen(
            activity: FragmentActivity,
            action: String?,
            extraV2: String?,
            extraV3: String?,
            extraV4: String?,
            extraV5: String?,
            extraV6: String?
    ) {
        // The screen name is always derived from the activity here, so callers of this variant
        // cannot supply their own. constructorEvent and sendEvent further down forward here.
        val screenName: String? =
                AnalyticsUtils.getActivityScreenName(activity)
        logButtonTapped(activity, action, screenName, extraV2, extraV3, extraV4, extraV5, extraV6)
    }

    @JvmStatic
    fun logButtonTappedSimple(context: Context?, action: String?, screenName: String?) {
        // Passes null for all five extras, so only action and screenName carry caller values.
        // logButtonTap, aboutItemClicked, logDialogButtonClick and sendInappRestore forward here.
        logButtonTapped(context, action, screenName, null, null, null, null, null)
    }

    @JvmStatic
    fun logPhotoSelected(
            context: Context, legacyId: String?, from: String?, localId: String?,
            photoSelectedFor: PhotoSelectedFor,
            selectedBeforeOrRecent: Int,
            imageNum: Int, tag: String?, compositionSupportIn: String?, recentMarker: String?
    ) {
        // A non-null compositionSupportIn wins. Otherwise the enum supplies the value, and among
        // the listed constants only Composition has a non-null one. Example: Composition with a
        // null argument sends composition; Default with a null argument sends null.
        val compositionSupport =
                if (compositionSupportIn != null) compositionSupportIn else photoSelectedFor.compositionSupport
        // selectedBeforeOrRecent is replaced by the string recent whenever recentMarker is
        // non-null, whatever text the marker holds, so this field is an int in one case and a
        // string in the other. Example: any non-null marker with a count of 3 sends recent; a null
        // marker sends 3.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "photo_selected",
                        EventParams.newBuilder()
                                .putString("legacyId", sanitizeLegacyId(legacyId))
                                .putString("from", from)
                                .putString("localId", localId)
                                .putString("isCompositionModelOrIws", compositionSupport)
                                .putObject(
                                        if (recentMarker == null) selectedBeforeOrRecent else "recent",
                                        "selectedBeforeOrRecent"
                                )
                                .putInt(imageNum, "imageNum")
                                .putString("tag", tag)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logPhotoUploaded(
            context: Context?,
            fullUrl: String?,
            localIdentifier: String?,
            httpStatusCode: Int
    ) {
        // Starts as the full URL, so if the cropping below throws, the untouched URL is what gets
        // sent.
        var fullUrlCropped = fullUrl
        try {
            // Keeps only the file name without its extension: a URL ending in /abc/photo_17.jpg
            // gives photo_17. If there is no dot, or the last dot comes before the last slash (for
            // example a dot in the host with none in the path), substring gets a bad range and
            // throws, and the catch leaves the full URL. An empty or null URL sends null.
            fullUrlCropped = if (TextUtils.isEmpty(fullUrl)) {
                null
            } else {
                fullUrl!!.substring(fullUrl.lastIndexOf('/') + 1, fullUrl.lastIndexOf('.'))
            }
        } catch (ignored: Throwable) {
        }
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "photo_uploaded",
                        EventParams.newBuilder()
                                .putInt(httpStatusCode, "httpStatusCode")
                                .putString("url", fullUrlCropped)
                                .putString("localIdentifier", localIdentifier)
                                .eventParams, false
                )
    }

    /**
     * timeMillis and responseCode are nullable and go through putObject, so either can be missing
     * while the header fields and errorMessage are still sent as given. networkTrace forwards here
     * with the same arguments.
     */
    @JvmStatic
    fun logNetworkTrace(
            context: Context?,
            url: String?,
            timeMillis: Long?,
            responseCode: Int?,
            cfCacheStatus: String?,
            xCache: String?,
            xAmzCfPop: String?,
            cfRay: String?,
            errorMessage: String?
    ) {
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "network_trace",
                        EventParams.newBuilder()
                                .putString("url", url)
                                .putObject(timeMillis, "timeMillis")
                                .putObject(responseCode, "responseCode")
                                .putString("cfCacheStatus", cfCacheStatus)
                                .putString("xCache", xCache)
                                .putString("xAmzCfPop", xAmzCfPop)
                                .putString("cfRay", cfRay)
                                .putString("errorMessage", errorMessage)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun truncateTo40(s: String?): String? {
        return truncate(40, s)
    }

    @JvmStatic
    fun logCompositionCreate(
            lab: PhotoLab,
            model: TemplateModel,
            compositionId: String?,
            steps: ArrayList<CompositionStep>,
            textNum: Int,
            descriptionLength: Int
    ) {
        // Four fixed slots become legacyId1 to legacyId4. Slots that no loop fills stay null and
        // are sent as null.
        val full = arrayOfNulls<String>(4)
        var i = 0
        // Step ids fill the slots from the front, at most four. Example: 2 steps and textNum 3
        // give n1 = 2, then n2 = min(4, 3 + 2) = 4, so the slots hold step0, step1, placeholder,
        // placeholder. With 5 steps, n1 = 4 and no placeholder fits.
        val n1 = Math.min(4, steps.size)
        while (i < n1) {
            full[i] = steps[i].legacyId
            i++
        }
        // text steps fill the remaining slots with a placeholder
        val n2 = Math.min(4, textNum + i)
        while (i < n2) {
            full[i] = "-text&text-"
            i++
        }
        val legacyId1: String? = full[0]
        val legacyId2: String? = full[1]
        val legacyId3: String? = full[2]
        val legacyId4: String? = full[3]
        // A fifth id is set only for constructor models; for every other model legacyId5 is null.
        val legacyId5: String? = if (model is ConstructorModel) "construct" else null

        // Every slot passes through sanitizeLegacyId, including the text placeholder and the
        // construct marker. Neither fixed string holds a space, so both arrive unchanged.
        AnalyticsWrapper.getManager(lab)
                .sendEvent(
                        "composition_create",
                        EventParams.newBuilder()
                                .putString("compositionId", sanitizeLegacyId(compositionId))
                                .putString("legacyId1", sanitizeLegacyId(legacyId1))
                                .putString("legacyId2", sanitizeLegacyId(legacyId2))
                                .putString("legacyId3", sanitizeLegacyId(legacyId3))
                                .putString("legacyId4", sanitizeLegacyId(legacyId4))
                                .putString("legacyId5", sanitizeLegacyId(legacyId5))
                                .putInt(descriptionLength, "descriptionLength")
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionCreateFailed(lab: PhotoLab, exception: HttpException?) {
        // A null exception sends both fields as null. The code is turned into text with toString
        // before it is sent, and the description is passed as given.
        AnalyticsWrapper.getManager(lab)
                .sendEvent(
                        "composition_create_failed", EventParams.newBuilder()
                        .putString("exceptionCode", exception?.code?.toString())
                        .putString("exceptionDescription", exception?.description)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logComboBuilderOpened(context: Context, from: String?, comboId: Long?) {
        // comboId is nullable and is sent through putObject under combo_id, so a missing id does
        // not need a sentinel value.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "combo_builder_opened", EventParams.newBuilder()
                        .putString("from", from)
                        .putObject(comboId, "combo_id")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logWvBannerShown(
            context: Context, bannerId: String?, placement: String?, adProcessingNumber: Int?,
            reason: ShowOnLaunchReason?
    ) {
        // reason is optional. Only its reason string is sent, as onlaunch_reason, and it is null
        // when no reason is given. webBannerShown forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "wv_banner_shown", EventParamsUtils.newEventParams("bannerId", bannerId, "placement", placement)
                        .putObject(adProcessingNumber, "adProcessingNumber")
                        .putString("onlaunch_reason", reason?.reason)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logWvBannerRequested(context: Context, placement: String?) {
        // The request method is fixed to get here. It matches the get that logWvBannerReceived
        // sends and contrasts with the head that logWvBannerHeaderReceived sends.
        // webBannerGetResponse forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "wv_banner_requested", EventParamsUtils.newEventParams(
                        "requestMethod", "get", "placement", placement
                ).eventParams, false
                )
    }

    @JvmStatic
    fun logWvClose(context: Context, bannerId: String?, placement: String?) {
        // wvClose, interstitialClosed and closeClicked all forward here, so all three produce
        // wv_close with the same two fields.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "wv_close",
                        EventParamsUtils.newEventParams("bannerId", bannerId, "placement", placement).eventParams, false
                )
    }

    @JvmStatic
    fun logWvTabLoadingError(
            context: Context,
            isMainPage: Boolean?,
            errorCode: Int?,
            errorDescription: String?,
            tabLegacyId: String?,
            url: String?
    ) {
        // is_main_page has three states: the string undefined for null, otherwise 1 or 0, so this
        // field mixes text and numbers. webPageError forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "wv_tab_loading_error", EventParams.newBuilder()
                        .putObject(if (isMainPage == null) "undefined" else if (isMainPage) 1 else 0, "is_main_page")
                        .putObject(errorCode, "error_code")
                        .putString("error_description", errorDescription)
                        .putString("tab_legacy_id", tabLegacyId)
                        .putString("url", url)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logWvBannerReceived(
            context: Context, httpStatusCode: Int, body40characters: String?, placement: String?,
            bannerId: String?, contentLength: Int
    ) {
        // An empty or null bannerId is replaced by the text -1, so the field is never blank.
        // body40characters is sent as the caller passes it and is not shortened here.
        // webBannerGetResult forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "wv_banner_received", EventParams.newBuilder()
                        .putInt(httpStatusCode, "httpStatusCode")
                        .putString("body40characters", body40characters)
                        .putString("requestMethod", "get")
                        .putString("bannerId", if (TextUtils.isEmpty(bannerId)) "-1" else bannerId)
                        .putString("placement", placement)
                        .putInt(contentLength, "contentLength")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logWvBannerHeaderReceived(
            context: Context, httpStatusCode: Int, body40characters: String?, bannerId: String?,
            placement: String?,
            existsInCache: Boolean?
    ) {
        // existsInCache maps null to null and true or false to the strings 1 and 0, which keeps
        // "unknown" apart from "not cached". bannerId gets the same -1 substitution as in
        // logWvBannerReceived. webBannerHeadResult forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "wv_banner_header_received", EventParams.newBuilder()
                        .putInt(httpStatusCode, "httpStatusCode")
                        .putString("body40characters", body40characters)
                        .putString("requestMethod", "head")
                        .putString("bannerId", if (TextUtils.isEmpty(bannerId)) "-1" else bannerId)
                        .putString("placement", placement)
                        .putString("existsInCache", if (existsInCache == null) null else if (existsInCache) "1" else "0")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logWvBannerButtonTapped(
            context: Context, productId: String?, bannerId: String?, placement: String?,
            adProcessingNumber: Int?
    ) {
        // productId and bannerId open the params through newEventParams, then placement and the
        // nullable ad processing number follow.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "wv_banner_button_tapped", EventParamsUtils.newEventParams(
                        "productId", productId, "bannerId", bannerId
                )
                        .putString("placement", placement)
                        .putObject(adProcessingNumber, "adProcessingNumber")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionTemplateSelected(
            context: Context, compositionId: String?, position: Int,
            tabLegacyId: String?, tag: String?
    ) {
        // Both ids are sanitized, but the tag is sent raw, so a tag containing spaces keeps them.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_template_selected", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putInt(position, "position")
                        .putString("tabLegacyId", sanitizeLegacyId(tabLegacyId))
                        .putString("tag", tag)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logImageProcessingParams(
            context: Context,
            model: TemplateModel,
            originalImageSize: Size?,
            uploadedImageSize: Size?,
            resultImageSize: Size?,
            cropOrType: String?,
            serverProcTime: Long?,
            uploadedUrl: Uri?
    ) {
        // Each size is sent as width x height, for example 1080 by 1920 gives 1080x1920. It
        // becomes -1 when the size is null or either side is zero or negative. A missing server
        // time is sent as the string -1 beside otherwise numeric times. Of the uploaded URL only
        // the last path segment is kept, and null when the URI is empty. The legacy id comes from
        // model.getProcessingLegacyId. processingInfo forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "image_processing_params", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(model.getProcessingLegacyId()))
                        .putString(
                                "originalImageSize",
                                if (originalImageSize == null || originalImageSize.width <= 0 || originalImageSize.height <= 0)
                                    "-1"
                                else
                                    originalImageSize.width.toString() + "x" + originalImageSize.height
                        )
                        .putString(
                                "uploadedImageSize",
                                if (uploadedImageSize == null || uploadedImageSize.width <= 0 || uploadedImageSize.height <= 0)
                                    "-1"
                                else
                                    uploadedImageSize.width.toString() + "x" + uploadedImageSize.height
                        )
                        .putString(
                                "resultImageSize",
                                if (resultImageSize == null || resultImageSize.width <= 0 || resultImageSize.height <= 0)
                                    "-1"
                                else
                                    resultImageSize.width.toString() + "x" + resultImageSize.height
                        )
                        .putString("cropOrType", cropOrType)
                        .putObject(serverProcTime ?: "-1", "serverProcessingTime")
                        .putString("uploadedUrl", if (UtilsCommon.isEmptyUri(uploadedUrl)) null else uploadedUrl!!.getLastPathSegment())
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionProcessFailed(
            context: Context, compositionId: String?, templateLegacyId: String?,
            stepIndex: Int, stage: ProcessingStage, statusCode: String?, description: String?
    ) {
        // stage sends the enum's bare value, such as upload_2, not its toString, which would add
        // the ProcessingStage. prefix. logCompositionStepError forwards here with the same
        // arguments.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_process_failed", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putString("templateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putInt(stepIndex, "stepIndex")
                        .putString("stage", stage.value)
                        .putString("statusCode", statusCode)
                        .putString("description", description)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionProcessingFinish(
            context: Context, compositionId: String?, templateLegacyId: String?,
            stepIndex: Int, clientProcessingTime: Long
    ) {
        // clientProcessingTime is sent under the key processingTime. logCompositionStepTime
        // forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_processing_finish", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putString("templateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putInt(stepIndex, "stepIndex")
                        .putLong(clientProcessingTime, "processingTime")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logNeuroPortraitLayoutBeforeApply(
            context: Context, templateLegacyId: String?,
            postprocessingTemplateLegacyId: String?, neuroStep: Int, type: PostprocessingSourceType,
            hash: String?
    ) {
        // neuroStep is sent under postprocessingIndex. tabLegacyId is always null because it is
        // built from sanitizeLegacyId(null). type sends the enum's value. logPostprocessingStart
        // forwards here with the same arguments.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "neuro_portrait_layout_before_apply", EventParams.newBuilder()
                        .putString("templateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putString(
                                "postprocessingTemplateLegacyId", sanitizeLegacyId(
                                postprocessingTemplateLegacyId
                        )
                        )
                        .putInt(neuroStep, "postprocessingIndex")
                        .putString("tabLegacyId", sanitizeLegacyId(null))
                        .putString("type", type.value)
                        .putString("trackingInfo", hash)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logNeuroPortraitStyleBeforeApply(context: Context, neuroStep: Int, styleId: String?) {
        // neuroStep is sent under the key comboId, the same key logNeuroPortraitsStyleApply uses
        // for it.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "neuro_portrait_style_before_apply", EventParams.newBuilder()
                        .putString("styleId", sanitizeLegacyId(styleId))
                        .putInt(neuroStep, "comboId")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logNeuroPortraitsStyleApply(
            neuroStep: Int, context: Context, styleId: String?,
            localId: String?, trackingInfo: String?, success: Boolean
    ) {
        // Takes neuroStep before context, unlike most functions here. neuroPortraitProcessed keeps
        // that argument order when forwarding. success is sent as a boolean, and localId and
        // trackingInfo as given.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "neuro_portraits_style_apply", EventParams.newBuilder()
                        .putString("styleId", sanitizeLegacyId(styleId))
                        .putInt(neuroStep, "comboId")
                        .putBoolean(success, "success")
                        .putString("localId", localId)
                        .putString("trackingInfo", trackingInfo)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPostprocessingFilterEffectApply(
            context: Context, templateLegacyId: String?, postprocessingTemplateLegacyId: String?,
            postprocessingStep: Int, success: Boolean, tabLegacyId: String?, type: PostprocessingSourceType,
            hash: String?
    ) {
        // Same ids and index key as the layout event, plus success and a caller-given tabLegacyId
        // that is sanitized. type sends the enum's value such as combo. postprocessingResult
        // forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "postprocessing_filter_effect_apply", EventParams.newBuilder()
                        .putString("templateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putString(
                                "postprocessingTemplateLegacyId", sanitizeLegacyId(
                                postprocessingTemplateLegacyId
                        )
                        )
                        .putInt(postprocessingStep, "postprocessingIndex")
                        .putBoolean(success, "success")
                        .putString("tabLegacyId", sanitizeLegacyId(tabLegacyId))
                        .putString("type", type.value)
                        .putString("trackingInfo", hash)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPostprocessingDrawInfo(
            context: Context, compositionId: Long, file: String?,
            srcUrl: String?, resultUrl: String?
    ) {
        // compositionId is a Long here, unlike the string ids elsewhere. The file argument goes
        // under infoUrl, and format is always 2.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "postprocessing_draw_info", EventParams.newBuilder()
                        .putLong(compositionId, "composition_id")
                        .putString("infoUrl", file)
                        .putInt(2, "format")
                        .putString("srcUrl", srcUrl)
                        .putString("resultUrl", resultUrl)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionAfterApply(
            context: Context, compositionId: String?, success: Boolean,
            tag: String?, tabLegacyId: String, position: Int, adProcessingNumber: Int?
    ) {
        // tabLegacyId is non-null because it is lowercased before sanitizing: My Tab becomes my
        // tab, then my_tab. toLowerCase without a locale uses the device's default locale.
        // compositionProcessed and processingFailed both forward here unchanged, so only the
        // success flag tells their events apart.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_after_apply", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putBoolean(success, "success")
                        .putString("tag", tag)
                        .putInt(position, "position")
                        .putString("tabLegacyId", sanitizeLegacyId(tabLegacyId.toLowerCase()))
                        .putObject(adProcessingNumber, "adProcessingNumber")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionShowOriginal(
            context: Context, compositionId: String?, pressedTime: Long,
            from: String?
    ) {
        // pressedTime is sent as a Long and from as given. compareWithOriginal forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_show_original", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putLong(pressedTime, "pressedTime")
                        .putString("from", from)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logSaveAndShare(
            context: Context, legacyId: String?, provider: String?, watermark: Boolean,
            from: String?, second: Boolean, uri: String?
    ) {
        var uri: String? = uri
        // The result URL loses a trailing _result.jpeg before it is sent, so abc_result.jpeg is
        // reported as abc. The second flag becomes second_save_to_device or null.
        uri = stripResultSuffix(uri)
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "save_and_share", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putString("provider", provider)
                        .putBoolean(watermark, "watermark")
                        .putString("from", from)
                        .putString("secondSaveToDevice", if (second) "second_save_to_device" else null)
                        .putString("resultUrl", uri)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionSaveAndShare(
            context: Context, compositionId: String?, provider: String?,
            watermark: Boolean, from: String?, tabLegacyId: String, tag: String?, position: Int
    ) {
        // As in logCompositionAfterApply, tabLegacyId is required and is lowercased before
        // sanitizing. watermark is sent as a boolean and position as an int.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_save_and_share", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putString("provider", provider)
                        .putString(
                                "tabLegacyId", sanitizeLegacyId(
                                tabLegacyId.toLowerCase()
                        )
                        )
                        .putBoolean(watermark, "watermark")
                        .putString("from", from)
                        .putInt(position, "position")
                        .putString("tag", tag)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionSaveAndShareButtonTapped(activity: ToolbarActivity, compositionId: String?, from: String?) {
        // comboSaveShareTapped forwards here. The compositionId is sanitized and from is sent as
        // given.
        AnalyticsWrapper.getManager(activity)
                .sendEvent(
                        "composition_save_and_share_button_tapped", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putString("transition_video", "")
                        .putString("from", from)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logSoundSwitch(context: Context, compositionId: String?, from: String?, soundOn: Boolean) {
        // soundOn is sent as 1 or 0. logSoundControlClick, soundToggled and soundSwitched reach
        // this function; soundSwitched passes a null compositionId.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "sound_switch", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putInt(if (soundOn) 1 else 0, "soundOn")
                        .putString("from", from)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logAdsClick(
            context: Context, activityName: String?, unitId: String?, from: String?,
            adProcessingNumber: Int?, mediationAdapterClassName: String?, hash: String?
    ) {
        // The unit id is passed through stripAdPrefix, like the other ad events, so one unit is
        // reported the same way across events. The nullable ad processing number goes through
        // putObject. logAdClicked and logBannerClicked forward here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "ads_click", EventParams.newBuilder()
                        .putString("activityName", activityName)
                        .putString("unitId", stripAdPrefix(unitId))
                        .putString("from", from)
                        .putObject(adProcessingNumber, "adProcessingNumber")
                        .putString("mediationAdapter", mediationAdapterClassName)
                        .putString("hash", hash)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logAdsOpened(
            context: Context,
            activityName: String?,
            unitId: String?,
            from: String?,
            adProcessingNumber: Int?,
            mediationAdapterClassName: String?,
            hash: String?
    ) {
        // Same payload as logAdsClick, sent under ads_opened. logAdOpened and logBannerOpened
        // forward here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "ads_opened", EventParams.newBuilder()
                        .putString("activityName", activityName)
                        .putString("unitId", stripAdPrefix(unitId))
                        .putString("from", from)
                        .putObject(adProcessingNumber, "adProcessingNumber")
                        .putString("mediationAdapter", mediationAdapterClassName)
                        .putString("hash", hash)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logInappReceived(
            total: Int, purchaseTime: Long, context: Context,
            productId: String?, active: Boolean
    ) {
        // Takes total and purchaseTime before context. active maps to the state active or expired.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "inapp_received", EventParams.newBuilder()
                        .putString("product_id", productId)
                        .putString("state", if (active) "active" else "expired")
                        .putLong(purchaseTime, "purchaseTime")
                        .putInt(total, "total")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logInappPurchasedFail(
            context: Context,
            description: String?,
            sku: String?
    ) {
        // The store's description is passed through truncateTo40 while the sku is sent whole.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "inapp_purchased_fail", EventParams.newBuilder()
                        .putString("description", truncateTo40(description))
                        .putString("sku", sku)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logInappPurchased(
            context: Context,
            productId: String?,
            purchaseTime: Long,
            bannerId: String?,
            placement: String?
    ) {
        // productId and bannerId are sent under snake_case keys, product_id and banner_id, as in
        // the other purchase events.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "inapp_purchased", EventParams.newBuilder()
                        .putString("product_id", productId)
                        .putLong(purchaseTime, "purchaseTime")
                        .putString("banner_id", bannerId)
                        .putString("placement", placement)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logInappTokenInfo(context: Context, productId: String?, token: String?, orderId: String?) {
        // Sends the product id, purchase token and order id as given.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "inapp_token_info",
                        EventParamsUtils.newEventParams("product_id", productId, "token", token)
                                .putString("order_id", orderId)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logInappConsumeResult(
            context: Context, productId: String?, token: String?, bannerId: String?,
            placement: String?, success: Boolean, description: String?
    ) {
        // success is sent as the int 1 or 0. logConsume forwards here with the same arguments.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "inapp_consume_result", EventParamsUtils.newEventParams(
                        "product_id", productId, "token", token
                )
                        .putString("banner_id", bannerId)
                        .putString("placement", placement)
                        .putInt(if (success) 1 else 0, "success")
                        .putString("description", description)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logInappRequestedFail(context: Context, description: String?, sku: String?) {
        // Same shape as logInappPurchasedFail under inapp_requested_fail: the description is
        // capped by truncateTo40 and the sku is sent whole.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "inapp_requested_fail", EventParams.newBuilder()
                        .putString("description", truncateTo40(description))
                        .putString("sku", sku)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logLastSubscriptionForgotten(context: Context, productId: String?, token: String?, cause: String?) {
        // cause goes into the opening pair and the token follows it. logOnHoldAction forwards
        // here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "last_subscription_forgotten",
                        EventParamsUtils.newEventParams("product_id", productId, "cause", cause)
                                .putString("token", token)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logLastSubscriptionFound(context: Context, productId: String?, token: String?) {
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "last_subscription_found",
                        EventParamsUtils.newEventParams("product_id", productId, "token", token).eventParams, false
                )
    }

    @JvmStatic
    fun logLastSubscriptionReceived(
            context: Context, productId: String?, token: String?, state: String?,
            success: Boolean
    ) {
        // state is a free string from the caller, and success is sent as 1 or 0.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "last_subscription_received", EventParams.newBuilder()
                        .putString("product_id", productId)
                        .putInt(if (success) 1 else 0, "success")
                        .putString("state", state)
                        .putString("token", token)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logTagSearchDone(context: Context, tag: String?, from: String?, commentId: String?) {
        // tag and from open the params and the comment id follows under comment_id.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "tag_search_done", EventParamsUtils.newEventParams("tag", tag, "from", from)
                        .putString("comment_id", commentId)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logTagTapped(
            context: Context?, tag: CompositionAPI.Tag, isCombo: Boolean,
            compositionId: String?, position: Int
    ) {
        // The more chip is recognised by identity with TagChipAdapter.moreTag, not by its term.
        // For a combo, compositionId is sanitized and then turned into text, so a null id is sent
        // as the string null. For the list, the field is feed and position is sent as text.
        // logTagClick forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "tag_tapped",
                        EventParams.newBuilder()
                                .putString("tag", if (tag === TagChipAdapter.moreTag) "more" else tag.term)
                                .putString("from", if (isCombo) "combo" else "list")
                                .putString(
                                        "compositionId",
                                        if (isCombo) sanitizeLegacyId(compositionId).toString() else "feed"
                                )
                                .putString("position", if (isCombo) null else position.toString())
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logProfileTabSelected(
            context: Context?, tab: ProfileTab?, my: Boolean, userId: Int, count: Int,
            mode: FeedFragment.FeedMode?
    ) {
        // tab and mode are enum constants passed whole to putObject. owner is my or user, decided
        // only by the flag.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "profile_tab_selected",
                        EventParams.newBuilder()
                                .putObject(tab, "tab")
                                .putString("owner", if (my) "my" else "user")
                                .putInt(userId, "user_id")
                                .putInt(count, "count")
                                .putObject(mode, "mode")
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logOpenProfile(
            userId: Int,
            context: Context?,
            from: String?,
            composition_id: String?,
            my: Boolean
    ) {
        // The profile counts as the viewer's own when the flag says so, or when a positive userId
        // equals the stored user id. Example: userId 42 with stored id 42 sends owner my; with
        // stored id 7 it sends 42. A userId of 0 or less never matches. logUserProfileClick,
        // logUserProfileOpened and logUserProfileTap all forward here.
        val myProfile = my || userId > 0 && Profile.getUserId(context) == userId
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "open_profile",
                        EventParams.newBuilder()
                                .putString("owner", if (myProfile) "my" else userId.toString())
                                .putInt(if (UserToken.hasToken(context)) 1 else 0, "hasToken")
                                .putString("from", from)
                                .putString("compositionId", sanitizeLegacyId(composition_id))
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionLoginShown(
            context: Context?,
            from: CompositionLoginActivity.From?,
            owner: LoginScreenOwner
    ) {
        // A null from sends null. owner is required and sends its lowercase value.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_login_shown", EventParams.newBuilder()
                        .putString("from", if (from == null) null else from.value)
                        .putString("owner", owner.value)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionLoginDone(
            context: Context?,
            from: CompositionLoginActivity.From?,
            provider: SocialProvider,
            email: String?,
            userId: String?,
            name: String?
    ) {
        // provider is sent by the name that SocialProvider.getName returns. email, userId and name
        // are passed on as given.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_login_done", EventParams.newBuilder()
                        .putString("from", if (from == null) null else from.value)
                        .putString("provider", provider.getName())
                        .putString("email", email)
                        .putString("userId", userId)
                        .putString("name", name)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionLoginSkip(
            context: Context?,
            from: CompositionLoginActivity.From?,
            methodOfReturn: MethodOfReturn?,
            owner: LoginScreenOwner
    ) {
        // Both from and methodOfReturn are optional and send null when absent. owner is required.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_login_skip", EventParams.newBuilder()
                        .putString("from", from?.value)
                        .putString("methodOfReturn", methodOfReturn?.value)
                        .putString("owner", owner.value)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionLoginError(
            context: Context?,
            from: CompositionLoginActivity.From?,
            owner: LoginScreenOwner,
            loginStage: String?,
            error: String?
    ) {
        // loginStage and error are free strings from the caller.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_login_error", EventParams.newBuilder()
                        .putString("from", from?.value)
                        .putString("owner", owner.value)
                        .putString("loginStage", loginStage)
                        .putString("error", error)
                        .eventParams, false
                )
    }

    /**
     * value is declared var, so any assignment to it would change the string that every later
     * login event sends for that owner.
     */
    enum class LoginScreenOwner(@JvmField var value: String) {
        PhotoLab("photolab"), Facebook("facebook"), Instagram("instagram"), Google(
                "google"
        ),
        Huawei("huawei");
    }

    /**
     * Sent as methodOfReturn by logCompositionLoginSkip, using each constant's lowercase value.
     */
    enum class MethodOfReturn(@JvmField var value: String) {
        Up("up"), Back("back"), ChangeTab("change_tab"), NotMerge("not_merge");
    }

    @JvmStatic
    fun getSessionIndex(context: Context): Int {
        // Reads the session number from the analytics preferences, giving 1 when none is stored.
        // It never changes the value; only updateSessionIndex does.
        return VMAnalyticProvider.getPrefs(context).prefs.getInt("prefs_session_idx", 1)
    }

    @JvmStatic
    fun getSessionIndexOrNull(context: Context): Int? {
        // Returns null when no AnalyticsWrapper instance exists or when it reports idle, so a
        // caller can tell "no analytics running" apart from session 1.
        val wrapper = AnalyticsWrapper.instance
        return if (wrapper == null || wrapper.isIdle) null else getSessionIndex(context)
    }

    @JvmStatic
    fun updateSessionIndex(context: Context): Int {
        val prefs: VMAnalyticProvider.PrefsHelper = VMAnalyticProvider.getPrefs(context)
        val preferences: SharedPreferences = prefs.prefs
        // Defaults are index 1 and time -1. The time is written by logAppEnterBackground, so no
        // new session starts until the app has gone to the background at least once.
        var idx: Int = preferences.getInt("prefs_session_idx", 1)
        val time: Long = preferences.getLong("prefs_session_time", -1)
        // A new session needs more than 30 minutes since that write. Background at time T and a
        // call at T plus 45 minutes raise the index from 1 to 2; a call at T plus 20 minutes keeps
        // 1.
        if (time != -1L && System.currentTimeMillis() - time > 30 * 60 * 1000) { // 30 min
            idx++
            val editor: SharedPreferences.Editor = prefs.edit().editor
            editor.putInt("prefs_session_idx", idx)
            // The time is reset to now together with the bump, so further calls soon after do not
            // bump again.
            editor.putLong("prefs_session_time", System.currentTimeMillis())
            editor.apply()
            // Subscribers on the default EventBus hear of the new session after the new values
            // have been queued with apply.
            EventBus.getDefault().post(NewSessionEvent())
        }
        // Returns the index whether or not it changed, so callers always get the current session
        // number.
        return idx
    }

    @JvmStatic
    fun logFaceDetector(
            context: Context, originalImagesCount: Int, originalImagesWithFaceCount: Int,
            imagesFilteredByBlurOrSizeCount: Int, imagesWithFaceAfterFaceNetCount: Int,
            faceDetectionTimeMs: Long, faceDetectionAvgTimeMs: Int, faceNetAvgTimeMs: Int
    ) {
        // Parameter names differ from keys: originalImagesWithFaceCount goes under detectedCount,
        // imagesFilteredByBlurOrSizeCount under notDetectedCount, and faceDetectionTimeMs under
        // scanTime. faceDetectorFinish forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "face_detector", EventParams.newBuilder()
                        .putInt(originalImagesCount, "totalCount")
                        .putInt(originalImagesWithFaceCount, "detectedCount")
                        .putInt(imagesFilteredByBlurOrSizeCount, "notDetectedCount")
                        .putInt(imagesWithFaceAfterFaceNetCount, "facenetCount")
                        .putLong(faceDetectionTimeMs, "scanTime")
                        .putInt(faceDetectionAvgTimeMs, "decodeDetectAvgTime")
                        .putInt(faceNetAvgTimeMs, "facenetAvgTime")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logUserFollowToggle(
            context: Context?,
            isFollow: Boolean,
            fromUserId: Int,
            from_screen: String?,
            from: String?,
            targetId: Int
    ) {
        // The event name itself is chosen by the flag: user_follow or user_unfollow. The from
        // argument is sent under proxyUserId and from_screen under screenName. followClick
        // forwards here.
        val action = if (isFollow) "user_follow" else "user_unfollow"
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        action, EventParams.newBuilder()
                        .putInt(targetId, "targetUserId")
                        .putString("screenName", from_screen)
                        .putString("proxyUserId", from)
                        .putInt(fromUserId, "user_id")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logShareDialogDone(context: Context, action: String?, compositionId: Long, type: String?) {
        // compositionId is a Long here. type and action are sent as given.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "share_dialog_done", EventParams.newBuilder()
                        .putLong(compositionId, "compositionId")
                        .putString("type", type)
                        .putString("action", action)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPleaseRate(activity: Activity?, googleReviewState: RateUsDialogFragment.GoogleReviewState) {
        // The dialog kind is fixed to native and the state is sent as the enum's ordinal, so
        // reordering GoogleReviewState changes the numbers sent for the same states.
        AnalyticsWrapper.getManager(activity)
                .sendEvent(
                        "please_rate", EventParams.newBuilder()
                        .putString("dialogNativeOrCustom", "native")
                        .putInt(googleReviewState.ordinal, "nativeState")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logEffectViews(
            context: Context, from: String?, categoryId: String?,
            idList: CharSequence?
    ) {
        // idList is sent through putObject as the CharSequence given. compositionsViews,
        // infoDialogShown and logPhotoChooserTagsViews all end here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "effect_views",
                        EventParamsUtils.newEventParams("from", from, "category_id", categoryId)
                                .putObject(idList, "idList")
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logCheckVersion(context: Context, signatureHash: String?, shouldBeUpdated: Boolean) {
        // Stays 0 when the package lookup fails, so 0 in the event means the install time could
        // not be read.
        var appInstallTime = 0L
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            appInstallTime = pi.firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Could not find app install time.", e)
        }
        // cw stays null if anything in the scan throws, and then both cw and wca are sent as null
        // while the rest of the event still goes out.
        var cw: Pair<String?, String?>? = null
        try {
            val cwApps = ArrayList<String?>()
            var cwCount = 0
            var wca: String? = null
            for (entry in AnalyticsCwApps.apps.entries) {
                val key = entry.key
                val value = entry.value
                val uriString = if (key.contains(":")) key else "$key://open"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
                if (AnalyticsCwApps.wcaKey == key) {
                    // for this key the packages that handle it are reported instead
                    val resolveInfos: List<ResolveInfo> =
                            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    // The package names are joined with commas and Base64-encoded only when some
                    // activity handles this key. With DEFAULT flags the Android encoder inserts
                    // line breaks into its output. The key's value is added to cwApps, but cwCount
                    // is not raised, and continue skips the plain check below.
                    if (!UtilsCommon.isEmpty(resolveInfos)) {
                        val packageNames = ArrayList<String>(resolveInfos.size)
                        for (info in resolveInfos) {
                            packageNames.add(info.activityInfo.packageName)
                        }
                        val joined = TextUtils.join(",", packageNames)
                        wca = Base64.encodeToString(joined.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
                        cwApps.add(value)
                    }
                    continue
                }
                // For the other keys, a value is added when any activity resolves the intent. The
                // shared count is set to 1 at the first hit, before the loop has finished.
                if (Utils.hasActivityFor(context, intent)) {
                    if (++cwCount == 1) {
                        AnalyticsDeviceInfo.cwAppsCount.set(1)
                    }
                    cwApps.add(value)
                }
            }
            // After the loop, the count becomes the number of plain hits. If only the special key
            // matched, cwApps is non-empty while cwCount is 0, so the count is set to 0. Values
            // are joined with no separator, so values a and b give ab.
            val cwValue: String? = if (!UtilsCommon.isEmpty(cwApps)) {
                AnalyticsDeviceInfo.cwAppsCount.set(cwCount)
                TextUtils.join("", cwApps)
            } else {
                null
            }
            cw = Pair.create(cwValue, wca)
        } catch (e: Throwable) {
            Log.e(AnalyticsCwApps.TAG, "Could not find cw apps.", e)
            AnalyticsUtils.recordCrash(context, null, e)
        }
        // status is hacked when shouldBeUpdated is true and legal otherwise. totalRamMB divides
        // getTotalRam by 1024 * 1024, so 4294967296 gives 4096. isLowMemory is sent as the text 1
        // or 0, and isBlacklisted as a boolean.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "check_version", EventParams.newBuilder()
                        .putString("status", if (shouldBeUpdated) "hacked" else "legal")
                        .putString("hash", signatureHash)
                        .putString("isLowMemory", if (UtilsCommon.isLowMemory(context, false)) "1" else "0")
                        .putBoolean(
                                UtilsCommon.isBlacklisted(context, false),
                                "isBlacklisted"
                        )
                        .putLong(UtilsCommon.getTotalRam(context) / (1024 * 1024), "totalRamMB")
                        .putLong(appInstallTime, "appInstallTime")
                        .putString("cw", cw?.first)
                        .putString("wca", cw?.second)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun sanitizeLegacyId(legacyId: String?): String? {
        // Only a string containing a space character is changed: characters at or below space are
        // trimmed from both ends, then inner spaces become underscores. Example: " Face Swap "
        // gives Face_Swap, and "a  b" gives a__b. A null string, or text whose only whitespace is
        // tabs, comes back exactly as given.
        return if (legacyId == null || legacyId.indexOf(' ') == -1) {
            legacyId
        } else legacyId.trim { it <= ' ' }.replace(' ', '_')
    }

    @JvmStatic
    fun logGoproBannerAccept(
            context: Context,
            legacyId: String?,
            logSuffix: String?
    ) {
        // The three gopro events share one shape, legacyId and type. logProDialogClicked,
        // logProDialogClosed and logProDialogShown map onto accept, skip and shown.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "gopro_banner_accept", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putString("type", logSuffix)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logGoproBannerSkip(
            context: Context,
            legacyId: String?,
            logSuffix: String?
    ) {
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "gopro_banner_skip", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putString("type", logSuffix)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logGoproBannerShown(
            context: Context,
            legacyId: String?,
            logSuffix: String?
    ) {
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "gopro_banner_shown", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putString("type", logSuffix)
                        .eventParams, false
                )
    }

    /**
     * Removes the "ca-app-pub-" prefix from an ad unit id.
     */
    @JvmStatic
    fun stripAdPrefix(rawUnitId: String?): String? {
        return if (rawUnitId != null && rawUnitId.startsWith("ca-app-pub-")) {
            // 11 is the length of the prefix, so ca-app-pub-123/456 becomes 123/456. A null id, or
            // one without the prefix, is returned as it is.
            rawUnitId.substring(11)
        } else rawUnitId
    }

    /**
     * 0 for an empty string, its length if it contains the marker, -1 otherwise.
     */
    @JvmStatic
    fun getMarkedLength(s: String?): Int {
        // A null string is treated like an empty one. getContentLength further down is another
        // name for this function.
        return if (s == null || s.isEmpty()) 0 else if (s.contains("DAsFV2rG6jQ3")) s.length else -1
    }

    @JvmStatic
    fun logAdRequestSend(context: Context, unitId: String?) {
        // The unit id goes under placement_id, not unitId as in the click and open events.
        // logAdPreload and logBannerRequested forward here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "ad_request_send", EventParams.newBuilder()
                        .putString("placement_id", stripAdPrefix(unitId))
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logAdRequestDone(
            context: Context,
            unitId: String?,
            status: Int,
            exceptionCode: String?,
            exceptionDescription: String?,
            adapterClassName: String?,
            rnd: String?
    ) {
        var exceptionDescription = exceptionDescription
        run {
            // Only descriptions that start with a brace are parsed. With a Code and a non-empty
            // Message, the text becomes code:message, so Code 3 and Message No fill give 3:No
            // fill. A parse error or a missing key leaves the text as it was and records a crash;
            // an empty Message also leaves it as it was.
            if (exceptionDescription?.startsWith("{") == true) {
                try {
                    val json: JSONObject = JSONObject(exceptionDescription)
                    val code: Int = json.getInt("Code")
                    val message: String = json.getString("Message")
                    if (!TextUtils.isEmpty(message)) {
                        exceptionDescription = "$code:$message"
                    }
                } catch (ignored: Throwable) {
                    ignored.printStackTrace()
                    AnalyticsUtils.recordCrash(context, null, ignored)
                }
            }
        }
        // The description, rewritten or not, is then passed through truncateTo40. Connectivity is
        // checked when this event is built, not when the ad request ended. logAdResult and
        // logBannerLoadResult forward here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "ad_request_done",
                        EventParams.newBuilder()
                                .putString("placement_id", stripAdPrefix(unitId))
                                .putInt(status, "status")
                                .putString("exceptionCode", exceptionCode)
                                .putString("exceptionDescription", truncateTo40(exceptionDescription))
                                .putBoolean(UtilsCommon.isInternetConnectionAvailable(context), "isInternetConnectionAvailable")
                                .putString("mediationAdapter", adapterClassName)
                                .putString("hash", rnd)
                                .eventParams,
                        false
                )
    }

    @JvmStatic
    fun logTokenInfo(
            context: Context,
            token: String?,
            isNewToken: Boolean,
            from: CloudMessagingTokenFrom,
            activeInfo: String?
    ) {
        // Without a token nothing is sent; only an error is logged.
        if (token == null) {
            Log.e(TAG, "CloudMessaging token == null!")
            return
        }
        // isUpdated sends created for a new token and updated otherwise. notificationStatus is
        // rebuilt on every call through getNotificationStatusJson.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "token_info", EventParams.newBuilder()
                        .putString("token", token)
                        .putString("isUpdated", if (isNewToken) "created" else "updated")
                        .putString("from", from.value)
                        .putString("activeInfo", activeInfo)
                        .putString("notificationStatus", getNotificationStatusJson(context))
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logConfigReceived(
            configKey: String?,
            context: Context,
            isHead: Boolean,
            httpStatusCode: Int
    ) {
        // Takes configKey before context. isHead is sent as head or get. logConfigResponse
        // forwards here, passing -1 in place of a null status code.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "config_received", EventParams.newBuilder()
                        .putString("isHead", if (isHead) "head" else "get")
                        .putString("configId", configKey)
                        .putInt(httpStatusCode, "httpStatusCode")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logConfigReceiveFailed(
            context: Context,
            isHead: Boolean,
            duration: Long,
            statusCode: Int?,
            description: String?
    ) {
        // statusCode may be null and goes through putObject. logConfigFailed forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "config_receive_failed", EventParams.newBuilder()
                        .putString("isHead", if (isHead) "head" else "get")
                        .putLong(duration, "duration")
                        .putObject(statusCode, "statusCode")
                        .putString("description", description)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logConfigPreloaded(
            context: Context,
            success: Boolean,
            configKey: String?,
            duration: Long,
            statusCode: Int?,
            description: String?
    ) {
        // success is sent as 1 or 0. logConfigPreloadTimeout forwards here with the same
        // arguments.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "config_preloaded", EventParams.newBuilder()
                        .putInt(if (success) 1 else 0, "success")
                        .putLong(duration, "duration")
                        .putObject(statusCode, "statusCode")
                        .putString("description", description)
                        .putString("configId", configKey)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun getNotificationStatusJson(context: Context): String? {
        var notificationStatus = NotificationUtils.NotificationStatus(context).toJson()
        // Empty or null JSON is returned as it is. Otherwise spaces become underscores through
        // sanitizeLegacyId. A result longer than 40 characters is reported as a crash but still
        // returned in full, so the calling event receives the long value.
        if (!TextUtils.isEmpty(notificationStatus)) {
            notificationStatus = sanitizeLegacyId(notificationStatus)
            if (notificationStatus != null && notificationStatus.length > 40) {
                val ex =
                        IllegalStateException("notification status json string has more than 40 characters: $notificationStatus")
                ex.printStackTrace()
                AnalyticsUtils.recordCrash(context, null, ex)
            }
        }
        return notificationStatus
    }

    @JvmStatic
    fun logConfigRequest(context: Context, isHead: Boolean) {
        // Only the request method is sent, head or get, to pair with config_received and
        // config_receive_failed.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "config_request",
                        EventParams.newBuilder()
                                .putString("isHead", if (isHead) "head" else "get")
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logPushlocPlanned(
            context: Context, dt: Int, v1: String?,
            v2: String?,
            receivedAction: String?,
            receivedType: String?,
            receivedImages: Int
    ) {
        // dt goes under timeInterval and receivedImages under position. v1 and v2 are sent as
        // given.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "pushloc_planned", EventParams.newBuilder()
                        .putInt(dt, "timeInterval")
                        .putString("v1", v1)
                        .putString("v2", v2)
                        .putString("action", receivedAction)
                        .putString("type", receivedType)
                        .putInt(receivedImages, "position")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPushlocReceived(
            context: Context, v1: String?, v2: String?,
            receivedAction: String?, receivedType: String?,
            receivedImages: Int
    ) {
        // valid is always true for this event, unlike pushext_received where the caller decides.
        // The notification status is read at send time.
        val b: EventParams.Builder = EventParams.newBuilder()
                .putBoolean(true, "valid")
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", receivedAction)
                .putString("notificationStatus", getNotificationStatusJson(context))
                .putString("type", receivedType)
        b.putInt(receivedImages, "position")
        AnalyticsWrapper.getManager(context)
                .sendEvent("pushloc_received", b.eventParams, false)
    }

    @JvmStatic
    fun logPushextReceived(
            context: Context,
            activePushCount: Int?,
            v1: String?,
            v2: String?,
            receivedAction: String?,
            isValid: Boolean
    ) {
        // Validity comes from the caller. activePushCount may be null and goes through putObject.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "pushext_received", EventParams.newBuilder()
                        .putBoolean(isValid, "valid")
                        .putString("v1", v1)
                        .putString("v2", v2)
                        .putString("action", receivedAction)
                        .putObject(activePushCount, "activePushCount")
                        .putString("notificationStatus", getNotificationStatusJson(context))
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPushextDownloadDone(
            context: Context, v1: String?,
            v2: String?,
            receivedAction: String?,
            success: Boolean
    ) {
        // success is sent under the key downloaded.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "pushext_download_done", EventParams.newBuilder()
                        .putBoolean(success, "downloaded")
                        .putString("v1", v1)
                        .putString("v2", v2)
                        .putString("action", receivedAction)
                        .eventParams, false
                )
    }

    /**
     * Puts [s] split into 40-character chunks under the keys prefix1..prefixN, at most [parts] of them.
     */
    @JvmStatic
    fun putChunkedParams(builder: EventParams.Builder, prefix: String?, parts: Int, s: String?) {
        try {
            val length = if (s == null) 0 else s.length
            var secondPart = 1
            var offset = 0
            // Example: a 95-character string with prefix p and parts 3 gives p1 with characters 0
            // to 39, p2 with 40 to 79 and p3 with 80 to 94; with parts 2 the last 15 characters
            // are dropped. A null string has length 0, so nothing is put. A null prefix yields the
            // keys null1, null2 and so on, because Kotlin string concatenation prints null.
            while (offset < length && secondPart <= parts) {
                val part = prefix + secondPart
                // min keeps the last chunk inside the string, so a final chunk shorter than 40
                // characters is allowed.
                builder.putString(part, s!!.substring(offset, Math.min(offset + 40, length)))
                offset += 40
                secondPart++
            }
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
    }

    @JvmStatic
    fun stripResultSuffix(uri: String?): String? {
        var uri = uri
        val resultSuffix = "_result.jpeg"
        // The match is case-sensitive and the string must be longer than the suffix, so a value
        // equal to _result.jpeg, or one ending in _RESULT.jpeg, is kept whole.
        if (uri != null && uri.length > resultSuffix.length && uri.substring(uri.length - resultSuffix.length) == resultSuffix) {
            uri = uri.substring(0, uri.length - resultSuffix.length)
        }
        return uri
    }

    @JvmStatic
    fun logRewardedStart(activity: FragmentActivity, legacyId: String?, unitId: String?, url: String?) {
        // The unit id loses the ad prefix, but the url is sent as given, unlike the watermark
        // events, which strip the result suffix.
        AnalyticsWrapper.getManager(activity)
                .sendEvent(
                        "rewarded_start", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putString("unitId", stripAdPrefix(unitId))
                        .putString("resultUrl", url)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logRewardedDone(
            context: Context,
            legacyId: String?,
            unitId: String?,
            reason: String?,
            url: String?,
            isClick: Boolean
    ) {
        // isClick is sent as the string 1 or 0. logRewardedVideoClose forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "rewarded_done", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putString("unitId", stripAdPrefix(unitId))
                        .putString("reason", reason)
                        .putString("isClicked", if (isClick) "1" else "0")
                        .putString("resultUrl", url)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPhotoChooserTabSelected(
            context: Context,
            legacyId: String?
    ) {
        // Sends only the sanitized legacy id of the chosen tab.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "photo_chooser_tab_selected", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPhotoChooserTagSearchDone(
            context: Context,
            tag: String?,
            from: String?,
            hash: String?
    ) {
        // The tag goes under tag_name and hash under iws.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "photo_chooser_tag_search_done",
                        EventParamsUtils.newEventParams("tag_name", tag, "from", from)
                                .putString("iws", hash)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logPhotoChooserMore(
            activity: NewPhotoChooserActivity,
            action: String?,
            hash: String?
    ) {
        // Reuses menu_item_tapped with the menu name photo_chooser_more, the activity's screen
        // name, the hash as content and no uid.
        logMenuItemTapped(
                activity,
                action,
                "photo_chooser_more",
                AnalyticsUtils.getActivityScreenName(
                        activity
                ),
                hash,
                null
        )
    }

    @JvmStatic
    fun logWarningDialogShown(context: Context, type: String?, id: String?) {
        // logAlertShown and logSubscriptionWarningShown forward here, so all three produce
        // warning_dialog_shown.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "warning_dialog_shown", EventParamsUtils.newEventParams("id", id, "type", type).eventParams, false
                )
    }

    @JvmStatic
    fun logWarningDialogSwitch(context: Context, type: String?, id: String?, on: Boolean) {
        // The switch name is fixed to dont_ask, and state is on or off.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "warning_dialog_switch",
                        EventParamsUtils.newEventParams("id", id, "type", type)
                                .putString("state", if (on) "on" else "off")
                                .putString("switch_name", "dont_ask")
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logWarningDialogDone(context: Context, type: String?, id: String?, action: String?) {
        // logAlertButtonClick, configAlertAction and logSubscriptionWarningAction forward here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "warning_dialog_done", EventParamsUtils.newEventParams("id", id, "type", type)
                        .putString("action", action)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logMenuItemTapped(
            context: Context,
            action: String?,
            key: String?,
            screenName: String?,
            content: String?,
            uuid: String?
    ) {
        // key goes under menuName and uuid under uid. logFavouritesAction and logPhotoChooserMore
        // end here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "menu_item_tapped", EventParamsUtils.newEventParams(
                        "action", action, "menuName", key
                )
                        .putString("screenName", screenName)
                        .putString("content", content)
                        .putString("uid", uuid)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPhotoProcessingPopupShown(
            context: Context,
            localId: String?
    ) {
        // Sends only the local id of the photo.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "photo_processing_popup_shown", EventParams.newBuilder()
                        .putString("localId", localId)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logAppUpdateCheckResult(
            activity: AppCompatActivity, versionCode: Int?, result: String?
    ) {
        // versionCode is nullable and sent through putObject as newVersionCode.
        AnalyticsWrapper.getManager(activity)
                .sendEvent(
                        "app_update_check_result",
                        EventParams.newBuilder()
                                .putString("result", result)
                                .putObject(versionCode, "newVersionCode")
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logAppUpdateBlockShow(context: Context, isNativePlay: Boolean) {
        // type is native_play or custom_dialog, chosen by the flag.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "app_update_block_show", EventParams.newBuilder()
                        .putString("type", if (isNativePlay) "native_play" else "custom_dialog")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logAppUpdateBlockResult(context: Context, action: String?) {
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "app_update_block_result",
                        EventParams.newBuilder().putString("action", action).eventParams, false
                )
    }

    @JvmStatic
    fun logBackButton(context: Context, screenName: String?, up: Boolean) {
        // up true sends from as up, otherwise back. trackCloseClick forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "back_button", EventParams.newBuilder()
                        .putString("screenName", screenName)
                        .putString("from", if (up) "up" else "back")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logTemplateAfterApply(
            context: Context, model: TemplateModel,
            success: Boolean,
            trackingInfo: String?,
            emotionId: Int?
    ) {
        // trackingInfo loses a trailing _result.jpeg the same way a result URL does, so
        // x_result.jpeg becomes x. templateProcessed forwards here.
        val strippedHashCode: String? = stripResultSuffix(trackingInfo)
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "template_after_apply", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(model.getProcessingLegacyId()))
                        .putBoolean(success, "success")
                        .putString("trackingInfo", strippedHashCode)
                        .putObject(emotionId, "emotion_id")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logStickersKbdEditorProcessFailed(
            context: Context,
            compositionId: String?,
            templateLegacyId: String?,
            stepIndex: String?,
            stage: ProcessingStage,
            statusCode: String?,
            description: String?,
            type: String?
    ) {
        // stepIndex is a string here, while logCompositionProcessFailed takes an int. stage sends
        // its bare value. logProcessingStepError forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "stickers_kbd_editor_process_failed", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putString("templateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putString("stepIndex", stepIndex)
                        .putString("stage", stage.value)
                        .putString("statusCode", statusCode)
                        .putString("description", description)
                        .putString("type", type)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logStickersTabProcessFailed(
            context: Context,
            compositionId: String?,
            stepIndex: String?,
            stage: ProcessingStage,
            statusCode: String?,
            description: String?,
            type: String?
    ) {
        // templateLegacyId is always null here because it comes from sanitizeLegacyId(null).
        // trackProcessingError forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "stickers_tab_process_failed", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putString("templateLegacyId", sanitizeLegacyId(null))
                        .putString("stepIndex", stepIndex)
                        .putString("stage", stage.value)
                        .putString("statusCode", statusCode)
                        .putString("description", description)
                        .putString("type", type)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logStickersTabButtonTapped(context: Context, action: String?, myTabs: Boolean?) {
        // state is 1 for my tabs, 2 otherwise, and null when the flag is unknown.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "stickers_tab_button_tapped", EventParams.newBuilder()
                        .putString("action", action)
                        .putString(
                                "state", if (myTabs == null) null else if (myTabs) "1" else "2"
                        )
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logStickersTabPhotoSelected(
            context: Context,
            fromGallery: Boolean,
            localDatetime: String?,
            frontCamera: Boolean?,
            change: Boolean,
            localIdentifier: String?
    ) {
        // camera is front, back, or null when unknown. action is change or init, and from is
        // from_gallery or from_camera. trackPhotoSelected forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "stickers_tab_photo_selected", EventParams.newBuilder()
                        .putString("from", if (fromGallery) "from_gallery" else "from_camera")
                        .putString("localDatetime", localDatetime)
                        .putString(
                                "camera",
                                if (frontCamera == null) null else if (frontCamera) "front" else "back"
                        )
                        .putString("action", if (change) "change" else "init")
                        .putString("localIdentifier", localIdentifier)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logStickersTabEffectApply(context: Context, id: Int, success: Boolean) {
        // The int id goes under compositionId, and success is sent as 1 or 0.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "stickers_tab_sticker_effect_apply", EventParams.newBuilder()
                        .putInt(id, "compositionId")
                        .putInt(if (success) 1 else 0, "success")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logStickersTabExported(
            context: Context,
            success: Boolean,
            processedImages: HashSet<WAImage>
    ) {
        // count is the number of images, while combo_ids lists distinct sorted ids, e.g. comboIds
        // 5, 3, 5 give "3,5". The ids are sorted as strings, so 10 comes before 9.
        // An empty set sends no combo_ids.
        val builder: EventParams.Builder = EventParams.newBuilder()
                .putInt(if (success) 1 else 0, "success")
                .putInt(processedImages.size, "count")
        if (!UtilsCommon.isEmpty(processedImages)) {
            val ids: MutableSet<String?> = TreeSet()
            for (image in processedImages) {
                ids.add(image.comboId.toString())
            }
            builder.putString("combo_ids", TextUtils.join(",", ids))
        }
        AnalyticsWrapper.getManager(context)
                .sendEvent("stickers_tab_exported", builder.eventParams, false)
    }

    @JvmStatic
    fun logAppEnterBackground(
            context: Context, activityFullName: String?, cause: String?, force: Boolean
    ) {
        // The screen name is resolved only for a non-empty activity name; otherwise it is null.
        val screenName: String? =
                if (TextUtils.isEmpty(activityFullName)) null else AnalyticsUtils.resolveScreenName(
                        context,
                        activityFullName
                )

        // break session
        val editor: SharedPreferences.Editor = VMAnalyticProvider.getPrefs(context).edit().editor
        // Writing now as the session time is what lets updateSessionIndex measure the gap when the
        // app returns. It happens before the event is sent, so the write does not depend on
        // sending.
        editor.putLong("prefs_session_time", System.currentTimeMillis())
        editor.apply()
        // This is the only sendEvent call in this object whose last argument comes from the caller
        // instead of being false.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "app_enter_background", EventParams.newBuilder()
                        .putString("screenName", screenName)
                        .putString("reason", cause)
                        .putString("activityFullName", activityFullName)
                        .eventParams, force
                )

        // Each battery task runs synchronously on the calling thread after the event, in list
        // order, so a slow task delays the return from this call.
        for (batteryTask in PhotoLab.batteryTasks) {
            batteryTask.run()
        }
    }

    @JvmStatic
    fun logStickersTabBackButton(
            context: Context,
            from: String?
    ) {
        // action is always back; only from varies.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "stickers_tab_back_button",
                        EventParamsUtils.newEventParams("action", "back", "from", from).eventParams, false
                )
    }

    @JvmStatic
    fun logDumpFailed(
            context: Context, statusCode: String?,
            description: String?, isExif: Boolean
    ) {
        // isExif picks the event name, dump_exif_failed or dump_photo_failed, so the two failures
        // share one payload shape.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        if (isExif) "dump_exif_failed" else "dump_photo_failed",
                        EventParamsUtils.newEventParams("statusCode", statusCode, "description", description).eventParams, false
                )
    }

    @JvmStatic
    fun logDumpStart(context: Context, maxPhotos: Int, existingPhotos: Int, isExif: Boolean) {
        // isExif likewise picks dump_exif_start or dump_photo_start.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        (if (isExif) "dump_exif_start" else "dump_photo_start"),
                        EventParams.newBuilder()
                                .putInt(maxPhotos, "max_photos")
                                .putInt(existingPhotos, "existing_photos")
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logSimilarPhotosReceived(
            httpStatusCode: Int, context: Context, exceptionDescription: String?,
            count: String?, localIdentifier: String?, success: Boolean
    ) {
        // Takes httpStatusCode before context and sends it as text, unlike the int status codes
        // elsewhere. count is a string too.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "similar_photos_received", EventParams.newBuilder()
                        .putInt(if (success) 1 else 0, "success")
                        .putString("httpStatusCode", httpStatusCode.toString())
                        .putString("exceptionDescription", exceptionDescription)
                        .putString("count", count)
                        .putString("localIdentifier", localIdentifier)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logSdvResultProcessingFinish(context: Context, videoLocalId: String?) {
        // video_chooser_cnt comes from AnalyticsDeviceInfo and video_processing_cnt from the field
        // above, and both are read at send time.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "sdv_result_processing_finish",
                        EventParams.newBuilder()
                                .putInt(AnalyticsDeviceInfo.getVideoChooserId(context), "video_chooser_cnt")
                                .putInt(videoProcessingCount, "video_processing_cnt")
                                .putString("video_local_id", videoLocalId)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logSdvResultShow(context: Context, videoLocalId: String?) {
        // Same payload as the finish event, sent under sdv_result_show.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "sdv_result_show",
                        EventParams.newBuilder()
                                .putInt(AnalyticsDeviceInfo.getVideoChooserId(context), "video_chooser_cnt")
                                .putInt(videoProcessingCount, "video_processing_cnt")
                                .putString("video_local_id", videoLocalId)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logSdvFrameChooserShow(activity: SdVideoActivity) {
        // Only the chooser count is sent; no processing count or video id is attached yet.
        AnalyticsWrapper.getManager(activity)
                .sendEvent(
                        "sdv_frame_chooser_show",
                        EventParams.newBuilder()
                                .putInt(AnalyticsDeviceInfo.getVideoChooserId(activity), "video_chooser_cnt")
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logSdvFrameProcessingStart(
            context: Context, frameIndex: Int, templateId: Long,
            videoLocalId: String?
    ) {
        // frame_slot is one-based, so frameIndex 0 is sent as slot 1. sdVideoProcessingStart
        // forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "sdv_frame_processing_start",
                        EventParams.newBuilder()
                                .putInt(AnalyticsDeviceInfo.getVideoChooserId(context), "video_chooser_cnt")
                                .putInt(videoProcessingCount, "video_processing_cnt")
                                .putInt(frameIndex + 1, "frame_slot")
                                .putLong(templateId, "template_id")
                                .putString("video_local_id", videoLocalId)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logSdvFrameProcessingFinish(application: Application, frameIndex: Int, templateId: Long, videoLocalId: String?) {
        // Requires an Application. sdVideoProcessingSuccess obtains one from its context and skips
        // the event when it cannot.
        AnalyticsWrapper.getManager(application)
                .sendEvent(
                        "sdv_frame_processing_finish",
                        EventParams.newBuilder()
                                .putInt(AnalyticsDeviceInfo.getVideoChooserId(application), "video_chooser_cnt")
                                .putInt(videoProcessingCount, "video_processing_cnt")
                                .putInt(frameIndex + 1, "frame_slot")
                                .putLong(templateId, "template_id")
                                .putString("video_local_id", videoLocalId)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun logSdvVideoSelectError(activity: SdVideoActivity, errorId: String?, errorDescription: String?) {
        // The chooser count is sent with the error id and description.
        AnalyticsWrapper.getManager(activity)
                .sendEvent(
                        "sdv_video_select_error",
                        EventParams.newBuilder()
                                .putInt(AnalyticsDeviceInfo.getVideoChooserId(activity), "video_chooser_cnt")
                                .putString("error_id", errorId)
                                .putString("error_description", errorDescription)
                                .eventParams, false
                )
    }

    @JvmStatic
    fun updateMaxSteps(steps: Int) {
        // While the field is -1, only a call with 0 starts tracking; other values are ignored.
        // Example from -1: 3 is ignored, 0 sets 0, then 3 sets 3, and a later 2 leaves 3.
        // checkPhotosteps forwards here.
        if (maxStepsIndex == -1 && steps != 0) {
            return
        }
        maxStepsIndex = Math.max(maxStepsIndex, steps)
    }

    @JvmStatic
    fun logDeeplinkReceived(
            context: Context, uri: Uri?, isExists: Boolean,
            type: DeeplinkType,
            p: String?,
            installTimeString: String?
    ) {
        var src: String? = null
        // A labelled run block, so that a failure while reading the query can leave the block
        // early and skip the first-session step below. deepLinkOpened forwards to this function.
        run readSrc@{
            try {
                // src falls back to the utm query parameter. A null uri throws here through the
                // not-null assertion and ends in the catch.
                src = uri!!.getQueryParameter("src")
                if (src == null) {
                    src = uri.getQueryParameter("utm")
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.recordCrash(context, null, t)
                return@readSrc
            }

            // set src user property for the first session
            if (1 == getSessionIndex(context)) {
                val oldSrc: String? = VMAnalyticProvider.getPrefs(context).prefs.getString("push_src", null)
                // Runs only while no push_src is stored, so the first value seen in session 1 is
                // the one kept. On Android, putString with a null value removes the key, so after
                // a null src a later deeplink in the same session can still set it.
                if (TextUtils.isEmpty(oldSrc)) {
                    AnalyticsWrapper.getManager(context).setProperty(src, "src")
                    val editor: SharedPreferences.Editor = VMAnalyticProvider.getPrefs(context).edit().editor
                    editor.putString("push_src", src)
                    editor.apply()
                }
            }
        }
        // type goes through putObject, and DeeplinkType.toString returns its lowercase value. p is
        // sent as query_param_p after truncateTo40.
        val b: EventParams.Builder = EventParams.newBuilder().putBoolean(isExists, "received")
                .putString("deeplink_src", src)
                .putObject(type, "type")
                .putString("install_time", installTimeString)
                .putString("query_param_p", truncateTo40(p))

        // The path is the last path segment when the scheme equals the app's deep link scheme
        // resource and the host is navigate; otherwise it is the navigate query parameter. A
        // missing or non-numeric id throws at the not-null assertion or in toInt. The catch keeps
        // the path already put and leaves query_id out.
        if (!UtilsCommon.isEmptyUri(uri)) {
            try {
                val uriScheme: String? = uri!!.getScheme()
                if (TextUtils.equals(
                                context.getString(R.string.deep_links_scheme), uriScheme
                        ) && "navigate" == uri.getHost()
                ) {
                    b.putString("path", uri.getLastPathSegment())
                    b.putInt(uri.getQueryParameter("id")!!.toInt(), "query_id")
                } else {
                    b.putString("path", uri.getQueryParameter("navigate"))
                    b.putInt(uri.getQueryParameter("id")!!.toInt(), "query_id")
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        AnalyticsWrapper.getManager(context)
                .sendEvent("deeplink_received", b.eventParams, false)
    }

    @JvmStatic
    fun logMaskEditorOpened(context: Context, from: String?) {
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "mask_editor_opened",
                        EventParams.newBuilder().putString("from", from).eventParams, false
                )
    }

    @JvmStatic
    fun logTutorialShown(context: Activity, tutorialName: String?, templateId: String?) {
        // The screen name is derived from the activity, and the template id is sanitized.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "tutorial_shown", EventParams.newBuilder()
                        .putString("tutorialName", tutorialName)
                        .putString("screenName", AnalyticsUtils.getActivityScreenName(context))
                        .putString("templateLegacyId", sanitizeLegacyId(templateId))
                        .eventParams, false
                )
    }

    /**
     * Constant names are lowercase, so their name strings already match lowercase text.
     */
    enum class SidebarActionType {
        swipe, button_sidebar, back, code
    }

    @JvmStatic
    fun logDollLayoutSelected(context: Context, layoutId: Int, styleId: Int, variantId: Int) {
        // The three ids are sent as ints. dollLayoutSelected forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "doll_layout_selected", EventParams.newBuilder()
                        .putInt(layoutId, "layout_id")
                        .putInt(styleId, "style_id")
                        .putInt(variantId, "variant_id")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logDollStyleSelected(context: Context, tabLegacyId: String?, styleId: Int, variantId: Int, position: Int) {
        // from is always tab. dollStyleSelected forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "doll_style_selected", EventParams.newBuilder()
                        .putInt(styleId, "style_id")
                        .putInt(variantId, "variant_id")
                        .putInt(position, "position")
                        .putString("from", "tab")
                        .putString("tab_legacy_id", tabLegacyId)
                        .eventParams, false
                )
    }

    /**
     * The maxStepsIndex parameter hides the object field of the same name, so the value sent is
     * the caller's. constructStepStarted forwards here.
     */
    @JvmStatic
    fun logConstructBeforeApply(
            activity: ToolbarActivity,
            templateLegacyId: String?,
            index: Int,
            tabLegacyId: String?,
            maxStepsIndex: Int,
            event: ProcessingResultEvent?,
            adProcessingNumber: Int?
    ) {
        // trackingInfo is taken only when the event and its result are both present, so an event
        // without a result sends null.
        val hash: String? = if (event != null && event.result != null) event.trackingInfo else null
        AnalyticsWrapper.getManager(activity)
                .sendEvent(
                        "construct_before_apply", EventParams.newBuilder()
                        .putString("postprocessingTemplateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putInt(index, "stepIndex")
                        .putObject(adProcessingNumber, "adProcessingNumber")
                        .putString("tabLegacyId", sanitizeLegacyId(tabLegacyId))
                        .putInt(maxStepsIndex, "maxStepsIndex")
                        .putString("trackingInfo", hash)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logConstructEffectApply(
            context: Context,
            templateLegacyId: String?,
            index: Int,
            tabLegacyId: String?,
            maxStepsIndex: Int,
            event: ProcessingResultEvent?,
            adProcessingNumber: Int?,
            success: Boolean
    ) {
        // Same payload as the before-apply event, plus success. constructorPostprocessingResult
        // and constructStepFinished both forward here.
        val hash: String? = if (event != null && event.result != null) event.trackingInfo else null
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "construct_effect_apply", EventParams.newBuilder()
                        .putString("postprocessingTemplateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putInt(index, "stepIndex")
                        .putObject(adProcessingNumber, "adProcessingNumber")
                        .putString("tabLegacyId", sanitizeLegacyId(tabLegacyId))
                        .putInt(maxStepsIndex, "maxStepsIndex")
                        .putString("trackingInfo", hash)
                        .putBoolean(success, "success")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logConstructEffectDone(
            context: Context,
            templateLegacyId: String?,
            index: Int,
            tabLegacyId: String?,
            maxStepsIndex: Int,
            hash: String?,
            adProcessingNumber: Int?
    ) {
        // Takes the tracking hash directly instead of a result event. constructEffectApplied
        // forwards here.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "construct_effect_done", EventParams.newBuilder()
                        .putString("postprocessingTemplateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putInt(index, "stepIndex")
                        .putObject(adProcessingNumber, "adProcessingNumber")
                        .putString("tabLegacyId", sanitizeLegacyId(tabLegacyId))
                        .putInt(maxStepsIndex, "maxStepsIndex")
                        .putString("trackingInfo", hash)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logToonmeKbdButtonTapped(context: Context, action: String?, extra: String?) {
        // Target of logKbdButtonTapped, logKeyboardEvent, sdKeyboardAction and logEvent.
        // logKbdResultSend and logKbdResultDownload also end here, with the action fixed to
        // result_send or result_download.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "toonme_kbd_button_tapped",
                        EventParamsUtils.newEventParams("action", action, "extra", extra).eventParams, false
                )
    }

    /**
     * Written to a Parcel as its ordinal and read back by indexing values(). Inserting or
     * reordering constants therefore changes what an already written parcel turns into, and an
     * out-of-range index throws.
     */
    enum class ProcessingType(@JvmField val value: String) : Parcelable {
        Template("template"),
        Teaser("teaser"),
        PostprocessingGif("gif"),
        PostprocessingNeuro("neuro"),
        Constructor("construct"),
        KbdEmotion("kbd_emotion"),
        KbdColorCorrection("kbd_color_correction"),
        KbdSticker("kbd_sticker"),
        WAStickerTab("sticker_tab");

        override fun toString(): String {
            // Prefixes the value, for example ProcessingType.gif, so send value, not toString,
            // wherever the bare string is wanted.
            return "ProcessingType." + value
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(ordinal)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.ClassLoaderCreator<ProcessingType> =
                    object : Parcelable.ClassLoaderCreator<ProcessingType> {
                        override fun createFromParcel(`in`: Parcel, loader: ClassLoader?): ProcessingType {
                            // Both creator methods read the same int; the class loader is not
                            // needed to rebuild an enum constant.
                            return values()[`in`.readInt()]
                        }

                        override fun createFromParcel(`in`: Parcel): ProcessingType? {
                            return values()[`in`.readInt()]
                        }

                        override fun newArray(size: Int): Array<ProcessingType?>? {
                            return arrayOfNulls<ProcessingType>(size)
                        }
                    }

            @JvmStatic
            fun getPostprocessingType(model: TemplateModel): ProcessingType {
                // Constructor models take priority over the animated flag. An animated
                // non-constructor model is gif; any other model is neuro.
                return if (model is ConstructorModel) Constructor else if (model.animated) PostprocessingGif else PostprocessingNeuro
            }

            @JvmStatic
            fun getProcessingType(context: Context, model: TemplateModel): ProcessingType {
                // A model with the one id tested here maps to KbdEmotion before the pro check. A
                // pro model in the free version is a Teaser, and everything else is a Template.
                return if (900000004L == model.id) {
                    ProcessingType.KbdEmotion
                } else if (model.isPro && Utils.isFreeVersion(context)) {
                    ProcessingType.Teaser
                } else ProcessingType.Template
            }
        }
    }

    /**
     * Sent in events by its bare value, such as download_3, and written to a Parcel by ordinal, so
     * the constant order must stay fixed for parcels that already exist.
     */
    enum class ProcessingStage private constructor(@JvmField val value: String) : Parcelable {
        Cache("cache"),
        Size("size"),
        Upload_1("upload_1"),
        Upload_2("upload_2"),
        Upload_3("upload_3"),
        UploadBg_1("upload_bg_1"),
        UploadBg_2("upload_bg_2"),
        UploadBg_3("upload_bg_3"),
        Request("request"),
        Check("check"),
        Check_1("check_1"),
        Check_2("check_2"),
        Check_3("check_3"),
        Download_1("download_1"),
        Download_2("download_2"),
        Download_3("download_3");

        override fun toString(): String {
            // Gives text such as ProcessingStage.upload_1. The log functions send value instead,
            // so this prefix never reaches an event through them.
            return "ProcessingStage." + value
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(ordinal)
        }

        companion object {
            @JvmField
            val EXTRA: String? = UtilsCommon.getTag(ProcessingStage::class.java.simpleName)

            @JvmField
            val CREATOR: Parcelable.ClassLoaderCreator<ProcessingStage> =
                    object : Parcelable.ClassLoaderCreator<ProcessingStage> {
                        override fun createFromParcel(`in`: Parcel, loader: ClassLoader?): ProcessingStage {
                            return values()[`in`.readInt()]
                        }

                        override fun createFromParcel(`in`: Parcel): ProcessingStage? {
                            return values()[`in`.readInt()]
                        }

                        override fun newArray(size: Int): Array<ProcessingStage?>? {
                            return arrayOfNulls<ProcessingStage>(size)
                        }
                    }
        }
    }

    /**
     * toString returns the bare value, which the enum overload of logCategorySelected sends as
     * from. EXTRA is a fixed key string.
     */
    enum class CategorySelectedFrom(@JvmField val value: String) {
        TAB("tab"),
        DRAWER("drawer"),
        CATEGORIES("categories"),
        DEEPLINK("deeplink");

        override fun toString(): String {
            return value
        }

        companion object {
            const val EXTRA = "category_selected_from"
        }
    }

    /**
     * value is sent as groupName by logTemplateSelected after sanitizing.
     */
    enum class TemplateSelectedFrom(@JvmField val value: String) {
        Tab("tab"),
        Category("category"),
        Composition("composition"),
        MyTemplate("my"),
        UserTemplate("user"),
        Search("search"),
        History("history");
    }

    /**
     * compositionSupport is the fallback in logPhotoSelected and is set only for Composition.
     * screenName is set for Similar, Construct and Web.
     */
    enum class PhotoSelectedFor(
            @JvmField val compositionSupport: String?,
            @JvmField val screenName: String?
    ) {
        Default(null, null),
        Composition("composition", null),
        Similar(null, "similar"),
        Construct(null, "construct"),
        Web(null, "web");
    }

    /**
     * value is sent as from in token_info.
     */
    enum class CloudMessagingTokenFrom(@JvmField val value: String) {
        Sync("sync"),
        Flow("flow"),
        Schedule("schedule");

    }

    /**
     * value is sent as type by the neuro layout and postprocessing apply events.
     */
    enum class PostprocessingSourceType(@JvmField val value: String) {
        COMBO("combo"),
        FX("fx"),
        OTHER("other");
    }

    enum class CommentOwner(@JvmField val value: String) {
        CommentAuthor("comment"),
        ComboAuthor("combo"),
        User("user"),
        Description("description");

        companion object {
            @JvmStatic
            fun get(
                    context: Context?, commentAuthorId: Int, comboAuthorId: Int,
                    isDescription: Boolean
            ): CommentOwner {
                // Checks run in order. A description wins first. Then a missing context or a
                // stored user id of -1 gives User. A user who wrote both the comment and the combo
                // is CommentAuthor, because that test comes first. Example: my id 5, comment
                // author 8, combo author 5 gives ComboAuthor.
                if (isDescription) {
                    return Description
                } else if (context != null) {
                    val myId: Int = Profile.getUserId(context)
                    // -1: no logged in user
                    if (myId != -1) {
                        return if (myId == commentAuthorId) {
                            CommentAuthor
                        } else if (myId == comboAuthorId) {
                            ComboAuthor
                        } else User
                    }
                }
                return User
            }
        }
    }

    /**
     * FEED's value is combos and EFFECT's is templates. logProfileTabSelected passes the constant
     * itself to putObject, not its value.
     */
    enum class ProfileTab(@JvmField val value: String) {
        FEED("combos"),
        EFFECT("templates"),
        COLLECTION("collection"),
        HISTORY("history");
    }

    /**
     * Parcelled by ordinal like the other parcelable enums. toString gives the bare value, so
     * logging or string concatenation shows, for example, firebase. EXTRA_TYPE is a fixed key
     * string.
     */
    enum class DeeplinkType(@JvmField val value: String) : Parcelable {
        NOTIFICATION("notification"),
        OTHER("other"),
        FIREBASE("firebase"),
        APPSFLYER("appsflyer"),
        UNIVERSAL("universal"),
        PHOTOLAB("photolab"),
        UNKNOWN("unknown");

        override fun toString(): String {
            return value
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(ordinal)
        }

        companion object {
            const val EXTRA_TYPE = "analytics_type"

            @JvmField
            val CREATOR: Parcelable.ClassLoaderCreator<DeeplinkType> =
                    object : Parcelable.ClassLoaderCreator<DeeplinkType> {
                        override fun createFromParcel(`in`: Parcel, loader: ClassLoader?): DeeplinkType {
                            return values()[`in`.readInt()]
                        }

                        override fun createFromParcel(`in`: Parcel): DeeplinkType? {
                            return values()[`in`.readInt()]
                        }

                        override fun newArray(size: Int): Array<DeeplinkType?>? {
                            return arrayOfNulls<DeeplinkType>(size)
                        }
                    }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Names under which callers reach the events above, and the events they send that have no
    // function above.

    @JvmField
    val LOG_TAG: String? = TAG

    /**
     * The same key text that logAdRequestDone writes inline for its status.
     */
    const val PARAM_STATUS = "status"

    /**
     * The session index seen last by an activity start.
     */
    var lastSessionIndex: Int?
        get() = pendingSessionIndex
        set(value) {
            // Writes straight through to pendingSessionIndex, so a value set under either name is
            // read back under both.
            pendingSessionIndex = value
        }

    /**
     * The neuro portraits step the user is at, sent with the neuro portrait tutorial and editor
     * events.
     */
    @JvmField
    var neuroPortraitStep: Int = 0

    @JvmStatic
    fun setNeuroPortraitStep(step: Int) {
        // The tutorial events read this field at send time, so they carry the step set here last.
        // logNeuroPortraitsEditorClosed takes its step as an argument instead.
        neuroPortraitStep = step
    }

    /**
     * Another name for updateMaxSteps, with the same rule that -1 waits for a call with 0.
     */
    @JvmStatic
    fun checkPhotosteps(steps: Int) = updateMaxSteps(steps)

    /**
     * Each of the twelve functions from here to toStyleId returns sanitizeLegacyId of its
     * argument, so all of them trim the text and replace spaces in the same way.
     */
    @JvmStatic
    fun formatAnalyticId(id: String?): String? = sanitizeLegacyId(id)

    @JvmStatic
    fun formatId(id: String?): String? = sanitizeLegacyId(id)

    @JvmStatic
    fun formatLegacyId(legacyId: String?): String? = sanitizeLegacyId(legacyId)

    @JvmStatic
    fun formatParam(value: String?): String? = sanitizeLegacyId(value)

    @JvmStatic
    fun formatValue(value: String?): String? = sanitizeLegacyId(value)

    @JvmStatic
    fun getLegacyId(legacyId: String?): String? = sanitizeLegacyId(legacyId)

    @JvmStatic
    fun legacyIdParam(legacyId: String?): String? = sanitizeLegacyId(legacyId)

    @JvmStatic
    fun normalizeId(id: String?): String? = sanitizeLegacyId(id)

    @JvmStatic
    fun prepareLegacyId(legacyId: String?): String? = sanitizeLegacyId(legacyId)

    @JvmStatic
    fun toTabLegacyId(legacyId: String?): String? = sanitizeLegacyId(legacyId)

    @JvmStatic
    fun toAnalyticsValue(value: String?): String? = sanitizeLegacyId(value)

    @JvmStatic
    fun toStyleId(legacyId: String?): String? = sanitizeLegacyId(legacyId)

    /**
     * Returns the unit id without the ca-app-pub- prefix, exactly as stripAdPrefix does.
     */
    @JvmStatic
    fun formatUnitId(unitId: String?): String? = stripAdPrefix(unitId)

    /**
     * Returns the URL without a trailing _result.jpeg, not a format name.
     */
    @JvmStatic
    fun getResultFormat(url: String?): String? = stripResultSuffix(url)

    /**
     * Returns 0, the length or -1 by the rule of getMarkedLength.
     */
    @JvmStatic
    fun getContentLength(s: String?): Int = getMarkedLength(s)

    /**
     * putParam and putChunksCountParam both put the chunks themselves through putChunkedParams,
     * not a count.
     */
    @JvmStatic
    fun putParam(builder: EventParams.Builder, prefix: String?, parts: Int, s: String?) =
            putChunkedParams(builder, prefix, parts, s)

    @JvmStatic
    fun putChunksCountParam(builder: EventParams.Builder, prefix: String?, parts: Int, s: String?) =
            putChunkedParams(builder, prefix, parts, s)

    /**
     * Forwards with the same arguments, so the event is template_selected.
     */
    @JvmStatic
    fun templateSelected(
            context: Context, legacyId: String?, from: TemplateSelectedFrom, sourceLegacyId: String?,
            variants: Boolean
    ) = logTemplateSelected(context, legacyId, from, sourceLegacyId, variants)

    @JvmStatic
    fun logCategorySelected(context: Context, legacyId: String?, from: String?) =
            logTabSelected(context, legacyId, from)

    /**
     * The enum overload sends CategorySelectedFrom.toString, its bare value such as deeplink, as
     * from.
     */
    @JvmStatic
    fun logCategorySelected(context: Context, legacyId: String?, from: CategorySelectedFrom) =
            logTabSelected(context, legacyId, from.toString())

    /**
     * Forwards all ten arguments unchanged, so the recent rule and the compositionSupport fallback
     * of logPhotoSelected apply.
     */
    @JvmStatic
    fun photoSelected(
            context: Context, legacyId: String?, from: String?, localId: String?,
            photoSelectedFor: PhotoSelectedFor, selectedBeforeOrRecent: Int, imageNum: Int, tag: String?,
            compositionSupportIn: String?, recentMarker: String?
    ) = logPhotoSelected(
            context, legacyId, from, localId, photoSelectedFor, selectedBeforeOrRecent, imageNum, tag,
            compositionSupportIn, recentMarker
    )

    /**
     * Forwards unchanged to network_trace.
     */
    @JvmStatic
    fun networkTrace(
            context: Context?, url: String?, timeMillis: Long?, responseCode: Int?, cfCacheStatus: String?,
            xCache: String?, xAmzCfPop: String?, cfRay: String?, errorMessage: String?
    ) = logNetworkTrace(context, url, timeMillis, responseCode, cfCacheStatus, xCache, xAmzCfPop, cfRay, errorMessage)

    @JvmStatic
    fun logConfigResponse(configKey: String?, context: Context, isHead: Boolean, httpStatusCode: Int?) =
            logConfigReceived(configKey, context, isHead, httpStatusCode ?: -1)

    /**
     * Forwards unchanged to config_receive_failed.
     */
    @JvmStatic
    fun logConfigFailed(context: Context, isHead: Boolean, duration: Long, statusCode: Int?, description: String?) =
            logConfigReceiveFailed(context, isHead, duration, statusCode, description)

    /**
     * Despite the name, this sends config_preloaded with the success flag the caller gives.
     */
    @JvmStatic
    fun logConfigPreloadTimeout(
            context: Context, success: Boolean, configKey: String?, duration: Long, statusCode: Int?,
            description: String?
    ) = logConfigPreloaded(context, success, configKey, duration, statusCode, description)

    /**
     * Forwards unchanged to composition_after_apply.
     */
    @JvmStatic
    fun compositionProcessed(
            context: Context, compositionId: String?, success: Boolean, tag: String?, tabLegacyId: String,
            position: Int, adProcessingNumber: Int?
    ) = logCompositionAfterApply(context, compositionId, success, tag, tabLegacyId, position, adProcessingNumber)

    /**
     * Same event and arguments as compositionProcessed; the caller's success flag alone decides
     * what the event says.
     */
    @JvmStatic
    fun processingFailed(
            context: Context, compositionId: String?, success: Boolean, tag: String?, tabLegacyId: String,
            position: Int, adProcessingNumber: Int?
    ) = logCompositionAfterApply(context, compositionId, success, tag, tabLegacyId, position, adProcessingNumber)

    /**
     * Forwards to template_after_apply, so trackingInfo loses a trailing _result.jpeg.
     */
    @JvmStatic
    fun templateProcessed(
            context: Context, model: TemplateModel, success: Boolean, trackingInfo: String?, emotionId: Int?
    ) = logTemplateAfterApply(context, model, success, trackingInfo, emotionId)

    /**
     * Keeps neuroStep as the first argument, matching logNeuroPortraitsStyleApply.
     */
    @JvmStatic
    fun neuroPortraitProcessed(
            neuroStep: Int, context: Context, styleId: String?, localId: String?, trackingInfo: String?,
            success: Boolean
    ) = logNeuroPortraitsStyleApply(neuroStep, context, styleId, localId, trackingInfo, success)

    /**
     * Forwards to image_processing_params with the same size and URL rules.
     */
    @JvmStatic
    fun processingInfo(
            context: Context, model: TemplateModel, originalImageSize: Size?, uploadedImageSize: Size?,
            resultImageSize: Size?, cropOrType: String?, serverProcTime: Long?, uploadedUrl: Uri?
    ) = logImageProcessingParams(
            context, model, originalImageSize, uploadedImageSize, resultImageSize, cropOrType, serverProcTime,
            uploadedUrl
    )

    /**
     * Forwards to construct_effect_done with the hash given directly.
     */
    @JvmStatic
    fun constructEffectApplied(
            context: Context, templateLegacyId: String?, index: Int, tabLegacyId: String?, maxStepsIndex: Int,
            hash: String?, adProcessingNumber: Int?
    ) = logConstructEffectDone(context, templateLegacyId, index, tabLegacyId, maxStepsIndex, hash, adProcessingNumber)

    /**
     * Forwards to construct_effect_apply; constructStepFinished below does the same.
     */
    @JvmStatic
    fun constructorPostprocessingResult(
            context: Context, templateLegacyId: String?, index: Int, tabLegacyId: String?, maxStepsIndex: Int,
            event: ProcessingResultEvent?, adProcessingNumber: Int?, success: Boolean
    ) = logConstructEffectApply(
            context, templateLegacyId, index, tabLegacyId, maxStepsIndex, event, adProcessingNumber, success
    )

    /**
     * Same target and arguments as constructorPostprocessingResult.
     */
    @JvmStatic
    fun constructStepFinished(
            context: Context, templateLegacyId: String?, index: Int, tabLegacyId: String?, maxStepsIndex: Int,
            event: ProcessingResultEvent?, adProcessingNumber: Int?, success: Boolean
    ) = logConstructEffectApply(
            context, templateLegacyId, index, tabLegacyId, maxStepsIndex, event, adProcessingNumber, success
    )

    /**
     * Forwards to construct_before_apply, which takes its hash from the result event.
     */
    @JvmStatic
    fun constructStepStarted(
            activity: ToolbarActivity, templateLegacyId: String?, index: Int, tabLegacyId: String?,
            maxStepsIndex: Int, event: ProcessingResultEvent?, adProcessingNumber: Int?
    ) = logConstructBeforeApply(activity, templateLegacyId, index, tabLegacyId, maxStepsIndex, event, adProcessingNumber)

    /**
     * Sends button_tapped with the activity's screen name.
     */
    @JvmStatic
    fun constructorEvent(
            activity: FragmentActivity, action: String?, extraV2: String?, extraV3: String?, extraV4: String?,
            extraV5: String?, extraV6: String?
    ) = logButtonTappedWithScreen(activity, action, extraV2, extraV3, extraV4, extraV5, extraV6)

    /**
     * Despite the name, this sends button_tapped with the activity's screen name, like
     * constructorEvent, and not an arbitrary event.
     */
    @JvmStatic
    fun sendEvent(
            activity: FragmentActivity, action: String?, extraV2: String?, extraV3: String?, extraV4: String?,
            extraV5: String?, extraV6: String?
    ) = logButtonTappedWithScreen(activity, action, extraV2, extraV3, extraV4, extraV5, extraV6)

    @JvmStatic
    fun constResultShown(context: Context?, templateLegacyId: String?, index: Int, variantIndex: Int, maxStepsIndex: Int) {
        // A null context ends the call without an event.
        val ctx = context ?: return
        // variantIndex is sent next to the step index and the caller's maxStepsIndex.
        AnalyticsWrapper.getManager(ctx)
                .sendEvent(
                        "construct_result_shown", EventParams.newBuilder()
                        .putString("templateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putInt(index, "stepIndex")
                        .putInt(variantIndex, "variantIndex")
                        .putInt(maxStepsIndex, "maxStepsIndex")
                        .eventParams, false
                )
    }

    /**
     * Forwards to postprocessing_filter_effect_apply.
     */
    @JvmStatic
    fun postprocessingResult(
            context: Context, templateLegacyId: String?, postprocessingTemplateLegacyId: String?,
            postprocessingStep: Int, success: Boolean, tabLegacyId: String?, type: PostprocessingSourceType,
            hash: String?
    ) = logPostprocessingFilterEffectApply(
            context, templateLegacyId, postprocessingTemplateLegacyId, postprocessingStep, success, tabLegacyId,
            type, hash
    )

    /**
     * Forwards to neuro_portrait_layout_before_apply, where tabLegacyId is always null.
     */
    @JvmStatic
    fun logPostprocessingStart(
            context: Context, templateLegacyId: String?, postprocessingTemplateLegacyId: String?, neuroStep: Int,
            type: PostprocessingSourceType, hash: String?
    ) = logNeuroPortraitLayoutBeforeApply(context, templateLegacyId, postprocessingTemplateLegacyId, neuroStep, type, hash)

    /**
     * Forwards to composition_process_failed with an int step index.
     */
    @JvmStatic
    fun logCompositionStepError(
            context: Context, compositionId: String?, templateLegacyId: String?, stepIndex: Int,
            stage: ProcessingStage, statusCode: String?, description: String?
    ) = logCompositionProcessFailed(context, compositionId, templateLegacyId, stepIndex, stage, statusCode, description)

    /**
     * Forwards to composition_processing_finish.
     */
    @JvmStatic
    fun logCompositionStepTime(
            context: Context, compositionId: String?, templateLegacyId: String?, stepIndex: Int,
            clientProcessingTime: Long
    ) = logCompositionProcessingFinish(context, compositionId, templateLegacyId, stepIndex, clientProcessingTime)

    /**
     * Forwards to stickers_kbd_editor_process_failed with a string step index.
     */
    @JvmStatic
    fun logProcessingStepError(
            context: Context, compositionId: String?, templateLegacyId: String?, stepIndex: String?,
            stage: ProcessingStage, statusCode: String?, description: String?, type: String?
    ) = logStickersKbdEditorProcessFailed(
            context, compositionId, templateLegacyId, stepIndex, stage, statusCode, description, type
    )

    /**
     * Forwards to stickers_tab_process_failed, which always sends a null templateLegacyId.
     */
    @JvmStatic
    fun trackProcessingError(
            context: Context, compositionId: String?, stepIndex: String?, stage: ProcessingStage,
            statusCode: String?, description: String?, type: String?
    ) = logStickersTabProcessFailed(context, compositionId, stepIndex, stage, statusCode, description, type)

    /**
     * Forwards to stickers_tab_photo_selected.
     */
    @JvmStatic
    fun trackPhotoSelected(
            context: Context, fromGallery: Boolean, localDatetime: String?, frontCamera: Boolean?, change: Boolean,
            localIdentifier: String?
    ) = logStickersTabPhotoSelected(context, fromGallery, localDatetime, frontCamera, change, localIdentifier)

    /**
     * Forwards to back_button, with up choosing up or back.
     */
    @JvmStatic
    fun trackCloseClick(context: Context, screenName: String?, up: Boolean) = logBackButton(context, screenName, up)

    @JvmStatic
    fun trackScreenView(context: Context, screenName: String?) {
        // Sends screen_view with only the screen name.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "screen_view", EventParams.newBuilder()
                        .putString("screenName", screenName)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun addNew(context: Context, stickersCount: Int) {
        // Sends stickers_add_new with the count as an int.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "stickers_add_new", EventParams.newBuilder()
                        .putInt(stickersCount, "stickersCount")
                        .eventParams, false
                )
    }

    /**
     * Forwards to doll_layout_selected.
     */
    @JvmStatic
    fun dollLayoutSelected(context: Context, layoutId: Int, styleId: Int, variantId: Int) =
            logDollLayoutSelected(context, layoutId, styleId, variantId)

    /**
     * Forwards to doll_style_selected, which always sends from as tab.
     */
    @JvmStatic
    fun dollStyleSelected(context: Context, tabLegacyId: String?, styleId: Int, variantId: Int, position: Int) =
            logDollStyleSelected(context, tabLegacyId, styleId, variantId, position)

    /**
     * Forwards to deeplink_received, including its first-session src handling.
     */
    @JvmStatic
    fun deepLinkOpened(
            context: Context, uri: Uri?, isExists: Boolean, type: DeeplinkType, p: String?,
            installTimeString: String?
    ) = logDeeplinkReceived(context, uri, isExists, type, p, installTimeString)

    @JvmStatic
    fun faceDetectorStart(context: Context, totalCount: Int, cachedCount: Int) {
        // Sends the total and cached counts before detection; faceDetectorFinish sends the results
        // afterwards.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "face_detector_start", EventParams.newBuilder()
                        .putInt(totalCount, "totalCount")
                        .putInt(cachedCount, "cachedCount")
                        .eventParams, false
                )
    }

    /**
     * Forwards to face_detector with the same key mapping.
     */
    @JvmStatic
    fun faceDetectorFinish(
            context: Context, originalImagesCount: Int, originalImagesWithFaceCount: Int,
            imagesFilteredByBlurOrSizeCount: Int, imagesWithFaceAfterFaceNetCount: Int,
            faceDetectionTimeMs: Long, faceDetectionAvgTimeMs: Int, faceNetAvgTimeMs: Int
    ) = logFaceDetector(
            context, originalImagesCount, originalImagesWithFaceCount, imagesFilteredByBlurOrSizeCount,
            imagesWithFaceAfterFaceNetCount, faceDetectionTimeMs, faceDetectionAvgTimeMs, faceNetAvgTimeMs
    )

    /**
     * Forwards to composition_show_original.
     */
    @JvmStatic
    fun compareWithOriginal(context: Context, compositionId: String?, pressedTime: Long, from: String?) =
            logCompositionShowOriginal(context, compositionId, pressedTime, from)

    /**
     * feedType may be any object. Its toString becomes from and null stays null; the tag goes
     * under category_id.
     */
    @JvmStatic
    fun compositionsViews(context: Context, feedType: Any?, tag: String?, idList: CharSequence?) =
            logEffectViews(context, feedType?.toString(), tag, idList)

    /**
     * Forwards from and categoryId unchanged to effect_views.
     */
    @JvmStatic
    fun infoDialogShown(context: Context, from: String?, categoryId: String?, idList: CharSequence?) =
            logEffectViews(context, from, categoryId, idList)

    /**
     * tab is sent as from, and category_id is null.
     */
    @JvmStatic
    fun logPhotoChooserTagsViews(context: Context, idList: CharSequence?, tab: String?) =
            logEffectViews(context, tab, null, idList)

    @JvmStatic
    fun logPhotoChooserSearchTapped(context: Context, tab: String?) {
        // Sends only the tab.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "photo_chooser_search_tapped", EventParams.newBuilder()
                        .putString("tab", tab)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPhotoChooserTagsRequested(context: Context, tab: String?) {
        // Sends only the tab.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "photo_chooser_tags_requested", EventParams.newBuilder()
                        .putString("tab", tab)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPhotoChooserTagSearchResults(
            context: Context, query: String?, from: String?, tab: String?, count: Int, offset: Int
    ) {
        // count and offset are sent as ints next to the query text.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "photo_chooser_tag_search_results", EventParams.newBuilder()
                        .putString("query", query)
                        .putString("from", from)
                        .putString("tab", tab)
                        .putInt(count, "count")
                        .putInt(offset, "offset")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logCompositionList(context: Context, feedType: String?, tag: String?) {
        // feedType and tag are sent as given.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "composition_list", EventParams.newBuilder()
                        .putString("feedType", feedType)
                        .putString("tag", tag)
                        .eventParams, false
                )
    }

    /**
     * Forwards to tag_tapped, including the more-tag identity check.
     */
    @JvmStatic
    fun logTagClick(context: Context?, tag: CompositionAPI.Tag, isCombo: Boolean, compositionId: String?, position: Int) =
            logTagTapped(context, tag, isCombo, compositionId, position)

    /**
     * logUserProfileClick, logUserProfileOpened and logUserProfileTap all forward to
     * logOpenProfile with the same arguments.
     */
    @JvmStatic
    fun logUserProfileClick(userId: Int, context: Context?, from: String?, compositionId: String?, my: Boolean) =
            logOpenProfile(userId, context, from, compositionId, my)

    @JvmStatic
    fun logUserProfileOpened(userId: Int, context: Context?, from: String?, compositionId: String?, my: Boolean) =
            logOpenProfile(userId, context, from, compositionId, my)

    @JvmStatic
    fun logUserProfileTap(userId: Int, context: Context?, from: String?, compositionId: String?, my: Boolean) =
            logOpenProfile(userId, context, from, compositionId, my)

    /**
     * Forwards to the user_follow or user_unfollow event.
     */
    @JvmStatic
    fun followClick(context: Context?, isFollow: Boolean, fromUserId: Int, fromScreen: String?, from: String?, targetId: Int) =
            logUserFollowToggle(context, isFollow, fromUserId, fromScreen, from, targetId)

    /**
     * Forwards all extras to button_tapped.
     */
    @JvmStatic
    fun profileCounterClick(
            context: Context?, action: String?, screenName: String?, extraV2: String?, extraV3: String?,
            extraV4: String?, extraV5: String?, extraV6: String?
    ) = logButtonTapped(context, action, screenName, extraV2, extraV3, extraV4, extraV5, extraV6)

    /**
     * Same forwarding as profileCounterClick.
     */
    @JvmStatic
    fun logCollectionAction(
            context: Context?, action: String?, screenName: String?, extraV2: String?, extraV3: String?,
            extraV4: String?, extraV5: String?, extraV6: String?
    ) = logButtonTapped(context, action, screenName, extraV2, extraV3, extraV4, extraV5, extraV6)

    /**
     * logButtonTap, aboutItemClicked, logDialogButtonClick and sendInappRestore all forward to
     * logButtonTappedSimple, so each sends button_tapped.
     */
    @JvmStatic
    fun logButtonTap(context: Context?, action: String?, screenName: String?) =
            logButtonTappedSimple(context, action, screenName)

    @JvmStatic
    fun aboutItemClicked(context: Context?, action: String?, screenName: String?) =
            logButtonTappedSimple(context, action, screenName)

    @JvmStatic
    fun logDialogButtonClick(context: Context?, action: String?, screenName: String?) =
            logButtonTappedSimple(context, action, screenName)

    @JvmStatic
    fun sendInappRestore(context: Context?, action: String?, screenName: String?) =
            logButtonTappedSimple(context, action, screenName)

    /**
     * Forwards to menu_item_tapped.
     */
    @JvmStatic
    fun logFavouritesAction(
            context: Context, action: String?, key: String?, screenName: String?, content: String?, uuid: String?
    ) = logMenuItemTapped(context, action, key, screenName, content, uuid)

    /**
     * Forwards to warning_dialog_shown.
     */
    @JvmStatic
    fun logAlertShown(context: Context, type: String?, id: String?) = logWarningDialogShown(context, type, id)

    /**
     * Forwards to warning_dialog_shown.
     */
    @JvmStatic
    fun logSubscriptionWarningShown(context: Context, type: String?, id: String?) =
            logWarningDialogShown(context, type, id)

    /**
     * Forwards to warning_dialog_done.
     */
    @JvmStatic
    fun logAlertButtonClick(context: Context, type: String?, id: String?, action: String?) =
            logWarningDialogDone(context, type, id, action)

    /**
     * Forwards to warning_dialog_done.
     */
    @JvmStatic
    fun configAlertAction(context: Context, type: String?, id: String?, action: String?) =
            logWarningDialogDone(context, type, id, action)

    /**
     * Forwards to warning_dialog_done.
     */
    @JvmStatic
    fun logSubscriptionWarningAction(context: Context, type: String?, id: String?, action: String?) =
            logWarningDialogDone(context, type, id, action)

    /**
     * Forwards to last_subscription_forgotten.
     */
    @JvmStatic
    fun logOnHoldAction(context: Context, productId: String?, token: String?, cause: String?) =
            logLastSubscriptionForgotten(context, productId, token, cause)

    /**
     * Forwards to inapp_consume_result.
     */
    @JvmStatic
    fun logConsume(
            context: Context, productId: String?, token: String?, bannerId: String?, placement: String?,
            success: Boolean, description: String?
    ) = logInappConsumeResult(context, productId, token, bannerId, placement, success, description)

    /**
     * Forwards to gopro_banner_shown.
     */
    @JvmStatic
    fun logProDialogShown(context: Context, legacyId: String?, logSuffix: String?) =
            logGoproBannerShown(context, legacyId, logSuffix)

    /**
     * Forwards to gopro_banner_accept.
     */
    @JvmStatic
    fun logProDialogClicked(context: Context, legacyId: String?, logSuffix: String?) =
            logGoproBannerAccept(context, legacyId, logSuffix)

    /**
     * Forwards to gopro_banner_skip.
     */
    @JvmStatic
    fun logProDialogClosed(context: Context, legacyId: String?, logSuffix: String?) =
            logGoproBannerSkip(context, legacyId, logSuffix)

    /**
     * Forwards to rewarded_done.
     */
    @JvmStatic
    fun logRewardedVideoClose(
            context: Context, legacyId: String?, unitId: String?, reason: String?, url: String?, isClick: Boolean
    ) = logRewardedDone(context, legacyId, unitId, reason, url, isClick)

    @JvmStatic
    fun logWatermarkPopupShown(
            context: Context, legacyId: String?, isGoPro: Boolean, isLoaded: Boolean, resultUrl: String?
    ) {
        // The legacy id is sanitized, and the result URL loses a trailing _result.jpeg.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "watermark_popup_shown", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putBoolean("isGoPro", isGoPro)
                        .putBoolean("isLoaded", isLoaded)
                        .putString("resultUrl", stripResultSuffix(resultUrl))
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logWatermarkPopupDone(
            context: Context, legacyId: String?, isGoPro: Boolean, how: String?, isLoaded: Boolean,
            resultUrl: String?
    ) {
        // how is sent as given; the id and URL get the same treatment as in the shown event.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "watermark_popup_done", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putBoolean("isGoPro", isGoPro)
                        .putString("how", how)
                        .putBoolean("isLoaded", isLoaded)
                        .putString("resultUrl", stripResultSuffix(resultUrl))
                        .eventParams, false
                )
    }

    /**
     * Forwards to sound_switch.
     */
    @JvmStatic
    fun logSoundControlClick(context: Context, compositionId: String?, from: String?, soundOn: Boolean) =
            logSoundSwitch(context, compositionId, from, soundOn)

    /**
     * Forwards to sound_switch.
     */
    @JvmStatic
    fun soundToggled(context: Context, compositionId: String?, from: String?, soundOn: Boolean) =
            logSoundSwitch(context, compositionId, from, soundOn)

    /**
     * No composition id is taken here, so null is passed to sound_switch.
     */
    @JvmStatic
    fun soundSwitched(context: Context, from: String?, soundOn: Boolean) =
            logSoundSwitch(context, null, from, soundOn)

    /**
     * Forwards to mask_editor_opened.
     */
    @JvmStatic
    fun logEditMaskClick(context: Context, from: String?) = logMaskEditorOpened(context, from)

    /**
     * Forwards to mask_editor_opened.
     */
    @JvmStatic
    fun editMaskOpened(context: Context, from: String?) = logMaskEditorOpened(context, from)

    /**
     * Forwards to composition_save_and_share_button_tapped.
     */
    @JvmStatic
    fun comboSaveShareTapped(activity: ToolbarActivity, compositionId: String?, from: String?) =
            logCompositionSaveAndShareButtonTapped(activity, compositionId, from)

    @JvmStatic
    fun saveAndShare(context: Context, manualSaving: Boolean, provider: String?) {
        // Uses the same save_and_share name as logSaveAndShare but sends only provider and
        // manualSaving, so that event can arrive with two different sets of fields.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "save_and_share", EventParams.newBuilder()
                        .putString("provider", provider)
                        .putBoolean("manualSaving", manualSaving)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logConstructSaveAndShare(
            context: Context, templateLegacyId: String?, provider: String?, watermark: Boolean, second: Boolean,
            stepIndex: Int, maxStepsIndex: Int
    ) {
        // The template id is sanitized. stepIndex and maxStepsIndex are sent as ints.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "construct_save_and_share", EventParams.newBuilder()
                        .putString("templateLegacyId", sanitizeLegacyId(templateLegacyId))
                        .putString("provider", provider)
                        .putBoolean("watermark", watermark)
                        .putBoolean("second", second)
                        .putInt(stepIndex, "stepIndex")
                        .putInt(maxStepsIndex, "maxStepsIndex")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logPostprocessingSaveAndShare(
            context: Context, legacyId: String?, provider: String?, type: String?, lastRemoved1: String?,
            lastRemoved2: String?, lastRemoved3: String?
    ) {
        // Each of the three last-removed ids is sanitized separately.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "postprocessing_save_and_share", EventParams.newBuilder()
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putString("provider", provider)
                        .putString("type", type)
                        .putString("lastRemoved1", sanitizeLegacyId(lastRemoved1))
                        .putString("lastRemoved2", sanitizeLegacyId(lastRemoved2))
                        .putString("lastRemoved3", sanitizeLegacyId(lastRemoved3))
                        .eventParams, false
                )
    }

    @JvmStatic
    fun postprocessingPhotoChooserAdded(context: Context, postprocessing: Boolean, legacyId: String?, index: Int) {
        // The legacy id is sanitized and index is sent as an int.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "postprocessing_photo_chooser_added", EventParams.newBuilder()
                        .putBoolean("postprocessing", postprocessing)
                        .putString("legacyId", sanitizeLegacyId(legacyId))
                        .putInt(index, "index")
                        .eventParams, false
                )
    }

    /**
     * Forwards to toonme_kbd_button_tapped.
     */
    @JvmStatic
    fun logKbdButtonTapped(context: Context, action: String?, extra: String?) =
            logToonmeKbdButtonTapped(context, action, extra)

    /**
     * Forwards to toonme_kbd_button_tapped.
     */
    @JvmStatic
    fun logKeyboardEvent(context: Context, action: String?, extra: String?) =
            logToonmeKbdButtonTapped(context, action, extra)

    /**
     * Forwards to toonme_kbd_button_tapped.
     */
    @JvmStatic
    fun sdKeyboardAction(context: Context, action: String?, extra: String?) =
            logToonmeKbdButtonTapped(context, action, extra)

    /**
     * Despite the name, this sends toonme_kbd_button_tapped and not an arbitrary event.
     */
    @JvmStatic
    fun logEvent(context: Context, action: String?, extra: String?) =
            logToonmeKbdButtonTapped(context, action, extra)

    /**
     * The action is fixed to result_send and param goes under extra.
     */
    @JvmStatic
    fun logKbdResultSend(context: Context, param: String?) = logToonmeKbdButtonTapped(context, "result_send", param)

    /**
     * The action is fixed to result_download.
     */
    @JvmStatic
    fun logKbdResultDownload(context: Context, param: String?) =
            logToonmeKbdButtonTapped(context, "result_download", param)

    /**
     * Forwards to sdv_frame_processing_start.
     */
    @JvmStatic
    fun sdVideoProcessingStart(context: Context, frameIndex: Int, templateId: Long, videoLocalId: String?) =
            logSdvFrameProcessingStart(context, frameIndex, templateId, videoLocalId)

    @JvmStatic
    fun sdVideoProcessingSuccess(context: Context, frameIndex: Int, templateId: Long, videoLocalId: String?) {
        // When the application context is not an Application, the call returns without sending
        // anything.
        val application = context.applicationContext as? Application ?: return
        logSdvFrameProcessingFinish(application, frameIndex, templateId, videoLocalId)
    }

    @JvmStatic
    fun logSdvFramesChooseDone(context: Context, selectedCount: Int, videoLocalId: String?) {
        // selectedCount is sent as an int with the video id.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "sdv_frames_choose_done", EventParams.newBuilder()
                        .putInt(selectedCount, "selectedCount")
                        .putString("video_local_id", videoLocalId)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logSimilarPhotosRequested(context: Context, localIdentifier: String?) {
        // Sends only the local identifier.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "similar_photos_requested", EventParams.newBuilder()
                        .putString("localIdentifier", localIdentifier)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun similarPhotosShown(context: Context, localIdentifier: String?) {
        // Sends only the local identifier.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "similar_photos_shown", EventParams.newBuilder()
                        .putString("localIdentifier", localIdentifier)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun neuroPortraitsTutorialShown(context: Context) {
        // step is the field set by setNeuroPortraitStep, read at send time.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "neuro_portraits_tutorial_shown", EventParams.newBuilder()
                        .putInt(neuroPortraitStep, "step")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun neuroPortraitsTutorialClosed(context: Context, result: Boolean) {
        // Also reads the shared step field; result is added.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "neuro_portraits_tutorial_closed", EventParams.newBuilder()
                        .putInt(neuroPortraitStep, "step")
                        .putBoolean("result", result)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun logNeuroPortraitsEditorClosed(context: Context, step: Int) {
        // Takes the step as an argument instead of reading the shared field.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "neuro_portraits_editor_closed", EventParams.newBuilder()
                        .putInt(step, "step")
                        .eventParams, false
                )
    }

    @JvmStatic
    fun addCommentTapped(context: Context, compositionId: String?, meOwner: Boolean) {
        // The composition id is sanitized; meOwner goes under isOwner.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "add_comment_tapped", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putBoolean("isOwner", meOwner)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun commentCreate(context: Context, compositionId: String?, textLength: Int, parentCommentId: Int, meOwner: Boolean) {
        // textLength and parentCommentId are sent as ints.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "comment_create", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putInt(textLength, "textLength")
                        .putInt(parentCommentId, "parentCommentId")
                        .putBoolean("isOwner", meOwner)
                        .eventParams, false
                )
    }

    /**
     * commentLongTap, deleteComment and addReport differ only in the event name they pass to
     * logCommentAction.
     */
    @JvmStatic
    fun commentLongTap(context: Context, commentId: Long, owner: CommentOwner) =
            logCommentAction(context, "comment_long_tap", commentId, owner)

    /**
     * Forwards with the name comment_delete.
     */
    @JvmStatic
    fun deleteComment(context: Context, commentId: Long, owner: CommentOwner) =
            logCommentAction(context, "comment_delete", commentId, owner)

    /**
     * Forwards with the name comment_report.
     */
    @JvmStatic
    fun addReport(context: Context, commentId: Long, owner: CommentOwner) =
            logCommentAction(context, "comment_report", commentId, owner)

    @JvmStatic
    fun editCommentTapped(context: Context, compositionId: String?, owner: CommentOwner) {
        // owner sends its value, such as comment or combo.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "comment_edit_tapped", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putString("owner", owner.value)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun replyCommentTapped(context: Context, compositionId: String?, commentId: Long, owner: CommentOwner) {
        // commentId is sent as a Long alongside the sanitized composition id.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "comment_reply_tapped", EventParams.newBuilder()
                        .putString("compositionId", sanitizeLegacyId(compositionId))
                        .putLong(commentId, "commentId")
                        .putString("owner", owner.value)
                        .eventParams, false
                )
    }

    /**
     * Shared builder for the three comment events: commentId as a Long and the owner's value.
     */
    private fun logCommentAction(context: Context, name: String, commentId: Long, owner: CommentOwner) {
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        name, EventParams.newBuilder()
                        .putLong(commentId, "commentId")
                        .putString("owner", owner.value)
                        .eventParams, false
                )
    }

    @JvmStatic
    fun alertV2LinkTapped(context: Context, localIdentifier: String?, url: String?) {
        // The event name is alert_link_tapped, and localIdentifier goes under localId.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "alert_link_tapped", EventParams.newBuilder()
                        .putString("localId", localIdentifier)
                        .putString("url", url)
                        .eventParams, false
                )
    }

    /**
     * Forwards to ads_click.
     */
    @JvmStatic
    fun logAdClicked(
            context: Context, activityName: String?, unitId: String?, from: String?, adProcessingNumber: Int?,
            mediationAdapterClassName: String?, hash: String?
    ) = logAdsClick(context, activityName, unitId, from, adProcessingNumber, mediationAdapterClassName, hash)

    /**
     * Forwards to ads_click.
     */
    @JvmStatic
    fun logBannerClicked(
            context: Context, activityName: String?, unitId: String?, from: String?, adProcessingNumber: Int?,
            mediationAdapterClassName: String?, hash: String?
    ) = logAdsClick(context, activityName, unitId, from, adProcessingNumber, mediationAdapterClassName, hash)

    /**
     * Forwards to ads_opened.
     */
    @JvmStatic
    fun logAdOpened(
            context: Context, activityName: String?, unitId: String?, from: String?, adProcessingNumber: Int?,
            mediationAdapterClassName: String?, hash: String?
    ) = logAdsOpened(context, activityName, unitId, from, adProcessingNumber, mediationAdapterClassName, hash)

    /**
     * Forwards to ads_opened.
     */
    @JvmStatic
    fun logBannerOpened(
            context: Context, activityName: String?, unitId: String?, from: String?, adProcessingNumber: Int?,
            mediationAdapterClassName: String?, hash: String?
    ) = logAdsOpened(context, activityName, unitId, from, adProcessingNumber, mediationAdapterClassName, hash)

    /**
     * Forwards to ad_request_done, including its brace parsing.
     */
    @JvmStatic
    fun logAdResult(
            context: Context, unitId: String?, status: Int, exceptionCode: String?, exceptionDescription: String?,
            adapterClassName: String?, rnd: String?
    ) = logAdRequestDone(context, unitId, status, exceptionCode, exceptionDescription, adapterClassName, rnd)

    /**
     * Forwards to ad_request_done.
     */
    @JvmStatic
    fun logBannerLoadResult(
            context: Context, unitId: String?, status: Int, exceptionCode: String?, exceptionDescription: String?,
            adapterClassName: String?, rnd: String?
    ) = logAdRequestDone(context, unitId, status, exceptionCode, exceptionDescription, adapterClassName, rnd)

    /**
     * Forwards to ad_request_send.
     */
    @JvmStatic
    fun logAdPreload(context: Context, unitId: String?) = logAdRequestSend(context, unitId)

    /**
     * Forwards to ad_request_send.
     */
    @JvmStatic
    fun logBannerRequested(context: Context, unitId: String?) = logAdRequestSend(context, unitId)

    /**
     * Forwards to wv_banner_shown.
     */
    @JvmStatic
    fun webBannerShown(
            context: Context, bannerId: String?, placement: String?, adProcessingNumber: Int?,
            reason: ShowOnLaunchReason?
    ) = logWvBannerShown(context, bannerId, placement, adProcessingNumber, reason)

    /**
     * Despite the name, this records the request as wv_banner_requested with the method get.
     */
    @JvmStatic
    fun webBannerGetResponse(context: Context, placement: String?) = logWvBannerRequested(context, placement)

    /**
     * Forwards to wv_banner_received with its -1 banner id substitution.
     */
    @JvmStatic
    fun webBannerGetResult(
            context: Context, httpStatusCode: Int, body40characters: String?, placement: String?, bannerId: String?,
            contentLength: Int
    ) = logWvBannerReceived(context, httpStatusCode, body40characters, placement, bannerId, contentLength)

    /**
     * Forwards to wv_banner_header_received.
     */
    @JvmStatic
    fun webBannerHeadResult(
            context: Context, httpStatusCode: Int, body40characters: String?, bannerId: String?, placement: String?,
            existsInCache: Boolean?
    ) = logWvBannerHeaderReceived(context, httpStatusCode, body40characters, bannerId, placement, existsInCache)

    /**
     * Forwards to wv_close.
     */
    @JvmStatic
    fun wvClose(context: Context, bannerId: String?, placement: String?) = logWvClose(context, bannerId, placement)

    /**
     * Forwards to wv_close.
     */
    @JvmStatic
    fun interstitialClosed(context: Context, bannerId: String?, placement: String?) =
            logWvClose(context, bannerId, placement)

    /**
     * Forwards to wv_close.
     */
    @JvmStatic
    fun closeClicked(context: Context, bannerId: String?, placement: String?) = logWvClose(context, bannerId, placement)

    /**
     * Forwards to wv_tab_loading_error.
     */
    @JvmStatic
    fun webPageError(
            context: Context, isMainPage: Boolean?, errorCode: Int?, errorDescription: String?, tabLegacyId: String?,
            url: String?
    ) = logWvTabLoadingError(context, isMainPage, errorCode, errorDescription, tabLegacyId, url)

    @JvmStatic
    fun wvIgnoreBack(context: Context, ignored: Boolean, backPressCount: Int, bannerId: String?, placement: String?) {
        // backPressCount is sent as an int beside the banner id and placement.
        AnalyticsWrapper.getManager(context)
                .sendEvent(
                        "wv_ignore_back", EventParams.newBuilder()
                        .putBoolean("ignored", ignored)
                        .putInt(backPressCount, "backPressCount")
                        .putString("bannerId", bannerId)
                        .putString("placement", placement)
                        .eventParams, false
                )
    }
}
