/*
 * Keeps the app's remote JSON config current by checking and downloading it with OkHttp, then
 * loading it into the database through DbHelper. tryLaunchConfigUpdate decides whether a
 * background job is needed. fetchConfig does the work: it sends a HEAD request to compare the
 * server's config_id with the stored version, then either reuses a matching preloaded file or runs
 * a gzip-aware GET into a temp file, parses it with Gson and fills the database. The volatile
 * lastUpdateMillis/lastLanguage/lastLangCountry triplet is written by setLastDeviceInfo and read
 * by isConfigStale. Versions live in SharedPreferences. A download that finishes after its
 * deadline is saved as preload_config.json so a later fetch can apply it.
 */
package com.norvenia.photolab.sync

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.core.util.Pair
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.data.system.CountryGeoIp
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.domain.usecase.config.OnTryConfigUpdateEndUC
import com.norvenia.photolab.domain.usecase.placement.PreloadPlacementUC
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.SubscriptionState
import com.norvenia.photolab.models.config.Config
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.face.cluster.FaceNetHelper
import com.norvenia.photolab.utils.network.OkHttpTimeoutCoroutine
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.stickers.utils.UtilsCommon
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Downloads the remote JSON config, stores it in the database and reports the result.
 */
object SyncConfigService {

    val TAG = UtilsCommon.getTag("SyncConfigService")

    /**
     * SharedPreferences file that holds the config type ordinal, the applied config version and
     * the preloaded config version.
     */
    private const val PREFS_NAME = "remote_config"

    /**
     * Name of the file in the app files dir that holds a config downloaded too late to apply; a
     * later fetch either applies it or clears it.
     */
    private const val PRELOAD_CONFIG_FILE = "preload_config.json"

    /**
     * Destination for the config file just loaded into the database; a failed rename is only
     * logged.
     */
    private const val LAST_CONFIG_FILE = "last_config.json"

    /**
     * Applied config version; a missing value or one starting with "_" makes fetchConfig treat the
     * run as a first start.
     */
    const val CONFIG_VERSION_KEY = "config_version"

    /**
     * Version of the preloaded file; it is written only after the late download was renamed
     * successfully.
     */
    const val PRELOAD_CONFIG_VERSION_KEY = "preload_config_version"

    val defaultConfigType = ConfigType.PROD

    /**
     * Wall-clock time of the last check, set on both success and failure; starting at 0 makes the
     * age test in isConfigStale pass on the first check for any realistic max age. The three
     * fields are volatile so a write made during a fetch is visible to callers on other threads.
     */
    @Volatile
    @JvmField var lastUpdateMillis: Long = 0

    /**
     * Language seen at the last check; set to null after a failed fetch so the next language
     * comparison normally differs and forces a retry.
     */
    @Volatile
    var lastLanguage: String? = null

    @Volatile
    var lastLangCountry: String? = null

    /**
     * The stored int is used as an index into values(), so reordering ConfigType changes what
     * stored values mean, and an out-of-range value throws.
     */
    @JvmStatic fun getConfigType(context: Context): ConfigType {
        val pos = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(ConfigType.EXTRA, defaultConfigType.ordinal)
        return ConfigType.values()[pos]
    }

    @JvmStatic fun getConfigVersion(context: Context): String {
        // Falls back to "_", the same marker fetchConfig reads as "nothing applied yet".
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(CONFIG_VERSION_KEY, "_") ?: "_"
    }

    /**
     * Returns an empty string when the GeoIP component has no country code yet.
     */
    fun getGeoIpCountry(context: Context): String {
        return getEntryPoint(context).getCountryGeoIp().countryCode.value ?: ""
    }

    fun getEntryPoint(context: Context): HiltEntryPoint {
        return EntryPointAccessors.fromApplication(context.applicationContext, HiltEntryPoint::class.java)
    }

