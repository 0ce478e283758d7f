/*
 * Builds a snapshot of device, locale, network, config, subscription and usage values and turns it
 * into query parameters for analytics and API requests. getInstance caches one snapshot and
 * rebuilds it under a class lock whenever isSameInfo, reading every tracked value afresh, finds a
 * difference; on the first build it also starts the advertising id fetch. toParamMap is the one
 * place that defines key names and values, and the URL, Uri and map helpers all merge its output.
 * Counters, the advertising id and the installer name live in the companion and are shared by
 * every snapshot.
 */
package com.norvenia.photolab.utils.analytics

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.core.content.edit
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.norvenia.analytics.vmanalytics.VMAnalyticProvider
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.data.SystemSource
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.SubscriptionState
import com.norvenia.photolab.models.config.Settings as ConfigSettings
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.data.TabInfo
import com.norvenia.stickers.utils.UtilsCommon
import dagger.hilt.android.EntryPointAccessors
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import unnamed.ParcelHelper

/**
 * Every property except afCampaign and afMediaSource is read-only after construction, so callers
 * only see newer values through a new instance from getInstance.
 */
open class AnalyticsDeviceInfo : Parcelable {

    /**
     * These three display strings are captured and parcelled, but toParamMap reads the display
     * metrics again instead of using them.
     */
    val screenDensity: String
    val screenWidth: String
    val screenHeight: String
    /**
     * The constructor always sets "0", and toParamMap writes its own fixed "0" instead of reading
     * this field.
     */
    val isTablet: String
    /**
     * Parcelled here, while toParamMap asks Utils for the photo lab id again on every call.
     */
    @JvmField val plid: String?
    @JvmField val country: String?
    @JvmField val langCountry: String
    @JvmField val lang: String
    @JvmField val network: String
    /**
     * Holds at most the first five characters of the secure ANDROID_ID in lower case, and is empty
     * when that id is shorter than five characters.
     */
    @JvmField val androidId: String
    @JvmField val configId: String
    @JvmField val configDt: String?
    @JvmField val sessionIdx: String
    val timeZoneId: String
    /**
     * The device id hash from Utils; the constructor also copies it into the companion deviceId.
     */
    @JvmField val aid: String
    @JvmField val pushSrc: String?
    var afCampaign: String? = null
    var afMediaSource: String? = null
    /**
     * Read from the notifications_counter preference with a default of 0, and sent as param5.
     */
    val notificationsCounter: String
    /**
     * geoipCountry comes from the easter egg preference and systemCountry from SystemSource;
     * appendGeoIp sends systemCountry only when geoipCountry is empty.
     */
    val geoipCountry: String?
    val systemCountry: String?
    val lastTab: String?
    val tab: TabInfo?

    val photoChooserId: String?
    @JvmField val isPro: String?
    val subsId: String?
    val subsState: String?
    val subsIsTrial: String?
    val subsReason: String?
    val processingAdIdx: String
    /**
     * Snapshots of the companion counters; any increment makes the next isSameInfo return false
     * and forces a new instance.
     */
    val postprocessingAdIdx: String
    /**
     * Copied from the companion smartFs reference, which starts at "-1".
     */
    val smartFsState: String?
    val icu: String
    val webviewVersion: String?

    val theme: ThemeInfo

    /** The language, under the name the config sync reads it. */
    val language: String
        get() = lang

