/*
 * Starts a native share for a web page, from either a "nativeShare" URL action or a JSON string
 * that may come with raw image bytes. Both inputs are decoded into ShareInputData and mapped to
 * WebShareData. startShare then checks that data, records the request's func, web extra and a new
 * session id, and picks a UI runnable. One concrete provider with at most one matching share
 * target goes to PhotoChooserRunnable, and every other case goes to WebActionProcessorRunnable.
 * func, webExtra and sessionId are carried across recreation by saveState and restoreState.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingResultEvent.Kind
import com.norvenia.photolab.fragments.PhotoChooserRunnable
import com.norvenia.photolab.models.WebShareData
import com.norvenia.photolab.models.WebShareIgData
import com.norvenia.photolab.models.WebShareSnapchatData
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper
import com.norvenia.photolab.utils.share.IgUtils
import com.norvenia.photolab.utils.share.ShareAppListBuilder
import com.norvenia.photolab.utils.toLowerCaseUs
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.photolab.utils.web.WebShareProcessor
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.photolab.models.AppShareItem
import kotlin.jvm.internal.Ref
import unnamed.WebActionProcessorRunnable

/**
 * Serves as a URL action processor and as a saved-state participant, so one instance keeps the
 * request data between starting a share and the UI that finishes it.
 */