    /**
     * Stale when the current language or language-country differs from the last check, or when the
     * max age has passed. Example: with a max age of 3,600,000 ms and lastUpdateMillis 1,000,000,
     * it becomes stale once the clock reaches 4,600,000.
     */
    fun isConfigStale(context: Context): Boolean {
        val configuration = context.resources.configuration
        val stale = !TextUtils.equals(lastLanguage, AnalyticsDeviceInfo.getLanguage(configuration))
                || !TextUtils.equals(lastLangCountry, AnalyticsDeviceInfo.getLangCountry(context))
                || (System.currentTimeMillis() >= Settings.getConfigMaxAgeMillis(
            context
        ) + lastUpdateMillis)
        return stale
    }

    /**
     * @return true if a config update job is already running or is needed
     */
    @JvmStatic fun tryLaunchConfigUpdate(context: Context, source: String?, startSynchro: Boolean): Boolean {
        // An active job counts as scheduled, so no second job is launched.
        val jobRunning = SyncConfigJobLauncher.instanceHolder.getInstance().job?.isActive == true
        var jobScheduled = false
        if (jobRunning) {
            jobScheduled = true
        } else {
            // An offline device or a fresh config is reported as "not needed", and the
            // end-of-update use case runs at once.
            if (isConfigStale(context) && UtilsCommon.isOnline(context)) {
                // With startSynchro false this still returns true but launches nothing.
                if (startSynchro) {
                    SyncConfigJobLauncher.instanceHolder.getInstance().internalLaunchJob(context, source)
                }
                jobScheduled = true
            } else { //config job not needed
                getEntryPoint(context).getOnTryConfigUpdateEndUC().invoke()
            }
        }
        return jobScheduled
    }

