/*
 * Keeps ad slots for the processing, postprocessing, web processing, construct, post-download and
 * app-exit screens preloaded from a filtered copy of the configured ad list. loadAdsSettings
 * cleans the raw config into adsConfig, dropping entries that lack required fields and ids that
 * point nowhere, then clears every slot. Most slots pair a held ad with a position counter into a
 * sequence and a ModifiableInt fail index: preload methods read the entry at the current position,
 * turn a "random" entry into one child, and step through its fail list in createRectAd until a
 * provider can be built. The advance methods drop or keep the held ad, then move the position and
 * reset the fail index. EventBus events on the main thread reload the config, restart the
 * post-download ad and clear all slots on a new session.
 */
package com.norvenia.photolab.ads

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.util.Pair

import androidx.appcompat.view.ContextThemeWrapper

import com.informe.barbify.R
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.ads.interstitial.AdMobSmartInterstitialAd
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.ads.rect.AdMobNativeRectAd
import com.norvenia.photolab.ads.rect.DummyRectAd
import com.norvenia.photolab.ads.rect.EmptyRectAd
import com.norvenia.photolab.ads.rect.FbNativeRectAd
import com.norvenia.photolab.ads.rect.RectAd
import com.norvenia.photolab.ads.rect.WebPlacementRectAd
import com.norvenia.photolab.ads.rect.WebViewRectAd
import com.norvenia.photolab.events.ConfigLoadingEndEvent
import com.norvenia.photolab.events.GDPRChanged
import com.norvenia.photolab.events.NewSessionEvent
import com.norvenia.photolab.models.AdType
import com.norvenia.photolab.models.ModifiableInt
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.stubs.IAdPreloadManager
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.stickers.utils.UtilsCommon

import java.util.Arrays
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The init block registers the instance on the default EventBus and loads the ad settings, so
 * every instance has to end with release(), which unregisters it. isPro switches every placement
 * name to its "_pro" form.
 */
