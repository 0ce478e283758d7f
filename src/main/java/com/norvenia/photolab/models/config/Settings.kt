/*
 * Holds the app's remote configuration as one tree of nested settings types whose fields are
 * filled by Gson from JSON (a few keys are renamed with SerializedName), together with a companion
 * object of static accessors that the rest of the app calls instead of reading fields. The live
 * instance sits in a volatile static: get loads it lazily from DbImpl under a class lock, and set
 * swaps it and posts ConfigSettingsChangedEvent on EventBus. prepare links effect and combo ids in
 * a parsed Config to their objects, prunes doll styles and video effects whose combos cannot be
 * resolved, and fills the inner combo maps, so accessors such as getDollCombos, getSdVideoCombos
 * and getNeuroStyles only see what it has linked. Most accessors turn absent sections, zero flags
 * or out-of-range numbers into fixed defaults, and several keep counters or on-launch state in the
 * SharedPreferences file named by TAG.
 */
package com.norvenia.photolab.models.config

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.annotations.SerializedName
import com.informe.barbify.R
import com.norvenia.kbd.models.KbdNotifications
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.ImageSearchAPI
import com.norvenia.photolab.db.DbImpl
import com.norvenia.photolab.diffutil.SameItem
import com.norvenia.photolab.doll.DollActivity
import com.norvenia.photolab.events.ConfigSettingsChangedEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.AdModel
import com.norvenia.photolab.models.AdScrollModel
import com.norvenia.photolab.models.AdSource
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.RepeatModel
import com.norvenia.photolab.models.StubModel
import com.norvenia.photolab.models.SubscriptionState
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.models.neuroport.NeuroLayout
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.isNotBlank
import com.norvenia.photolab.utils.normalize
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.photolab.wastickers.config.WAConfig
import com.norvenia.stickers.models.SizeF
import com.norvenia.stickers.utils.UtilsCommon
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import unnamed.EditorApplyTask
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Objects
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Each field mirrors a config key; nullable sections stay null when their key is absent, and most
 * integer flags are read by the accessors as enabled only when they equal exactly 1.
 */
class Settings {

    /**
     * Three alternative ad profiles; getAdsSettings picks one from the pro state and the
     * connection quality, and every ad accessor reads through that choice.
     */
    @JvmField var ads: Ads? = null
    @JvmField var adsLow: Ads? = null
    @JvmField var adsPro: Ads? = null
    /**
     * Legacy per-event alerts, consulted by getAlert only after no entry of alertsV2 for the same
     * event qualifies.
     */
    @JvmField var alerts: Map<String, Alert>? = null
    /**
     * Ordered candidates per event; getAlert and getAlertV2 take the first one valid for the
     * current context.
     */
    @JvmField var alertsV2: Map<String, Array<AlertV2>>? = null
    @JvmField var allowCompositionCreate = 0
    @JvmField var allowCompositionCreateMp4 = 0
    @JvmField var allowProfileNew = 0
    @JvmField var appUpdate: AppUpdate? = null
    @JvmField var badges: Map<String, Badge>? = null
    @JvmField var celebShare: CustomShare? = null
    @JvmField var colorCorrection = 0
    @JvmField var configGenerateDatetime: String? = null
    @JvmField var configMaxAge = 0
    /**
     * Nullable so an absent key differs from 0; getConfigMaxAgeMillis uses it for trial users only
     * when it is non-negative.
     */
    @JvmField var configMaxAgeTrial: Int? = null
    @JvmField var confirmExit: Int = 0
    @JvmField var construct: Construct? = null
    @JvmField var consumables: Array<String>? = null
    @JvmField var customShare: CustomShare? = null
    @JvmField var customWatermark: Array<CustomWatermark>? = null
    @JvmField var defaultTab = 0
    @JvmField var defaultTabV2: Array<DefaultTabV2>? = null
    @JvmField var doll: Map<String, ArrayList<Doll.Style>>? = null
    @JvmField var dumpUserPhotos: DumpUserPhotos? = null
    @JvmField var emailToSupport: EmailToSupport? = null
    @JvmField var feed: Feed? = null
    @JvmField var goPro: Map<String, GoProItem>? = null
    @JvmField var goProDummy: HashMap<String, Array<GoProDummy>>? = null
    @JvmField var goProInAppEnable: Array<String>? = null
    @JvmField var goproOnLaunchBanner: GoProOnLaunchBanner? = null
    @JvmField var goprobanner: GoProBanner? = null
    @JvmField var goprobannerPro: GoProBanner? = null
    @JvmField var goprobannerType = 0
    @JvmField var handleBackOnRootScreen = 0
    @JvmField var hiRes: HiRes? = null
    @JvmField var hideIgShareDialog = 0
    @JvmField var hideWatermark: Int = 0
    @JvmField var history: History? = null
    @JvmField var iws: Iws? = null
    @JvmField var jpegQuality = 0
    @JvmField var keyboard: Keyboard? = null
    @JvmField var login: Login? = null
    /**
     * Cache for getConfigTimeouts holding the converted millisecond timeouts and the lowercased
     * geo country they were computed for; a fresh instance passed to set starts with an empty
     * cache.
     */
    private var mConfigTimeouts: Timeouts.Timeout? = null
    private var mGeoIp: String? = null
    @JvmField var moreAppsLink: String? = null
    @JvmField var nativeRateUsAlert: Int = 0
    @JvmField var networkTraces: NetworkTraces? = null
    @JvmField var neuroPortrait: NeuroPortrait? = null
    @JvmField var notifications: Notifications? = null
    @JvmField var packReady: PackReady? = null
    @JvmField var photoChooser: Map<String, PhotoChooserItem>? = null
    @JvmField var photoChooserShowCelebCaption = 0
    @JvmField var photoChooserWebEnable: Int = 0
    @JvmField var postdownloadGoprobannerRate = 0
    @JvmField var postprocessing: Postprocessing? = null
    @JvmField var postprocessingDrawInfo: Int = 0
    @JvmField var postprocessingFacedetectOriginalPhoto = 0
    @JvmField var proComboListMinReposts = 0
    @JvmField var proComboListType = 0
    @JvmField var processing: Processing? = null
    @JvmField var profileThemeSupport = 0
    @JvmField var purchaseApiTimeout: Int = 0
    @JvmField var rateUsAlert = 0
    @JvmField var recommended: KbdRecommended? = null
    @JvmField var resubscribePostdownloadCounter = 0
    @JvmField var resubscribeTexts: Localized<ResubscribeTexts>? = null
    @JvmField var resubscribeType = 0
    /**
     * Explicit interstitial counts for showInterstitial; beyond the largest listed count only even
     * counts fire.
     */
    @JvmField var reworkInterstitialFreq: IntArray? = null
    @JvmField var sdKeyboard: SdKeyboard? = null
    @JvmField var sdvideo: SdVideo? = null
    @JvmField var searchFilter: SearchFilter? = null
    @JvmField var shareIgTag: String? = null
    @JvmField var sharing: Sharing? = null
    @JvmField var showCategoriesInSideNavigation = 0
    /**
     * Gson reads this from the snake_case key in the annotation; canShowEmbedded matches it
     * against the device id hash and geo country.
     */
    @SerializedName("show_embedded_onlaunch")
    @JvmField var showEmbeddedOnLaunch: EmbeddedOnLaunch? = null
    @JvmField var showNewProfile = 0
    @JvmField var similar: Similar? = null
    @JvmField var sound: Sound? = null
    @JvmField var stickers: Stickers? = null
    @JvmField var stopLoadingPromo = 0
    @JvmField var subscribeOptionsNew: HashMap<String, PurchaseOption>? = null
    @JvmField var templateStyle = 0
    @JvmField var timeouts: Timeouts? = null
    @JvmField var tooncoin: Tooncoin? = null
    @JvmField var tutorialType = 0
    @JvmField var un: UnitedNations? = null
    @JvmField var unlockScreenshot = 0
    @JvmField var watermark: Watermark? = null
    /**
     * These fields start at non-zero values, which stay in place when deserialization does not
     * overwrite them, so the matching features default to on and analytics to a 10 second flush.
     */
    @JvmField var analyticsFlushSeconds = 10
    @JvmField var showTagsOnComboPage = 1
    @JvmField var showTagsOnShare = 1
    @JvmField var allowComments = 1
    @JvmField var allowAddText = 1
    /**
     * Filled only by prepare, which registers each resolvable doll combo under its Int id;
     * getDollCombos returns this same map object.
     */
    @JvmField internal var innerDollComboMap = HashMap<Int, CompositionAPI.Doc>()
    /**
     * Starts non-null, yet getWebTabExpirationTime still guards against null and a non-positive
     * expiration.
     */
    @JvmField var web: Web? = Web()
    /**
     * Filled only by prepare with the combos of the sdvideo effect ids that resolved;
     * getSdVideoCombos reads from it.
     */
    @JvmField internal var innerSdVideoComboMap = HashMap<Int, CompositionAPI.Doc>()

    class Web {
        @JvmField var expiration = 0

        companion object {
            /**
             * Minutes used by getWebTabExpirationTime when no positive expiration is configured,
             * giving 20 × 60 000 = 1 200 000 ms.
             */
            const val DEFAULT_EXPIRATION_MIN = 20
        }
    }

    class KbdRecommended {
        @JvmField var linesMax = 0
        @JvmField var showPro = 0
        @JvmField var stickersMax = 0
    }

    class DefaultTabV2 {
        @JvmField var id = 0

        private var rules: Map<String, List<String>>? = null

        companion object {
            /**
             * Static accessor for the private rules, which getDefaultTab passes to Rules.match.
             */
            @JvmStatic
            fun getRules(d: DefaultTabV2): Map<String, List<String>>? {
                return d.rules
            }
        }
    }

    /**
     * Web pro-banner settings; getGoProBanner returns goprobannerPro for pro users and goprobanner
     * otherwise, and the banner accessors all read through that choice.
     */
    class GoProBanner {
        @JvmField var buttonsHide: Buttons? = null
        @JvmField var ignoreBack: List<String>? = null
        @JvmField var ignoreBackCount = 0
        @JvmField var order: Array<String>? = null
        @JvmField var params: Map<String, PlacementsParams>? = null
        /**
         * Seconds; setWebProBannerRequestTimeout applies it only when positive, and
         * getWebProBannerRequestTimeout reports -1 when no banner section applies.
         */
        @JvmField var timeout = 0
        @JvmField var url: String? = null

        class Buttons {
            @JvmField var side = 0
            @JvmField var toolbar = 0
        }

        class PlacementsParams {
            @JvmField var installed: Map<String, String>? = null
        }
    }

    class Watermark {
        @JvmField var blurPadding: PointF? = null
        @JvmField var gravity: String? = null
        @JvmField var margin: PointF? = null
        @JvmField var noCropSquare = 0
        @JvmField var size: SizeF? = null
        @JvmField var tintedUrl: String? = null
        @JvmField var url: String? = null
        @JvmField var blur = 1

        /**
         * At least one of the two image urls must be non-empty; getWatermark skips custom
         * watermarks that fail this.
         */
        val isValid: Boolean
            get() = !TextUtils.isEmpty(url) || !TextUtils.isEmpty(tintedUrl)

        companion object {
            @JvmStatic
            fun getDefault(): Watermark? {
                if (TextUtils.isEmpty(null) && TextUtils.isEmpty(null)) {
                    return null
                }
                val res = Watermark()
                res.tintedUrl = null
                res.url = null
                res.gravity = "right-bottom"
                res.size = null
                res.margin = null
                res.blurPadding = null
                return res
            }
        }
    }

    /**
     * getWatermark applies this watermark when a processed step id appears in effectsV2 and the
     * rules match the context.
     */
    class CustomWatermark {
        @JvmField var effectsV2: IntArray? = null
        @JvmField var rules: Map<String, List<String>>? = null
        @JvmField var watermark: Watermark? = null
    }

    /**
     * letters are device id prefixes and skipCountries geo countries; canShowEmbedded needs a
     * prefix hit and a country outside the skip list.
     */
    class EmbeddedOnLaunch {
        @JvmField var letters: Array<String>? = null
        @JvmField var skipCountries: Array<String>? = null
    }

    class GoProOnLaunchBanner {
        @JvmField var users: Users? = null

        class Users {
            @JvmField var campaign: String? = null
            /**
             * Characters allowed as the first character of the lowercased device id hash for the
             * first-launch reason; an empty value lets every device through.
             */
            @JvmField var newAndroidIdFilter: String? = null
            /**
             * The JSON key is "new", mapped onto newUser through the annotation.
             */
            @SerializedName("new")
            @JvmField var newUser = 0
            /**
             * Minutes that must pass since the stored closing time before isOnLaunchWebProBanner
             * answers REPEAT; zero or less turns repeating off.
             */
            @JvmField var repeatAfterMin = 0
            @JvmField var returning = 0

            override fun toString(): String {
                return "Users{" +
                        "new=" + newUser +
                        ", returning=" + returning +
                        ", campaign=\"" + campaign + '"'.toString() +
                        ", repeatAfterMin=" + repeatAfterMin +
                        ", newAndroidIdFilter=\"" + newAndroidIdFilter + '"'.toString() +
                        '}'.toString()
            }
        }
    }

    class NeuroPortrait {
        @JvmField var asp: Array<Array<String>>? = null
        @JvmField var customLayout: Map<String, Array<NeuroLayout>>? = null
        @JvmField var editMaskEnable = 0
        /**
         * Only a value in (0, 1] is used; getNeuroFreeRangeLimit returns 1 for anything else.
         */
        @JvmField var freeRangeLimit = 0f
        @JvmField var layout: Array<NeuroLayout>? = null
        /**
         * The value "camera" turns on the camera path in isNeuroPortraitCamera: photoChooser when
         * called for the chooser, styleRetry otherwise.
         */
        @JvmField var photoChooser: String? = null
        @JvmField var styleRetry: String? = null
        @JvmField var styles: Array<Style>? = null

        class Style {
            @JvmField var comboId = 0
            @JvmField var cropEffectId = 0
            @JvmField var customLayout: String? = null
            @JvmField var effectId = 0
            /**
             * These three are not read from the config; prepare resolves them from comboId,
             * cropEffectId and effectId, and they stay null for ids it cannot find.
             */
            @JvmField var mCombo: CompositionAPI.Doc? = null
            @JvmField var mCropEffect: Effect? = null
            @JvmField var mEffect: Effect? = null
        }
    }

    class Construct {
        @JvmField var constructFiltersTabs: Array<PostprocessingTab>? = null
        @JvmField var maxStepsCount = 0
        @JvmField var showNewUiProfile = 0
    }

    class Ads {
        @JvmField var adMobIcuInterstitialId: String? = null
        @JvmField var adMobPostdownloadInterstitialId: String? = null
        @JvmField var adMobShareVideoId: String? = null
        @JvmField var adMobSmartInterstitialId: String? = null
        @JvmField var admobCellShowLabel = 0
        @JvmField var appExitAd: AppExitAd? = null
        @JvmField var appOpenAd: AppOpenAd? = null
        @JvmField var content: Map<String, AdContent>? = null
        @JvmField var items: Array<AdSettings>? = null
        @JvmField var sequence: Sequence? = null
        @JvmField var smartBanner: Map<String, SmartBannerItem>? = null
        @JvmField var spinner: Spinner? = null
        @JvmField var web: Map<String, AdSettings>? = null
        /**
         * The -1 default passes through getAdsAfterShownCacheTimeMillis as -1000 ms.
         */
        @JvmField var cacheTime = -1 // sec
        /**
         * Seconds, converted by getWebviewAdReserveGoToResultMillis; the -1 default becomes -1000
         * ms.
         */
        @JvmField var webviewAdReserveGoToResultSec = -1