    /**
     * @param startTimeUptime start time of the update, used for the elapsed time in analytics
     * @return pair of (error: Throwable?, applied: Boolean?), or null if the config is not stale
     */
    @JvmStatic fun fetchConfig(context: Context, startTimeUptime: Long?): Pair<Throwable?, Boolean?>? {
        // The rest works with the application context, which is also what DbHelper and the Hilt
        // entry point receive.
        var context = context
        context = context.applicationContext

        if (!isConfigStale(context)) {
            getEntryPoint(context).getOnTryConfigUpdateEndUC().invoke()
            return null
        }

        // Elapsed time for the failure analytics is measured from the caller's start time when one
        // is given.
        val fetchStart = startTimeUptime ?: SystemClock.uptimeMillis()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ver: String? = prefs.getString(CONFIG_VERSION_KEY, "_")
        var cc: String? = getGeoIpCountry(context)
        val preloadedVer: String? = prefs.getString(PRELOAD_CONFIG_VERSION_KEY, null)
        var preloadedFile: File? = null
        // A preloaded file is used only when a preload version is stored and the file exists and
        // is longer than 1000 bytes; otherwise preloadedFile stays null and the file is left in
        // place.
        if (!TextUtils.isEmpty(preloadedVer)) {
            try {
                val file = File(UtilsCommon.getAppFilesDir(context), PRELOAD_CONFIG_FILE)
                if (file.exists() && file.length() > 1000L) {
                    preloadedFile = file
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                preloadedFile = null
            }
        }

        // A first start skips the HEAD request unless a preloaded file exists.
        val firstStart = ver == null || ver.startsWith("_")
        // Stays -1 until a GET response sets it; HEAD codes are not stored here.
        var responseCode: Int? = -1
        var newVersion: String? = null
        var isHead = false
        // download finished after the deadline and was kept as a preloaded config
        var isPreloadTimeout = false
        var file: File? = null

        // The labelled run block lets early exits return a result pair while the catch and finally
        // below still run.
        val result: Pair<Throwable?, Boolean?> = try {
            run fetch@{
                val deviceInfo = AnalyticsDeviceInfo.getInstance(context, null)
                val url = deviceInfo.buildUrl(context, Constants.getConfigUrl(context))!!.build()
                val timeouts = Settings.getConfigTimeouts(context)
                var versionChanged = false

                // HEAD is sent only when a config was applied before or a preload is available,
                // since only then is there a version to compare.
                if (!firstStart || preloadedFile != null) {
                    isHead = true
                    var timeoutCoroutine: OkHttpTimeoutCoroutine? = null
                    var response: Response? = null
                    try {
                        AnalyticsEvent.logConfigRequest(context, true)
                        val client = OkHttpUtils.getClient(context)
                        val headTimeout = timeouts.head
                        val builder = OkHttpUtils.newBuilderWithTimeouts(client, headTimeout, headTimeout)
                        val headClient = builder.build()
                        val call = headClient.newCall(
                            Request.Builder().url(url).method("HEAD", null).build()
                        )
                        // This timeout is started before execute and cancelled once headers
                        // arrive; the finally cancels it again if execute throws.
                        timeoutCoroutine = OkHttpTimeoutCoroutine(call, null, timeouts.head.toLong())
                        timeoutCoroutine.startTimeout()
                        response = call.execute()
                        timeoutCoroutine.cancelTimeout()
                        val code = response.code
                        newVersion = response.header("config_id", null)
                        val country = response.header("geoip_country", "")
                        // The geoip_country header, or an empty string when it is absent, replaces
                        // the stored country when it differs.
                        if (!TextUtils.equals(cc, country)) {
                            getEntryPoint(context).getCountryGeoIp().setGeoIpCountry(country)
                            cc = country
                        }
                        // On 204 there is nothing to apply. The check time is recorded and (null,
                        // null) is returned, and the outer finally still runs.
                        if (code == 204) {
                            setLastDeviceInfo(deviceInfo.language, deviceInfo.langCountry)
                            AnalyticsEvent.logConfigResponse(newVersion, context, true, code)
                            return@fetch Pair<Throwable?, Boolean?>(null, null)
                        }
                        // A missing config_id is thrown, and the outer catch turns it into a
                        // logged failure result.
                        if (TextUtils.isEmpty(newVersion)) {
                            throw IllegalStateException("Missing config version in HEAD request or invalid answer")
                        }
                        // A preload whose version no longer matches the server is discarded, so
                        // the GET below downloads the current version.
                        if (preloadedFile != null && newVersion != preloadedVer) {
                            clearPreloadedConfig(prefs, preloadedFile)
                            preloadedFile = null
                        }
                        versionChanged = newVersion != ver
                        AnalyticsEvent.logConfigResponse(newVersion, context, true, code)
                    } finally {
                        timeoutCoroutine?.cancelTimeout()
                        UtilsCommon.closeSilently(response)
                    }
                }

                // Here the version is unchanged and a config is already applied, so nothing is
                // downloaded. A first start with a matching preload falls through and applies the
                // preload instead.
                if (!firstStart && !versionChanged) {
                    setLastDeviceInfo(deviceInfo.language, deviceInfo.langCountry)
                    Settings.get(context).preloadBadges(context)
                    return@fetch Pair<Throwable?, Boolean?>(null, null)
                }

                val currentPreloadedFile = preloadedFile
                if (currentPreloadedFile == null) {
                    isHead = false
                    var timeoutCoroutine: OkHttpTimeoutCoroutine? = null
                    var response: Response? = null
                    try {
                        AnalyticsEvent.logConfigRequest(context, false)
                        // A first start uses the separate timeout for replacing the default
                        // config.
                        val getTimeout = (if (!firstStart) timeouts.get
                        else timeouts.getTimeoutForUpdatingDefaultConfig).toLong()
                        // The body download may run for the larger of the two timeouts. Example:
                        // get 5000 ms and download 20000 ms allow 20000 ms for the body.
                        val maxTimeout = Math.max(timeouts.download.toLong(), getTimeout)
                        val builder = OkHttpUtils.newBuilderWithTimeouts(
                            OkHttpUtils.getClient(context),
                            getTimeout, getTimeout
                        )
                        val client = builder.build()
                        val requestBuilder = Request.Builder().url(url)
                        requestBuilder.header("Accept-Encoding", "gzip")
                        requestBuilder.get()
                        val call = client.newCall(requestBuilder.build())
                        // The deadline is measured from before the call; headers that arrive past
                        // it fail with ConfigTimeoutException(false), and no preload is kept.
                        val deadline = SystemClock.uptimeMillis() + getTimeout
                        timeoutCoroutine = OkHttpTimeoutCoroutine(call, null, getTimeout)
                        timeoutCoroutine.startTimeout()
                        response = call.execute()
                        timeoutCoroutine.cancelTimeout()
                        if (deadline - SystemClock.uptimeMillis() <= 0L) {
                            throw ConfigTimeoutException(false)
                        }
                        // A second timeout, bound to the response, guards the body read.
                        timeoutCoroutine = OkHttpTimeoutCoroutine(null, response, maxTimeout)
                        timeoutCoroutine.startTimeout()
                        val code = response.code
                        responseCode = code
                        if (code == 200) {
                            // When OkHttp followed a redirect or retry, the config_id and country
                            // headers are taken from the earlier response.
                            val headersResponse = response.priorResponse ?: response
                            newVersion = headersResponse.header("config_id", null)
                            val country = headersResponse.header("geoip_country", "")
                            if (!TextUtils.equals(cc, country)) {
                                getEntryPoint(context).getCountryGeoIp().setGeoIpCountry(country)
                            }
                            if (TextUtils.isEmpty(newVersion)) {
                                throw IllegalStateException("Missing config version in GET request or invalid answer")
                            }
                            // The temp file sits in the app files dir, so the later rename to the
                            // preload or last-config file stays in the same directory.
                            val tempFile = File.createTempFile(
                                "download_config_", ".json.tmp",
                                UtilsCommon.getAppFilesDir(context)
                            )
                            file = tempFile
                            var body: ResponseBody? = null
                            var stream: InputStream? = null
                            var decodedStream: InputStream? = null
                            var bufferedStream: BufferedInputStream? = null
                            try {
                                val contentEncoding = response.header("Content-Encoding", null)
                                body = response.body
                                stream = body!!.byteStream()
                                decodedStream = decodeContentEncoding(stream, contentEncoding)
                                bufferedStream = BufferedInputStream(decodedStream)
                                UtilsCommon.copyToFile(bufferedStream, tempFile)
                            } catch (e: IOException) {
                                // An IOException raised after the deadline is reported as a
                                // timeout wrapping the original error.
                                throw if (deadline < SystemClock.uptimeMillis()) ConfigTimeoutException(e) else e
                            } finally {
                                UtilsCommon.closeSilently(bufferedStream)
                                UtilsCommon.closeSilently(decodedStream)
                                UtilsCommon.closeSilently(stream)
                                UtilsCommon.closeSilently(body)
                            }
                            timeoutCoroutine.cancelTimeout()
                            // If the body finished past the deadline, the file is renamed to the
                            // preload name and its version is stored only when the rename worked.
                            // The thrown isPreloaded flag tells analytics whether it was kept.
                            // After a rename, the delete of file in the finally finds nothing at
                            // the old path.
                            if (SystemClock.uptimeMillis() > deadline) {
                                // too late to apply now: keep the download for the next update
                                isPreloadTimeout = true
                                val preloadFile = File(UtilsCommon.getAppFilesDir(context), PRELOAD_CONFIG_FILE)
                                val renamed = tempFile.renameTo(preloadFile)
                                if (renamed) {
                                    prefs.edit().putString(PRELOAD_CONFIG_VERSION_KEY, newVersion).commit()
                                }
                                throw ConfigTimeoutException(renamed)
                            }
                        } else if (code == 204) {
                            setLastDeviceInfo(deviceInfo.language, deviceInfo.langCountry)
                        } else if (code != 304) {
                            Log.e(TAG, "server response:$code")
                            throw HttpException(code, response.message)
                        }
                    } finally {
                        timeoutCoroutine?.cancelTimeout()
                        UtilsCommon.closeSilently(response)
                    }
                } else {
                    // The preloaded download is applied instead of requesting the config again.
                    file = currentPreloadedFile
                }

                var reader: BufferedReader? = null
                val config: Config
                val settings: Settings
                try {
                    reader = BufferedReader(FileReader(file!!))
                    // The config is parsed with the config-specific Gson from Helper.
                    config = Helper.getConfigGson().fromJson(reader, Config::class.java)
                    settings = config.settings
                } catch (t: Throwable) {
                    UtilsCommon.closeSilently(reader)
                    throw t
                }
                UtilsCommon.closeSilently(reader)
                val helper = DbHelper.getInstance(context)
                val db = helper.database.writableDatabase
                // The cached value is cleared after filling the database so later readers load the
                // new data.
                helper.database.fillDb(db, config)
                DbHelper.cachedValue = null
                try {
                    val lastConfigFile = File(UtilsCommon.getAppFilesDir(context), LAST_CONFIG_FILE)
                    // After a successful rename, the delete in the finally finds no file at the
                    // old path.
                    if (!file.renameTo(lastConfigFile)) {
                        throw IOException("Rename failed")
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "Rename failed", t)
                }
                // Active SKU lists are read here and again after the notifications and placement
                // preload. BillingWrapper.refreshSkus runs only when either list differs.
                val activeSubscribeSkus = Settings.getActiveSubscribeSkus(context)
                val activeConsumableSkus = Settings.getActiveConsumableSkus(context)
                // The version is saved with apply(), which writes asynchronously, unlike the
                // commit() calls used for the preload version.
                prefs.edit().putString(CONFIG_VERSION_KEY, newVersion ?: "_").apply()
                setLastDeviceInfo(deviceInfo.language, deviceInfo.langCountry)
                val helperContext = helper.appContext
                DbHelper.notifyAllChanged(helperContext.contentResolver)
                FeedLoader.notifyFeedChanged(helperContext)
                settings.preloadBadges(context)
                val preloadPlacementUC = getEntryPoint(context).getPreloadPlacementUC()
                // Runs the placement preload use case through KtUtils.callSuspended with the
                // "on_launch" argument.
                KtUtils.callSuspended(KtUtils.suspendFun("on_launch", preloadPlacementUC::invoke))
                // Applying a preload sends config_preloaded_apply; a normal download logs the
                // usual config response.
                if (preloadedFile != null) {
                    val manager = AnalyticsWrapper.getManager(context)
                    val builder = EventParams.builder()
                    builder.add("configId", newVersion)
                    manager.sendEvent("config_preloaded_apply", builder.build(), false)
                } else {
                    AnalyticsEvent.logConfigResponse(newVersion, context, isHead, responseCode)
                }
                val newSubscribeSkus = Settings.getActiveSubscribeSkus(context)
                val newConsumableSkus = Settings.getActiveConsumableSkus(context)
                if (!UtilsCommon.isEqual(activeSubscribeSkus, newSubscribeSkus)
                    || !UtilsCommon.isEqual(activeConsumableSkus, newConsumableSkus)
                ) {
                    BillingWrapper.refreshSkus(context)
                }
                Pair<Throwable?, Boolean?>(null, true)
            }
        } catch (e: Throwable) {
            // A failure clears the language fields so the next staleness check usually retries,
            // though lastUpdateMillis is still refreshed.
            setLastDeviceInfo(null, null)
            val elapsed = SystemClock.uptimeMillis() - fetchStart
            val description: String?
            if (e is HttpException) {
                responseCode = e.code
                description = e.description
            } else {
                description = e.toString()
            }
            AnalyticsEvent.logConfigFailed(context, isHead, elapsed, responseCode, description)
            Log.e(TAG, "Exception: current = $ver; new = $newVersion", e)
            // The preload-timeout event is sent only when the body finished late; its description
            // is dropped when the file was kept.
            if (isPreloadTimeout) {
                val preloaded = e is ConfigTimeoutException && e.isPreloaded
                AnalyticsEvent.logConfigPreloadTimeout(
                    context, preloaded, newVersion, elapsed, responseCode,
                    if (preloaded) null else description
                )
            }
            Pair<Throwable?, Boolean?>(e, null)
        } finally {
            // This finally runs on every exit from the try, including the early 204 and
            // unchanged-version returns. It clears any still-held preload and its version, and
            // deletes the working file.
            if (SubscriptionState.isTrial(context)) {
                BillingWrapper.checkTrial(context)
            }
            AnalyticsUtils.updateUserProperties(context)
            preloadedFile?.let { clearPreloadedConfig(prefs, it) }
            file?.delete() // clean temp-file
        }

        // Reached after any result from the try, success or failure. The FaceNet model load is
        // started only on modern SDKs, and its completion is ignored.
        getEntryPoint(context).getOnTryConfigUpdateEndUC().invoke()
        if (UtilsCommon.hasModernSdk()) {
            FaceNetHelper.loadFaceNetModel(context).addOnCompleteListener { }
        }

        return result
    }

    /**
     * One call stamps the check time and the device language pair that isConfigStale compares
     * against.
     */
    fun setLastDeviceInfo(language: String?, langCountry: String?) {
        lastUpdateMillis = System.currentTimeMillis()
        lastLanguage = language
        lastLangCountry = langCountry
    }

    @Throws(IOException::class)
    fun decodeContentEncoding(stream: InputStream, contentEncoding: String?): InputStream {
        if (contentEncoding != null && !"identity".equals(contentEncoding, ignoreCase = true)) {
            if (!"gzip".equals(contentEncoding, ignoreCase = true)) {
                throw RuntimeException("unsupported content-encoding: $contentEncoding")
            }
            return GZIPInputStream(stream, 8192)
        }
        return stream
    }

    /**
     * commit() clears the stored version synchronously before the file is deleted.
     */
    fun clearPreloadedConfig(prefs: SharedPreferences, preloadedFile: File?) {
        prefs.edit().putString(PRELOAD_CONFIG_VERSION_KEY, null).commit()
        preloadedFile?.delete() // clean source-file
    }

    /**
     * Stored by ordinal in getConfigType, so the order of the constants must stay fixed.
     */
    enum class ConfigType {
        PROD, DEV, TEST, CUSTOM;

        companion object {
            /**
             * Preference key under which the config type ordinal is stored.
             */
            @JvmField
            val EXTRA: String = UtilsCommon.getTag(ConfigType::class.java.simpleName)
        }
    }

    /**
     * Hilt entry point that gives this object, which cannot take constructor injection, access to
     * singleton-scoped dependencies.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface HiltEntryPoint {

        fun getPreloadPlacementUC(): PreloadPlacementUC

        fun getCountryGeoIp(): CountryGeoIp

        fun getOnTryConfigUpdateEndUC(): OnTryConfigUpdateEndUC
    }

    /**
     * Timeout failure for the GET. isPreloaded is true only when a late download was saved as the
     * preload file. toString returns "timeout", which becomes the analytics description.
     */
    class ConfigTimeoutException : IOException {
        internal val isPreloaded: Boolean

        constructor(cause: Throwable) : super("timeout", cause) {
            this.isPreloaded = false
        }

        constructor(isPreloaded: Boolean) : super("timeout") {
            this.isPreloaded = isPreloaded
        }

        override fun toString(): String {
            return "timeout"
        }
    }
}