    /**
     * The steps here must stay in step with isSameInfo, which recomputes the same values the same
     * way; if a value is derived differently in one place, getInstance rebuilds on every call.
     */
    constructor(context: Context) {
        val res = context.resources
        val dm = context.resources.displayMetrics
        screenDensity = dm.density.toString()
        screenWidth = dm.widthPixels.toString()
        screenHeight = dm.heightPixels.toString()
        isTablet = "0"
        plid = Utils.getPhotoLabId(context)
        val configuration = res.configuration
        // A non-empty play country stored through the easter egg preference takes priority over
        // the SystemSource play country.
        val playCountry = EasterEggDialogFragment.playCountryPref.get(context)
        country = if (TextUtils.isEmpty(playCountry)) getCountry(context) else playCountry
        langCountry = getLangCountry(context)
        lang = getLanguage(configuration)
        network = getNetworkType(context)
        var androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // An id such as "9A3F0B12C4" becomes "9A3F0" and then "9a3f0", while a four-character id
        // becomes "".
        if (androidId.length >= 5) {
            androidId = androidId.substring(0, 5)
        } else {
            androidId = ""
        }
        this.androidId = androidId.lowercase(Locale.US)
        // Spaces become underscores so the value reads as a single token in a query.
        configId = SyncConfigService.getConfigVersion(context).replace(' ', '_')
        configDt = ConfigSettings.getConfigGenerateDatetimeIfLoaded()
        sessionIdx = AnalyticsEvent.getSessionIndexOrNull(context)?.toString() ?: ""
        // Falls back to "" when there is no default time zone or its id is empty.
        timeZoneId = TimeZone.getDefault()?.id?.takeIf { it.isNotEmpty() } ?: ""
        aid = Utils.getDeviceIdHash(context, true)
        // Publishes the hash to the companion so code without an instance can read the most recent
        // one.
        deviceId = aid
        pushSrc = VMAnalyticProvider.getInstance(context).preferences.getString("push_src", null)
        afCampaign = VMAnalyticProvider.getInstance(context).preferences.getString("af_campaign", null)
        afMediaSource =
            VMAnalyticProvider.getInstance(context).preferences.getString("af_media_source", null)

        // The same private preferences file that saveLastTab, incrementPhotoChooserId and
        // readSubscriptionState use.
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        notificationsCounter = preferences.getInt("notifications_counter", 0).toString()
        geoipCountry = EasterEggDialogFragment.geoIpCountryPref.get(context)
        systemCountry = getEntryPoint(context).getSystemSource().getCountry()
        lastTab = preferences.getString("last_tab", null)
        tab = TabInfo.getCurrentTab()

        // Stays null until incrementPhotoChooserId has stored a positive value, so
        // photo_chooser_id is left out of URLs before then.
        photoChooserId =
            if (preferences.getInt("photo_chooser_id", 0) > 0) preferences.getInt(
                "photo_chooser_id",
                0
            ).toString() else null
        // The pro and trial flags are "1" or null, never "0", so the URL helpers drop them when
        // they are false.
        isPro = if (BillingWrapper.loadProState(context)) "1" else null
        subsId = SubscriptionState.getSku(context)
        subsState = SubscriptionState.getState(context)
        subsIsTrial = if (SubscriptionState.isTrial(context)) "1" else null
        subsReason = SubscriptionState.getReason(context)
        processingAdIdx = getProcessingCount()
        postprocessingAdIdx = postprocessingCount.get().toString()
        smartFsState = smartFs.get()
        icu = getIcu(context).toString()
        webviewVersion = Utils.getWebViewVersion(context)

        theme = ThemeInfo.forContext(context)

        // The installer is looked up once per process and kept in the companion; it stays null
        // only if the lookup threw, so the next construction tries again, and an empty string
        // means no installer was reported.
        if (installer == null) {
            try {
                val pm = context.packageManager
                val pl = context.packageName

                // From API 30 the install source info replaces the deprecated
                // getInstallerPackageName.
                val installerName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val installSourceInfo = pm.getInstallSourceInfo(pl)
                    installSourceInfo.installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstallerPackageName(pl)
                }
                installer = installerName ?: ""
            } catch (e: Throwable) {
                e.printStackTrace()
                // A failed lookup is reported but does not stop construction.
                AnalyticsUtils.recordCrash(null, null, e)
            }
        }
    }

    /**
     * Returns null when the string is not a valid http or https URL, for example "not a url";
     * otherwise it returns the parsed builder with all parameters merged in.
     */
    fun buildUrl(context: Context, url: String): HttpUrl.Builder? {
        return (url.toHttpUrlOrNull()?.newBuilder() ?: return null)
            .also {
                addParamsTo(context, it)
            }
    }

    /**
     * Removing each key before adding it lets the map's values win: on "?lang=xx&foo=1" with lang
     * "en", the URL ends up with foo=1 and lang=en, and a key whose value is null is simply
     * removed from the URL.
     */
    fun addParamsTo(context: Context, builder: HttpUrl.Builder) {
        try {

            for ((key, value) in toParamMap(context, false)) {
                // Replace any value the url already has for this parameter
                builder.removeAllEncodedQueryParameters(key)
                if (value != null) {
                    builder.addQueryParameter(key, value)
                }
            }

        } catch (e: Throwable) {
            // An exception partway through leaves the builder with only the keys handled so far.
            e.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, e)
        }
    }

    /**
     * Complements toParamMap, which adds geoip_country only when geoipCountry is non-empty, so at
     * most one geoip_country comes from these two paths.
     */
    fun appendGeoIp(context: Context, builder: Uri.Builder) {
        if (!TextUtils.isEmpty(systemCountry) && TextUtils.isEmpty(geoipCountry)) {
            try {
                builder.appendQueryParameter("geoip_country", systemCountry)
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(context, null, e)
            }
        }
    }

    /**
     * Rebuilds the query so that the map's values take precedence over the Uri's own parameters,
     * then adds the system-country fallback; if anything throws, the original uri is returned
     * unchanged.
     */
    fun appendParamsToUri(context: Context, uri: Uri): Uri {
        return try {
            // Starts from an empty query; every original parameter has to be copied back on
            // purpose.
            val builder = uri.buildUpon().clearQuery()

            val map = toParamMap(context, false)

            // getQueryParameter returns only the first value, so a name that appears several times
            // in the original keeps just one value.
            for (name in uri.queryParameterNames) {
                if (!map.containsKey(name))
                    builder.appendQueryParameter(name, uri.getQueryParameter(name))
            }

            // A key whose value is null is skipped here, and because the loop above also skipped
            // it, the original value for that name is dropped too.
            for ((key, value) in map) {
                builder.appendQueryParameter(key, value ?: continue)
            }

            appendGeoIp(context, builder)

            builder.build()
        } catch (e: Throwable) {
            uri.toString()
            AnalyticsUtils.recordCrash(context, null, e)
            uri
        }
    }

    /**
     * Only appends and never removes, so a key the builder already holds ends up duplicated; null
     * values are skipped.
     */
    fun appendParams(context: Context, builder: Uri.Builder) {
        try {
            for ((key, value) in toParamMap(context, false)) {
                builder.appendQueryParameter(key, value ?: continue)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, e)
        }
    }

    /**
     * Returns keys in insertion order with null values kept; each caller decides whether a null
     * drops the key. isExtended adds the af fields and tab, while a non-extended map instead adds
     * photolab_social_api.
     */
    fun toParamMap(context: Context, isExtended: Boolean): LinkedHashMap<String, String?> {
        return LinkedHashMap<String, String?>().also { map ->
            map["idfa"] = idfa
            // app_id, os, is_tablet and th_fab_shape are fixed strings rather than collected
            // values.
            map["app_id"] = "94"
            map["app_version"] = appVersion
            map["version_code"] = versionCode
            map["aid"] = aid
            map["device"] = Utils.getDeviceTag(context)
            map["os"] = "android"
            map["os_version"] = osVersion
            map["os_version_code"] = osVersionCode

            // Display metrics and plid are read live here, not taken from the snapshot fields.
            val displayMetrics = context.resources.displayMetrics
            map["screen_density"] = displayMetrics.density.toString()
            map["screen_w"] = displayMetrics.widthPixels.toString()
            map["screen_h"] = displayMetrics.heightPixels.toString()
            map["is_tablet"] = "0"
            map["plid"] = Utils.getPhotoLabId(context)
            map["country"] = country
            map["lang_country"] = langCountry
            map["lang"] = lang
            map["network"] = network
            map["android_id"] = androidId
            map["config_id"] = configId
            map["config_dt"] = configDt
            map["session_idx"] = sessionIdx
            map["localtz"] = timeZoneId
            map["src"] = pushSrc
            map["param5"] = notificationsCounter
            // Milliseconds since first_enter_time: a stored 1000 with a current time of 61000
            // gives "60000", and a missing key gives "0".
            val startNowTime = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong("first_enter_time", -1)
            map["param6"] =
                if (startNowTime == -1L) "0" else (System.currentTimeMillis() - startNowTime).toString()
            map["last_tab"] = lastTab
            map["photo_chooser_id"] = photoChooserId
            map["is_pro"] = isPro
            map["subs_id"] = subsId
            map["subs_state"] = subsState
            map["subs_is_trial"] = subsIsTrial
            map["subs_reason"] = subsReason
            map["processing_ad_idx"] = processingAdIdx
            map["postprocessing_ad_idx"] = postprocessingAdIdx
            map["smart_fs"] = smartFsState
            map["icu"] = icu
            map["installer"] = installer
            map["webview_version"] = webviewVersion
            // Sent as "1" or left null, so the URL helpers omit it; getParamsWithGeoIp turns the
            // null into "0".
            val isLow = UtilsCommon.isLowContext(context, false)
            map["is_low"] = if (isLow) "1" else null
            map["ishk"] =
                if (EasterEggDialogFragment.ishkController.get(context)) "1" else "0"

            map["th_fab_shape"] = "rounded"
            map["th_fab_bg"] = theme.fabBackgroundTint
            map["th_fab_ic"] = theme.fabContentTint
            map["th_primary"] = theme.colorPrimary
            map["th_dark"] = theme.nightFlag

            // Only a non-empty geoipCountry adds the key, which is why getParamsWithGeoIp and
            // appendGeoIp check for it.
            val hasGeoIp = !TextUtils.isEmpty(geoipCountry)
            if (hasGeoIp) {
                map["geoip_country"] = geoipCountry
            }

            if (isExtended) {
                map["af_campaign"] = afCampaign
                map["af_media_source"] = afMediaSource
                // tab_id is always sent when a tab exists, while the tab key is added only when
                // legacyId is non-null.
                tab?.apply {
                    map["tab_id"] = tabId.toString()
                    if (legacyId != null) {
                        map["tab"] = legacyId
                    }
                }
            } else {
                // "test" only when RestClient uses the test server; otherwise null.
                map["photolab_social_api"] =
                    if (RestClient.isUseTestServer(context)) "test" else null
            }
        }
    }

    /**
     * Ensures geoip_country is present by falling back from geoipCountry to systemCountry, then
     * country, then langCountry. If all of these are empty, the key holds the last value tried.
     */
    fun getParamsWithGeoIp(context: Context): LinkedHashMap<String, String?> {
        return toParamMap(context, false).also { map ->
            if (!map.containsKey("geoip_country")) {
                // Fall back through the known country sources, first non-empty wins
                var geoIp = geoipCountry
                if (TextUtils.isEmpty(geoIp)) {
                    geoIp = systemCountry
                    if (TextUtils.isEmpty(geoIp)) {
                        geoIp = country
                        if (TextUtils.isEmpty(geoIp)) {
                            geoIp = langCountry
                        }
                    }
                }
                map["geoip_country"] = geoIp
            }
            // Turns the missing-low case into an explicit "0" for consumers that need the key to
            // be present.
            if (map["is_low"] == null) {
                map["is_low"] = "0"
            }
        }
    }

    /**
     * No file descriptors are written, so 0.
     */
    final override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares the collected values but not the screen fields, plid, the af fields or idfa.
     */
    final override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as AnalyticsDeviceInfo
        return (TextUtils.equals(country, other.country)
                && langCountry == other.langCountry
                && lang == other.lang
                && network == other.network
                && androidId == other.androidId
                && configId == other.configId
                && TextUtils.equals(configDt, other.configDt)
                && timeZoneId == other.timeZoneId
                && sessionIdx == other.sessionIdx
                && aid == other.aid
                && TextUtils.equals(pushSrc, other.pushSrc)
                && notificationsCounter == other.notificationsCounter
                && TextUtils.equals(geoipCountry, other.geoipCountry)
                && TextUtils.equals(systemCountry, other.systemCountry)
                && TextUtils.equals(lastTab, other.lastTab)
                && UtilsCommon.objectsEqual(tab, other.tab)
                && TextUtils.equals(photoChooserId, other.photoChooserId)
                && TextUtils.equals(isPro, other.isPro)
                && TextUtils.equals(subsId, other.subsId)
                && TextUtils.equals(subsState, other.subsState)
                && TextUtils.equals(subsIsTrial, other.subsIsTrial)
                && TextUtils.equals(subsReason, other.subsReason)
                && TextUtils.equals(processingAdIdx, other.processingAdIdx)
                && TextUtils.equals(postprocessingAdIdx, other.postprocessingAdIdx)
                && TextUtils.equals(smartFsState, other.smartFsState)
                && TextUtils.equals(icu, other.icu)
                && TextUtils.equals(webviewVersion, other.webviewVersion)
                && UtilsCommon.objectsEqual(theme, other.theme))
    }

    /**
     * The order of writes here is the layout that the Parcel constructor reads back, so both must
     * change together.
     */
    final override fun writeToParcel(dest: Parcel, flags: Int) {
        // idfa lives in the companion but is written first, so it travels with the parcel.
        dest.writeString(idfa)
        dest.writeString(screenDensity)
        dest.writeString(screenWidth)
        dest.writeString(screenHeight)
        dest.writeString(isTablet)
        dest.writeString(plid)
        dest.writeString(country)
        dest.writeString(langCountry)
        dest.writeString(lang)
        dest.writeString(network)
        dest.writeString(androidId)
        dest.writeString(configId)
        dest.writeString(configDt)
        dest.writeString(sessionIdx)
        dest.writeString(timeZoneId)
        dest.writeString(aid)
        dest.writeString(pushSrc)
        dest.writeString(notificationsCounter)
        dest.writeString(geoipCountry)
        dest.writeString(systemCountry)
        dest.writeString(lastTab)
        // Written with the caller's flags; the reader decodes it with TabInfo's class loader.
        dest.writeParcelable(tab, flags)

        dest.writeString(photoChooserId)
        dest.writeString(isPro)
        dest.writeString(subsId)
        dest.writeString(subsState)
        dest.writeString(subsIsTrial)
        dest.writeString(subsReason)
        dest.writeString(processingAdIdx)
        dest.writeString(postprocessingAdIdx)
        dest.writeString(smartFsState)
        dest.writeString(icu)
        dest.writeString(webviewVersion)

        // ThemeInfo is written as four strings at the end, which the ThemeInfo(parcel) constructor
        // reads.
        dest.writeString(theme.fabBackgroundTint)
        dest.writeString(theme.fabContentTint)
        dest.writeString(theme.colorPrimary)
        dest.writeString(theme.nightFlag)
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the !! reads throw if a required
     * string came back null.
     */
    constructor(parcel: Parcel) {
        // A non-null idfa in the parcel overwrites the companion value for the whole process,
        // while a null leaves it as it is.
        parcel.readString()
            ?.let { idfa = it }

        screenDensity = parcel.readString()!!
        screenWidth = parcel.readString()!!
        screenHeight = parcel.readString()!!
        isTablet = parcel.readString()!!
        plid = parcel.readString()
        country = parcel.readString()
        langCountry = parcel.readString()!!
        lang = parcel.readString()!!
        network = parcel.readString()!!
        androidId = parcel.readString()!!
        configId = parcel.readString()!!
        configDt = parcel.readString()
        sessionIdx = parcel.readString()!!
        timeZoneId = parcel.readString()!!
        aid = parcel.readString()!!
        pushSrc = parcel.readString()
        notificationsCounter = parcel.readString()!!
        geoipCountry = parcel.readString()
        systemCountry = parcel.readString()
        lastTab = parcel.readString()

        // On platforms with the typed parcel API, reading goes through ParcelHelper; otherwise it
        // uses the untyped readParcelable.
        val loader = TabInfo::class.java.classLoader
        tab = if (UtilsCommon.hasTypedParcelApi()) ParcelHelper.readTabInfo(parcel, loader) as TabInfo?
        else parcel.readParcelable(loader)

        photoChooserId = parcel.readString()
        isPro = parcel.readString()
        subsId = parcel.readString()
        subsState = parcel.readString()
        subsIsTrial = parcel.readString()
        subsReason = parcel.readString()
        processingAdIdx = parcel.readString()!!
        postprocessingAdIdx = parcel.readString()!!
        smartFsState = parcel.readString()
        icu = parcel.readString()!!
        webviewVersion = parcel.readString()

        // The four theme strings come last, so the theme is read last.
        theme = ThemeInfo(parcel)
    }

    companion object {
        /**
         * Names the private preferences file and also serves as the log tag.
         */
        @JvmField
        val PREFS_NAME: String = UtilsCommon.getTag("AnalyticsDeviceBasicInfo")

        /**
         * Set by fetchIdfa, and by the Parcel constructor when a parcel carries a value.
         */
        @JvmField
        @Volatile
        var idfa: String? = null

        /**
         * The app version, version code and OS values are fixed for the process and shared by
         * every snapshot.
         */
        @JvmField
        val appVersion: String = "0.5.2".replace(' ', '_')

        @JvmField
        val versionCode: String = 22.toString()

        @JvmField
        val osVersion: String = Build.VERSION.RELEASE.replace(' ', '_')

        @JvmField
        val osVersionCode: String = Build.VERSION.SDK_INT.toString()

        /**
         * Filled by the first constructor whose lookup succeeds.
         */
        @JvmField
        var installer: String? = null

        /**
         * Callbacks are added by getInstance and never removed, so each notification reaches every
         * callback registered so far.
         */
        @JvmField
        val idfaCallbacks = LinkedBlockingQueue<IdfaCallback>()

        /**
         * Set once, when the companion is initialised.
         */
        @JvmField
        @Volatile
        var launchTime: Long = System.currentTimeMillis()

        /**
         * Process-wide counters whose values are copied into each snapshot.
         */
        @JvmField
        val processingCount = AtomicInteger()

        @JvmField
        val postprocessingCount = AtomicInteger()

        /** Other names of the counters above. */
        @JvmField
        val ProcessingCount = processingCount

        /**
         * Points to the same AtomicInteger as processingCount, so incrementing either one affects
         * both.
         */
        @JvmField
        val resultCounter = processingCount

        @JvmField
        val PostprocessingCount = postprocessingCount

        /** How many of the apps looked for by check_version are installed. */
        @JvmField
        val cwAppsCount = AtomicInteger()

        /** The device id hash of the last built instance. */
        @JvmField
        @Volatile
        var deviceId: String? = null

        /** The last built instance; stays set while a new one is built. */
        @JvmField
        @Volatile
        var lastInstance: AnalyticsDeviceInfo? = null

        @JvmField
        val prefsName: String = PREFS_NAME

        /**
         * Holds a string state, starting at "-1".
         */
        @JvmField
        val smartFs = AtomicReference("-1")

        /**
         * The number of getInstance calls currently in progress.
         */
        @JvmField
        val activeCalls = AtomicInteger()

        /**
         * Used by getIcu when the ICU preference has no value.
         */
        @JvmField
        val icuDefault = AtomicInteger()

        /**
         * Passing null removes last_tab, so the next snapshot reads it as null.
         */
        @JvmStatic
        fun saveLastTab(context: Context, tabId: String?) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                putString("last_tab", tabId)
            }
        }

        @JvmStatic
        fun setLastSideTab(context: Context, tabId: String?) = saveLastTab(context, tabId)

        /**
         * Returns the stored video_chooser_id, or 0 when none is stored.
         */
        @JvmStatic
        fun getVideoChooserCount(context: Context): Int = getVideoChooserId(context)

        /**
         * Stores the country through SystemSource; the next snapshot reads it back as
         * systemCountry.
         */
        @JvmStatic
        fun setSystemCountry(context: Context, country: String?) {
            getEntryPoint(context).getSystemSource().setPlayStoreCountry(country)
        }

        /**
         * Does nothing until both an id and at least one callback exist; otherwise it posts a
         * single task to the main thread that calls every queued callback.
         */
        @JvmStatic
        fun notifyIdfaCallbacks() {
            // Reads the volatile field once so the check and the posted task use the same value.
            val idfa = idfa
            if (idfaCallbacks.isEmpty() || idfa == null)
                return

            Handler(Looper.getMainLooper()).post { idfaCallbacks.forEach { it.onIdfa(idfa) } }
        }

        /**
         * Tries the geo IP preference, then the SystemSource country, then the device country, and
         * takes the first non-empty one; the final fallback may be "".
         */
        @JvmStatic
        fun getGeoCountry(context: Context): String? {
            val geoIpCountry = EasterEggDialogFragment.geoIpCountryPref.get(context)
            if (!TextUtils.isEmpty(geoIpCountry)) {
                return geoIpCountry
            }
            val systemCountry = getEntryPoint(context).getSystemSource().getCountry()
            if (!TextUtils.isEmpty(systemCountry)) {
                return systemCountry
            }
            return getLangCountry(context)
        }

        /**
         * Hilt resolves the entry point from the application context, so the context passed in can
         * be any context.
         */
        @JvmStatic
        fun getEntryPoint(context: Context): HiltEntryPoint =
            EntryPointAccessors.fromApplication(
                context.applicationContext,
                HiltEntryPoint::class.java
            )

        /**
         * A stored ICU choice takes priority over icuDefault.
         */
        @JvmStatic
        fun getIcu(context: Context): Int {
            val selected = EasterEggDialogFragment.icuPref.get(context)
            return selected ?: icuDefault.get()
        }

        /**
         * The cached snapshot that getInstance compares against and replaces.
         */
        @Volatile
        @JvmField
        var instance: AnalyticsDeviceInfo? = null

        /**
         * Returns the cached snapshot if isSameInfo says nothing changed, otherwise builds a new
         * one. Every call therefore repeats all the reads that isSameInfo makes.
         */
        @JvmStatic
        fun getInstance(
            context: Context,
            idfaCallback: IdfaListener?
        ): AnalyticsDeviceInfo {
            val appCtx = context.applicationContext

            // The queue is unbounded, so put does not block; a failure is only printed.
            if (idfaCallback != null) {
                try {
                    idfaCallbacks.put(idfaCallback)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            try {

                // Incremented here and decremented in the finally block, so the count is correct
                // even when an exception is thrown.
                activeCalls.incrementAndGet()

                var result = instance
                var updateIdfa = false

                // Rebuild the cached info whenever any of the tracked values changed
                if (result == null || !isSameInfo(result, appCtx)) {
                    synchronized(AnalyticsDeviceInfo::class.java) {
                        result = instance
                        if (result == null || !isSameInfo(result, appCtx)) {
                            // Only the very first build starts the advertising id fetch; later
                            // rebuilds keep the existing idfa.
                            updateIdfa = result == null
                            result = AnalyticsDeviceInfo(appCtx)
                            instance = result
                            lastInstance = result
                        }
                    }
                }

                if (updateIdfa) {
                    try {
                        KtUtils.launch {
                            fetchIdfa(appCtx)
                        }
                    } catch (e: Throwable) {
                        Log.i(PREFS_NAME, "updateIdfa", e)
                    }
                } else if (idfaCallback != null) {
                    notifyIdfaCallbacks()
                }

                // result is non-null on both paths: either it was read from instance and passed
                // isSameInfo, or it was just built.
                return result!!
            } finally {
                activeCalls.decrementAndGet()
            }
        }

        /**
         * Stores the advertising id, or null, in idfa and then notifies callbacks; a failure is
         * only logged, and idfa keeps its previous value.
         */
        private fun fetchIdfa(context: Context) {
            try {
                var id = AdvertisingIdClient.getAdvertisingIdInfo(context).id
                // An all-zero id means ad tracking is limited
                if (id == "00000000-0000-0000-0000-000000000000") {
                    id = null
                }
                idfa = id
                notifyIdfaCallbacks()
            } catch (e: Throwable) {
                Log.i(PREFS_NAME, "updateIdfa", e)
            }
        }

        /**
         * Never returns null; a missing device country becomes "".
         */
        @JvmStatic
        fun getLangCountry(context: Context): String {
            return getEntryPoint(context).getSystemSource().getDeviceCountry() ?: ""
        }

        /**
         * Gives the language code of the configuration's primary locale, with spaces turned into
         * underscores.
         */
        @JvmStatic
        fun getLanguage(configuration: Configuration): String {
            return configuration.locale.language.replace(' ', '_')
        }

        /**
         * Gives "wifi", the mobile subtype name with spaces replaced by underscores, "mobile" when
         * that name is empty, or "unknown" when there is no connection, when the network is of
         * another type, or when an exception is thrown.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun getNetworkType(context: Context) = context.runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val ni = cm?.activeNetworkInfo
            if (ni?.isConnectedOrConnecting == true) {
                when (ni.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE ->
                        if (TextUtils.isEmpty(ni.subtypeName)) "mobile"
                        else ni.subtypeName.replace(' ', '_')

                    else -> null
                }
            } else "unknown"
        }.getOrElse { t ->
            AnalyticsUtils.recordCrash(null, null, t)
            t.printStackTrace()
            "unknown"
        } ?: "unknown"

        /**
         * The SystemSource play country; the constructor and isSameInfo use it only when the play
         * country preference is empty.
         */
        @JvmStatic
        fun getCountry(context: Context): String? {
            return getEntryPoint(context).getSystemSource().getPlayCountry()
        }

        @JvmStatic
        fun getProcessingCount(): String = processingCount.get().toString()

        /**
         * Returns null unless both subs_id and subs_state are stored; isTrial stays null when
         * subs_is_trial was never written.
         */
        @JvmStatic
        fun readSubscriptionState(context: Context): SubscriptionState? {
            val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (!preferences.contains("subs_id") || !preferences.contains("subs_state")) {
                return null
            }
            val subsState = SubscriptionState()
            subsState.sku = preferences.getString("subs_id", null)
            subsState.state = preferences.getString("subs_state", null)
            subsState.isTrial = if (preferences.contains("subs_is_trial")) {
                preferences.getBoolean("subs_is_trial", false)
            } else {
                null
            }
            return subsState
        }

        @JvmStatic
        fun getVideoChooserId(context: Context): Int {
            val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return preferences.getInt("video_chooser_id", 0)
        }

        /**
         * Reads the counter and writes back one more, so the first call stores 1, which makes
         * photoChooserId non-null from then on.
         */
        @JvmStatic
        fun incrementPhotoChooserId(context: Context) {
            val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val id = preferences.getInt("photo_chooser_id", 0)
            preferences.edit { putInt("photo_chooser_id", id + 1) }
        }

        /**
         * Recomputes every tracked value the same way the constructor does and compares it with
         * the snapshot; screen size, plid and the installer are not checked, so changes to them
         * alone do not trigger a rebuild.
         */
        @JvmStatic
        fun isSameInfo(info: AnalyticsDeviceInfo, context: Context): Boolean {
            val res = context.resources
            val configuration = res.configuration
            val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Every call repeats these preference, settings and service reads, including the
            // network lookup.
            val network = getNetworkType(context)

            val playCountry = EasterEggDialogFragment.playCountryPref.get(context)
            val country = if (TextUtils.isEmpty(playCountry)) getCountry(context) else playCountry

            val langCountry = getLangCountry(context)
            val lang = getLanguage(configuration)
            var androidId =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    ?: ""
            if (androidId.length >= 5) {
                androidId = androidId.substring(0, 5)
            } else {
                androidId = ""
            }
            androidId = androidId.lowercase(Locale.US)

            val configVersion = SyncConfigService.getConfigVersion(context).replace(' ', '_')
            val configDt = ConfigSettings.getConfigGenerateDatetimeIfLoaded()

            val timeZoneId = TimeZone.getDefault()?.id?.takeIf { it.isNotEmpty() } ?: ""

            val aId =
                Utils.getDeviceIdHash(context, true)

            val uuid = AnalyticsEvent.getSessionIndexOrNull(context)?.toString() ?: ""

            val pushSrc =
                VMAnalyticProvider.getInstance(context).preferences.getString("push_src", null)
            val afCampaign =
                VMAnalyticProvider.getInstance(context).preferences.getString("af_campaign", null)
            val afMediaSource =
                VMAnalyticProvider.getInstance(context).preferences.getString("af_media_source", null)

            val notificationsCounter =
                preferences.getInt("notifications_counter", 0).toString()
            val geoipCountry = EasterEggDialogFragment.geoIpCountryPref.get(context)
            val lastTab = preferences.getString("last_tab", null)
            val photoChooserId =
                if (preferences.getInt("photo_chooser_id", 0) > 0) preferences.getInt(
                    "photo_chooser_id",
                    0
                ).toString() else null

            val isPro = if (BillingWrapper.loadProState(context)) "1" else null
            val subsId = SubscriptionState.getSku(context)
            val subsState = SubscriptionState.getState(context)
            val subsIsTrial = if (SubscriptionState.isTrial(context)) "1" else null
            val subsReason = SubscriptionState.getReason(context)
            val processingCount = getProcessingCount()
            val postprocessingCount = postprocessingCount.get().toString()
            val smartFs = smartFs.get()
            val icu = getIcu(context).toString()
            val webviewVersion = Utils.getWebViewVersion(context)
            val theme = ThemeInfo.forContext(context)

            // The tab check also requires a non-null tab, so a snapshot without a tab never counts
            // as current.
            return info.network == network
                    && TextUtils.equals(info.country, country)
                    && info.langCountry == langCountry
                    && info.lang == lang
                    && info.androidId == androidId
                    && info.configId == configVersion
                    && TextUtils.equals(info.configDt, configDt)
                    && info.sessionIdx == uuid
                    && info.timeZoneId == timeZoneId
                    && info.aid == aId
                    && TextUtils.equals(info.pushSrc, pushSrc)
                    && TextUtils.equals(info.afCampaign, afCampaign)
                    && TextUtils.equals(info.afMediaSource, afMediaSource)
                    && info.notificationsCounter == notificationsCounter
                    && TextUtils.equals(info.geoipCountry, geoipCountry)
                    && TextUtils.equals(info.lastTab, lastTab)
                    && info.tab != null && info.tab == TabInfo.getCurrentTab()
                    && TextUtils.equals(info.photoChooserId, photoChooserId)
                    && TextUtils.equals(info.isPro, isPro)
                    && TextUtils.equals(info.subsId, subsId)
                    && TextUtils.equals(info.subsState, subsState)
                    && TextUtils.equals(info.subsIsTrial, subsIsTrial)
                    && TextUtils.equals(info.subsReason, subsReason)
                    && TextUtils.equals(info.processingAdIdx, processingCount)
                    && TextUtils.equals(info.postprocessingAdIdx, postprocessingCount)
                    && TextUtils.equals(info.smartFsState, smartFs)
                    && TextUtils.equals(info.icu, icu)
                    && TextUtils.equals(info.webviewVersion, webviewVersion)
                    && UtilsCommon.objectsEqual(info.theme, theme)
        }

        /**
         * Lets the platform rebuild instances through the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AnalyticsDeviceInfo> =
            object : Parcelable.Creator<AnalyticsDeviceInfo> {
                override fun createFromParcel(parcel: Parcel): AnalyticsDeviceInfo {
                    return AnalyticsDeviceInfo(parcel)
                }

                override fun newArray(size: Int): Array<AnalyticsDeviceInfo?> {
                    return arrayOfNulls(size)
                }
            }


    }

    /**
     * Receives the advertising id on the main thread through notifyIdfaCallbacks.
     */
    fun interface IdfaCallback {
        fun onIdfa(value: String)
    }

    /**
     * Lets code that is not injected by Hilt obtain SystemSource through getEntryPoint.
     */
    interface HiltEntryPoint {
        fun getSystemSource(): SystemSource
    }

}