        class SmartBannerItem {
            @JvmField var adsId: String? = null
        }

        class AppExitAd {
            @JvmField var adMobId: String? = null
            @JvmField var enable = 0
        }

        class AppOpenAd {
            @JvmField var adMobId: String? = null
            /**
             * Nullable so isAppOpenAdEnabled and getAppOpenRepeatAfterTimeMillis can tell a
             * missing key from 0; only enable exactly 1 counts as on.
             */
            @JvmField var enable: Int? = null
            @JvmField var repeatAfterMin: Int? = null
        }

        class AdContentItem {
            @JvmField var adsId: String? = null
            @JvmField var adsProvider: String? = null
            @JvmField var id = 0
            @JvmField var type: String? = null

            /**
             * Needs adsId, provider and type all non-empty. Type "ads" becomes a native AdModel on
             * any layout, while "ads_scroll" becomes an AdScrollModel only when
             * Utils.isTableLayout reports a table layout; any other type, or an AdSource failing
             * isValid, gives null. Both models are created with -1L as their id, leaving
             * positioning to the RepeatModel built in getAdsRepeatModels.
             */
            fun getTypedContent(context: Context): TypedContent? {
                if (!TextUtils.isEmpty(adsId)
                    && !TextUtils.isEmpty(adsProvider)
                    && !TextUtils.isEmpty(type)
                ) {
                    val isNative = "ads" == type
                    if (isNative || "ads_scroll" == type && Utils.isTableLayout(context)) {
                        val source = AdSource(adsProvider!!, adsId!!)
                        if (!source.isValid()) {
                            return null
                        }
                        return if (isNative) AdModel(-1L, source) else AdScrollModel(-1L, source)
                    }
                }
                return null
            }
        }

        /**
         * Positional placements supply pos, the regular placement supplies lines and startpos;
         * each is gated by its own rules in getAdsRepeatModels.
         */
        class AdContentPlacement {
            @JvmField var ad: AdContentItem? = null
            @JvmField var lines = 0
            @JvmField var pos = 0
            @JvmField var rules: Map<String, List<String>>? = null
            @JvmField var startpos = 0
        }

        class AdContent {
            @JvmField var positional: Array<AdContentPlacement>? = null
            @JvmField var regular: AdContentPlacement? = null
        }

        class Sequence {
            @JvmField var constructProcessing: IntArray? = null
            @JvmField var postprocessing: IntArray? = null
            @JvmField var processing: IntArray? = null
        }

        open class AdSettings {
            @JvmField var id = 0
            @JvmField var type: String? = null
            @JvmField var provider: String? = null
            @SerializedName("unit_id")
            @JvmField var unitId: String? = null
            @JvmField var fail: IntArray? = null
            @JvmField var items: IntArray? = null
            @JvmField var url: String? = null
            @JvmField var action: String? = null
            @JvmField var after: Int? = null
            @JvmField var showAfterResult: Int? = null
            @JvmField var delayMs: Int? = null
            @JvmField var rules: Map<String, List<String>>? = null

            /**
             * Copies field by field through the full constructor, so the fail and items arrays and
             * the rules map are shared with src rather than cloned.
             */
            constructor(
                src: AdSettings
            ) : this(
                src.id, src.type, src.provider, src.unitId,
                src.fail, src.items, src.url,
                src.action, src.after, src.showAfterResult,
                src.delayMs, src.rules
            )

            fun matchRules(context: Context): Boolean {
                return com.norvenia.photolab.models.Rules.match(context, rules)
            }

            override fun toString(): String {
                return "AdSettings{" +
                        "id=" + id +
                        ", type='" + type + '\'' +
                        ", provider='" + provider + '\'' +
                        ", unit_id='" + unitId + '\'' +
                        ", fail=" + Arrays.toString(fail) +
                        ", items=" + Arrays.toString(items) +
                        ", url='" + url + '\'' +
                        ", action='" + action + '\'' +
                        ", after='" + after + '\'' +
                        ", showAfterResult='" + showAfterResult + '\'' +
                        ", delayMs='" + delayMs + '\'' +
                        ", rules='" + rules + '\'' +
                        '}'
            }

            constructor(
                id: Int,
                type: String?,
                provider: String?,
                unitId: String?,
                fail: IntArray?,
                items: IntArray?,
                url: String?,
                action: String?,
                after: Int?,
                showAfterResult: Int?,
                delayMs: Int?,
                rules: Map<String, List<String>>?
            ) {
                this.id = id
                this.type = type
                this.provider = provider
                this.unitId = unitId
                this.fail = fail
                this.items = items
                this.url = url
                this.action = action
                this.after = after
                this.showAfterResult = showAfterResult
                this.delayMs = delayMs
                this.rules = rules
            }

            constructor()
        }

        class Spinner {
            @JvmField var url: String? = null
        }
    }

    class Similar {
        @JvmField var showOriginalSeconds = 0
        @JvmField var showOriginalTimes = 0
    }

    class Sharing {
        @JvmField var disable: Array<String>? = null
        @JvmField var order: OrderSection? = null

        class Order {
            @JvmField var apps: Array<String>? = null
            @JvmField var countries: Array<String>? = null
        }

        class OrderSection {
            @JvmField var animated: Array<Order>? = null
            @SerializedName("static")
            @JvmField var image: Array<Order>? = null
        }
    }

    /**
     * Namespace for the doll feature types; prepare prunes styles, variants and layouts whose
     * combos do not resolve.
     */
    class Doll {
        class Layout : SameItem {
            @JvmField var disableBA = 0
            @JvmField var id = 0
            @JvmField var isPro = 0
            @JvmField var originalCropType = 0
            @JvmField var resultComboId = 0
            @JvmField var thumbnail: Preview? = null
            @JvmField var type = 0

            /**
             * Two layouts count as the same item when they share runtime class and id, whatever
             * their other fields; a null argument throws because of the !!.
             */
            override fun areItemTheSame(o: Any?): Boolean {
                return javaClass == o!!.javaClass && Objects.equals(id, (o as Layout).id)
            }

            fun isPro(): Boolean {
                return isPro == 1
            }

            /**
             * Only type 1 is valid; prepare drops layouts failing this even when their result
             * combo registered.
             */
            fun isValid(): Boolean {
                return type == 1
            }
        }

        class StyleVariant {
            @JvmField var cropComboId = 0
            @JvmField var id = 0
            @JvmField var isDefault = 0
            @JvmField var isPro = 0
            @JvmField var previewComboId = 0
            @JvmField var resultComboId = 0

            fun isPro(): Boolean {
                return isPro == 1
            }
        }

        class Style {
            @JvmField var id = 0
            @JvmField var isPro = 0
            @JvmField var layouts: ArrayList<Layout>? = null
            @JvmField var title: LocalizedString? = null
            @JvmField var variants: ArrayList<StyleVariant>? = null
            @JvmField var variantsLabelColor: String? = null

            /**
             * Passes -1 so that, unless some variant really has id -1, the last default variant or
             * else the first variant supplies the preview combo id.
             */
            fun getAnalyticPreviewComboId(): Int {
                return getVariant(-1).previewComboId
            }

            /**
             * Starts from the first element, so variants must be non-empty; prepare removes styles
             * whose variants end up empty. A null variantId returns the first variant marked
             * default. Otherwise an exact id match returns at once, and without one the last
             * default seen wins, else the first element. Example: ids 5, 6 (default), 7 with
             * variantId 9 returns 6, with null returns 6, and with 7 returns 7. Null elements are
             * skipped.
             */
            fun getVariant(variantId: Int?): StyleVariant {
                var variant = variants!![0]
                for (i in variants!!) {
                    if (i == null) {
                        continue
                    }
                    if (variantId != null && i.id == variantId) {
                        return i
                    }
                    if (i.isDefault == 1) {
                        if (variantId == null) {
                            return i
                        }
                        variant = i
                    }
                }
                return variant
            }

            fun isPro(): Boolean {
                return isPro == 1
            }

            /**
             * Downloads at most the first five layout thumbnails into Glide's cache and waits on
             * each with get(), so it blocks the caller until every download ends and belongs off
             * the main thread. A failure on one layout, including a null thumbnail, is printed and
             * the loop goes on; layouts itself must be non-null.
             */
            fun preloadLayoutPreview(context: Context) {
                System.currentTimeMillis()
                for (i in 0 until layouts!!.size) {
                    if (i >= 5) {
                        break
                    }
                    val layout = layouts!![i]
                    try {
                        Glide.with(context)
                            .downloadOnly()
                            .load(layout.thumbnail!!.url)
                            .submit()
                            .get()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                System.currentTimeMillis()
            }
        }
    }

    class SdVideo {
        @JvmField var effects: ArrayList<Int>? = null
    }

    class Stickers {
        @JvmField var classifierNonStrict = 0
        @JvmField var classifierTemplateId: String? = null
        @JvmField var preprocessingComboId = 0
        @JvmField var showInSidebar = 0
        @JvmField var waStickers: WAConfig? = null
    }

    class UnitedNations {
        @JvmField var enable = 0
    }

    /**
     * typeStr is the key into the badges map used by loadBadge, and resId the drawable shown when
     * no valid remote badge is configured or its load fails.
     */
    enum class BadgeKind(@JvmField val typeStr: String, @JvmField val resId: Int) {
        NEW("new", R.drawable.badge_new),
        PRO("pro", R.drawable.badge_pro),
        NEW_PRO("new_pro", R.drawable.badge_new_pro);
    }

    class Badge {
        @JvmField var size: IntArray? = null
        @JvmField var url: String? = null

        /**
         * Both dimensions must lie from 1 to 199 dp and there must be exactly two of them, so [24,
         * 16] passes while [0, 16], [24] or [200, 16] fail.
         */
        val isValid: Boolean
            get() {
                return !TextUtils.isEmpty(url) &&
                        size?.size == 2 &&
                        size!![0] > 0 &&
                        size!![1] > 0 &&
                        size!![0] < 200 &&
                        size!![1] < 200
            }

        companion object {
            /**
             * A valid badge loads as a bitmap, center-cropped and sized from its dp dimensions to
             * pixels, with every disk cache strategy and the placeholder on error; an invalid or
             * missing badge shows the placeholder at once.
             */
            @JvmStatic
            fun load(context: Context, badge: Badge?, view: ImageView, placeholder: Int) {
                if (badge != null && badge.isValid) {
                    Glide.with(context).asBitmap()
                        .optionalCenterCrop()
                        .load(badge.url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(UtilsCommon.dpToPx(badge.size!![0]), UtilsCommon.dpToPx(badge.size!![1]))
                        .error(placeholder)
                        .into(view)
                } else {
                    view.setImageResource(placeholder)
                }
            }
        }
    }

    class Iws {
        @JvmField var badges: Map<String, Badge>? = null
        @JvmField var forcingDefaultTab: List<String>? = null
        @JvmField var titles: Map<String, LocalizedString>? = null
    }

    class GoProItem {
        @JvmField var action: Map<String, ArrayList<String>>? = null
        @JvmField var defaultAction: String? = null
    }

    class DumpUserPhotos {
        @JvmField var count: Int = 0
        @JvmField var customTexts: Localized<CustomTexts>? = null
        @JvmField var exifCount: Int = 0
        @JvmField var forceHideRemove: Int = 0
        /**
         * When 1, isShowDumpUserPhotos limits the prompt to the first session.
         */
        @JvmField var newUser: Int = 0
        /**
         * getDumpUserPhotosPushLimit raises values below 1 to 1.
         */
        @JvmField var pushLimit: Int = 0
        @JvmField var removeCustomTexts: Localized<RemoveCustomTexts>? = null

        class RemoveCustomTexts : CustomTexts {
            @JvmField var drawerTitle: String? = null

            constructor() : super()

            /**
             * Adds the drawer title to the four texts the parent requires.
             */
            override fun isValid(): Boolean {
                return !TextUtils.isEmpty(drawerTitle) && super.isValid()
            }

            constructor (
                drawerTitle: String?,
                title: String?,
                body1: String?,
                buttonOk: String?,
                buttonCancel: String?
            ) : super(title, body1, buttonOk, buttonCancel) {
                this.drawerTitle = drawerTitle
            }

            companion object {
                /**
                 * Builds the texts from string resources, with the body passed through
                 * Utils.getStringWithAppName; no config value is involved.
                 */
                @JvmStatic
                fun fromRes(context: Context): RemoveCustomTexts {
                    val res = context.resources
                    return RemoveCustomTexts(
                        res.getString(R.string.remove_user_photos_drawer_title),
                        res.getString(R.string.remove_user_photos_title),
                        Utils.getStringWithAppName(res, R.string.remove_user_photos_body1),
                        res.getString(R.string.remove_user_photos_button_ok),
                        res.getString(R.string.remove_user_photos_button_cancel)
                    )
                }
            }
        }

        open class CustomTexts {

            @JvmField var title: String? = null
            @JvmField var body1: String? = null
            @JvmField var buttonOk: String? = null
            @JvmField var buttonCancel: String? = null

            constructor(
                title: String?,
                body1: String?,
                buttonOk: String?,
                buttonCancel: String?
            ) {
                this.title = title
                this.body1 = body1
                this.buttonOk = buttonOk
                this.buttonCancel = buttonCancel
            }

            /**
             * All four texts must be non-empty for the localized texts to be shown.
             */
            open fun isValid(): Boolean {
                return !TextUtils.isEmpty(title)
                        && !TextUtils.isEmpty(body1)
                        && !TextUtils.isEmpty(buttonOk)
                        && !TextUtils.isEmpty(buttonCancel)
            }

            constructor()
        }
    }

    class EmailToSupport {
        @JvmField var showSendLogsDialog = 0
    }

    class Processing {
        @JvmField var resultSizeGif = 0
    }

    /**
     * Source-retained marker; its constants are keys of the photoChooser map.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class PhotoChooserType {
        companion object {
            const val HOTIFY = "hotify"
            const val NEURO_PORTRAIT = "neuro_portrait"
        }
    }

    class PhotoChooserItem {
        @JvmField var cameraLayout: CameraLayout? = null
        @JvmField var show: String? = null

        class CameraTutorial {
            @JvmField var durationSec = 0f
            @JvmField var imageLeftUrl: String? = null
            @JvmField var imageRightUrl: String? = null
            @JvmField var text: LocalizedString? = null
            @JvmField var textLeft: LocalizedString? = null
            @JvmField var textRight: LocalizedString? = null
        }

        class CameraLayout {
            @JvmField var bottomBg: String? = null
            @JvmField var cameraTutorial: Array<CameraTutorial>? = null
            @JvmField var controlTint: String? = null
            @JvmField var overlay: String? = null
            @JvmField var previewAsp = 0f
            @JvmField var textTint: String? = null
        }
    }

    class CustomShare {
        @JvmField var effects: IntArray? = null
        @JvmField var igPromote = 0
        @JvmField var igTagMessage: LocalizedString? = null
        @JvmField var igTagTitle: LocalizedString? = null
        @JvmField var noWatermark = 0
        @JvmField var saveOnShare = 0
        @JvmField var shareAlert: Alert? = null
        @JvmField var shareIgTag: String? = null

        /**
         * Needs both the flag at 1 and the named package being enabled on the device.
         */
        fun isIgPromote(context: Context): Boolean {
            return igPromote == 1 && Utils.isPackageEnabled(context, "com.instagram.android")
        }