class NativeShareProcessor(
    val activityOrFragment: ActivityOrFragment,
    val webActionCallback: WebActionCallback?,
    val tabOrPlacementId: String
) : SavedStateHelper(activityOrFragment, TAG), WebUrlActionProcessor {

    var func: String? = null
        private set
    /**
     * Holds -1.0 until the first share starts, then a fresh BaseEvent.nextRandom() value for each
     * share.
     */
    var sessionId = -1.0
        private set
    var webExtra: JsonElement? = null
        private set

    var webShareProcessor: WebShareProcessor? = null
    val permissionHelper = PermissionHelper(activityOrFragment)
    val resultCallback = NativeShareCallback(this)
    /**
     * Registered when the processor is built. Results of intents launched through it go to a
     * NativeShareCallback bound to this processor.
     */
    val activityLauncher: ActivityResultLauncher<Intent> = activityOrFragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), NativeShareCallback(this))

    /**
     * A null webExtra is written as the text "null", because toString is called on the nullable
     * value.
     */
    override fun saveState(): Bundle {
        return Bundle().apply {
            putString("func", func)
            putString("web_extra", webExtra.toString())
            putDouble("session_id", sessionId)
        }
    }

    /**
     * Reads the keys written by saveState. If session_id is missing, Bundle.getDouble returns 0.0,
     * and a stored "null" text parses back as JsonNull, not null.
     */
    override fun restoreState(savedInstanceState: Bundle) {
        func = savedInstanceState.getString("func")
        webExtra = savedInstanceState.getString("web_extra")?.let {
            JsonParser.parseString(it)
        }
        sessionId = savedInstanceState.getDouble("session_id")
    }

    /**
     * Returns null once the share has been started, otherwise a JSON error result. Blank input
     * fails without parsing, and any throwable from parsing or startShare is printed, recorded as
     * a crash and returned with its stack trace.
     */
    fun handleShareData(data: String?, rawImage: ByteArray?): String? {
        if (data.isNullOrBlank()) {
            return WebActionUtils.createErrorResultFromJson("nativeShare", "Empty input data.", data)
        }

        try {
            val shareData = Helper.getGson().fromJson(data, ShareInputData::class.java) as ShareInputData
            // rawImage is not among the JSON fields, so it is attached after Gson builds the
            // object.
            shareData.rawImage = rawImage
            startShare(shareData)
        } catch (e: Throwable) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(activityOrFragment.getContext(), null, e)
            return WebActionUtils.createErrorResultFromJson("nativeShare", e.stackTraceToString(), data)
        }

        return null
    }

    /**
     * Returns false for other actions so another processor can handle them. For "nativeShare" it
     * always returns true, even when parsing or starting fails, and reports the failure with the
     * URL's func parameter.
     */
    override fun shouldOverrideUrl(url: Uri, action: String): Boolean {
        if (action != "nativeShare") {
            return false
        }

        try {
            val shareData = ShareInputData.parseUri(url)
            startShare(shareData)
        } catch (e: Throwable) {
            webActionCallback!!.reportFailure(url, url.getQueryParameter("func"), e.message ?: e.stackTraceToString(), e)
        }

        return true
    }

    /**
     * Throws WebCallbackException when the activity check or the start lock blocks it, and
     * IllegalArgumentException when the data is invalid. Callers turn both into error results.
     */
    private fun startShare(inputData: ShareInputData) {
        if (activityOrFragment.isFragmentAttached()) {
            throw WebActionUtils.WebCallbackException("Activity is dead.")
        }

        if (activityOrFragment.isLockedStartNextActivity()) {
            throw WebActionUtils.WebCallbackException("Activity start blocked against frequent start.")
        }

        // These are set before any later check can throw.
        func = inputData.func
        this.webExtra = inputData.web_extra
        this.sessionId = BaseEvent.nextRandom()

        val shareData = inputData.mapToShareData()

        // Example: a 10-byte image with providers [0] skips the URL check below. The same image
        // with providers [0, 11], or an empty image with [0], goes through the check.
        val rawImageNotEmpty = inputData.rawImage?.isNotEmpty() == true
        val isSingleSaveProvider by lazy { shareData.providers?.singleOrNull()?.let { it == 0 } ?: false }
        if (rawImageNotEmpty && isSingleSaveProvider) {
            // the raw image is enough for saving
        } else {
            // Example: no url, no imageUrl and providers [11] passes, while the same input with
            // providers [3] throws.
            val isShareUrlEmpty = shareData.shareUrl?.let { Uri.EMPTY == it } ?: true
            val isRemoteResultUriEmpty by lazy { shareData.remoteResultUri?.let { Uri.EMPTY == it } ?: true }
            val hasSnapchat by lazy { shareData.providers?.contains(11) ?: false }
            if (isShareUrlEmpty && isRemoteResultUriEmpty && !hasSnapchat) {
                throw IllegalArgumentException("uri or imageUrl or base64 must have a value.")
            }
        }

        // singleOrNull gives null for a missing or empty array and for one with several entries,
        // so [1, 2] goes straight to WebActionProcessorRunnable. Provider 9 always goes there, and
        // provider 1 reaches the branch only when exactly one igShareTo entry survived parsing.
        val provider = inputData.providers?.singleOrNull()
        if (provider != null && provider != 9 && (provider != 1 || shareData.igData.igShareTo?.size == 1)) {
            // Provider 12 needs a remote result URI whose file extension maps to GIF or VIDEO. A
            // null URI reaches the else branch and throws.
            if (provider == 12) {
                when (shareData.remoteResultUri?.let {
                    Kind.getKindByFileExtension(
                        it.toString()
                    )
                }) {
                    Kind.GIF, Kind.VIDEO -> {
                        //do nothing
                    }

                    else -> throw IllegalArgumentException("provider TikTok should be used only with video sharing")
                }
            }
            // Providers 0 and 13 skip the target lookup, and their null targets always lead to
            // PhotoChooserRunnable.
            val targets = if (provider == 0 || provider == 13) {
                null
            } else {
                // When provider 11 has neither a page URL nor an image URI, only the URL kind is
                // requested.
                val urls = if (provider == 11 &&
                    TextUtils.isEmpty(inputData.shareWebPageUrl) && UtilsCommon.isEmptyUri(shareData.remoteResultUri)
                ) {
                    arrayListOf(Kind.URL)
                } else {
                    WebShareProcessor.getShareKinds(
                        shareData.remoteResultUri,
                        inputData.shareWebPageUrl
                    )
                }
                // Throws when none of the requested kinds finds an installed target for this
                // provider.
                val foundTargets = ShareAppListBuilder.collectShareTargets(
                    activityOrFragment.requireContext(), urls,
                    provider, shareData.igData.igShareTo
                )
                if (UtilsCommon.isEmptyCollection(foundTargets)) {
                    throw IllegalArgumentException("Declared sharing providers not found.")
                }
                foundTargets
            }
            // With exactly one target, or none needed, the chooser runnable receives the list
            // wrapped in a Ref.ObjectRef. Two or more targets fall through to the generic
            // runnable.
            if (targets == null || targets.size == 1) {
                activityOrFragment.launchUi(
                    block = PhotoChooserRunnable(this, shareData, Ref.ObjectRef<List<AppShareItem>?>().also { it.element = targets }, provider, inputData)
                )
                return
            }
        }

        // The generic path for several providers, no providers, provider 9, or several matching
        // targets.
        activityOrFragment.launchUi(block = WebActionProcessorRunnable(1, this, shareData))
    }

    /**
     * Pairs an integer result with the web extra. The Boolean constructor maps true to 1 and false
     * to 0.
     */
    class Result(result: Int, val web_extra: JsonElement?) {

        constructor(result: Boolean, web_extra: JsonElement?) : this(if (result) 1 else 0, web_extra)

        val result: Int = result

    }

    /**
     * Filled either by Gson from JSON, using the serialized names, or by parseUri from query
     * parameters. Integer flags are read as booleans, and any nonzero value means true.
     */
    class ShareInputData(
        @SerializedName("func") val func: String?,
        @SerializedName("url") val shareWebPageUrl: String?,   // external url to the photo sharing web page (optional)
        @SerializedName("imageUrl") val imageRemoteResultUrl: String?,   // url to the photo (optional)
        var rawImage: ByteArray?,
        val providers: IntArray?,
        var hashtag: String?,
        val closeAfterShare: Int?,
        val noSound: Int?,
        val autoSave: Int?,
        @SerializedName("ig_direct") val showIgTagDialog: Int?,
        val igShareTo: String?, // Instagram share targets separated by '|'
        @SerializedName("sticker_url") val scStickerUrl: String?,     //url to the sticker (optional)
        @SerializedName("attachment_url") val scAttachmentUrl: String?,   //url to the attachment (optional)
        @SerializedName("caption_text") val scCaptionText: String?,    //caption text (optional)
        val scStickerPosX: Double?,
        val scStickerPosY: Double?,
        val scStickerRotation: Double?,
        val scStickerWidth: Double?,
        val scStickerHeight: Double?,
        val web_extra: JsonElement?,    // web internal data
    ) {

        /**
         * Null flags default to false, except showIgTagDialog, which defaults to true, and a null
         * hashtag is replaced by a fixed default. Example: noSound 0 gives false, 2 gives true,
         * and null gives false.
         */
        fun mapToShareData(): WebShareData {
            return WebShareData(
                this.shareWebPageUrl?.let { Uri.parse(it) },
                this.imageRemoteResultUrl?.let { Uri.parse(it) },
                providers,
                hashtag = this.hashtag ?: "#dollme",
                noSound = this.noSound?.let { it != 0 } ?: false,
                autoSave = this.autoSave?.let { it != 0 } ?: false,
                closeAfterShare = this.closeAfterShare?.let { it != 0 } ?: false,
                WebShareIgData(
                    showIgTagDialog = this.showIgTagDialog?.let { it != 0 } ?: true,
                    igShareTo = parseIgShareTo(),
                ),
                WebShareSnapchatData(
                    this.scStickerUrl,
                    this.scAttachmentUrl,
                    this.scCaptionText,
                    this.scStickerPosX,
                    this.scStickerPosY,
                    this.scStickerRotation,
                    this.scStickerWidth,
                    this.scStickerHeight
                )
            )
        }

        /**
         * Null or blank input gives null. Otherwise each '|'-separated entry is lowercased only,
         * not trimmed, and compared with the three IgUtils values. The entry is kept in its
         * original case, and if nothing matches the result is an empty array, not null.
         */
        private fun parseIgShareTo(): Array<String>? {
            return igShareTo?.let {
                if (igShareTo.isBlank()) {
                    return null
                }

                return igShareTo.split('|')
                    .asSequence()
                    .filter {
                        val allowedIgShareTo = it.toLowerCaseUs()
                        allowedIgShareTo == IgUtils.IgShareTo.Feed.value
                                || allowedIgShareTo == IgUtils.IgShareTo.Stories.value
                                || allowedIgShareTo == IgUtils.IgShareTo.Direct.value
                    }
                    .filterNotNull()
                    .toList()
                    .toTypedArray()
            }
        }

        companion object {
            fun parseUri(url: Uri): ShareInputData {
                val func = url.getQueryParameter("func")
                val shareWebPageUrl = url.getQueryParameter("url")
                val imageRemoteResultUrl = url.getQueryParameter("imageUrl")
                // Example: "[0, 11]" gives [0, 11], "[]" and a blank value give null, "0,11"
                // throws IllegalArgumentException, and "[ ]" throws NumberFormatException on its
                // empty trimmed entry.
                val providers = url.getQueryParameter("providers")?.let {
                    if (it.isNotBlank()) {
                        val len = it.length
                        if (len < 2 || !it.startsWith('[') || !it.endsWith(']')) {
                            throw IllegalArgumentException("Invalid array format of param \"providers\".")
                        }
                        if (len == 2) {
                            null
                        } else {
                            it.substring(1, len - 1).split(",").map { str -> str.trim().toInt() }.toIntArray()
                        }
                    } else null
                }
                val hashtag = url.getQueryParameter("hashtag")
                val closeAfterShare = url.getQueryParameter("close_after_share")?.toInt()
                val noSound = url.getQueryParameter("no_sound")?.toInt()
                val autoSave = url.getQueryParameter("autosave")?.toInt()
                val showIgTagDialog = url.getQueryParameter("ig_direct")?.toInt()
                val igShareTo = url.getQueryParameter("ig_share_to")
                val scStickerUrl = url.getQueryParameter("sticker_url")
                val scAttachmentUrl = url.getQueryParameter("attachment_url")
                val scCaptionText = url.getQueryParameter("caption_text")
                val scPositionX = url.getQueryParameter("sc_sticker_posx")?.toDouble()
                val scPositionY = url.getQueryParameter("sc_sticker_posy")?.toDouble()
                val scRotation = url.getQueryParameter("sc_sticker_rotation")?.toDouble()
                val scStickerWidth = url.getQueryParameter("sc_sticker_width")?.toDouble()
                val scStickerHeight = url.getQueryParameter("sc_sticker_height")?.toDouble()

                return ShareInputData(
                    func, shareWebPageUrl, imageRemoteResultUrl, null,
                    providers, hashtag, closeAfterShare, noSound,
                    autoSave, showIgTagDialog, igShareTo, scStickerUrl,
                    scAttachmentUrl, scCaptionText, scPositionX, scPositionY,
                    scRotation, scStickerWidth, scStickerHeight, null
                )
            }
        }

    }

    companion object {
        /**
         * Passed to SavedStateHelper along with the activity or fragment.
         */
        private val TAG = KtUtils.tagOf(NativeShareProcessor::class)
    }

}