open class AdPreloadManager @Deprecated("") constructor(context: Context, val isPro: Boolean) : IAdPreloadManager {
    companion object {
        val TAG: String = UtilsCommon.getTag("AdPreloadManager")

        private const val STYLE_RES = R.style.Theme_Photo_Styled

        /**
         * Lives in the companion, so all instances share it. It starts true and is set true again
         * on NewSessionEvent, and the next ConfigLoadingEndEvent clears it while preloading the
         * smart post-download ad, so that preload runs once per session after config loading.
         */
        var postDownloadSmartPending = true

        /**
         * Compares only the ids of the two settings. Type, provider and unit id are not checked,
         * so two built entries that both carry id -1 always match.
         */
        fun matchesId(ad: Ad, adSettings: Settings.Ads.AdSettings): Boolean {
            return ad.adSettings.id == adSettings.id
        }

        /**
         * Is true when adSettings is a "random" entry and the ad was picked from it, meaning its
         * ChildAdSettings idPath ends with that entry's id. getAdType uses it to tell whether a
         * held ad belongs to the random entry at the current position. It assumes idPath is
         * non-empty.
         */
        fun matchesRandomChild(ad: Ad?, adSettings: Settings.Ads.AdSettings): Boolean {
            if (ad != null && "random" == adSettings.type) {
                val settings = ad.adSettings
                if (settings is ChildAdSettings) {
                    val idPath = settings.idPath
                    if (idPath[idPath.size - 1] == adSettings.id) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Keeps, in their original order and with duplicates, the ids that some entry in list
         * carries. It returns null for null or empty input or when no id survives, and the same
         * array instance when every id survives. Otherwise it returns a trimmed copy. Example: ids
         * [3, 9, 5] with only 3 and 5 in list gives [3, 5]. The cost is ids × list comparisons.
         */
        fun filterExistingIds(list: ArrayList<Settings.Ads.AdSettings>, ids: IntArray?): IntArray? {
            if (UtilsCommon.isEmpty(ids)) {
                return null
            }
            // Sized for the case where every id survives. count marks how much of it is filled.
            val result = IntArray(ids!!.size)

            var count = 0
            for (id in ids) {
                for (settings in list) {
                    if (id == settings.id) {
                        result[count++] = id
                        break
                    }
                }
            }

            // Returning the input array itself means the caller may end up sharing the raw
            // config's array.
            if (count == ids.size) {
                return ids
            } else if (count == 0) {
                return null
            }

            return Arrays.copyOf(result, count)
        }
    }

    /**
     * Built on the application context rather than the passed context and themed with STYLE_RES.
     * Every ad constructor and every matchRules call in this class uses it.
     */
    @JvmField val themedContext = ContextThemeWrapper(context.applicationContext, STYLE_RES)

    /**
     * @see com.norvenia.photolab.models.config.Settings.getAdsSettings()
     */
    var adsConfig: Settings.Ads? = null

    /**
     * Processing ad
     */
    var processingPos = 0
    /**
     * The interstitial held for the current processing position. It is built only when that
     * position resolves to an "interstitial" entry.
     */
    var processingInterstitial: InterstitialAd? = null
    /**
     * -1 means the entry itself is being used and no fail-list entry has been tried yet.
     * createRectAd moves it forward for the after-interstitial rect, and createDummyRectAd uses it
     * as its pick in getProcessingAfterRectAd.
     */
    val processingInterstitialFailIndex: ModifiableInt = ModifiableInt(-1) // processingInterstitial, processingAfterRect ad fail index

    var processingAfterRect: RectAd? = null //after interstitial rect ad
    var processingRect: RectAd? = null

    /**
     * -1 means no fail-list entry has been tried for the current processing position. createRectAd
     * and createDummyRectAd both advance it.
     */
    val processingRectFailIndex: ModifiableInt = ModifiableInt(-1) // processingRect ad fail index

    /**
     * Interstitial ads of processing state for result screen.
     */
    var preresultAds: Pair<InterstitialAd?, InterstitialAd?>? = null

    /**
     * Postprocessing ad
     */
    var postprocessingPos = 0

    var postprocessingRect: RectAd? = null // placement: "postprocessing"

    /**
     * It follows the same -1 convention as processingRectFailIndex. createDummyRectAd also uses it
     * as the dummy pick, and hasFailEntryLeft reads it in onAdFailed.
     */
    val postprocessingFailIndex: ModifiableInt = ModifiableInt(-1) // postprocessingRect ad fail index

    /**
     * Web processing ad
     */
    var webProcessingRect: RectAd? = null // placement: "web_processing"

    val webProcessingFailIndex: ModifiableInt = ModifiableInt(-1)

    /**
     * Constructing ad
     */
    var constructRect: RectAd? = null // placement: "postprocessing"

    /**
     * It is shared by the preload path through preloadRectAd and createRectAd and by the dummy
     * pick in getConstructRectAd.
     */
    val constructFailIndex: ModifiableInt = ModifiableInt(-1) // constructRect ad fail index

    /**
     * Grows without bound. getConstructAdSettings wraps it with a modulo over the
     * constructProcessing sequence.
     */
    var constructPos = 0 // pick index

    /**
     * Postdownload ad
     */
    var postdownloadPos = 0

    var postdownloadInterstitial: InterstitialAd? = null // placement: "preresult"

    /**
     * Kept apart from the sequence slots. releaseAllAds leaves it alone, and only releaseExitAd,
     * updateExitAd and release change it.
     */
    var exitAd: AdMobNativeRectAd? = null

    /**
     * The init block comes after every property initializer, so themedContext and the fail indexes
     * already exist when loadAdsSettings and its closing releaseAllAds run.
     */
    init {
        EventBus.getDefault().register(this)
        loadAdsSettings()
    }

    /**
     * The provider hands preloadRectAd the postprocessing position and lets it move past an
     * exhausted entry. The result replaces postprocessingRect. It may be the same held instance, a
     * new ad or null.
     */
    fun preloadPostprocessingRect() {
        postprocessingRect = preloadRectAd(
            "postprocessing rect ad",
            postprocessingRect,
            postprocessingFailIndex,
            if (isPro) "postprocessing_pro" else "postprocessing",
            object : PreloadProvider {
                override fun advance() {
                    advancePostprocessing()
                }

                override val index: Int
                    get() = postprocessingPos

                override val settings: Settings.Ads.AdSettings?
                    get() {
                        return getPostprocessingAdSettings()
                    }
            })
    }

    /**
     * Preloads for the current processing position. A native entry fills processingRect. An
     * interstitial entry fills processingInterstitial plus an after rect taken from its fail list.
     * A preresult entry, or any "after" link, fills preresultAds.
     */
    open fun preloadProcessingAds() {
        // Returns when there is no config, no processing sequence, or no entry with the id at the
        // current position.
        var pickedProcessingAdSettings: Settings.Ads.AdSettings = getProcessingAdSettings() ?: return

        // A random entry keeps the child already held, so repeated calls do not pick a different
        // one. INTERSTITIAL comes back for a random entry only when matchesRandomChild found a
        // non-null processingInterstitial, and that backs the !! on the next line.
        if (AdSettingsWrapper.isRandom(pickedProcessingAdSettings)) {
            val adType = getAdType()
            val rect = processingRect
            if (adType == AdType.INTERSTITIAL) {
                pickedProcessingAdSettings = processingInterstitial!!.adSettings
            } else if (adType == AdType.BANNER && rect != null && isAdValidForSettings(
                    rect,
                    processingRectFailIndex,
                    pickedProcessingAdSettings
                )
            ) {
                // The held banner is still valid for this random entry, so its child settings are
                // reused.
                pickedProcessingAdSettings = rect.adSettings
            } else {
                // No held child fits, so a new child is picked. The method returns when every
                // child of the random entry is missing or itself random.
                pickedProcessingAdSettings = pickRandomAd(pickedProcessingAdSettings) ?: return
            }
        }
        if (TextUtils.isEmpty(pickedProcessingAdSettings.type)) {
            Log.e(TAG, "The processing ad type is not set, id = " + pickedProcessingAdSettings.id)
            return
        }
        // Dispatches on the type of the resolved entry. That is the child's type when the position
        // holds a random entry.
        when (pickedProcessingAdSettings.type) {
            "native" -> {
                processingRect = preloadRectAd(
                    "processing rect ad",
                    processingRect,
                    processingRectFailIndex,
                    getProcessingPlacement(),
                    object : PreloadProvider {
                        override fun advance() {
                            advanceProcessing()
                        }

                        override val index: Int
                            get() = processingPos

                        override val settings: Settings.Ads.AdSettings?
                            get() {
                                return getProcessingAdSettings()
                            }
                    })
                // An "after" id names a further entry to preload as the preresult interstitials.
                // loadAdsSettings clears after ids that match no entry kept at that point, and the
                // !! relies on this.
                val after = pickedProcessingAdSettings.after
                if (after != null) {
                    preloadPreresultInterstitials(findAdSettingsById(after)!!)
                } else {
                    preresultAds = null
                }
            }

            "preresult" -> preloadPreresultInterstitials(pickedProcessingAdSettings)

            "interstitial" -> {
                // When getAdMobInterstitialSettings builds a replacement, the replacement is used.
                // It has id -1, the same fail, after and rules as the original, and a different
                // unit id.
                val processingAdSettings = getAdMobInterstitialSettings(pickedProcessingAdSettings)
                    ?: pickedProcessingAdSettings
                val interstitial = processingInterstitial
                val afterRect = processingAfterRect
                val fail = processingAdSettings.fail
                val nextFailIndex = processingInterstitialFailIndex.value + 1
                // Operators group as (held interstitial for this id failed and the entry has no
                // fail list) or (after rect failed and the next fail index lies past the fail
                // list). Example: fail = [7, 8] with the shared index at 1 gives a next index of
                // 2, which is ≥ 2, so the position is exhausted.
                if (interstitial != null && interstitial.failed && matchesId(interstitial, processingAdSettings)
                    && UtilsCommon.isEmpty(processingAdSettings.fail)
                    || afterRect != null && afterRect.isFailed
                    && (nextFailIndex < 0 || fail == null || nextFailIndex >= fail.size)
                ) {
                    // nothing left to try at this position, move on to the next one
                    advanceProcessing()
                    // Both are nulled before the recursive call, so the exhaustion test cannot
                    // hold again for the next entry and the recursion goes only one level deep.
                    processingInterstitial = null
                    processingAfterRect = null
                    processingInterstitialFailIndex.value = -1
                    preloadProcessingAds()
                    return
                }
                // Returns the held interstitial when it has the same id, still reports
                // shouldPreload and its rules match. Otherwise it builds a new one, or null when
                // the rules fail.
                processingInterstitial = preloadInterstitialAd(
                    processingAdSettings,
                    "processing interstitial ad",
                    processingInterstitial,
                    getProcessingPlacement(),
                    processingPos
                )
                // The type here is "interstitial", so createRectAd never uses the entry itself.
                // The after rect always comes from the entry's fail list, indexed by
                // processingInterstitialFailIndex.
                processingAfterRect = createRectAd(
                    processingAdSettings,
                    "after interstitial processing rect ad",
                    processingAfterRect,
                    processingInterstitialFailIndex,
                    false,
                    getProcessingPlacement(),
                    processingPos
                )
                val after = processingAdSettings.after
                if (after != null) {
                    preloadPreresultInterstitials(findAdSettingsById(after)!!)
                } else {
                    preresultAds = null
                }
            }

            else -> Log.e(
                TAG, "Undefined processing ad type: " + pickedProcessingAdSettings.type
            )
        }
    }

    /**
     * Builds two new interstitials with no reuse, since baseAd is null: left from the given entry
     * and right from that entry's "after" entry. Either one may be null, for example when its
     * rules do not match. Both use the processing position as their index.
     */
    fun preloadPreresultInterstitials(settings: Settings.Ads.AdSettings) {
        val adSettings = getAdMobInterstitialSettings(settings) ?: settings
        val left = preloadInterstitialAd(
            adSettings,
            "processing preresult interstitial ad",
            null,
            if (isPro) "preresult_pro" else "preresult",
            processingPos
        )
        var right: InterstitialAd? = null
        // A missing after entry leaves right null instead of failing.
        val after = adSettings.after
        if (after != null) {
            val postAdSettings = findAdSettingsById(after)
            if (postAdSettings != null) {
                right = preloadInterstitialAd(
                    getAdMobInterstitialSettings(postAdSettings) ?: postAdSettings,
                    "processing preresult interstitial ad",
                    null,
                    if (isPro) "preresult_pro" else "preresult",
                    processingPos
                )
            }
        }
        preresultAds = Pair.create(left, right)
    }

    /**
     * Returns a rect ad for adSettings. It reuses the held rect when that is still preloadable,
     * valid for these settings and matches its rules. Otherwise it loops over candidates: first
     * the entry itself, then each fail-list entry in turn by advancing rectFailIndex. Each
     * candidate is expanded when random and must be native with a known provider. A new ad is
     * returned after onReset. When the fail list runs out, the held rect argument, possibly null,
     * is returned.
     */
    fun createRectAd(
        adSettings: Settings.Ads.AdSettings,
        tag: String,
        rect: RectAd?,
        rectFailIndex: ModifiableInt,
        force: Boolean,
        placement: String,
        index: Int
    ): RectAd? {
        // Parameters are read-only in Kotlin. The local copy lets a rules mismatch switch on
        // force.
        var force = force
        if (rect != null) {
            if (rect.shouldPreload()
                && isAdValidForSettings(rect, rectFailIndex, adSettings)
                && rect.adSettings.matchRules(themedContext)
            ) {
                return rect
            }
            // A held rect that is still loading or not loaded is expired before being replaced. A
            // loaded one is left unexpired.
            if (rect.isLoading || !rect.isLoaded) {
                rect.onExpired()
            }
        }
        val matchRules = adSettings.matchRules(themedContext)
        // Checked only at a fresh start, when the index is -1. A rules mismatch then sets force,
        // so the entry itself is skipped and the search starts at fail[0].
        if (!matchRules && rectFailIndex.value == -1) {
            Log.e(TAG, "$tag not match rules")
            force = true // skip the ad itself and go through its fail list
        }

        var attempt = 0
        while (true) {
            attempt++
            val failAdSettings: Settings.Ads.AdSettings
            var infoHelper: String
            val failedAdId: Int

            // The entry itself is tried only at a fresh start, without force, for non-interstitial
            // types, and when the held rect is not already this entry. A held rect of this same
            // id, for example a failed one, sends the search into the fail list.
            if (!force && rectFailIndex.value == -1 && (rect == null || !matchesId(rect, adSettings))
                && "interstitial" != adSettings.type
            ) {
                // Try to use adSettings itself
                failAdSettings = adSettings
                failedAdId = -1
                infoHelper = "$tag(id=${adSettings.id}, type=${adSettings.type})"
            } else {
                // Trying the next ad of the fail list
                val fail = adSettings.fail
                // Pre-increment writes the new index into the caller's ModifiableInt, so the slot
                // remembers how far it got. Example: -1 becomes 0, the first fail entry.
                val failIndex = ++rectFailIndex.value
                if (failIndex < 0 || fail == null || failIndex >= fail.size) {
                    // On the first pass with rules matching and no force, an index that is already
                    // past the end is reset to -1 and the loop runs again. Example: fail [4] with
                    // index 0 steps to 1 ≥ 1 and resets, so the entry itself is tried again unless
                    // the held rect has its id.
                    if (matchRules && !force && attempt == 1) {
                        rectFailIndex.value = -1
                        continue
                    }
                    // Nothing left to try, so the held rect goes back unchanged. It may be null or
                    // already expired above.
                    return rect
                }
                failedAdId = fail[failIndex]
                val foundAdSettings = findAdSettingsById(failedAdId)
                // A fail id without an entry is logged and skipped. The index is already advanced,
                // so the next pass tries the following fail entry.
                if (foundAdSettings == null) {
                    Log.e(
                        TAG,
                        "$tag(parentId=${adSettings.id}, parentType=${adSettings.type}, failIndex=${rectFailIndex.value}, failAdId=$failedAdId) ad not found"
                    )
                    continue
                }
                // Wraps the fail entry with its parent, so the ad's settings carry an idPath that
                // isAdValidForSettings and matchesRandomChild inspect later.
                failAdSettings = ChildAdSettings(foundAdSettings, adSettings, false)
                infoHelper =
                    "$tag(parentId=${adSettings.id}, parentType=${adSettings.type}, failIndex=${rectFailIndex.value}, failAdId=$failedAdId, failList=${adSettings.fail.contentToString()})"
            }

            val pickedAdSettings: Settings.Ads.AdSettings
            // A random candidate becomes one of its children. When every child is missing or
            // random, this candidate is skipped.
            if (AdSettingsWrapper.isRandom(failAdSettings)) {
                pickedAdSettings = pickRandomAd(failAdSettings) ?: continue
                infoHelper = ("$tag(id=${pickedAdSettings.id}, type=${pickedAdSettings.type}"
                        + (if (failAdSettings === adSettings)
                    ", randomParentId=${adSettings.id}, randomList=${adSettings.items.contentToString()}"
                else
                    "(randomAdFailIndex=${rectFailIndex.value}, randomParentId=$failedAdId, randomList=${adSettings.items.contentToString()}, parentId=${adSettings.id}, parentType=${adSettings.type}, parentFailList=${adSettings.fail.contentToString()}")
                        + ")")
            } else {
                pickedAdSettings = failAdSettings
            }

            // Candidates without a type, with a type other than native, or without a provider are
            // skipped with continue. For a fail-list candidate, the next pass advances
            // rectFailIndex to the following entry.
            if (TextUtils.isEmpty(pickedAdSettings.type)) {
                Log.e(TAG, "$infoHelper type is not set")
                continue
            }

            if ("native" != pickedAdSettings.type) {
                Log.e(TAG, "$infoHelper unsupported rect ad type: ${pickedAdSettings.type}")
                continue
            }

            if (TextUtils.isEmpty(pickedAdSettings.provider)) {
                Log.e(TAG, "$infoHelper provider is not set")
                continue
            }

            // Provider strings were lowercased by loadAdsSettings. An unknown provider is logged
            // and skipped. The dummy ad takes no placement.
            val rectAd: RectAd = when (pickedAdSettings.provider) {
                "admob" -> AdMobNativeRectAd(themedContext, pickedAdSettings, placement, index)
                "facebook" -> FbNativeRectAd(themedContext, pickedAdSettings, placement, index)
                "dummy" -> DummyRectAd(themedContext, pickedAdSettings, index)
                "empty" -> EmptyRectAd(themedContext, pickedAdSettings, placement, index)
                "webview" -> WebViewRectAd(themedContext, pickedAdSettings, placement, index, null, false)
                "webplacement" -> WebPlacementRectAd(themedContext, pickedAdSettings, placement, index)
                else -> {
                    Log.e(TAG, infoHelper + " undefined provider= " + pickedAdSettings.provider)
                    continue
                }
            }
            // The new ad is only reset and returned here. The caller stores it in its slot.
            rectAd.onReset()
            return rectAd
        }
    }

    /**
     * Preloads the web processing rect from settings read straight from Settings rather than from
     * adsConfig. It uses no fail list and no random expansion. The held rect is kept while its
     * rules match and it is either not yet shown or still preloadable. Only the admob and facebook
     * providers are built.
     */
    fun preloadWebProcessingAd() {
        val adSettings = Settings.getWebProcessingNativeRectAdSettings(themedContext) ?: return
        val current = webProcessingRect
        if (current != null && current.adSettings.matchRules(themedContext)
            && (!current.hasShown() || current.shouldPreload())
        ) {
            return
        }

        val infoHelper = "WebProcessingAd(id=" + adSettings.id + ", type=" + adSettings.type + ")"
        if (TextUtils.isEmpty(adSettings.type)) {
            Log.e(TAG, "$infoHelper type is not set")
            return
        }

        if ("native" != adSettings.type) {
            Log.e(TAG, "$infoHelper unsupported rect ad type: ${adSettings.type}")
            return
        }

        if (TextUtils.isEmpty(adSettings.provider)) {
            Log.e(TAG, "$infoHelper provider is not set")
            return
        }

        val rectAd: RectAd
        val placement = if (isPro) "web_processing_pro" else "web_processing"
        when (adSettings.provider) {
            "admob" -> {
                // Uses the processing position as the ad index, since this slot has no position of
                // its own.
                rectAd = AdMobNativeRectAd(themedContext, adSettings, placement, processingPos)
            }
            "facebook" -> {
                rectAd = FbNativeRectAd(themedContext, adSettings, placement, processingPos)
            }
            else -> {
                Log.e(TAG, "$infoHelper undefined provider= ${adSettings.provider}")
                return
            }
        }
        // Stored before onReset, so the slot holds the new ad even if the reset fails.
        webProcessingRect = rectAd
        rectAd.onReset()
    }

    /**
     * Expires and clears the exit ad, then lets updateExitAd build a fresh one when an exit unit
     * id is configured. updateExitAd calls back here only while exitAd is non-null, and this
     * method nulls it first, so the pair cannot loop.
     */
    fun releaseExitAd() {
        val ad = exitAd
        if (ad != null) {
            ad.onExpired()
            exitAd = null
        }
        updateExitAd()
    }

    /**
     * Clears every sequence slot and resets positions, fail indexes and the two analytics
     * counters, and leaves exitAd alone. An ad is expired only when it is not loaded or still
     * loading. Loaded ads are dropped from their slots without onExpired. Unlike release(), the
     * EventBus registration stays.
     */
    fun releaseAllAds() {
        AnalyticsDeviceInfo.ProcessingCount.set(0)
        AnalyticsDeviceInfo.PostprocessingCount.set(0)
        processingPos = 0
        processingRectFailIndex.value = -1
        processingInterstitialFailIndex.value = -1
        val interstitial = processingInterstitial
        if (interstitial != null && (!interstitial.isLoaded || interstitial.loading)) {
            interstitial.onExpired()
        }
        processingInterstitial = null
        val afterRect = processingAfterRect
        if (afterRect != null && (!afterRect.isLoaded || afterRect.isLoading)) {
            afterRect.onExpired()
        }
        processingAfterRect = null
        val rect = processingRect
        if (rect != null && (!rect.isLoaded || rect.isLoading)) {
            rect.onExpired()
        }
        processingRect = null
        val pair = preresultAds
        if (pair != null) {
            val left = pair.first
            if (left != null && (!left.isLoaded || left.loading)) {
                left.onExpired()
            }
            val right = pair.second
            if (right != null && (!right.isLoaded || right.loading)) {
                right.onExpired()
            }
            preresultAds = null
        }
        postprocessingPos = 0
        postprocessingFailIndex.value = -1
        val postprocessing = postprocessingRect
        if (postprocessing != null && (!postprocessing.isLoaded || postprocessing.isLoading)) {
            postprocessing.onExpired()
        }
        postprocessingRect = null
        webProcessingFailIndex.value = -1
        val web = webProcessingRect
        if (web != null && (!web.isLoaded || web.isLoading)) {
            web.onExpired()
        }
        webProcessingRect = null
        constructPos = 0
        constructFailIndex.value = -1
        val construct = constructRect
        if (construct != null && (!construct.isLoaded || construct.isLoading)) {
            construct.onExpired()
        }
        constructRect = null
        postdownloadPos = 0
        val postdownload = postdownloadInterstitial
        if (postdownload != null && (!postdownload.isLoaded || postdownload.loading)) {
            postdownload.onExpired()
        }
        postdownloadInterstitial = null
    }

    /**
     * Shared by the postprocessing and construct slots. It resolves the provider's current entry
     * and reuses a still-valid random child. It requires a native type, and when the held rect
     * failed with its fail list used up, it advances the position and starts over there. Otherwise
     * it delegates to createRectAd.
     */
    fun preloadRectAd(
        tag: String,
        rect: RectAd?,
        rectFailIndex: ModifiableInt,
        placement: String,
        provider: PreloadProvider
    ): RectAd? {
        // Null when there is no config or sequence for this slot, or no entry with the id at the
        // current position.
        var settings = provider.settings ?: return null

        if (AdSettingsWrapper.isRandom(settings)) {
            // reuse the child already picked for this random ad
            settings = if (rect != null && isAdValidForSettings(rect, rectFailIndex, settings)) {
                rect.adSettings
            } else {
                pickRandomAd(settings) ?: return null
            }
        }
        if (TextUtils.isEmpty(settings.type)) {
            Log.e(TAG, "The $tag type is not set, id = ${settings.id}")
            return null
        }
        if ("native" != settings.type) {
            Log.e(TAG, "Undefined $tag type: ${settings.type}")
            return null
        }
        // Only a failed held rect that belongs to these settings can push the slot to the next
        // position.
        if (rect != null && rect.isFailed && isAdValidForSettings(rect, rectFailIndex, settings)) {
            val fail = settings.fail
            val nextIndex = rectFailIndex.value + 1
            // Example: fail = [5, 6] with index 1 gives a next index of 2, which is ≥ 2, so the
            // position is used up. A null fail list counts as used up at once.
            if (nextIndex < 0 || fail == null || nextIndex >= fail.size) {
                // fail list is exhausted, move on to the next position
                provider.advance()
                // Reset here as well as in the advance implementations, so the next position
                // always starts at -1.
                rectFailIndex.value = -1
                // The recursive call passes a null rect, so this failure branch cannot run again
                // and the recursion is one level deep.
                return preloadRectAd(tag, null, rectFailIndex, placement, provider)
            }
        }
        // A loaded held rect is passed as null, so createRectAd neither reuses nor expires it, and
        // the slot gets a new ad or null.
        return createRectAd(
            settings,
            tag,
            if (rect != null && rect.isLoaded) null else rect,
            rectFailIndex,
            false,
            placement,
            provider.index
        )
    }

    /**
     * Builds adsConfig from the raw settings in two passes. The first keeps lowercased entries
     * that have the fields their type and provider need. The second drops ids in random items,
     * fail lists and after links that point to no kept entry, and filters the three sequences the
     * same way. All slots are cleared at the end.
     */
    open fun loadAdsSettings() {
        val adsSettings = Settings.getAdsSettings(themedContext)

        // No usable config clears adsConfig and returns before releaseAllAds, so held ads stay in
        // their slots.
        if (adsSettings == null || UtilsCommon.isNullOrEmpty(adsSettings.items) || adsSettings.sequence == null) {
            adsConfig = null
            return
        }

        try {
            val ads = Settings.Ads()
            ads.sequence = Settings.Ads.Sequence()
            // Each kept entry is a copy made by the AdSettings copy constructor. The second pass
            // edits these copies, while type and provider are lowercased on the raw entries
            // themselves.
            val list = ArrayList<Settings.Ads.AdSettings>(adsSettings.items!!.size)
            for (adSettings1 in adsSettings.items!!) {
                if (adSettings1 == null || TextUtils.isEmpty(adSettings1.type)) {
                    continue
                }
                // The raw entry is lowercased in place before copying, so the copy and every later
                // comparison see the lowercase type.
                adSettings1.type = adSettings1.type!!.lowercase(Locale.US)
                when (adSettings1.type) {
                    "native" -> {
                        // filtering by provider and its required fields
                        if (TextUtils.isEmpty(adSettings1.provider)) {
                            continue
                        }
                        adSettings1.provider = adSettings1.provider!!.lowercase(Locale.US)
                        // Required fields by provider: admob and facebook need unitId, dummy needs
                        // url and action, webview needs url, and webplacement needs nothing. Other
                        // providers are dropped.
                        when (adSettings1.provider) {
                            "facebook", "admob" -> if (!TextUtils.isEmpty(adSettings1.unitId)) {
                                list.add(Settings.Ads.AdSettings(adSettings1))
                            }

                            "dummy" -> if (!TextUtils.isEmpty(adSettings1.url) && !TextUtils.isEmpty(
                                    adSettings1.action
                                )
                            ) {
                                list.add(Settings.Ads.AdSettings(adSettings1))
                            }

                            "webview" -> if (!TextUtils.isEmpty(adSettings1.url)) {
                                list.add(Settings.Ads.AdSettings(adSettings1))
                            }

                            "webplacement" -> list.add(Settings.Ads.AdSettings(adSettings1))
                        }
                    }

                    "interstitial" ->                         // filtering by unit_id and provider: admob
                        if (!TextUtils.isEmpty(adSettings1.provider) && !TextUtils.isEmpty(
                                adSettings1.unitId
                            )
                            && "admob".equals(
                                adSettings1.provider!!.lowercase(Locale.US).also {
                                    // Lowercasing the provider in place happens only once provider
                                    // and unitId are non-empty. The comparison then needs exactly
                                    // "admob".
                                    adSettings1.provider = it
                                })
                        ) {
                            list.add(Settings.Ads.AdSettings(adSettings1))
                        }

                    "random" ->                         // filtering empty random ads
                        if (!UtilsCommon.isEmpty(adSettings1.items)) {
                            // A random entry is kept at first only when it lists items. The second
                            // pass checks that those items still exist.
                            list.add(Settings.Ads.AdSettings(adSettings1))
                        }

                    "empty" ->                         // adding empty ad
                        list.add(Settings.Ads.AdSettings(adSettings1.id, "native", "empty", null, null, null, null, null, null, null, null, null))

                    "preresult" -> if (!TextUtils.isEmpty(adSettings1.provider)) {
                        // The provider is compared exactly as given, not lowercased, so only
                        // "webview" with a url is kept for preresult.
                        if ("webview".equals(adSettings1.provider) && !TextUtils.isEmpty(
                                adSettings1.url
                            )
                        ) {
                            list.add(Settings.Ads.AdSettings(adSettings1))
                        }
                    }
                }
            }
            // An iterator is used so that random entries left with no valid items can be removed
            // while the list is walked.
            val it: MutableIterator<Settings.Ads.AdSettings> = list.iterator()
            while (it.hasNext()) {
                val adSettings1 = it.next()
                if ("random".equals(adSettings1.type)) {
                    // filtering random items
                    adSettings1.items = UtilsCommon.nonNullArray(filterExistingIds(list, adSettings1.items))
                    // After filtering, a random entry with no children is removed from the list.
                    if (UtilsCommon.isEmpty(adSettings1.items)) {
                        it.remove()
                    }
                    // Random entries skip the rest, so their fail, after and url stay as
                    // configured.
                    continue
                }
                // filtering after and fail
                adSettings1.fail = UtilsCommon.nonNullArray(filterExistingIds(list, adSettings1.fail))
                // An after id is kept only when some entry in the list has it, so
                // preloadProcessingAds can dereference it with !!.
                val after = adSettings1.after
                adSettings1.after = if (after == null ||
                    list.find { after.equals(it.id) } != null
                ) after else null

                if (adSettings1.url != null) {
                    adSettings1.url = Utils.withAppSchemeAsString(themedContext, adSettings1.url)
                }
            }

            // A sequence missing from the raw config stays as the new Sequence left it. A filtered
            // sequence becomes null when none of its ids survived.
            if (!UtilsCommon.isEmpty(adsSettings.sequence!!.processing)) {
                ads.sequence!!.processing = filterExistingIds(list, adsSettings.sequence!!.processing)
            }
            if (!UtilsCommon.isEmpty(adsSettings.sequence!!.postprocessing)) {
                ads.sequence!!.postprocessing =
                    filterExistingIds(list, adsSettings.sequence!!.postprocessing)
            }
            if (!UtilsCommon.isEmpty(adsSettings.sequence!!.constructProcessing)) {
                ads.sequence!!.constructProcessing =
                    filterExistingIds(list, adsSettings.sequence!!.constructProcessing)
            }

            ads.items = list.toTypedArray()
            ads.appExitAd = adsSettings.appExitAd
            adsConfig = ads
        } catch (e: Throwable) {
            AnalyticsUtils.recordCrash(themedContext, null, e)
            adsConfig = adsSettings
        }
        // Every reload clears all sequence slots, so held ads and positions never refer to an
        // earlier config.
        releaseAllAds()
    }

    /**
     * True only when a processing interstitial is held and it reports both shouldPreload and
     * hasShown. getProcessingInterstitialAd hands the ad out only in that case.
     */
    override fun isProcessingInterstitialAdReady(): Boolean {
        val ad = processingInterstitial
        return ad != null && ad.shouldPreload() && ad.hasShown()
    }

    /**
     * Expires every held ad without conditions, except the web processing rect, which is expired
     * only when not loaded or still loading. It resets the positions and fail indexes, then
     * unregisters from EventBus, so no event handler runs for this instance afterwards.
     */
    open fun release() {
        processingPos = 0
        processingRectFailIndex.value = -1
        processingInterstitialFailIndex.value = -1
        processingInterstitial?.onExpired()
        processingInterstitial = null
        processingAfterRect?.onExpired()
        processingAfterRect = null
        processingRect?.onExpired()
        processingRect = null
        postprocessingPos = 0
        postprocessingFailIndex.value = -1
        postprocessingRect?.onExpired()
        postprocessingRect = null
        webProcessingFailIndex.value = -1
        val web = webProcessingRect
        if (web != null && (!web.isLoaded || web.isLoading)) {
            web.onExpired()
        }
        webProcessingRect = null
        constructPos = 0
        constructFailIndex.value = -1
        constructRect?.onExpired()
        constructRect = null
        postdownloadPos = 0
        postdownloadInterstitial?.onExpired()
        postdownloadInterstitial = null
        exitAd?.onExpired()
        exitAd = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * A linear scan of the filtered items, so with duplicate ids the first entry wins. Null when
     * there is no config, the items are empty, or no entry has the id.
     */
    fun findAdSettingsById(id: Int): Settings.Ads.AdSettings? {
        val config = adsConfig
        if (config != null && !UtilsCommon.isNullOrEmpty(config.items)) {
            for (settings in config.items!!) {
                if (settings != null && settings.id == id) {
                    return settings
                }
            }
        }
        return null
    }

    /**
     * The position wraps with a modulo over the sequence length. Example: constructPos 5 with
     * three ids selects index 2. An empty or missing sequence yields null.
     */
    fun getConstructAdSettings(): Settings.Ads.AdSettings? {
        val config = adsConfig
        val sequence = config?.sequence
        val adIdInd = if (sequence != null && !UtilsCommon.isEmpty(sequence.constructProcessing)) {
            constructPos % sequence.constructProcessing!!.size
        } else {
            -1
        }
        if (adIdInd < 0) {
            return null
        }
        // Null when the sequence id has no entry in the items.
        return findAdSettingsById(config!!.sequence!!.constructProcessing!![adIdInd])
    }

    fun getPostprocessingAdSettings(): Settings.Ads.AdSettings? {
        val config = adsConfig
        val sequence = config?.sequence
        val adIdInd = if (sequence != null && !UtilsCommon.isEmpty(sequence.postprocessing)) {
            postprocessingPos % sequence.postprocessing!!.size
        } else {
            -1
        }
        if (adIdInd < 0) {
            return null
        }
        return findAdSettingsById(config!!.sequence!!.postprocessing!![adIdInd])
    }

    /**
     * getProcessingIndex is non-negative only when config, sequence and processing sequence all
     * exist, and that backs the !! chain.
     */
    fun getProcessingAdSettings(): Settings.Ads.AdSettings? {
        val index = getProcessingIndex()
        if (index < 0) {
            return null
        }
        return findAdSettingsById(adsConfig!!.sequence!!.processing!![index])
    }

    /**
     * Looks in the fail list of the given entry for a dummy-provider native entry, or a random
     * entry whose children are all dummy, and builds a DummyRectAd from it. pick is the slot's
     * shared fail index. It starts at 0 from -1, otherwise steps by one and wraps to 0, then scans
     * forward without wrapping. Example: size 3 with pick 1 tries only index 2 and then returns
     * null.
     */
    fun createDummyRectAd(adSettings: Settings.Ads.AdSettings?, pick: ModifiableInt, analyticsId: Int): DummyRectAd? {
        if (adSettings == null || UtilsCommon.isEmpty(adSettings.fail)) {
            return null
        }
        if (pick.value == -1) {
            pick.value = 0
        } else {
            pick.value += 1
            if (pick.value >= adSettings.fail!!.size) {
                pick.value = 0
            }
        }

        do {
            // Inside do-while, continue jumps to the loop condition, which increments pick. A
            // missing id is therefore skipped.
            val failSettings = findAdSettingsById(adSettings.fail!![pick.value]) ?: continue
            var dummySettings: Settings.Ads.AdSettings? = failSettings
            when (failSettings.type) {
                "native" -> {
                    if (!"dummy".equals(failSettings.provider)) {
                        continue
                    }
                }

                "random" -> {
                    // only a random ad made of dummy ads only
                    var dummies = true
                    // Any child that is missing or not on the dummy provider rules out the whole
                    // random entry.
                    for (adId in failSettings.items!!) {
                        val ad = findAdSettingsById(adId)
                        if (ad == null || !"dummy".equals(ad.provider)) {
                            dummies = false
                            break
                        }
                    }
                    if (!dummies) {
                        continue
                    }
                    // Every child exists and is dummy, so pickRandomAd can find a non-broken
                    // child, and the !! below relies on that.
                    dummySettings = pickRandomAd(failSettings)
                }

                else -> continue
            }
            // analyticsId goes in as the ad's index. Callers pass the slot's position.
            val res = DummyRectAd(themedContext, dummySettings!!, analyticsId)
            res.onReset()
            return res
        } while (++pick.value < adSettings.fail!!.size)
        return null
    }

    /**
     * Only for admob entries, and only when AnalyticsDeviceInfo.getIcu is non-zero and Settings
     * gives an id from getIcuInterstitialId. It then returns a copy with id -1, type interstitial
     * and that unit id, keeping fail, after, showAfterResult, delayMs and rules. Otherwise it
     * returns null, and callers fall back to the original entry.
     */
    fun getAdMobInterstitialSettings(ad: Settings.Ads.AdSettings): Settings.Ads.AdSettings? {
        if (!"admob".equals(ad.provider)) {
            return null
        }
        if (AnalyticsDeviceInfo.getIcu(themedContext) != 0) {
            val newUnitId = Settings.getIcuInterstitialId(themedContext)
            if (newUnitId != null) {
                return Settings.Ads.AdSettings(
                    -1,
                    "interstitial",
                    "admob",
                    newUnitId,
                    ad.fail,
                    null,
                    null,
                    null,
                    ad.after,
                    ad.showAfterResult,
                    ad.delayMs,
                    ad.rules
                )
            }
        }
        return null
    }

    /**
     * A GDPR change re-runs the smart post-download preload. A held ad is reused when
     * preloadInterstitialAd finds it still valid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: GDPRChanged) {
        preloadPostdownloadAd("smart_interstitial")
    }

    /**
     * -1 when there is no config, no sequence or an empty processing sequence. Otherwise the
     * processing position modulo the sequence length.
     */
    fun getProcessingIndex(): Int {
        val config = adsConfig
        if (config != null) {
            val sequence = config.sequence
            if (sequence != null && !UtilsCommon.isEmpty(sequence.processing)) {
                return processingPos % sequence.processing!!.size
            }
        }
        return -1
    }

    /**
     * Hands out the held rect only when it reports both shouldPreload and hasShown. Otherwise the
     * slot is replaced by a dummy from the entry's fail list, which advances
     * postprocessingFailIndex as the pick, or by null when no dummy qualifies.
     */
    fun getPostprocessingRectAd(): RectAd? {
        val current = postprocessingRect
        var ad: RectAd? = if (current != null && current.shouldPreload() && current.hasShown()) current else null
        if (ad == null) {
            ad = createDummyRectAd(getPostprocessingAdSettings(), postprocessingFailIndex, postprocessingPos)
            postprocessingRect = ad
            if (ad == null) {
                Log.e(TAG, "getPostprocessingRectAd() return null")
            }
        }
        return ad
    }

    /**
     * Same rule as getPostprocessingRectAd, for the construct slot.
     */
    fun getConstructRectAd(): RectAd? {
        val current = constructRect
        var ad: RectAd? = if (current != null && current.shouldPreload() && current.hasShown()) current else null
        if (ad == null) {
            // constructFailIndex doubles as the dummy pick, so a dummy lookup moves the same index
            // that preloadConstructRect steps through.
            ad = createDummyRectAd(getConstructAdSettings(), constructFailIndex, constructPos)
            constructRect = ad
            if (ad == null) {
                Log.e(TAG, "getConstructRectAd() return null")
            }
        }
        return ad
    }

    /**
     * INTERSTITIAL when the current entry is an interstitial, or a random entry whose child is
     * held as processingInterstitial. BANNER for a native entry, or a random entry whose child is
     * held as processingRect. NONE otherwise, including "preresult" entries and random entries
     * with no held child.
     */
    open fun getAdType(): AdType {
        val processingAd = getProcessingAdSettings()
            ?: return AdType.NONE
        if ("interstitial" == processingAd.type || matchesRandomChild(processingInterstitial, processingAd)) {
            return AdType.INTERSTITIAL
        }
        return if ("native" == processingAd.type || matchesRandomChild(processingRect, processingAd))
            AdType.BANNER else AdType.NONE
    }

    /**
     * Same rule as getProcessingRectAd, but the dummy pick advances
     * processingInterstitialFailIndex, the index shared with the after-interstitial rect.
     */
    open fun getProcessingAfterRectAd(): RectAd? {
        val current = processingAfterRect
        var ad: RectAd? = if (current != null && current.shouldPreload() && current.hasShown()) current else null
        if (ad == null) {
            ad = createDummyRectAd(getProcessingAdSettings(), processingInterstitialFailIndex, processingPos)
            processingAfterRect = ad
            if (ad == null) {
                Log.e(TAG, "getProcessingAfterInterstitialRectAd() return null")
            }
        }
        return ad
    }

    /**
     * Logs at ERROR level when no ready interstitial exists and at DEBUG otherwise. The slot
     * itself is never changed here.
     */
    open fun getProcessingInterstitialAd(): InterstitialAd? {
        val ad = if (isProcessingInterstitialAdReady()) processingInterstitial else null
        Log.println(
            if (ad == null) Log.ERROR else Log.DEBUG,
            TAG,
            "getProcessingInterstitialAd() " + (if (ad == null) "return null" else "id = " + ad.adSettings.id)
        )
        return ad
    }

    fun getProcessingPlacement(): String {
        return if (isPro) "processing_pro" else "processing"
    }

    /**
     * Hands out the held processing rect only when it reports both shouldPreload and hasShown.
     * Otherwise it stores a dummy from the entry's fail list, or null, in processingRect.
     */
    open fun getProcessingRectAd(): RectAd? {
        val current = processingRect
        var ad: RectAd? = if (current != null && current.shouldPreload() && current.hasShown()) current else null
        if (ad == null) {
            ad = createDummyRectAd(getProcessingAdSettings(), processingRectFailIndex, processingPos)
            processingRect = ad
            if (ad == null) {
                Log.e(TAG, "getProcessingRectAd() return null")
            }
        }
        return ad
    }

    /**
     * Starts at a random item and walks the items cyclically until it finds a child that exists
     * and is not itself random, so random entries never nest. It returns null after a full cycle.
     * Example: items [4, 6, 9] starting at index 2, where 9 is broken, wraps to 0 and returns the
     * child of 4.
     */
    fun pickRandomAd(adSettings: Settings.Ads.AdSettings): ChildAdSettings? {
        if (!AdSettingsWrapper.isRandom(adSettings)) {
            Log.e(TAG, "Input ad settings is not random: " + adSettings.type)
            return null
        }
        if (UtilsCommon.isEmpty(adSettings.items)) {
            return null
        }
        // firstly pick index
        val startInd = (Math.random() * adSettings.items!!.size).toInt()
        // secondly search not broken
        var i = startInd
        while (true) {
            val adId = adSettings.items!![i]
            val adSettings1 = findAdSettingsById(adId)
            val broken = adSettings1 == null || AdSettingsWrapper.isRandom(adSettings1)
            Log.println(
                if (broken) Log.ERROR else Log.DEBUG, TAG,
                (if (broken) "Selected broken" else "Selected") + " random ad (id=" + adId + ", pos=" + i + ", parentId=" + adSettings.id + ", list=" + adSettings.items
                    .contentToString() + ")"
            )
            // Only a broken child moves i forward, wrapping past the last item to 0.
            if (broken && ++i >= adSettings.items!!.size) {
                i = 0
            }
            // The loop ends either on a usable child or when i returns to startInd after every
            // item was broken.
            if (!broken || i == startInd) {
                // if not broken, the adSettings1 is not null
                return if (broken) null else ChildAdSettings(adSettings1, adSettings, true)
            }
        }
    }

    /**
     * Handles the held construct rect by its state. A loading rect is expired and dropped. One
     * that no longer reports shouldPreload is dropped, and expired if it is not loaded. A loaded,
     * preloadable one is dropped without expiring. A preloadable one that is neither loading nor
     * loaded is kept for the next position. Then the position moves on and the fail index resets.
     */
    fun advanceConstruct() {
        val rect = constructRect
        if (rect != null) {
            if (rect.isLoading) {
                rect.onExpired()
                constructRect = null
            } else if (!rect.shouldPreload()) {
                if (!rect.isLoaded) {
                    rect.onExpired()
                }
                constructRect = null
            } else if (rect.isLoaded) {
                constructRect = null
            }
        }
        constructPos++
        constructFailIndex.value = -1
    }

    /**
     * Applies the same state rules as advanceConstruct to both the postprocessing rect and the web
     * processing rect, so the web slot moves along with the postprocessing position.
     */
    fun advancePostprocessing() {
        val rect = postprocessingRect
        if (rect != null) {
            if (rect.isLoading) {
                rect.onExpired()
                postprocessingRect = null
            } else if (!rect.shouldPreload()) {
                if (!rect.isLoaded) {
                    rect.onExpired()
                }
                postprocessingRect = null
            } else if (rect.isLoaded) {
                postprocessingRect = null
            }
        }
        postprocessingPos++
        postprocessingFailIndex.value = -1
        val web = webProcessingRect
        if (web != null) {
            if (web.isLoading) {
                web.onExpired()
                webProcessingRect = null
            } else if (!web.shouldPreload()) {
                if (!web.isLoaded) {
                    web.onExpired()
                }
                webProcessingRect = null
            } else if (web.isLoaded) {
                webProcessingRect = null
            }
        }
        webProcessingFailIndex.value = -1
    }

    /**
     * Chooses what to release from the entry at the current position, before processingPos moves.
     * With no entry, only the fail indexes reset. A non-interstitial entry whose settings do not
     * own the held interstitial releases the rect. Otherwise the interstitial and its after rect
     * are released, and a loaded preloadable interstitial stays in its slot. Preresult ads not yet
     * loaded or still loading are expired and cleared each time.
     */
    open fun advanceProcessing() {
        // This has to run before processingPos++, so it reads the entry that is being left.
        val adSettings = getProcessingAdSettings()
        if (adSettings == null) {
            processingRectFailIndex.value = -1
            processingInterstitialFailIndex.value = -1
        } else if ("interstitial" != adSettings.type && (processingInterstitial == null || !isAdValidForSettings(
                processingInterstitial!!, processingInterstitialFailIndex,
                adSettings
            ))
        ) {
            processingRectFailIndex.value = -1
            val rect = processingRect
            if (rect != null) {
                if (rect.isLoading) {
                    rect.onExpired()
                    processingRect = null
                } else if (!rect.shouldPreload()) {
                    if (!rect.isLoaded) {
                        rect.onExpired()
                    }
                    processingRect = null
                } else if (rect.isLoaded) {
                    processingRect = null
                }
            }
        } else {
            processingInterstitialFailIndex.value = -1
            val interstitial = processingInterstitial
            if (interstitial != null) {
                if (interstitial.loading) {
                    interstitial.onExpired()
                    processingInterstitial = null
                } else if (!interstitial.shouldPreload()) {
                    if (!interstitial.isLoaded) {
                        interstitial.onExpired()
                    }
                    processingInterstitial = null
                }
            }
            val afterRect = processingAfterRect
            if (afterRect != null) {
                if (afterRect.isLoading) {
                    afterRect.onExpired()
                    processingAfterRect = null
                } else if (!afterRect.shouldPreload()) {
                    if (!afterRect.isLoaded) {
                        afterRect.onExpired()
                    }
                    processingAfterRect = null
                } else if (afterRect.isLoaded) {
                    processingAfterRect = null
                }
            }
        }
        val pair = preresultAds
        if (pair != null) {
            val left = pair.first
            val right = pair.second
            if (left != null && (!left.isLoaded || left.loading)) {
                left.onExpired()
            }
            if (right != null && (!right.isLoaded || right.loading)) {
                right.onExpired()
            }
            preresultAds = null
        }
        processingPos++
    }

    /**
     * True when the ad has the same id. A ChildAdSettings ad is also accepted when the first or
     * last id of its idPath equals the settings id. Otherwise it is accepted only when
     * rectFailIndex is above 0 and the ad's id is at that index in the fail list of the entry
     * named by the last idPath id. Ads that are not children and have a different id give false.
     */
    fun isAdValidForSettings(
        ad: Ad, rectFailIndex: ModifiableInt,
        adSettings: Settings.Ads.AdSettings
    ): Boolean {
        if (matchesId(ad, adSettings)) {
            return true
        }

        val settings = ad.adSettings
        if (settings is ChildAdSettings) {
            val idPath = settings.idPath
            val childId = idPath[idPath.size - 1]
            if (childId != adSettings.id && idPath[0] != adSettings.id) {
                // A fail index of -1 or 0 never matches through the fail-list path.
                if (rectFailIndex.value <= 0) {
                    return false
                }
                // the ad has to be at the current position of the fail list
                val fromIdPath = findAdSettingsById(childId) ?: return false
                val fromIdFailList = fromIdPath.fail
                val failIndex = rectFailIndex.value
                if (failIndex < 0 || fromIdFailList == null || failIndex >= fromIdFailList.size
                    || settings.id != fromIdFailList[failIndex]
                ) {
                    return false
                }
            }
            return true
        }

        return false
    }

    /**
     * Keeps an exit ad that still reports shouldPreload. One that no longer does goes through
     * releaseExitAd, which clears it and comes back here to build a new one. A new ad is an admob
     * native rect with id -1, placement "exit" and index -1, and it needs a non-empty unit id from
     * the config.
     */
    fun updateExitAd() {
        val current = exitAd
        if (current != null) {
            if (!current.shouldPreload()) {
                releaseExitAd()
            }
            return
        }

        val adUnitId = Settings.getAppExitAdUnitId(adsConfig)
        if (TextUtils.isEmpty(adUnitId)) {
            return
        }

        val adSettings = Settings.Ads.AdSettings(-1, "native", "admob", adUnitId, null, null, null, null, null, null, null, null)
        val ad = AdMobNativeRectAd(themedContext, adSettings, "exit", -1)
        exitAd = ad
        ad.onReset()
    }

    /**
     * Told on the main thread after an ad failed to load. A failed postprocessing or construct
     * rect whose settings still have a fail entry after the current one is replaced by that entry
     * at once. Otherwise the slot is left to the next preload, so failures cannot cycle through
     * the positions.
     */
    fun onAdFailed(ad: Ad) {
        // The identity comparison means a failure reported for an ad that has already been
        // replaced in its slot is ignored.
        if (ad === postprocessingRect && hasFailEntryLeft(getPostprocessingAdSettings(), postprocessingFailIndex)) {
            preloadPostprocessingRect()
        } else if (ad === constructRect && hasFailEntryLeft(getConstructAdSettings(), constructFailIndex)) {
            preloadConstructRect()
        }
    }

    /**
     * True when an entry exists after the current fail index. Example: with three fail ids, index
     * 1 gives 2 < 3, which is true, and index 2 gives false. Index -1 with a non-empty list gives
     * true. Null settings or a null fail list give false.
     */
    private fun hasFailEntryLeft(settings: Settings.Ads.AdSettings?, failIndex: ModifiableInt): Boolean {
        val fail = settings?.fail ?: return false
        return failIndex.value + 1 < fail.size
    }

    /**
     * Same flow as preloadPostprocessingRect, but on the construct position and fail index. It
     * still uses the postprocessing placement names.
     */
    fun preloadConstructRect() {
        constructRect = preloadRectAd(
            "construct rect ad",
            constructRect,
            constructFailIndex,
            if (isPro) "postprocessing_pro" else "postprocessing",
            object : PreloadProvider {
                override fun advance() {
                    advanceConstruct()
                }

                override val index: Int
                    get() = constructPos

                override val settings: Settings.Ads.AdSettings?
                    get() {
                        return getConstructAdSettings()
                    }
            })
    }

    /**
     * Returns baseAd when it has the same id, still reports shouldPreload and its rules match.
     * Otherwise baseAd is expired if still loading or not loaded, and a new ad is built for admob
     * (the smart subclass when the type is smart_interstitial) or webview. It returns null when
     * the rules do not match or the provider is unknown.
     */
    fun preloadInterstitialAd(
        adSettings: Settings.Ads.AdSettings, tag: String,
        baseAd: InterstitialAd?,
        placement: String,
        index: Int
    ): InterstitialAd? {
        // The position in this log text is always the processing index, even for post-download
        // ads.
        val infoHelper = tag + "(position=" + getProcessingIndex() + ", id=" + adSettings.id + ", provider=" + adSettings.provider + ", unitId=" + adSettings.unitId + ")"
        if (baseAd != null) {
            if (matchesId(baseAd, adSettings) &&
                baseAd.shouldPreload() &&
                baseAd.adSettings.matchRules(themedContext)
            ) {
                return baseAd
            }
            if (baseAd.loading || !baseAd.isLoaded) {
                baseAd.onExpired()
            }
        }
        if (!adSettings.matchRules(themedContext)) {
            Log.e(TAG, "$infoHelper not match rules")
            return null
        }

        val adSettingsProvider = adSettings.provider
        when (adSettingsProvider) {
            "admob" -> {
                val interstitialAd: AdMobInterstitialAd = if ("smart_interstitial".equals(adSettings.type)) {
                    AdMobSmartInterstitialAd(themedContext, adSettings, placement, index)
                } else {
                    AdMobInterstitialAd(themedContext, adSettings, placement, index)
                }
                interstitialAd.onReset()
                return interstitialAd
            }
            "webview" -> {
                val interstitialAd = WebInterstitialAd(themedContext, adSettings, placement, index, null)
                interstitialAd.onReset()
                return interstitialAd
            }
            else -> {
                Log.e(TAG, "$infoHelper undefined provider")
                return null
            }
        }
    }

    /**
     * Accepts only "smart_interstitial" or "interstitial". Any other type records a crash and
     * throws IllegalArgumentException. An empty unit id clears a held ad that is loaded or still
     * loading. Otherwise a settings entry with id -1 and no rules is built, so a held ad passes
     * the matchesId check and is reused while shouldPreload holds. Type and unit id are not
     * compared.
     */
    fun preloadPostdownloadAd(type: String) {
        var unitId: String?
        if ("smart_interstitial".equals(type)) {
            unitId = Settings.getPostDownloadSmartInterstitialId(themedContext)
        } else if ("interstitial".equals(type)) {
            unitId = Settings.getPostDownloadInterstitialId(themedContext)
            // The replacement from getIcuInterstitialId applies only to the plain interstitial
            // type, and only when the post-download id itself is set.
            if (!TextUtils.isEmpty(unitId) && AnalyticsDeviceInfo.getIcu(themedContext) != 0) {
                val icuId = Settings.getIcuInterstitialId(themedContext)
                if (!TextUtils.isEmpty(icuId)) {
                    unitId = icuId
                }
            }
        } else {
            val uoe = IllegalArgumentException("preloadPostdownloadAd: Invalid type: $type")
            AnalyticsUtils.recordCrash(themedContext, null, uoe)
            throw uoe
        }
        if (TextUtils.isEmpty(unitId)) {
            val current = postdownloadInterstitial
            if (current != null && (current.isLoaded || current.loading)) {
                current.onExpired()
                postdownloadInterstitial = null
            }
            return
        }
        val ad = Settings.Ads.AdSettings(-1, type, "admob", unitId, null, null, null, null, null, null, null, null)
        postdownloadInterstitial = preloadInterstitialAd(
            ad,
            "postdownload interstitial ad",
            postdownloadInterstitial,
            if (isPro) "preresult_pro" else "preresult",
            postdownloadPos
        )
    }

    /**
     * Reloads the ad settings only when the config changed. That reload clears all sequence slots.
     * The first loading end of each session also starts the smart post-download preload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: ConfigLoadingEndEvent) {
        if (event.configChanged) {
            loadAdsSettings()
        }
        if (postDownloadSmartPending) {
            postDownloadSmartPending = false
            preloadPostdownloadAd("smart_interstitial")
        }
    }

    /**
     * Clears all sequence slots and re-arms postDownloadSmartPending, so the next
     * ConfigLoadingEndEvent preloads the smart post-download ad again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: NewSessionEvent) {
        releaseAllAds()
        postDownloadSmartPending = true
    }

    /**
     * Gives preloadRectAd read access to one slot's position and settings, and a way to move that
     * position on, without it knowing which slot it serves.
     */
    interface PreloadProvider {
        /**
         * moves on to the next position of the sequence
         */
        fun advance()

        /**
         * current position of the sequence
         */
        val index: Int

        /**
         * ad settings of the current position, or null
         */
        val settings: Settings.Ads.AdSettings?
    }
}