        fun isNoWatermark(): Boolean = noWatermark == 1
        fun isSaveOnShare(): Boolean = saveOnShare == 1

        companion object {
            /**
             * Formats the configured tag with Locale.US, passing the celebrity value, or an empty
             * string when the celebrity came from a raw query. Null when share is null, its tag is
             * empty or the celebrity value is empty.
             */
            @JvmStatic
            fun getShareIgTag(
                share: CustomShare?,
                celebrity: ImageSearchAPI.Celebrity?
            ): String? {
                val celebrityValue = ImageSearchAPI.Celebrity.getValue(celebrity)
                if (share != null && !TextUtils.isEmpty(share.shareIgTag) && !TextUtils.isEmpty(
                        celebrityValue
                    )
                ) {
                    return String.format(
                        Locale.US,
                        share.shareIgTag!!,
                        if (celebrity!!.isRawQuery) "" else celebrityValue
                    )
                }
                return null
            }
        }
    }

    class ResubscribeTexts {
        @JvmField var resubscribeAccept: String? = null
        @JvmField var resubscribeDecline: String? = null
        @JvmField var resubscribeRestoreMessage: String? = null

        fun isValid(): Boolean {
            return !TextUtils.isEmpty(resubscribeAccept)
                    && !TextUtils.isEmpty(resubscribeDecline)
                    && !TextUtils.isEmpty(resubscribeRestoreMessage)
        }
    }

    /**
     * Values compared with resubscribeType by isShowResubscribe.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ResubscribeType {
        companion object {
            const val COLD_START = 1
            const val POSTDOWNLOAD = 2
        }
    }

    class GoProDummy {
        @JvmField var color: String? = null
        @JvmField var url: String? = null
    }

    class GoProDummyPair(@JvmField var variant: GoProDummy?, @JvmField var fallback: GoProDummy?) {
        /**
         * With fallback requested and a fallback dummy present its color string is used, otherwise
         * the variant's, null-safe; the string then goes to UtilsCommon.parseColor with
         * DEFAULT_COLOR as the default.
         */
        fun getColor(fallback: Boolean): Int {
            val color = if (fallback && this.fallback != null) this.fallback!!.color else this.variant?.color
            return UtilsCommon.parseColor(DEFAULT_COLOR, color)
        }

        companion object {
            const val DEFAULT_COLOR = -0x4D00
        }
    }

    class PurchaseOption {
        @JvmField var active = 0
    }

    class NetworkTraces {
        @JvmField var delaySec = 0
        @JvmField var fbPerf = 0
        @JvmField var rules: Map<String, List<String>>? = null
        @JvmField var urls: Array<String>? = null
    }

    class Notifications : KbdNotifications() {
        @JvmField var content: Array<NotificationContent>? = null
        @JvmField var localV2: Map<String, NotificationEvent>? = null

        class NotificationContent {
            @JvmField var action: String? = null
            @JvmField var body: LocalizedString? = null
            @SerializedName("feed_type")
            @JvmField var feedType: String? = null
            @JvmField var id = 0
            @JvmField var image: String? = null
            @SerializedName("p")
            @JvmField var p: P? = null
            @JvmField var title: LocalizedString? = null

            class P {
                @JvmField var v1: String? = null
                @JvmField var v2: String? = null
            }
        }

        class NotificationEvent {
            @JvmField var items: Array<Local>? = null
            @JvmField var lastNotificationInterval = 0
            @JvmField var lastProcessingInterval = 0

            fun getLastNotificationInterval(): Int {
                return lastNotificationInterval
            }

            class Local {
                @JvmField var content: IntArray? = null
                @JvmField var timeInterval = 0

                /**
                 * An empty array gives null, and a single entry is returned even when it equals
                 * except. Otherwise a random index is drawn and, when it hits except, the next
                 * entry cyclically is returned instead. Example: content [4, 7, 9] drawing index 2
                 * with except 9 returns content[0] = 4. Duplicate values can still yield except.
                 */
                fun getRandomContent(except: Int?): Int? {
                    if (UtilsCommon.isEmpty(this.content)) {
                        return null
                    }
                    val content = this.content!!
                    if (content.size == 1) {
                        return content[0]
                    }
                    val index = Random().nextInt(content.size)
                    if (except != null && content[index] == except) {
                        return content[(index + 1) % content.size]
                    }
                    return content[index]
                }

                fun getTimeInterval(): Int {
                    return this.timeInterval
                }
            }
        }

        /**
         * Keys of localV2 looked up by getLocalNotifications.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class Event {
            companion object {
                const val NO_PROCESS = "no_process"
                const val ON_LAUNCH = "on_launch"
                const val PROCESSING = "processing"
            }
        }
    }

    class AppUpdate {
        @JvmField var blockVersions: Array<IntArray>? = null
        @JvmField var checkVersions: Array<IntArray>? = null

        val isBlockedVersionCode: Boolean
            get() = checkVersionCodeMatch(blockVersions, "Block")

        val isCheckUpdateRequired: Boolean
            get() = checkVersionCodeMatch(checkVersions, "Check")

        companion object {
            // Scans entries in order: a one-element entry must equal the version code in vc, a
            // two-element entry must contain it in its inclusive range, and empty or longer
            // entries are skipped. The first hit logs a warning with the kind of check and returns
            // true. Example: [[5], [10, 30]] matches a code of 5 and every code from 10 to 30.
            private fun checkVersionCodeMatch(a: Array<IntArray>?, type: String): Boolean {
                if (UtilsCommon.isEmpty(a)) return false
                val vc = 22
                for (i in a!!) {
                    if (UtilsCommon.isEmpty(i) || i.size > 2) {
                        continue
                    }
                    if (i.size == 2) {
                        // inclusive range [from, to]
                        if (vc >= i[0] && vc <= i[1]) {
                            Log.w(TAG, "$type match range: [${i[0]}-${i[1]}]")
                            return true
                        }
                    } else if (vc == i[0]) {
                        Log.w(TAG, "$type match VersionCode: $vc")
                        return true
                    }
                }
                return false
            }
        }
    }

    class SearchFilter {
        @JvmField var keywords: Map<String, String>? = null
        @JvmField var suggestions: Array<SearchSuggestions>? = null
    }

    class SearchSuggestions {
        @JvmField var id: String? = null
        @JvmField var title: LocalizedString? = null
    }

    class History {
        @JvmField var limit: Int = 0
        @JvmField var showInProfile = 0
    }

    class Login {
        @JvmField var providers: Providers? = null

        class Providers {
            @JvmField var google: Int = 1

            /**
             * Tests the value it is given, not the google field, so callers pass the flag in, as
             * in isEnable(providers.google); only 1 means enabled.
             */
            fun isEnable(provider: Int): Boolean {
                return provider == 1
            }
        }
    }

    class Timeouts {
        /**
         * Keys are zone names, possibly several separated by commas: country codes, "low" and
         * "default". Values are in seconds, since getConfigTimeouts converts them with
         * TimeUnit.SECONDS.
         */
        @JvmField var config: Map<String, Timeout>? = null

        class Timeout {
            @JvmField var head = 0
            @JvmField var get = 0
            @JvmField var download = 0

            constructor(head: Int, get: Int, download: Int) {
                this.head = head
                this.get = get
                this.download = download
            }

            /**
             * Twice get, in whatever unit get holds, so 10000 ms becomes 20000 ms.
             */
            val getTimeoutForUpdatingDefaultConfig: Int
                get() = get * 2

            /**
             * All three must be positive; getConfigTimeouts ignores country, low and default
             * entries that fail this.
             */
            fun isCorrect(): Boolean {
                return head > 0 && get > 0 && download > 0
            }

            override fun toString(): String {
                return "Timeout{" +
                        "head=" + head +
                        ", get=" + get +
                        ", download=" + download +
                        '}'
            }

            constructor()
        }
    }

    class Tooncoin {
        @JvmField var processingUrl: String? = null
        @JvmField var resultUrl: String? = null
        /**
         * The same 7 is also returned by getTooncoinResultTimeout when the section is absent.
         */
        @JvmField var webResultTimeout = 7
    }

    class PackReady {
        @JvmField var alert: Alert? = null
        @JvmField var checkPeriod = 0
        @JvmField var navigate: String? = null
        @JvmField var showDelay = 0

        /**
         * Seconds to milliseconds: negative gives null, 0 gives 0 and 15 gives 15000.
         * getShowDelayMs below follows the same rule.
         */
        fun getCheckPeriodMs(): Long? {
            return if (checkPeriod >= 0) (checkPeriod * 1000L) else null
        }

        fun getShowDelayMs(): Long? {
            return if (showDelay >= 0) (showDelay * 1000L) else null
        }

        /**
         * Needs a non-empty navigate value and a valid alert; getPackReady hides the whole section
         * otherwise.
         */
        fun isValid(): Boolean {
            if (!TextUtils.isEmpty(navigate)) {
                val alert = this.alert
                if (alert != null && alert.isValid()) {
                    return true
                }
            }
            return false
        }
    }

    class HiRes {
        /**
         * Defaults used through the shared hiResDefault whenever getHiRes finds no loaded hiRes
         * section.
         */
        @JvmField var minSize = 1620
        @JvmField var minSizeLow = 1620
        @JvmField var jpegQuality = 90
    }

    class Sound {
        /**
         * Template ids compared by isSoundForceOn with a model's id or its composition steps' ids.
         */
        @JvmField var effectsForceOn: List<Long>? = null
    }

    class Feed {
        @JvmField var combosBanner: Map<String, Feeds.CombosBanner>? = null
        @JvmField var overlaysV2: Map<String, Overlay>? = null
        @JvmField var specialCombos: Map<String, Feeds.SpecialCombo>? = null
        @JvmField var webCombos: Map<String, WebCombo>? = null
    }

    class SdKeyboard {
        @JvmField var apiUrl: String? = null
    }

    /**
     * Keys of the goPro map passed to getProAction.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ProActionFor {
        companion object {
            const val NEURO_PORTRAITS = "neuro_portraits"
            const val PRO_COMBO = "pro_combo"
        }
    }

    /**
     * Keys of smartBanner passed to getSmartBannerId.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class SmartBannerPlace {
        companion object {
            const val CATEGORIES = "categories"
            const val MAIN = "main"
            const val RESULT = "result"
            const val SHARE = "share"
        }
    }

    /**
     * Keys of goProDummy passed to getGoProDummy.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class GoProDummyType {
        companion object {
            const val CATEGORY = "category"
            const val EFFECT = "effect"
            const val H_SCROLL = "h_scroll"
            const val SMART = "smart"
        }
    }

    class Keyboard {
        @JvmField var showInSideNavigation = 0
    }

    /**
     * Gathers badges from both the top-level map and the iws map and downloads each valid one at
     * its pixel size through Glide, blocking on get() per badge, so the caller waits for all of
     * them. An error on one badge is printed and the rest still load; a badge present in both maps
     * is downloaded twice.
     */
    fun preloadBadges(context: Context) {
        fun preload(url: String?, size: IntArray?) {
            try {
                val builder: RequestBuilder<Drawable> = Glide.with(context).load(url)
                val w = UtilsCommon.dpToPx(size!![0])
                val h = UtilsCommon.dpToPx(size[1])
                builder.downloadOnly(w, h).get()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        val items = ArrayList<Badge>()
        badges?.values?.let { items.addAll(it) }
        iws?.badges?.values?.let { items.addAll(it) }
        items.forEach {
            if (it.isValid) {
                preload(it.url, it.size)
            }
        }
    }

    companion object {
        /**
         * Wildcard region matching every country in getSharePriorityPackages and
         * isGoProInAppEnable.
         */
        private const val ANY_LOCALE = "world"
        /**
         * Keys inside the SharedPreferences file named by TAG, holding counters and on-launch
         * banner state across launches.
         */
        private const val DRAW_INFO_COUNTER = "draw_info_counter"
        private const val ON_LAUNCH_BANNER_NEW_SHOWED = "on_launch_banner_showed"
        private const val ON_LAUNCH_CAMPAIGN = "on_launch_campaign"
        private const val ON_LAUNCH_CLOSING_TIME = "on_launch_closing_time"
        private const val POST_DOWNLOAD_COUNTER = "post_download_counter"
        private const val PRO_TUTORIAL_SHOWED = "pro_tutorial_showed"
        private const val SIMILAR_SHOW_ORIGINAL_COUNTER = "similar_show_originals_counter"
        /**
         * Used by getMoreAppsLink when moreAppsLink is empty.
         */
        private const val MORE_APPS_DEFAULT = "https://play.google.com/store/apps/dev?id=0000000000000000000"

        /**
         * Volatile so the unsynchronized first read in get sees an instance published by another
         * thread's load or by set.
         */
        @Volatile
        private var sSettings: Settings? = null
        /**
         * Process-wide: once getSimilarShowOriginalsSeconds has run, later calls return 0 until
         * the process restarts.
         */
        private var sSimilarOriginalsShowed = false

        @JvmField
        val TAG: String = UtilsCommon.toTag("Settings")

        /**
         * sOnLaunchAlwaysShown lets the easter-egg override answer once per process;
         * sOnLaunchRepeatShown blocks REPEAT after the banner was marked shown, until
         * resetOnLaunchWebProBannerSession clears it.
         */
        private var sOnLaunchAlwaysShown = false
        private var sOnLaunchRepeatShown = false
        /**
         * One shared instance returned by getHiRes to every caller whenever no hiRes is loaded.
         */
        private val hiResDefault = HiRes()

        /**
         * Registers the combo under comboId only when it exists and every template step's id
         * resolves to an effect; steps of other types are not checked. When the combo or a step is
         * missing it logs a warning with tag and returns false, leaving the map untouched.
         */
        private fun addComboToMap(
            tag: String,
            comboId: Int,
            combos: SparseArray<CompositionAPI.Doc>,
            effects: SparseArray<Effect>,
            map: HashMap<Int, CompositionAPI.Doc>
        ): Boolean {
            val doc = combos.get(comboId)
            if (doc != null) {
                for (step in doc.steps) {
                    if (step.type == CompositionAPI.Step.Type.template && effects.get(step.id.toInt()) == null) {
                        Log.w(TAG, tag + " combo " + comboId + " step not found " + step.id)
                        return false
                    }
                }
                map[comboId] = doc
                return true
            }
            Log.w(TAG, "$tag combo not found $comboId")
            return false
        }

        /**
         * Loads settings if needed and returns false when the section is absent. With letters
         * given and a non-empty hashed device id, the normalized id must start with one of the
         * non-blank normalized letters; in every case the geo country must be outside
         * skipCountries. Example: letters ["a", "b"] accept an id whose normalized form starts
         * with "b".
         */
        @JvmStatic
        fun canShowEmbedded(context: Context): Boolean {
            val settings = get(context)
            val showEmbeddedOnLaunch = settings.showEmbeddedOnLaunch ?: return false
            val letters = showEmbeddedOnLaunch.letters
            // without letters or android id every device matches
            var matched = true
            if (letters != null && letters.isNotEmpty()) {
                val androidId = Utils.getDeviceIdHash(context, true)
                if (androidId.isNotEmpty()) {
                    val normalizedId = normalize(androidId)
                    matched = letters.any { isNotBlank(it) && normalizedId.startsWith(normalize(it)) }
                }
            }
            return matched && !UtilsCommon.inArray(
                AnalyticsDeviceInfo.getGeoCountry(context),
                showEmbeddedOnLaunch.skipCountries
            )
        }

        @JvmStatic
        fun confirmExit(context: Context): Boolean {
            return 1 == get(context).confirmExit
        }

        /**
         * Double-checked locking: the fast path reads the volatile once, and only callers that see
         * null take the class lock, read again and load from DbImpl, so concurrent first callers
         * trigger one load. The first call blocks during the load; preloadAsync calls this through
         * KtUtils.launch so it can happen ahead of first use.
         */
        @JvmStatic
        fun get(context: Context): Settings {
            var settings = sSettings
            if (settings == null) {
                System.currentTimeMillis()
                synchronized(Settings::class.java) {
                    settings = sSettings
                    if (settings == null) {
                        settings = DbImpl.loadSettings(context, true)
                        sSettings = settings
                    }
                }
            }
            return settings!!
        }

        /**
         * Returns a fixed-size list view over the configured array, or the shared immutable empty
         * list when nothing is configured.
         */
        @JvmStatic
        fun getActiveConsumableSkus(context: Context): List<String> {
            val consumables = get(context).consumables
            return if (UtilsCommon.isEmpty(consumables)) Collections.emptyList() else Arrays.asList(*consumables!!)
        }

        /**
         * Keys of subscribeOptionsNew whose option has active equal to 1, in the map's iteration
         * order; empty keys and null options are dropped.
         */
        @JvmStatic
        fun getActiveSubscribeSkus(context: Context): List<String> {
            val options = get(context).subscribeOptionsNew
            if (UtilsCommon.isEmpty(options)) return Collections.emptyList()
            val result = ArrayList<String>(options!!.size)
            for (key in options.keys) {
                if (!TextUtils.isEmpty(key)) {
                    val option = options[key]
                    if (option != null && option.active == 1) {
                        result.add(key)
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun getAdMobShareVideoId(context: Context): String? {
            val adsSettings = getAdsSettings(context)
            return adsSettings?.adMobShareVideoId
        }

        /**
         * -1 when no ad profile applies; otherwise cacheTime seconds × 1000, so the -1 default
         * gives -1000 and 30 gives 30000.
         */
        @JvmStatic
        fun getAdsAfterShownCacheTimeMillis(context: Context): Long {
            val ads = getAdsSettings(context)
            return if (ads == null) -1L else ads.cacheTime * 1000L
        }

        /**
         * Null for paid users, an empty type, no ad profile, or no content for the type; once
         * content with placements exists it returns a list, possibly empty. Positional placements
         * come first in array order, then the regular one, each needing matching rules and typed
         * content from getTypedContent. Positional entries pass Int.MAX_VALUE and pos to
         * RepeatModel, the regular one its lines and startpos.
         */
        @JvmStatic
        fun getAdsRepeatModels(context: Context, type: String?): ArrayList<RepeatModel>? {
            if (Utils.isNotPaidUser(context) && !TextUtils.isEmpty(type)) {
                val adsSettings = getAdsSettings(context)
                if (adsSettings != null && !UtilsCommon.isEmpty(adsSettings.content)) {
                    val adContent = adsSettings.content!![type]
                    if (adContent != null && (!UtilsCommon.isEmpty(adContent.positional) || adContent.regular != null)) {
                        val list = ArrayList<RepeatModel>()
                        if (!UtilsCommon.isEmpty(adContent.positional)) {
                            for (positonalAdContent in adContent.positional!!) {
                                if (positonalAdContent != null && positonalAdContent.ad != null
                                    && com.norvenia.photolab.models.Rules.match(context, positonalAdContent.rules)
                                ) {
                                    val typedContent = positonalAdContent.ad!!.getTypedContent(context)
                                    if (typedContent != null) {
                                        list.add(RepeatModel(typedContent, Int.MAX_VALUE, positonalAdContent.pos))
                                    }
                                }
                            }
                        }
                        val regular = adContent.regular
                        if (regular != null && regular.ad != null
                            && com.norvenia.photolab.models.Rules.match(context, regular.rules)
                        ) {
                            val typedContent = regular.ad!!.getTypedContent(context)
                            if (typedContent != null) {
                                list.add(RepeatModel(typedContent, regular.lines, regular.startpos))
                            }
                        }
                        return list
                    }
                }
            }
            return null
        }

        /**
         * Pro users on a low connection get null and other pro users get adsPro. Free users get
         * adsLow only when the connection is low and adsLow exists, otherwise ads. Example: a free
         * user on a good connection with both profiles set gets ads.
         */
        @JvmStatic
        fun getAdsSettings(context: Context): Ads? {
            val settings = get(context)
            val lowConnection = UtilsCommon.isLowConnection(context, false)
            val isPro = BillingWrapper.loadProState(context)
            var ads: Ads?
            if (isPro && lowConnection) {
                ads = null
            } else if (isPro) {
                ads = settings.adsPro
            } else {
                ads = settings.adsLow
                if (ads == null || !lowConnection) {
                    ads = settings.ads
                }
            }
            return ads
        }

        /**
         * Tries alertsV2 for the event first, returning the first entry valid for this context
         * whose V1 conversion is also valid. Only when none qualifies does it fall back to the
         * legacy alerts map, which can also give null.
         */
        @JvmStatic
        fun getAlert(context: Context, alertEvent: String): Alert? {
            val settings = get(context)
            val alertsV2 = settings.alertsV2
            if (alertsV2 != null) {
                val alertV2s = alertsV2[alertEvent]
                if (!UtilsCommon.isEmpty(alertV2s)) {
                    for (alertV2 in alertV2s!!) {
                        if (alertV2 != null && alertV2.isValid(context)) {
                            val alert = alertV2.toAlertV1()
                            if (alert.isValid()) {
                                return alert
                            }
                        }
                    }
                }
            }
            val alerts = settings.alerts
            return if (!UtilsCommon.isEmpty(alerts)) alerts!![alertEvent] else null
        }

        /**
         * Same scan as getAlert, returning the V2 entry itself with no conversion and no legacy
         * fallback.
         */
        @JvmStatic
        fun getAlertV2(context: Context, alertEvent: String): AlertV2? {
            val alertsV2 = get(context).alertsV2
            if (alertsV2 != null) {
                val alertV2s = alertsV2[alertEvent]
                if (!UtilsCommon.isEmpty(alertV2s)) {
                    for (alert in alertV2s!!) {
                        if (alert != null && alert.isValid(context)) {
                            return alert
                        }
                    }
                }
            }
            return null
        }

        /**
         * Requires enable exactly 1; the returned id may still be empty, which getAppExitEnabled
         * treats as disabled.
         */
        @JvmStatic
        fun getAppExitAdUnitId(ads: Ads?): String? {
            if (ads != null) {
                val appExitAd = ads.appExitAd
                if (appExitAd != null && appExitAd.enable == 1) {
                    return appExitAd.adMobId
                }
            }
            return null
        }

        @JvmStatic
        fun getAppExitEnabled(context: Context): Boolean {
            return !TextUtils.isEmpty(getAppExitAdUnitId(getAdsSettings(context)))
        }

        @JvmStatic
        fun getAppOpenAdUnitId(context: Context): String? {
            val appOpenAd = getAdsSettings(context)?.appOpenAd
            return appOpenAd?.adMobId
        }

        /**
         * Minutes to milliseconds, e.g. 30 gives 1 800 000; null when the profile, appOpenAd or
         * repeatAfterMin is missing.
         */
        @JvmStatic
        fun getAppOpenRepeatAfterTimeMillis(context: Context): Long? {
            val adsSettings = getAdsSettings(context)
            return adsSettings?.appOpenAd?.repeatAfterMin?.let { TimeUnit.MINUTES.toMillis(it.toLong()) }
        }

        @JvmStatic
        fun getCameraLayout(context: Context, path: String?): PhotoChooserItem.CameraLayout? {
            val item = getPhotoChooserItem(context, path)
            return item?.cameraLayout
        }

        /**
         * Null unless the chooser item for path has a camera layout with a non-empty overlay
         * string that Utils.parseUriOrNull accepts.
         */
        @JvmStatic
        fun getCameraOverlay(context: Context, path: String?): Uri? {
            val layout = getCameraLayout(context, path)
            return if (layout != null && !TextUtils.isEmpty(layout.overlay)) Utils.parseUriOrNull(layout.overlay) else null
        }

        /**
         * Null on every device Utils.isDeviceListed reports; otherwise the banner keyed by
         * comboId, if any.
         */
        @JvmStatic
        fun getCombosBanner(context: Context, comboId: String?): Feeds.CombosBanner? {
            if (Utils.isDeviceListed(context)) return null
            val feed = get(context).feed
            val combosBanner = feed?.combosBanner
            return if (combosBanner != null && !UtilsCommon.isEmpty(combosBanner)) combosBanner[comboId] else null
        }

        /**
         * Reads the static directly and never triggers a load, so it is null before the first get
         * or set.
         */
        @JvmStatic
        fun getConfigGenerateDatetimeIfLoaded(): String? {
            val settings = sSettings
            return settings?.configGenerateDatetime
        }

        /**
         * Trial users get configMaxAgeTrial seconds when it is non-negative, else five minutes;
         * everyone else gets configMaxAge as is, so an absent key gives 0. Example: configMaxAge
         * 600 gives 600 000 ms.
         */
        @JvmStatic
        fun getConfigMaxAgeMillis(context: Context): Long {
            val settings = get(context)
            var timeoutSec = TimeUnit.MINUTES.toSeconds(5L)
            if (SubscriptionState.isTrial(context)) {
                val confMaxAgeTrial = settings.configMaxAgeTrial
                if (confMaxAgeTrial != null && confMaxAgeTrial >= 0) {
                    timeoutSec = confMaxAgeTrial.toLong()
                }
            } else {
                timeoutSec = settings.configMaxAge.toLong()
            }
            return TimeUnit.SECONDS.toMillis(timeoutSec)
        }

        /**
         * Returns millisecond timeouts for config requests, cached on the instance per geo
         * country. Zone keys are split on commas, trimmed and matched case-insensitively as "low",
         * "default" or the country. On a low connection a correct low entry wins, raised field by
         * field to the country entry when one exists; otherwise the country entry, or a correct
         * default when there is none. Example: country {3, 8, 60} and low {5, 6, 120} on a slow
         * link give {5000, 8000, 120000}.
         */
        @JvmStatic
        fun getConfigTimeouts(context: Context): Timeouts.Timeout {
            val settings = get(context)
            val countryCode = AnalyticsDeviceInfo.getGeoCountry(context)?.lowercase(Locale.US)
            // The cache counts only while the country matches the one it was built for; a change
            // of geo country recomputes.
            if (countryCode == settings.mGeoIp) {
                val configTimeouts = settings.mConfigTimeouts
                if (configTimeouts != null) {
                    Objects.toString(configTimeouts)
                    return configTimeouts
                }
            }
            val timeouts = settings.timeouts
            var low: Timeouts.Timeout? = null
            if (timeouts != null && !UtilsCommon.isEmpty(timeouts.config)) {
                val config = timeouts.config!!
                var zoneTimeout: Timeouts.Timeout? = null
                var defaultTimeout: Timeouts.Timeout? = null
                for (zone in config.keys) {
                    if (TextUtils.isEmpty(zone)) continue
                    // a key may list several zones separated by commas
                    val zones = if (zone.indexOf(',') >= 0) zone.split(",")
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray() else arrayOf(zone)
                    if (UtilsCommon.isEmpty(zones)) continue
                    for (str in zones) {
                        if (str == null) continue
                        val trimmed = str.trim()
                        if (TextUtils.isEmpty(trimmed)) continue
                        when (trimmed.lowercase(Locale.US)) {
                            "low" -> low = config[zone]
                            "default" -> defaultTimeout = config[zone]
                            // The trimmed key is never null, so a null country never selects a
                            // zone; a country entry that fails isCorrect is discarded.
                            countryCode -> {
                                zoneTimeout = config[zone]
                                if (zoneTimeout != null && !zoneTimeout.isCorrect()) {
                                    zoneTimeout = null
                                }
                            }
                        }
                    }
                }
                // On a good connection the low entry is dropped, and an incorrect low entry on a
                // slow one falls through to the default and country choice.
                if (UtilsCommon.isLowConnection(context, false) && low != null && low.isCorrect()) {
                    if (zoneTimeout != null) {
                        low = Timeouts.Timeout(
                            Math.max(zoneTimeout.head, low.head),
                            Math.max(zoneTimeout.get, low.get),
                            Math.max(zoneTimeout.download, low.download)
                        )
                    }
                } else if (zoneTimeout == null && defaultTimeout != null && defaultTimeout.isCorrect()) {
                    low = defaultTimeout
                } else {
                    // low can end up null here when the country entry is missing or incorrect and
                    // no correct default exists.
                    low = zoneTimeout
                }
            }
            val t: Timeouts.Timeout
            if (low == null) {
                // Built-in fallback, already in milliseconds; it is not cached, so every call
                // without usable config recomputes.
                t = Timeouts.Timeout(5000, 10000, 300000)
            } else {
                t = Timeouts.Timeout(
                    TimeUnit.SECONDS.toMillis(low.head.toLong()).toInt(),
                    TimeUnit.SECONDS.toMillis(low.get.toLong()).toInt(),
                    TimeUnit.SECONDS.toMillis(low.download.toLong()).toInt()
                )
                // Only values derived from the config are cached, keyed by the country used to
                // pick them.
                settings.mGeoIp = countryCode
                settings.mConfigTimeouts = t
            }
            t.toString()
            return t
        }

        /**
         * -1 when construct is absent, which isCorrectCompositionStepsCount treats as no limit.
         */
        @JvmStatic
        fun getConstructorMaxStepsCount(context: Context): Int {
            return get(context).construct?.maxStepsCount ?: -1
        }

        /**
         * A valid celebrity returns celebShare when configured. Otherwise customShare applies only
         * when one of the step ids, cut to Int, appears in its effects; without steps, effects or
         * a match the result is null.
         */
        @JvmStatic
        fun getCustomShare(
            context: Context,
            compositionSteps: ArrayList<CompositionStep>?,
            celebrity: ImageSearchAPI.Celebrity?
        ): CustomShare? {
            val settings = get(context)
            if (ImageSearchAPI.Celebrity.isValid(celebrity)) {
                val celebShare = settings.celebShare
                if (celebShare != null) {
                    return celebShare
                }
            }
            val customShare = settings.customShare
            if (!UtilsCommon.isEmpty(compositionSteps) && customShare != null && !UtilsCommon.isEmpty(customShare.effects)) {
                val compositionIds: MutableSet<Int> = HashSet(compositionSteps!!.size)
                for (stepModel in compositionSteps) {
                    compositionIds.add(stepModel.id.toInt())
                }
                for (id in customShare.effects!!) {
                    if (compositionIds.contains(id)) {
                        return customShare
                    }
                }
            }
            return null
        }

        /**
         * The first defaultTabV2 entry whose rules match wins; without one, the legacy defaultTab,
         * which is 0 when absent.
         */
        @JvmStatic
        fun getDefaultTab(context: Context): Int {
            get(context).defaultTabV2?.let { defaultTabV2List ->
                if (!UtilsCommon.isEmpty(defaultTabV2List)) {
                    for (defaultTabV2 in defaultTabV2List) {
                        if (defaultTabV2 != null
                            && com.norvenia.photolab.models.Rules.match(context, DefaultTabV2.getRules(defaultTabV2))
                        ) {
                            return defaultTabV2.id
                        }
                    }
                }
            }
            return get(context).defaultTab
        }

        /**
         * Returns the instance's own map, not a copy, holding what prepare registered.
         */
        @JvmStatic
        fun getDollCombos(context: Context): HashMap<Int, CompositionAPI.Doc> {
            return get(context).innerDollComboMap
        }

        /**
         * An empty key is looked up as "default"; null when the map is absent, the key has no
         * styles or its list is empty.
         */
        @JvmStatic
        fun getDollStyles(context: Context, key: String?): List<Doll.Style>? {
            val doll = get(context).doll
            if (!UtilsCommon.isEmpty(doll)) {
                val styles = doll!![if (TextUtils.isEmpty(key)) "default" else key]
                if (!UtilsCommon.isEmpty(styles)) {
                    return styles
                }
            }
            return null
        }

        @JvmStatic
        fun getDumpUserPhotosCount(context: Context): Int {
            return get(context).dumpUserPhotos?.count ?: 0
        }

        @JvmStatic
        fun getDumpUserPhotosCustomTexts(context: Context): DumpUserPhotos.CustomTexts? {
            return get(context).dumpUserPhotos?.customTexts?.getLocalized(context)
        }

        @JvmStatic
        fun getDumpUserPhotosExifCount(context: Context): Int {
            return get(context).dumpUserPhotos?.exifCount ?: 0
        }

        /**
         * 10 when the section is absent, otherwise pushLimit raised to at least 1, so 0 or -3
         * become 1.
         */
        @JvmStatic
        fun getDumpUserPhotosPushLimit(context: Context): Int {
            val dumpUserPhotos = get(context).dumpUserPhotos
            return if (dumpUserPhotos != null) Math.max(1, dumpUserPhotos.pushLimit) else 10
        }

        @JvmStatic
        fun getGoProBanner(context: Context): GoProBanner? {
            val settings = get(context)
            return if (BillingWrapper.loadProState(context)) settings.goprobannerPro else settings.goprobanner
        }

        /**
         * step must be non-negative, because a negative remainder would index out of range. The
         * variant is dummies[step % size], and the first dummy is the fallback unless the variant
         * already is the first. Example: three dummies and step 4 give variant dummies[1] with
         * fallback dummies[0]; step 3 gives dummies[0] with no fallback.
         */
        @JvmStatic
        fun getGoProDummy(context: Context, type: String, step: Int): GoProDummyPair {
            val goProDummies = get(context).goProDummy
            if (!UtilsCommon.isEmpty(goProDummies)) {
                val dummies = goProDummies!![type]
                if (!UtilsCommon.isEmpty(dummies)) {
                    val offset = step % dummies!!.size
                    return GoProDummyPair(dummies[offset], if (offset != 0) dummies[0] else null)
                }
            }
            return GoProDummyPair(null, null)
        }

        /**
         * Never loads; before settings are in memory, or without a hiRes section, the shared
         * default with 1620, 1620 and 90 is returned.
         */
        @JvmStatic
        fun getHiRes(): HiRes {
            val settings = sSettings
            if (settings != null) {
                val hiRes = settings.hiRes
                if (hiRes != null) {
                    return hiRes
                }
            }
            return hiResDefault
        }

        /**
         * Non-positive or absent limits become 30.
         */
        @JvmStatic
        fun getHistoryLimit(context: Context): Int {
            val history = get(context).history
            return if (history != null && history.limit > 0) {
                history.limit
            } else 30
        }

        @JvmStatic
        fun getIcuInterstitialId(context: Context): String? {
            val adsSettings = getAdsSettings(context)
            return adsSettings?.adMobIcuInterstitialId
        }

        @JvmStatic
        fun getIgnoreBackCount(context: Context): Int {
            val goProBanner = getGoProBanner(context)
            return goProBanner?.ignoreBackCount ?: 0
        }

        /**
         * An empty title gives the built-in string resource; otherwise the configured localized
         * title for that key, or the title itself when none is configured.
         */
        @JvmStatic
        fun getIwsTitle(context: Context, title: String?): String? {
            if (TextUtils.isEmpty(title)) {
                return context.getString(R.string.photo_chooser_web_iws_web)
            }
            val textMap = get(context).iws?.titles
            val localizedTitle = if (textMap != null) textMap[title] else null
            return if (localizedTitle != null) localizedTitle.getLocalized(context) else title
        }

        /**
         * Values outside 1..100, including an absent 0, become 75.
         */
        @JvmStatic
        fun getJpegQuality(context: Context): Int {
            val jpegQuality = get(context).jpegQuality
            return if (jpegQuality <= 0 || jpegQuality > 100) 75 else jpegQuality
        }

        @JvmStatic
        fun getLocalNotifications(context: Context, event: String?): Notifications.NotificationEvent? {
            val n = get(context).notifications
            return if (n != null && !UtilsCommon.isEmpty(n.localV2) && !TextUtils.isEmpty(event)) {
                n.localV2!![event]
            } else null
        }

        @JvmStatic
        fun getLoginProviders(context: Context): Login.Providers? {
            val login = get(context).login
            return login?.providers
        }

        @JvmStatic
        fun getMoreAppsLink(context: Context): String {
            val moreAppsLink = get(context).moreAppsLink
            return if (TextUtils.isEmpty(moreAppsLink)) MORE_APPS_DEFAULT else moreAppsLink!!
        }

        @JvmStatic
        fun getNetworkTracesDelaySec(context: Context): Int {
            return get(context).networkTraces?.delaySec ?: 0
        }

        /**
         * The urls are returned only when present and the section's rules match this context.
         */
        @JvmStatic
        fun getNetworkTracesUrls(context: Context): Array<String>? {
            val networkTraces = get(context).networkTraces
            if (networkTraces != null && !UtilsCommon.isEmpty(networkTraces.urls)
                && com.norvenia.photolab.models.Rules.match(context, networkTraces.rules)
            ) {
                return networkTraces.urls
            }
            return null
        }

        /**
         * Parses the configured aspect strings through Effect.getAspect and
         * TemplateModel.parseAspects; without them StubModel.DEFAULT_ASP is returned.
         */
        @JvmStatic
        fun getNeuroAsp(context: Context): Array<FloatArray> {
            val neuroPortrait = get(context).neuroPortrait
            if (neuroPortrait != null && !UtilsCommon.isEmpty(neuroPortrait.asp)) {
                return TemplateModel.parseAspects(Effect.getAspect(neuroPortrait.asp))
            }
            return StubModel.DEFAULT_ASP
        }

        /**
         * Only the first style is considered and it must have its effect linked by prepare; a
         * later style with an effect does not count.
         */
        @JvmStatic
        fun getNeuroFirstStyleEffect(context: Context): NeuroPortraitStyleModel? {
            val neuroPortrait = get(context).neuroPortrait
            if (neuroPortrait != null && !UtilsCommon.isEmpty(neuroPortrait.styles)
                && neuroPortrait.styles!![0].mEffect != null
            ) {
                return NeuroPortraitStyleModel(context, neuroPortrait.styles!![0])
            }
            return null
        }

        /**
         * Example: 0.4 is kept, while 0, 1.5 or a negative value become 1.
         */
        @JvmStatic
        fun getNeuroFreeRangeLimit(context: Context): Float {
            val neuroPortrait = get(context).neuroPortrait
            var limit = 1.0f
            if (neuroPortrait != null) {
                val freeRangeLimit = neuroPortrait.freeRangeLimit
                if (freeRangeLimit > 0.0f && freeRangeLimit <= 1.0f) {
                    limit = freeRangeLimit
                }
            }
            return limit
        }

        /**
         * A style for effectId with a customLayout key that maps to a non-empty array uses that
         * array; every other case falls back to the common layout list, which can be null.
         */
        @JvmStatic
        fun getNeuroLayouts(context: Context, effectId: Int): Array<NeuroLayout>? {
            val neuroPortrait = get(context).neuroPortrait ?: return null
            if (!UtilsCommon.isEmpty(neuroPortrait.customLayout)) {
                val style = getNeuroPortraitStyle(context, effectId)
                if (style != null && !TextUtils.isEmpty(style.customLayout)) {
                    val layouts = neuroPortrait.customLayout!![style.customLayout]
                    if (!UtilsCommon.isEmpty(layouts)) {
                        return layouts
                    }
                }
            }
            return neuroPortrait.layout
        }

        @JvmStatic
        fun getNeuroPortraitOriginalCropEffect(context: Context, effectId: Int): Effect? {
            val style = getNeuroPortraitStyle(context, effectId)
            return style?.mCropEffect
        }

        /**
         * Returns the first style whose effectId equals the argument; later duplicates are never
         * reached.
         */
        @JvmStatic
        fun getNeuroPortraitStyle(context: Context, effectId: Int): NeuroPortrait.Style? {
            val neuroPortrait = get(context).neuroPortrait
            if (neuroPortrait != null && !UtilsCommon.isEmpty(neuroPortrait.styles)) {
                for (style in neuroPortrait.styles!!) {
                    if (style != null && style.effectId == effectId) {
                        return style
                    }
                }
            }
            return null
        }

        /**
         * Builds a new list each call, skipping styles whose effect prepare could not link; empty
         * rather than null when nothing qualifies.
         */
        @JvmStatic
        fun getNeuroStyles(context: Context): List<TemplateModel> {
            val neuroPortrait = get(context).neuroPortrait
            if (neuroPortrait != null && !UtilsCommon.isEmpty(neuroPortrait.styles)) {
                val styles = neuroPortrait.styles!!
                val list = ArrayList<TemplateModel>(styles.size)
                for (style in styles) {
                    if (style != null && style.mEffect != null) {
                        list.add(NeuroPortraitStyleModel(context, style))
                    }
                }
                return list
            }
            return ArrayList()
        }

        /**
         * Matches by id and additionally requires action, title and body, so an incomplete entry
         * with the right id yields null.
         */
        @JvmStatic
        fun getNotification(context: Context, id: Int): Notifications.NotificationContent? {
            val notifications = get(context).notifications
            if (notifications != null && !UtilsCommon.isEmpty(notifications.content)) {
                for (content in notifications.content!!) {
                    if (content != null && content.id == id && content.action != null && content.title != null
                        && content.body != null
                    ) {
                        return content
                    }
                }
            }
            return null
        }

        /**
         * The section is hidden unless isValid holds, so callers never receive one lacking a
         * navigate target or a valid alert.
         */
        @JvmStatic
        fun getPackReady(context: Context): PackReady? {
            return get(context).packReady?.takeIf { it.isValid() }
        }

        @JvmStatic
        fun getPhotoChooserItem(context: Context, path: String?): PhotoChooserItem? {
            val config = get(context).photoChooser
            return config?.get(path)
        }

        @JvmStatic
        fun getPlacementsInstalledParams(context: Context, placement: String?): Map<String, String>? {
            val goProBanner = getGoProBanner(context)
            if (goProBanner != null && !UtilsCommon.isEmpty(goProBanner.params)) {
                val params = goProBanner.params!![placement]
                if (params != null) {
                    return params.installed
                }
            }
            return null
        }

        @JvmStatic
        fun getPlacementsPreloadOrder(context: Context): Array<String>? {
            return getGoProBanner(context)?.order
        }

        @JvmStatic
        fun getPostDownloadInterstitialId(context: Context): String? {
            val adsSettings = getAdsSettings(context)
            return adsSettings?.adMobPostdownloadInterstitialId
        }

        @JvmStatic
        fun getPostDownloadSmartInterstitialId(context: Context): String? {
            val adsSettings = getAdsSettings(context)
            return adsSettings?.adMobSmartInterstitialId
        }

        /**
         * NEURO_PORTRAIT builds one synthetic tab listing every style's effectId in order; EFFECTS
         * and GIF use the matching postprocessing tab arrays; the two constructor kinds use
         * construct's tabs. Each result passes through PostprocessingTab.filterPostprocessingTabs
         * with the limits and orientation. Any other kind, including null, and a missing section
         * give null.
         */
        @JvmStatic
        fun getPostprocessingTabs(
            context: Context, kind: Postprocessing.Kind?,
            linesLimit: Int, columnsLimit: Int,
            landscape: Boolean
        ): Array<PostprocessingTab>? {
            if (kind == Postprocessing.Kind.NEURO_PORTRAIT) {
                val neuroPortrait = get(context).neuroPortrait
                if (neuroPortrait != null && !UtilsCommon.isEmpty(neuroPortrait.styles)) {
                    val styles = neuroPortrait.styles!!
                    val neuroTab = PostprocessingTab()
                    neuroTab.content = IntArray(styles.size)
                    for (i in styles.indices) {
                        neuroTab.content[i] = styles[i].effectId
                    }
                    return PostprocessingTab.filterPostprocessingTabs(
                        arrayOf(neuroTab),
                        kind, linesLimit, columnsLimit,
                        landscape
                    )
                }
                return null
            }
            if (kind != Postprocessing.Kind.CONSTRUCTOR_ALL && kind != Postprocessing.Kind.CONSTRUCTOR_EFFECTS) {
                val postprocessing = get(context).postprocessing ?: return null
                return when (kind) {
                    Postprocessing.Kind.EFFECTS -> PostprocessingTab.filterPostprocessingTabs(
                        postprocessing.processingFiltersTabs,
                        kind, linesLimit, columnsLimit,
                        landscape
                    )
                    Postprocessing.Kind.GIF -> PostprocessingTab.filterPostprocessingTabs(
                        postprocessing.processingGifTabs,
                        kind, linesLimit, columnsLimit,
                        landscape
                    )
                    else -> null
                }
            }
            val construct = get(context).construct ?: return null
            return PostprocessingTab.filterPostprocessingTabs(
                construct.constructFiltersTabs,
                kind, linesLimit, columnsLimit,
                landscape
            )
        }

        /**
         * Compares the locale's country from the resources configuration with each action's region
         * list, ignoring case, and returns the first action key listing it in the map's iteration
         * order; with no match, defaultAction. Null when goPro or the item is absent.
         */
        @JvmStatic
        fun getProAction(context: Context, proActionFor: String?): String? {
            val goPro = get(context).goPro
            if (goPro != null) {
                val item = goPro[proActionFor]
                if (item != null) {
                    val country = context.resources.configuration.locale.country
                    val action = item.action
                    if (action != null) {
                        for ((key, regions) in action) {
                            if (UtilsCommon.isEmpty(regions)) {
                                continue
                            }
                            for (region in regions) {
                                if (country.equals(region, ignoreCase = true)) {
                                    return key
                                }
                            }
                        }
                    }
                    return item.defaultAction
                }
            }
            return null
        }

        @JvmStatic
        fun getProComboListMinReposts(context: Context): Int {
            return get(context).proComboListMinReposts
        }

        /**
         * Only configured sizes above 100 replace defValue, so 0 or 80 keep the caller's value.
         */
        @JvmStatic
        fun getProcessingResultSizeGif(context: Context, defValue: Int): Int {
            var size = defValue
            val processing = get(context).processing
            if (processing != null) {
                val gifSize = processing.resultSizeGif
                if (gifSize > 100) {
                    size = gifSize
                }
            }
            return size
        }

        /**
         * Seconds; zero or negative becomes 5 s, i.e. 5000 ms.
         */
        @JvmStatic
        fun getPurchaseApiTimeout(context: Context): Long {
            val timeout = get(context).purchaseApiTimeout.toLong()
            return TimeUnit.SECONDS.toMillis(if (timeout <= 0L) 5L else timeout)
        }

        @JvmStatic
        fun getRemoveUserPhotosCustomTexts(context: Context): DumpUserPhotos.RemoveCustomTexts? {
            return get(context).dumpUserPhotos?.removeCustomTexts?.getLocalized(context)
        }

        @JvmStatic
        fun getResubscribeTexts(context: Context): ResubscribeTexts? {
            return get(context).resubscribeTexts?.getLocalized(context)
        }

        @JvmStatic
        fun getSdKeyboardApiUrl(context: Context, defaultUrl: String?): String? {
            val sdKeyboard = get(context).sdKeyboard
            return if (sdKeyboard != null && !TextUtils.isEmpty(sdKeyboard.apiUrl)) sdKeyboard.apiUrl else defaultUrl
        }

        /**
         * Builds a list parallel to sdvideo.effects with one lookup per id in
         * innerSdVideoComboMap; after prepare, effects holds only ids that registered, so the
         * entries are then non-null.
         */
        @JvmStatic
        fun getSdVideoCombos(context: Context): List<CompositionAPI.Doc?>? {
            val settings = get(context)
            val sdvideo = settings.sdvideo
            if (sdvideo != null && !UtilsCommon.isEmpty(sdvideo.effects)) {
                val list = ArrayList<CompositionAPI.Doc?>(sdvideo.effects!!.size)
                for (effectId in sdvideo.effects!!) {
                    list.add(settings.innerSdVideoComboMap[effectId])
                }
                return list
            }
            return null
        }

        @JvmStatic
        fun getSdVideoEffects(context: Context): List<Int>? {
            val sdvideo = get(context).sdvideo
            return if (sdvideo != null && !UtilsCommon.isEmpty(sdvideo.effects)) sdvideo.effects else null
        }

        @JvmStatic
        fun getSearchKeywords(context: Context): Map<String, String>? {
            val filter = get(context).searchFilter
            return filter?.keywords
        }

        @JvmStatic
        fun getSearchSuggestions(context: Context): Array<SearchSuggestions>? {
            val filter = get(context).searchFilter
            return filter?.suggestions
        }

        /**
         * Falls back to a fixed built-in tag when the config has none.
         */
        @JvmStatic
        fun getShareIgTag(context: Context): String {
            val shareIgTag = get(context).shareIgTag
            return if (TextUtils.isEmpty(shareIgTag)) "#dollme" else shareIgTag!!
        }

        @JvmStatic
        fun getShareIgnorePackages(context: Context): Array<String>? {
            return get(context).sharing?.disable
        }

        /**
         * Reads the image order when allowStubId is true and the animated order otherwise,
         * returning null when that list is empty. The first entry listing the geo country returns
         * its apps at once; entries listing the wildcard are remembered, the last one winning, as
         * the answer when no country matches.
         */
        @JvmStatic
        fun getSharePriorityPackages(context: Context, allowStubId: Boolean): Array<String>? {
            val sharing = get(context).sharing
            var defaultPriority: Array<String>? = null
            if (sharing != null) {
                val orderSection = sharing.order
                if (orderSection != null) {
                    val priority = if (allowStubId) orderSection.image else orderSection.animated
                    if (UtilsCommon.isEmpty(priority)) return null
                    val countryCode = AnalyticsDeviceInfo.getGeoCountry(context)
                    for (order in priority!!) {
                        if (order == null || UtilsCommon.isEmpty(order.countries)) continue
                        if (UtilsCommon.inArray(countryCode, order.countries) && !UtilsCommon.isEmpty(order.apps)) {
                            return order.apps
                        }
                        if (UtilsCommon.inArray(ANY_LOCALE, order.countries) && !UtilsCommon.isEmpty(order.apps)) {
                            defaultPriority = order.apps
                        }
                    }
                }
            }
            return defaultPriority
        }

        /**
         * Returns showOriginalSeconds at most once per process and at most showOriginalTimes times
         * overall, counting each return in preferences. Every call sets the process flag, so a
         * first call that finds nothing to show also silences later ones. Example: times 2 and
         * seconds 3 give 3 on the first two launches and 0 afterwards.
         */
        @JvmStatic
        fun getSimilarShowOriginalsSeconds(context: Context): Int {
            if (!sSimilarOriginalsShowed) {
                val similar = get(context).similar
                if (similar != null && similar.showOriginalSeconds > 0 && similar.showOriginalTimes > 0) {
                    val prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                    if (prefs != null) {
                        val showCount = similar.showOriginalTimes
                        val counter = prefs.getInt(SIMILAR_SHOW_ORIGINAL_COUNTER, 0)
                        if (showCount > counter) {
                            sSimilarOriginalsShowed = true
                            prefs.edit().putInt(SIMILAR_SHOW_ORIGINAL_COUNTER, counter + 1).apply()
                            return similar.showOriginalSeconds
                        }
                    }
                }
            }
            sSimilarOriginalsShowed = true
            return 0
        }

        @JvmStatic
        fun getSmartBannerId(context: Context, place: String?): String? {
            if (place == null) {
                return null
            }
            val adsSettings = getAdsSettings(context)
            return adsSettings?.smartBanner?.get(place)?.adsId
        }

        /**
         * Needs ids, feed, special combos and overlays all present. Each id with a valid combo is
         * paired with those of its overlays that exist and pass isValid, kept in the combo's
         * order; a combo with no usable overlays stays in with an empty list. Null instead of an
         * empty result.
         */
        @JvmStatic
        fun getSpecialCombos(context: Context, ids: Array<String>?): List<Feeds.SpecialComboIterator>? {
            val feed = get(context).feed
            if (UtilsCommon.isEmpty(ids) || feed == null) {
                return null
            }
            val specialCombos = feed.specialCombos
            val overlays = feed.overlaysV2
            if (specialCombos == null || UtilsCommon.isEmpty(specialCombos)
                || overlays == null || UtilsCommon.isEmpty(overlays)
            ) {
                return null
            }
            val specialCombosV2 = ArrayList<Feeds.SpecialComboIterator>(ids!!.size)
            for (comboId in ids) {
                val combo = specialCombos[comboId]
                if (combo == null || !combo.isValid()) continue
                val rawOverlays = combo.overlaysV2
                val overlaysV2 = ArrayList<Overlay>(rawOverlays?.size ?: 0)
                if (!UtilsCommon.isEmpty(rawOverlays)) {
                    for (overlayId in rawOverlays!!) {
                        if (overlayId == null) continue
                        val overlay = overlays[overlayId]
                        if (overlay != null && overlay.isValid(context)) {
                            overlaysV2.add(overlay)
                        }
                    }
                }
                specialCombosV2.add(Feeds.SpecialComboIterator(combo, overlaysV2))
            }
            return if (UtilsCommon.isEmpty(specialCombosV2)) null else specialCombosV2
        }

        @JvmStatic
        fun getStickers(context: Context): WAConfig? {
            return get(context).stickers?.waStickers
        }

        @JvmStatic
        fun getTooncoinProcessingUrl(context: Context): String? {
            return get(context).tooncoin?.processingUrl
        }

        @JvmStatic
        fun getTooncoinResultTimeout(context: Context): Int {
            return get(context).tooncoin?.webResultTimeout ?: 7
        }

        /**
         * Reads the preference on every call, so clearing it returns to the configured url at
         * once.
         */
        @JvmStatic
        fun getTooncoinResultUrl(context: Context): String? {
            // a url set in the easter egg dialog overrides the config one
            val overrideResultUrl = EasterEggDialogFragment.webTabUrlPref.get(context)
            if (!TextUtils.isEmpty(overrideResultUrl)) {
                return overrideResultUrl
            }
            return get(context).tooncoin?.resultUrl
        }

        /**
         * Starts from the default watermark. Among custom watermarks with effect ids, a valid
         * watermark and matching rules, the first sharing an id with the steps is chosen, but a
         * second match makes the method return the default instead. Example: steps {12, 40} with A
         * listing 12 and B listing 99 use A; if B listed 40, the default is returned.
         */
        @JvmStatic
        fun getWatermark(context: Context, stepModels: List<CompositionStep>?): Watermark? {
            val settings = get(context)
            var selectedWatermark: Watermark? = settings.watermark
            if (!UtilsCommon.isEmpty(settings.customWatermark) && !UtilsCommon.isEmpty(stepModels)) {
                val compositionIds: MutableSet<Int> = HashSet(stepModels!!.size)
                for (stepModel in stepModels) {
                    compositionIds.add(stepModel.id.toInt())
                }
                var customWatermark: CustomWatermark? = null
                for (w in settings.customWatermark!!) {
                    if (w == null || UtilsCommon.isEmpty(w.effectsV2)) continue
                    val watermark = w.watermark
                    if (watermark != null && watermark.isValid
                        && com.norvenia.photolab.models.Rules.match(context, w.rules)
                    ) {
                        for (effectId in w.effectsV2!!) {
                            if (compositionIds.contains(effectId)) {
                                if (customWatermark != null) {
                                    return selectedWatermark
                                }
                                customWatermark = w
                                break
                            }
                        }
                    }
                }
                if (customWatermark != null) {
                    selectedWatermark = customWatermark.watermark
                }
            }
            return selectedWatermark
        }

        @JvmStatic
        fun getWebAdSettings(context: Context, place: String?): Ads.AdSettings? {
            val ads = getAdsSettings(context)
            return if (ads != null && !UtilsCommon.isEmpty(ads.web)) ads.web!![place] else null
        }

        /**
         * Null on listed devices, for an empty id, or for a missing or invalid combo. Before
         * returning, it fills the combo's overlay models from feed.overlaysV2, changing the shared
         * config object in place on each call.
         */
        @JvmStatic
        fun getWebCombo(context: Context, id: String?): WebCombo? {
            if (Utils.isDeviceListed(context)) {
                return null
            }
            val feed = get(context).feed
            if (!TextUtils.isEmpty(id) && feed != null) {
                val webCombos = feed.webCombos
                if (webCombos != null && !UtilsCommon.isEmpty(webCombos)) {
                    val combo = webCombos[id]
                    if (combo != null && combo.isValid()) {
                        combo.fillOverlayModels(context, feed.overlaysV2)
                        return combo
                    }
                }
            }
            return null
        }

        /**
         * Only an entry with provider "admob" and type "interstitial" is returned.
         */
        @JvmStatic
        fun getWebInterstitialAdSettings(context: Context, interstitialPlace: String?): Ads.AdSettings? {
            val adSettings = getWebAdSettings(context, interstitialPlace)
            return if (adSettings == null || "admob" != adSettings.provider || "interstitial" != adSettings.type) null else adSettings
        }

        /**
         * The configured url is passed through Banner.testProdDevLink before being returned.
         */
        @JvmStatic
        fun getWebProBannerBaseUrl(context: Context): String? {
            val goProBanner = getGoProBanner(context)
            if (goProBanner != null && !TextUtils.isEmpty(goProBanner.url)) {
                return Banner.testProdDevLink(context, goProBanner.url)
            }
            return null
        }

        @JvmStatic
        fun getWebProBannerRequestTimeout(context: Context): Int {
            return getGoProBanner(context)?.timeout ?: -1
        }

        /**
         * Uses the web ad entry keyed "processing" and accepts it only when its type is "native".
         */
        @JvmStatic
        fun getWebProcessingNativeRectAdSettings(context: Context): Ads.AdSettings? {
            val adSettings = getWebAdSettings(context, "processing")
            return if (adSettings != null && "native" == adSettings.type) adSettings else null
        }

        @JvmStatic
        fun getWebSpinnerAdUrl(context: Context): String? {
            return getAdsSettings(context)?.spinner?.url
        }

        /**
         * Minutes to milliseconds: zero, negative or no section use 20 minutes (1 200 000 ms), and
         * 5 gives 300 000.
         */
        @JvmStatic
        fun getWebTabExpirationTime(context: Context): Long {
            val web = get(context).web
            val expiration = if (web == null || web.expiration <= 0) Web.DEFAULT_EXPIRATION_MIN else web.expiration
            return TimeUnit.MINUTES.toMillis(expiration.toLong())
        }

        @JvmStatic
        fun getWebviewAdReserveGoToResultMillis(context: Context): Long {
            val ads = getAdsSettings(context)
            return if (ads == null) -1L else ads.webviewAdReserveGoToResultSec * 1000L
        }

        @JvmStatic
        fun hasFxSearchFilter(context: Context): Boolean {
            return get(context).searchFilter != null
        }

        /**
         * Reads, increments and stores with apply, returning the new count, so the first call ever
         * returns 1.
         */
        @JvmStatic
        fun increaseDownloadCounter(context: Context): Int {
            val preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            val count = preferences.getInt(POST_DOWNLOAD_COUNTER, 0) + 1
            preferences.edit().putInt(POST_DOWNLOAD_COUNTER, count).apply()
            return count
        }

        @JvmStatic
        fun isAdmobCellShowLabel(context: Context): Boolean {
            val ads = getAdsSettings(context)
            return ads?.admobCellShowLabel == 1
        }

        /**
         * Needs exactly 1, while isAllowComments below accepts any non-zero value.
         */
        @JvmStatic
        fun isAllowAddText(context: Context): Boolean {
            return get(context).allowAddText == 1
        }

        @JvmStatic
        fun isAllowComments(context: Context): Boolean {
            return get(context).allowComments != 0
        }

        /**
         * Video results additionally need allowCompositionCreateMp4 at 1; every other kind,
         * including null, needs only the base flag.
         */
        @JvmStatic
        fun isAllowCompositionCreate(context: Context, kind: ProcessingResultEvent.Kind?): Boolean {
            return 1 == get(context).allowCompositionCreate
                    && (kind != ProcessingResultEvent.Kind.VIDEO || 1 == get(context).allowCompositionCreateMp4)
        }

        @JvmStatic
        fun isAllowProfile(context: Context): Boolean {
            return isAllowProfile(get(context))
        }

        @JvmStatic
        fun isAppOpenAdEnabled(context: Context): Boolean {
            return getAdsSettings(context)?.appOpenAd?.enable == 1
        }

        @JvmStatic
        fun isBlockedVersionCode(context: Context): Boolean {
            val appUpdate = get(context).appUpdate
            return appUpdate != null && appUpdate.isBlockedVersionCode
        }

        /**
         * Only models taking at most one photo qualify; a CompositionModel also needs at most one
         * photo per step and must not be a pro model in the free version. Neuro portrait models
         * defer to isNeuroPortraitCamera with false, i.e. the styleRetry setting. Other models
         * flagged neuroPortrait need the NEURO_PORTRAIT chooser item set to show "camera" and a
         * camera on the device.
         */
        @JvmStatic
        fun isCameraPhotoChooser(context: Context, model: TemplateModel?): Boolean {
            var result = false
            if (model != null && model.maxPhotos <= 1 && (model !is CompositionModel
                        || (!model.isPro || !Utils.isFreeVersion(context)) && model.getMaxStepPhotos() <= 1)
            ) {
                if (NeuroPortraitHelper.isNeuroPortrait(model)) {
                    return isNeuroPortraitCamera(context, false)
                }
                val photoChooser = get(context).photoChooser
                if (model.flags.neuroPortrait && !UtilsCommon.isEmpty(photoChooser)) {
                    val item = photoChooser!![PhotoChooserType.NEURO_PORTRAIT]
                    if (item != null && "camera" == item.show && Utils.hasCamera(context)) {
                        result = true
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun isCheckUpdateRequired(context: Context): Boolean {
            val appUpdate = get(context).appUpdate
            return appUpdate != null && appUpdate.isCheckUpdateRequired
        }

        /**
         * Requires the profile to be allowed, composition creation allowed for the event's kind,
         * and at least one processed step.
         */
        @JvmStatic
        fun isCompositionEnabled(context: Context, event: ProcessingResultEvent): Boolean {
            return Utils.isProfileAllowed(context) && isAllowCompositionCreate(
                context,
                event.kind
            ) && !UtilsCommon.isEmpty(event.steps)
        }

        /**
         * At most 8 postprocess photos are accepted.
         */
        @JvmStatic
        fun isCorrectCompositionPostprocessPhotosCount(event: ProcessingResultEvent): Boolean {
            return event.postprocessPhotosCount() <= 8
        }

        /**
         * The largest maxPhotos over all steps must be at most 3; an event without steps passes.
         */
        @JvmStatic
        fun isCorrectCompositionStepPhotosCount(event: ProcessingResultEvent): Boolean {
            var m = 0
            for (step in event.steps) {
                m = Math.max(m, step.maxPhotos)
            }
            return m <= 3
        }

        /**
         * A non-positive limit, including the -1 returned without a construct section, means any
         * number of steps.
         */
        @JvmStatic
        fun isCorrectCompositionStepsCount(
            context: Context,
            event: ProcessingResultEvent
        ): Boolean {
            val maxStepsCount: Int = getConstructorMaxStepsCount(context)
            return maxStepsCount <= 0 || event.steps.size <= maxStepsCount
        }

        @JvmStatic
        fun isEmolfiTutorialNew(context: Context): Boolean {
            return get(context).tutorialType != 1
        }

        @JvmStatic
        fun isForcingDefaultTab(context: Context, appName: String?): Boolean {
            if (!TextUtils.isEmpty(appName)) {
                val forcingDefaultTab = get(context).iws?.forcingDefaultTab
                if (!UtilsCommon.isEmpty(forcingDefaultTab) && forcingDefaultTab!!.contains(appName)) {
                    return true
                }
            }
            return false
        }

        /**
         * True when any listed region is the wildcard or equals the locale's country, ignoring
         * case.
         */
        @JvmStatic
        fun isGoProInAppEnable(context: Context): Boolean {
            val regions = get(context).goProInAppEnable
            if (!UtilsCommon.isEmpty(regions)) {
                val country = context.resources.configuration.locale.country
                for (i in regions!!) {
                    if (ANY_LOCALE.equals(
                            i,
                            ignoreCase = true
                        ) || country.equals(i, ignoreCase = true)
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun isHideWatermark(context: Context): Boolean {
            return 1 == get(context).hideWatermark
        }

        @JvmStatic
        fun isIgnoreBackWebBanner(context: Context, bannerType: String?): Boolean {
            val goProBanner = getGoProBanner(context)
            return goProBanner != null && !UtilsCommon.isEmpty(goProBanner.ignoreBack) && goProBanner.ignoreBack!!.contains(
                bannerType
            )
        }

        /**
         * Returns true for the first postprocessingDrawInfo calls across launches, counting in
         * preferences. commit writes synchronously, hence the lint suppression, so the count is
         * stored before the method returns. Example: a value of 2 gives true, true, then false
         * from then on.
         */
        @SuppressLint("ApplySharedPref")
        @JvmStatic
        fun isNeedDrawInfo(context: Context): Boolean {
            val postprocessingDrawInfo = get(context).postprocessingDrawInfo
            if (postprocessingDrawInfo <= 0) {
                return false
            }
            val preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            val counter = preferences.getInt(DRAW_INFO_COUNTER, 0)
            if (counter < postprocessingDrawInfo) {
                preferences.edit().putInt(DRAW_INFO_COUNTER, counter + 1).commit()
                return true
            }
            return false
        }

        @JvmStatic
        fun isNetworkTracesWithFirebasePerf(context: Context): Boolean {
            return 1 == get(context).networkTraces?.fbPerf
        }

        @JvmStatic
        fun isNeuroPortraitCamera(context: Context, photoChooser: Boolean): Boolean {
            val neuroPortrait = get(context).neuroPortrait
            return neuroPortrait != null
                    && "camera" == (if (photoChooser) neuroPortrait.photoChooser else neuroPortrait.styleRetry)
                    && Utils.hasCamera(context)
        }

        @JvmStatic
        fun isNeuroPortraitEditMaskEnable(context: Context): Boolean {
            return get(context).neuroPortrait?.editMaskEnable == 1
        }

        /**
         * Needs in-app pro enabled for the region and "on_launch" in the pro banner's order list.
         */
        @JvmStatic
        fun isOnLaunchActive(context: Context): Boolean {
            if (isGoProInAppEnable(context)) {
                val goProBanner = getGoProBanner(context)
                if (goProBanner != null && UtilsCommon.arrayContains(goProBanner.order, "on_launch")) {
                    return true
                }
            }
            return false
        }

        /**
         * Checks in order: the easter-egg switch, once per process; then on a new session a
         * fitting new or returning user who passes the device id filter, and a campaign differing
         * from the stored one; finally, in any session, REPEAT once repeatAfterMin minutes passed
         * since the stored closing time and no show was marked in this session.
         */
        @JvmStatic
        fun isOnLaunchWebProBanner(context: Context, isNewSession: Boolean): ShowOnLaunchReason {
            if (!isGoProInAppEnable(context)) {
                return ShowOnLaunchReason.NO
            }
            val goproOnLaunchBanner = get(context).goproOnLaunchBanner
            val u = goproOnLaunchBanner?.users
            if (u != null) {
                val prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                if (EasterEggDialogFragment.alwaysShowOnLaunchController.get(context) && !sOnLaunchAlwaysShown) {
                    sOnLaunchAlwaysShown = true
                    return ShowOnLaunchReason.EASTER_EGG
                }
                if (isNewSession) {
                    // Session index 1 marks a new user, who fits only while the banner was never
                    // marked shown.
                    val fitsUser = if (1 == AnalyticsEvent.getSessionIndex(context)) {
                        !prefs.getBoolean(ON_LAUNCH_BANNER_NEW_SHOWED, false) && u.newUser == 1
                    } else {
                        u.returning == 1
                    }
                    if (fitsUser) {
                        val androidIdFilter = u.newAndroidIdFilter
                        var filteredFlag = true
                        if (!TextUtils.isEmpty(androidIdFilter)) {
                            val deviceId = Utils.getDeviceIdHash(context, true)
                            if (!TextUtils.isEmpty(deviceId)) {
                                // Only the first character of the lowercased hash is tested
                                // against the allowed characters.
                                val firstChar = deviceId.substring(0, 1).lowercase(Locale.US)
                                filteredFlag = androidIdFilter!!.contains(firstChar)
                            }
                        }
                        if (filteredFlag) {
                            return ShowOnLaunchReason.FIRST_LAUNCH
                        }
                    }
                    val oldCampaign = prefs.getString(ON_LAUNCH_CAMPAIGN, null)
                    // An empty configured campaign counts as changed only when a campaign was
                    // stored before; otherwise any difference, including none stored yet, counts.
                    val campaignChanged =
                        if (TextUtils.isEmpty(u.campaign)) !TextUtils.isEmpty(oldCampaign) else u.campaign != oldCampaign
                    if (campaignChanged) {
                        return ShowOnLaunchReason.CAMPAIGN
                    }
                }
                if (u.repeatAfterMin > 0 && !sOnLaunchRepeatShown) {
                    // Without a stored closing time the difference is measured from 0, so the
                    // first check passes for any positive repeatAfterMin.
                    val diffMin = TimeUnit.MILLISECONDS.toMinutes(
                        System.currentTimeMillis() - prefs.getLong(ON_LAUNCH_CLOSING_TIME, 0L)
                    )
                    if (diffMin >= u.repeatAfterMin) {
                        return ShowOnLaunchReason.REPEAT
                    }
                }
                return ShowOnLaunchReason.NO
            }
            return ShowOnLaunchReason.NO
        }

        @JvmStatic
        fun isPhotoChooserShowCelebCaption(context: Context): Boolean {
            return get(context).photoChooserShowCelebCaption == 1
        }

        @JvmStatic
        fun isPostdownloadInterstitialIdExist(context: Context) =
            !TextUtils.isEmpty(getPostDownloadSmartInterstitialId(context))
                    || !TextUtils.isEmpty(getPostDownloadInterstitialId(context))

        @JvmStatic
        fun isPostprocessingFacedetectOriginalPhoto(context: Context): Boolean {
            return 1 == get(context).postprocessingFacedetectOriginalPhoto
        }

        @JvmStatic
        fun isProComboRepostFeed(context: Context): Boolean {
            return get(context).proComboListType == 1
        }

        @JvmStatic
        fun isProTutorialBannerShowed(context: Context): Boolean {
            return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean(PRO_TUTORIAL_SHOWED, false)
        }

        @JvmStatic
        fun isProfileThemeSupported(context: Context): Boolean {
            return 1 == get(context).profileThemeSupport
        }

        @JvmStatic
        fun isShowCategoriesInSideNavigation(context: Context): Boolean {
            return get(context).showCategoriesInSideNavigation == 1
        }

        /**
         * Needs the flag non-zero and at least one constructor filter tab left after prepare's
         * correction.
         */
        @JvmStatic
        fun isShowConstructorNewUiProfile(context: Context): Boolean {
            val construct = get(context).construct
            return construct != null && construct.showNewUiProfile != 0
                    && !UtilsCommon.isEmpty(construct.constructFiltersTabs)
        }

        /**
         * Needs composition enabled, no step that disables the constructor, a model that is not a
         * neuro portrait and the new constructor UI enabled.
         */
        @JvmStatic
        fun isShowConstructorOnResult(
            context: Context,
            model: TemplateModel?,
            event: ProcessingResultEvent
        ): Boolean {
            return isCompositionEnabled(context, event) && event.steps.all { !it.flags.disableConstructor }
                    && !NeuroPortraitHelper.isNeuroPortrait(model) && isShowConstructorNewUiProfile(context)
        }

        @JvmStatic
        fun isShowCreateCompositionOnShare(
            context: Context,
            model: TemplateModel?,
            event: ProcessingResultEvent
        ): Boolean {
            return isCompositionEnabled(context, event) &&
                    !NeuroPortraitHelper.isNeuroPortrait(model) &&
                    !DollActivity.isDollTemplate(model)
        }

        /**
         * Always false when UtilsCommon.isRestricted; otherwise needs a positive count, no
         * new-user limit or the first session, and localized custom texts.
         */
        @JvmStatic
        fun isShowDumpUserPhotos(context: Context): Boolean {
            if (UtilsCommon.isRestricted()) {
                return false
            }
            val dumpUserPhotos = get(context).dumpUserPhotos
            return dumpUserPhotos != null && dumpUserPhotos.count > 0
                    && (dumpUserPhotos.newUser != 1 || 1 == AnalyticsEvent.getSessionIndex(context))
                    && getDumpUserPhotosCustomTexts(context) != null
        }

        /**
         * Shown unless the hide flag is exactly 1, so a missing banner or buttonsHide section
         * shows the button; the toolbar check below works the same way.
         */
        @JvmStatic
        fun isShowGoProButtonSide(context: Context): Boolean {
            val goProBanner = getGoProBanner(context)
            return goProBanner?.buttonsHide?.side != 1
        }

        @JvmStatic
        fun isShowGoProButtonToolbar(context: Context): Boolean {
            val goProBanner = getGoProBanner(context)
            return goProBanner?.buttonsHide?.toolbar != 1
        }

        @JvmStatic
        fun isShowGoogleRateUsDialog(context: Context): Boolean {
            return get(context).nativeRateUsAlert == 1
        }

        @JvmStatic
        fun isShowHistoryInProfile(context: Context): Boolean {
            val history = get(context).history
            return history != null && 1 == history.showInProfile
        }

        @JvmStatic
        fun isShowIgShareDialog(context: Context): Boolean {
            return get(context).hideIgShareDialog != 1
        }

        @JvmStatic
        fun isShowNationsWarning(context: Context): Boolean {
            return get(context).un?.enable == 1
        }

        @JvmStatic
        fun isShowNewProfile(context: Context): Boolean {
            return get(context).showNewProfile == 1
        }

        /**
         * Fires on every postDownloadRate-th completed load, e.g. rate 3 at counts 3, 6, 9 and
         * also 0, for free users with the web pro banner when no regular postdownload interstitial
         * id is configured; only that id is consulted, not the smart one.
         */
        @JvmStatic
        fun isShowPostdownloadGoProBanner(context: Context, loadComplCount: Int): Boolean {
            val postDownloadRate = get(context).postdownloadGoprobannerRate
            return (postDownloadRate > 0) &&
                    Utils.isFreeVersion(context) &&
                    isWebProBanner(context) &&
                    TextUtils.isEmpty(getPostDownloadInterstitialId(context)) &&
                    (0 == loadComplCount % postDownloadRate)
        }

        /**
         * Same cadence as the banner check, but needs either the smart or the regular postdownload
         * interstitial id.
         */
        @JvmStatic
        fun isShowPostdownloadInterstitial(context: Context, loadComplCount: Int): Boolean {
            val postDownloadRate = get(context).postdownloadGoprobannerRate
            return (postDownloadRate > 0) &&
                    Utils.isFreeVersion(context) &&
                    isPostdownloadInterstitialIdExist(context) &&
                    (0 == loadComplCount % postDownloadRate)
        }

        @JvmStatic
        fun isShowRateUsAlert(context: Context): Boolean {
            return get(context).rateUsAlert == 1
        }

        /**
         * Shown unless forceHideRemove is 1; a missing section shows it.
         */
        @JvmStatic
        fun isShowRemoveUserPhotos(context: Context): Boolean {
            val dumpUserPhotos = get(context).dumpUserPhotos
            return dumpUserPhotos == null || dumpUserPhotos.forceHideRemove != 1
        }

        /**
         * Needs the configured type to equal type, resubscribe texts present and a cancelled
         * trial.
         */
        @JvmStatic
        fun isShowResubscribe(context: Context, type: Int): Boolean {
            val resubscribe = get(context)
            return resubscribe.resubscribeType == type &&
                    resubscribe.resubscribeTexts != null &&
                    SubscriptionState.isCancelledTrial(context)
        }

        /**
         * Fires every counter-th completed load, e.g. counter 4 at counts 4 and 8, when the
         * postdownload resubscribe type applies; a non-positive counter turns it off.
         */
        @JvmStatic
        fun isShowResubscribePostdownload(context: Context, loadComplCount: Int): Boolean {
            val counter = get(context).resubscribePostdownloadCounter
            return counter > 0 && isShowResubscribe(context, ResubscribeType.POSTDOWNLOAD) &&
                    0 == loadComplCount % counter
        }

        @JvmStatic
        fun isShowSendLogsToSupportDialog(context: Context): Boolean {
            return get(context).emailToSupport?.showSendLogsDialog == 1
        }

        @JvmStatic
        fun isShowTagsOnComboPage(context: Context): Boolean {
            return get(context).showTagsOnComboPage != 0
        }

        @JvmStatic
        fun isShowTagsOnShare(context: Context): Boolean {
            return Utils.isProfileAllowed(context) && get(context).showTagsOnShare != 0
        }

        /**
         * Composition models match when any of their template steps' ids is listed and are never
         * checked by their own id; other models match on their own id.
         */
        @JvmStatic
        fun isSoundForceOn(context: Context, model: TemplateModel?): Boolean {
            val sound = get(context).sound
            if (model != null && sound != null && !UtilsCommon.isEmpty(sound.effectsForceOn)) {
                val effectsForceOn = sound.effectsForceOn!!
                if (model is CompositionModel) {
                    for (step in model.templateModels) {
                        if (effectsForceOn.contains(step.id)) {
                            return true
                        }
                    }
                    return false
                }
                return effectsForceOn.contains(model.id)
            }
            return false
        }

        @JvmStatic
        fun isStickersShowInSidebar(context: Context): Boolean {
            val stickers = get(context).stickers
            return false
        }

        @JvmStatic
        fun isStopLoadingPromo(context: Context): Boolean {
            return get(context).stopLoadingPromo == 1
        }

        @JvmStatic
        fun isUnlockScreenshot(context: Context): Boolean {
            return get(context).unlockScreenshot == 1
        }

        /**
         * Needs the first style's effect linked and either a common or a custom layout list.
         */
        @JvmStatic
        fun isValidNeuroPortrait(context: Context): Boolean {
            val neuroPortrait = get(context).neuroPortrait
            return neuroPortrait != null && getNeuroFirstStyleEffect(context) != null &&
                (!UtilsCommon.isEmpty(neuroPortrait.layout) || !UtilsCommon.isEmpty(neuroPortrait.customLayout))
        }

        /**
         * Needs goprobannerType 1 and in-app pro enabled for the region.
         */
        @JvmStatic
        fun isWebProBanner(context: Context): Boolean {
            return 1 == get(context).goprobannerType && isGoProInAppEnable(context)
        }

        /**
         * A positive colorCorrection id is wrapped in a StubModel using the number as both id and
         * name string; zero or negative gives null.
         */
        @JvmStatic
        fun kbdGetColorCorrectionTemplate(context: Context): TemplateModel? {
            val colorCorrection = get(context).colorCorrection
            return if (colorCorrection > 0) StubModel(colorCorrection.toLong(), colorCorrection.toString()) else null
        }

        @JvmStatic
        fun kbdGetRecommended(context: Context): KbdRecommended? {
            return get(context).recommended
        }

        @JvmStatic
        fun kbdHasColorCorrectionTemplate(context: Context): Boolean {
            return get(context).colorCorrection > 0
        }

        @JvmStatic
        fun loadBadge(context: Context, target: ImageView, tag: BadgeKind) {
            Badge.load(context, get(context).badges?.get(tag.typeStr), target, tag.resId)
        }

        /**
         * Uses the iws badge keyed by appName when both are present; otherwise Badge.load shows
         * the multi placeholder.
         */
        @JvmStatic
        fun loadIwsMultiPlaceholder(context: Context, target: ImageView, appName: String?) {
            val iws = get(context).iws
            val iwsBadgeMap = iws?.badges
            val badge = if (!TextUtils.isEmpty(appName) && iwsBadgeMap != null) iwsBadgeMap[appName] else null
            Badge.load(context, badge, target, R.drawable.photo_chooser_multi_placeholder)
        }

        @JvmStatic
        fun needHandleBackOnRootScreen(context: Context): Boolean {
            return 1 == get(context).handleBackOnRootScreen
        }

        @JvmStatic
        fun photoChooserWebEnable(context: Context): Boolean {
            return 1 == get(context).photoChooserWebEnable
        }

        /**
         * Only triggers get through KtUtils.launch, discarding the result, so the later get calls
         * find the instance already loaded.
         */
        @JvmStatic
        fun preloadAsync(context: Context) {
            KtUtils.launch(Runnable { get(context) })
        }

        /**
         * Queues Glide download-only requests without waiting. Urls from the common layout list
         * are gathered first, and custom layout urls are added when not already present. Nothing
         * is queued when the common list is empty, even if custom layouts exist.
         */
        @JvmStatic
        fun preloadNeuroOverlays(context: Context) {
            val neuroPortrait = get(context).neuroPortrait
            if (neuroPortrait != null && !UtilsCommon.isEmpty(neuroPortrait.layout)) {
                val urls = ArrayList<String?>(neuroPortrait.layout!!.size)
                for (layout in neuroPortrait.layout!!) {
                    if (layout != null && !TextUtils.isEmpty(layout.overlayUrl)) {
                        urls.add(layout.overlayUrl)
                    }
                }
                val customLayout = neuroPortrait.customLayout
                if (!UtilsCommon.isEmpty(customLayout)) {
                    for (key in customLayout!!.keys) {
                        val layouts = customLayout[key]
                        if (UtilsCommon.isEmpty(layouts)) {
                            continue
                        }
                        for (layout in layouts!!) {
                            if (layout != null && !TextUtils.isEmpty(layout.overlayUrl) && !urls.contains(layout.overlayUrl)) {
                                urls.add(layout.overlayUrl)
                            }
                        }
                    }
                }
                val manager: RequestManager = Glide.with(context)
                for (url in urls) {
                    manager.downloadOnly().load(url).submit()
                }
            }
        }

        /**
         * Links a parsed Config to its effects and combos in place and returns early when settings
         * or effects are missing. Postprocessing and constructor tabs are corrected against the
         * effects, neuro styles and layouts get their effect and combo objects, doll styles and
         * sdvideo ids with unresolved combos are pruned while resolved combos land in the inner
         * maps, and sticker settings are copied into waStickers. Running it twice re-registers the
         * same combos, since the maps are keyed by id.
         */
        @JvmStatic
        fun prepare(context: Context, config: Config) {
            val settings = config.settings
            if (settings == null || UtilsCommon.isEmpty(config.effects)) {
                return
            }
            val effectList = config.effects!!
            val effects = SparseArray<Effect>(effectList.size)
            for (effect in effectList) {
                effects.put(effect.id, effect)
            }
            val combos = config.combos
            val comboArray: SparseArray<CompositionAPI.Doc> =
                if (UtilsCommon.isEmpty(combos)) SparseArray() else SparseArray(combos!!.size)
            if (!UtilsCommon.isEmpty(combos)) {
                for (doc in combos!!) {
                    // The Doc id is converted to Int for the key because styles, layouts and
                    // variants refer to combos by Int id.
                    comboArray.put(doc.id.toInt(), doc)
                }
            }
            val postprocessing = settings.postprocessing
            if (postprocessing != null) {
                postprocessing.processingFiltersTabs = PostprocessingTab.correctPostprocessingTabs(
                    context,
                    postprocessing.processingFiltersTabs, effects
                )
                postprocessing.processingGifTabs = PostprocessingTab.correctPostprocessingTabs(
                    context,
                    postprocessing.processingGifTabs, effects
                )
            }
            val construct = settings.construct
            if (construct != null) {
                val constructFiltersTabs = construct.constructFiltersTabs
                if (constructFiltersTabs != null) {
                    construct.constructFiltersTabs = PostprocessingTab.correctPostprocessingTabs(
                        context,
                        constructFiltersTabs, effects
                    )
                }
            }
            val neuroPortrait = settings.neuroPortrait
            if (neuroPortrait != null && !UtilsCommon.isEmpty(neuroPortrait.styles)) {
                for (style in neuroPortrait.styles!!) {
                    // An unknown id leaves the field null; getNeuroStyles and
                    // getNeuroFirstStyleEffect skip styles without mEffect.
                    style.mEffect = effects.get(style.effectId)
                    style.mCropEffect = effects.get(style.cropEffectId)
                    style.mCombo = comboArray.get(style.comboId)
                }
                NeuroLayout.fillCombos(neuroPortrait.layout, comboArray)
                val customLayout = neuroPortrait.customLayout
                if (!UtilsCommon.isEmpty(customLayout)) {
                    for (key in customLayout!!.keys) {
                        NeuroLayout.fillCombos(customLayout[key], comboArray)
                    }
                }
            }
            val doll = settings.doll
            if (!UtilsCommon.isEmpty(doll)) {
                for (styles in doll!!.values) {
                    if (UtilsCommon.isEmpty(styles)) {
                        continue
                    }
                    val stylesIterator = styles.iterator()
                    while (stylesIterator.hasNext()) {
                        val style = stylesIterator.next()
                        // Styles lacking variants or layouts are dropped before any of their
                        // combos is registered.
                        if (style == null || UtilsCommon.isEmpty(style.variants) || UtilsCommon.isEmpty(style.layouts)) {
                            stylesIterator.remove()
                            continue
                        }
                        val variantsIterator = style.variants!!.iterator()
                        while (variantsIterator.hasNext()) {
                            val variant = variantsIterator.next()
                            // every combo is registered, even after one is missing
                            val missing = !addComboToMap(
                                "Doll", variant.resultComboId, comboArray, effects,
                                settings.innerDollComboMap
                            ) or !addComboToMap(
                                "Doll", variant.previewComboId, comboArray, effects,
                                settings.innerDollComboMap
                            )
                            // A variant survives only when its result, preview and crop combos all
                            // register.
                            if (!addComboToMap(
                                    "Doll", variant.cropComboId, comboArray, effects,
                                    settings.innerDollComboMap
                                ) or missing
                            ) {
                                variantsIterator.remove()
                            }
                        }
                        val layoutsIterator = style.layouts!!.iterator()
                        while (layoutsIterator.hasNext()) {
                            val layout = layoutsIterator.next()
                            // A layout needs its result combo to register and type 1; registration
                            // runs first, so a layout dropped for its type still leaves its combo
                            // in the map.
                            if (addComboToMap(
                                    "Doll", layout.resultComboId, comboArray, effects,
                                    settings.innerDollComboMap
                                ) && layout.isValid()
                            ) {
                                continue
                            }
                            layoutsIterator.remove()
                        }
                        // A style whose variants or layouts all failed is removed as well, so
                        // surviving styles always have at least one of each.
                        if (UtilsCommon.isEmpty(style.variants) || UtilsCommon.isEmpty(style.layouts)) {
                            stylesIterator.remove()
                        }
                    }
                }
            }
            val sdvideo = settings.sdvideo
            if (sdvideo != null && !UtilsCommon.isEmpty(sdvideo.effects)) {
                val iterator = sdvideo.effects!!.iterator()
                while (iterator.hasNext()) {
                    // Ids are removed in place from the configured list, so getSdVideoEffects
                    // afterwards sees only the ids that resolved.
                    if (!addComboToMap("SdVideo", iterator.next(), comboArray, effects, settings.innerSdVideoComboMap)) {
                        iterator.remove()
                    }
                }
            }
            val stickers = settings.stickers
            if (stickers != null) {
                val waStickers = stickers.waStickers
                if (waStickers != null) {
                    waStickers.internalClassifierTemplateId = stickers.classifierTemplateId
                    waStickers.internalClassifierNonStrict = stickers.classifierNonStrict
                    val preprocessingComboId = stickers.preprocessingComboId
                    // Only a positive id that resolves to a combo is set; otherwise
                    // internalPreCombo keeps whatever it held.
                    if (preprocessingComboId > 0) {
                        val doc = comboArray.get(preprocessingComboId)
                        if (doc != null) {
                            waStickers.internalPreCombo = doc
                        }
                    }
                }
            }
        }

        /**
         * Clears only the session flag; the stored closing time still governs the next REPEAT
         * check.
         */
        @JvmStatic
        fun resetOnLaunchWebProBannerSession() {
            sOnLaunchRepeatShown = false
        }

        @JvmStatic
        fun resetProTutorialBannerShowed(context: Context) {
            setProTutorialBannerShowed(context, false)
        }

        /**
         * Replaces the live instance without locking and notifies subscribers; null makes the next
         * get load from DbImpl again. A new instance starts without the timeout cache.
         */
        @JvmStatic
        fun set(settings: Settings?) {
            sSettings = settings
            EventBus.getDefault().post(ConfigSettingsChangedEvent())
        }

        /**
         * Marks the banner shown for this session and records, in one editor, the shown flag, the
         * closing time read by the REPEAT check and the current campaign read by the CAMPAIGN
         * check; the editor is handed to an EditorApplyTask on a new thread.
         */
        @JvmStatic
        fun setOnLaunchWebProBannerShowed(context: Context) {
            sOnLaunchRepeatShown = true
            val prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            if (prefs != null) {
                val editor = prefs.edit()
                editor.putBoolean(ON_LAUNCH_BANNER_NEW_SHOWED, true)
                editor.putLong(ON_LAUNCH_CLOSING_TIME, System.currentTimeMillis())
                val goproBanner = get(context).goproOnLaunchBanner
                if (goproBanner != null) {
                    val users = goproBanner.users
                    if (users != null) {
                        editor.putString(ON_LAUNCH_CAMPAIGN, users.campaign)
                    }
                }
                Thread(EditorApplyTask(editor, 1), "VM-Settings.OnL").start()
            }
        }

        @JvmStatic
        fun setProTutorialBannerShowed(context: Context) {
            setProTutorialBannerShowed(context, true)
        }

        /**
         * Positive seconds become milliseconds passed as both timeout arguments of
         * OkHttpUtils.withTimeouts, building a new client, e.g. 8 gives 8000 ms; otherwise the
         * original client is returned unchanged.
         */
        @JvmStatic
        fun setWebProBannerRequestTimeout(context: Context, client: OkHttpClient): OkHttpClient {
            val timeout = getWebProBannerRequestTimeout(context)
            var newClient = client
            if (timeout > 0) {
                val timeoutMs = (timeout * 1000).toLong()
                newClient = OkHttpUtils.withTimeouts(client, timeoutMs, timeoutMs).build()
            }
            return newClient
        }

        /**
         * Without a frequency list every even count fires. With one, a listed count fires, and
         * past the largest listed count only even counts do. Example: [1, 3, 5] fires at 1, 3, 5,
         * then 6, 8 and so on, but not at 2 or 4.
         */
        @JvmStatic
        fun showInterstitial(context: Context, count: Int): Boolean {
            val freq = get(context).reworkInterstitialFreq
            if (UtilsCommon.isEmpty(freq)) {
                return count % 2 == 0
            }
            var maxFreq = 0
            for (f in freq!!) {
                if (f == count) {
                    return true
                }
                maxFreq = Math.max(maxFreq, f)
            }
            return count > maxFreq && count % 2 == 0
        }

        @JvmStatic
        fun withOriginalTemplateStyle(context: Context): Boolean {
            return 1 == get(context).templateStyle
        }

        /**
         * Same base flag as the two-argument overload, without the video condition.
         */
        @JvmStatic
        fun isAllowCompositionCreate(context: Context): Boolean {
            return 1 == get(context).allowCompositionCreate
        }

        /**
         * Null settings count as not allowed; only allowProfileNew equal to 1 allows the profile.
         */
        @JvmStatic
        fun isAllowProfile(s: Settings?): Boolean {
            return s != null && 1 == s.allowProfileNew
        }

        /**
         * Writes the flag through an EditorApplyTask on a new thread, so isProTutorialBannerShowed
         * may read the old value until that thread runs.
         */
        private fun setProTutorialBannerShowed(context: Context, showed: Boolean) {
            val prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            if (prefs != null) {
                val editor = prefs.edit().putBoolean(PRO_TUTORIAL_SHOWED, showed)
                Thread(EditorApplyTask(editor, 2), "VM-Settings.PrT").start()
            }
        }
    }
}
