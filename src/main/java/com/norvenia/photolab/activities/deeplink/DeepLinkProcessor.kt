/*
 * Turns an incoming link, either a Uri or a notification action string, into a ProcessorResult
 * that holds a ready Intent, or DeepLinkJobInputData for later processing, plus the syncFollow and
 * waitConfig flags. process builds one DeepLinkProcessor and returns its result object, which
 * every handleLink call fills in. process tries its sources in a fixed order: the notification or
 * action string, then custom-scheme navigate/url links, then http(s) links with a navigate query,
 * then web-host path links, and finally custom-scheme navigate links. The first source that claims
 * the link returns early. A link that no branch handles yields an empty result.
 */
package com.norvenia.photolab.activities.deeplink

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.URLUtil
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.CompositionTagActivity
import com.norvenia.photolab.activities.maintab.DeepLinkWebTabActivityPortrait
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.services.WebBannerPreloaderService
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.UrlOpener
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsEvent.DeeplinkType
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import java.util.Objects

class DeepLinkProcessor(
    private val context: Context,
    private val uri: Uri?,
    private val action: String?,
    private val fromNotification: Boolean,
    private val value1: String?,
    private val value2: String?,
    private val isAppInForeground: Boolean,
    private val referrer: String?
) {
    /**
     * Created once per processor. process returns this same instance, so any value handleLink
     * writes before an early return or an exception is still visible to the caller.
     */
    private val result: ProcessorResult = ProcessorResult()
    /**
     * Always false. It is passed as isDeferredLink from process, and the tag branch reads it.
     */
    private val isDeferred = false

    /**
     * Maps a link type to an outcome inside result and returns nothing. Listed DeepLinkType values
     * produce job data. "tag" and "web" produce an intent, which may be null. Any other type
     * leaves result.intent untouched. A missing or non-numeric id makes parseInt throw, and the
     * exception reaches the caller, where process catches it. For example, type "comment" reads
     * comment_id instead of id.
     */
    fun handleLink(
        uri: Uri,
        linkType: String?,
        action: String?,
        value1: String?,
        value2: String?,
        isAppInForeground: Boolean,
        id: Int?,
        type: DeeplinkType,
        isDeferredLink: Boolean
    ) {
        if (linkType.isNullOrEmpty()) {
            return
        }

        val isComment = "comment" == linkType
        val isWeb = "web" == linkType
        val itemId: Int
        // Web, tag and neuro_portraits links carry no numeric id, so itemId stays 0 for them.
        if (!isWeb && linkType != "tag" && linkType != "neuro_portraits") {
            itemId = id
                ?: Integer.parseInt(uri.getQueryParameter(if (isComment) "comment_id" else "id"))
            // A negative id such as -3 stops here, before waitConfig is written.
            if (itemId < 0) {
                Log.e(LOG_TAG, "Incorrect id: $itemId")
                return
            }
        } else {
            itemId = 0
        }

        val view = Intent.ACTION_VIEW == action
        // Because of short-circuiting, ACTION_VIEW never starts a config update and always gives
        // waitConfig false. Any other action, including null, calls tryLaunchConfigUpdate and uses
        // its return value.
        val waitConfig = !view && SyncConfigService.tryLaunchConfigUpdate(context, LOG_TAG, false)
        result.waitConfig = waitConfig

        // If the caller already set syncFollow, as the web-host path does, the job gets false even
        // when a config update was launched.
        val jobWaitConfig = !result.syncFollow && waitConfig

        // An unknown string gives null and falls through to the tag or web handling below.
        val deepLinkType = DeepLinkType.get(linkType)

        if (deepLinkType != null) {
            when (deepLinkType) {
                // These types only hand over job data and never build an intent here.
                DeepLinkType.Tab,
                DeepLinkType.Category,
                DeepLinkType.Template,
                DeepLinkType.Combo,
                DeepLinkType.User,
                DeepLinkType.Related,
                DeepLinkType.NeuroPortraits -> {
                    result.deepLinkJobInputData =
                        DeepLinkJobInputData(uri, deepLinkType, itemId, value1, value2, isAppInForeground, action, jobWaitConfig, type, isDeferredLink, referrer)
                    return
                }
                DeepLinkType.Comment -> {
                    // Comment links also need a numeric combo_id. Without one, parseInt throws
                    // before any result is stored.
                    val comboId = Integer.parseInt(uri.getQueryParameter("combo_id"))
                    result.deepLinkJobInputData =
                        DeepLinkJobInputData(uri, deepLinkType, itemId, comboId, value1, value2, isAppInForeground, action, jobWaitConfig, type, isDeferredLink, referrer)
                    return
                }
                else -> {
                }
            }
        }

        val intent: Intent?

        if (linkType == "tag") {
            // Since isDeferred is false, tag links always set waitConfig to true, replacing the
            // value computed above.
            result.waitConfig = !isDeferred
            intent = try {
                val tag = uri.getQueryParameter("tag")
                val title = uri.getQueryParameter("title")
                val tab = uri.getQueryParameter("tab")
                // Only tag is required. A null title or tab is passed through as is.
                if (!tag.isNullOrEmpty()) {
                    CompositionTagActivity.createIntent(
                        context,
                        tag,
                        null,
                        title,
                        tab,
                        false
                    ).also {
                        DeepLinkAnalytics.reportDeepLinkOpen(
                            context,
                            uri,
                            type,
                            null,
                            referrer
                        )
                    }
                } else {
                    Log.e(LOG_TAG, "Undefined tag")
                    null
                }
            } catch (t: Throwable) {
                // The failure is reported with source "tag", and the intent becomes null.
                Log.e(LOG_TAG, "Redirect failed", t)
                DeepLinkAnalytics.reportDeepLink(
                    context, isAppInForeground,
                    value1, value2, action, "Redirect failed", "tag", uri, type, referrer
                )
                Log.e(LOG_TAG, "Undefined tag")
                null
            }
        } else if (isWeb) {
            intent = try {
                val url = uri.getQueryParameter("url")
                // An invalid or absent url gives a null intent, with no report.
                if (URLUtil.isValidUrl(url)) {
                    val title = uri.getQueryParameter("title")
                    val color = uri.getQueryParameter("color")
                    // A color that fails to parse is logged and recorded, and that color becomes
                    // null. The other colors and the tab still go ahead. The two blocks below
                    // follow the same rule.
                    val iColor = try {
                        Color.parseColor(color)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AnalyticsUtils.recordCrash(context, null, e)
                        null
                    }
                    val barColor = uri.getQueryParameter("bar_color")
                    val iBarColor = try {
                        Color.parseColor(barColor)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AnalyticsUtils.recordCrash(context, null, e)
                        null
                    }
                    val statusBarColor = uri.getQueryParameter("status_bar_color")
                    val iStatusBarColor = try {
                        Color.parseColor(statusBarColor)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AnalyticsUtils.recordCrash(context, null, e)
                        null
                    }

                    val tab = Tab(title, iColor, iBarColor, iStatusBarColor)

                    DeepLinkAnalytics.reportDeepLinkOpen(
                        context, uri, type, null,
                        referrer
                    )
                    // The target activity reads the Tab under "tab" and the address under
                    // "tab_url".
                    val intent1 =
                        Intent(context, DeepLinkWebTabActivityPortrait::class.java)
                    intent1.putExtra("tab", tab)
                    intent1.putExtra("tab_url", url)
                    intent1
                } else {
                    null
                }
            } catch (t: Throwable) {
                // Any other failure in this branch is recorded as a crash and reported as "parse
                // error" with source "webtab".
                Log.e(LOG_TAG, "WebTab DeepLink", t)

                AnalyticsUtils.recordCrash(context, null, t)
                DeepLinkAnalytics.reportDeepLink(
                    context, isAppInForeground, value1, value2, action, "parse error",
                    "webtab", uri, type, referrer
                )
                null
            }
        } else {
            // Other non-job types return here without clearing an intent that was set earlier.
            return
        }

        // Writes null after a failed tag or web parse, which clears any earlier intent.
        result.intent = intent
    }

    companion object {
        private val LOG_TAG = UtilsCommon.getTag("DeepLinkProcessor")

        @JvmStatic
        fun process(
            context: Context,
            uri: Uri?,
            action: String?,
            fromNotification: Boolean,
            value1: String?,
            value2: String?,
            isAppInForeground: Boolean,
            referrer: String?
        ): ProcessorResult {
            val processor = DeepLinkProcessor(context, uri, action, fromNotification, value1, value2, isAppInForeground, referrer)
            val result = processor.result

            // && binds tighter than ||, so this reads fromNotification || (uri empty && action
            // present).
            if (fromNotification || UtilsCommon.isUriEmpty(uri) && !TextUtils.isEmpty(action)) {

                val t: Throwable? = try {
                    if (fromNotification) {
                        // Each notification increments the stored counter by one, for example 4
                        // becomes 5. apply() saves the change asynchronously.
                        val prefs = context.getSharedPreferences(AnalyticsDeviceInfo.PREFS_NAME, Context.MODE_PRIVATE)
                        val counter = prefs.getInt("notifications_counter", 0) + 1
                        prefs.edit().putInt("notifications_counter", counter).apply()
                        FeedLoader.notifyFeedChanged(context)
                        WebBannerPreloaderService.enqueue(context, null)
                        val manager = AnalyticsWrapper.getManager(context)
                        val builder = EventParams.newBuilder()
                        builder.setBoolean("isAppInForeground", isAppInForeground)
                        builder.setString("v1", value1)
                        builder.setString("v2", value2)
                        builder.setString("action", action)
                        manager.sendEvent("push_received", builder.eventParams, false)
                    }
                    if (!action.isNullOrEmpty()) {
                        // The action is read as a query string by adding "?". For example,
                        // "navigate=tag&tag=x" gives navigate "tag" and tag "x".
                        val actionUri = Uri.parse("?$action")
                        var navigate = actionUri.getQueryParameter("navigate")
                        if ("url" == navigate) {
                            val url = Uri.parse(actionUri.getQueryParameter("url"))
                            // browser=external hands the URL to any app through ACTION_VIEW. Any
                            // other value opens it in a Custom Tab.
                            val intent = if ("external" == actionUri.getQueryParameter("browser")) {
                                Intent(Intent.ACTION_VIEW, url)
                            } else {
                                UrlOpener.createCustomTabsIntent(context).intent.apply {
                                    data = url
                                }
                            }
                            result.intent = intent
                        } else {
                            val deeplinkType = if (fromNotification) DeeplinkType.NOTIFICATION else DeeplinkType.UNKNOWN
                            // A missing navigate becomes "", and handleLink returns on that at
                            // once.
                            navigate = navigate ?: ""
                            processor.handleLink(
                                actionUri,
                                navigate,
                                action,
                                value1,
                                value2,
                                isAppInForeground,
                                null,
                                deeplinkType,
                                false
                            )
                        }
                        // A non-empty action always ends processing here, even when handleLink set
                        // nothing, so uri is not examined.
                        return result
                    } else {
                        // An empty action can only reach this point for a notification, and
                        // processing continues with uri below.
                        null
                    }
                } catch (e: Throwable) {
                    e
                }
                // Caught errors are only logged, and uri handling still runs.
                if (t != null) {
                    Log.e(LOG_TAG, "Redirect failed", t)
                }
            }

            when {
                UtilsCommon.isUriEmpty(uri) -> Log.e(LOG_TAG, "Missing DeepLink info")
                else -> {
                    val scheme = uri!!.scheme
                    val host = uri.host
                    val t: Throwable? = try {
                        // Matches links of the form <scheme>://navigate/url?url=…&browser=…. An
                        // empty url param falls through to the later checks, and the last of them
                        // treats "url" as the link type.
                        if (TextUtils.equals(context.getString(R.string.deep_links_scheme), scheme) && "navigate" == host
                            && "url" == uri.lastPathSegment
                        ) {
                            val urlParam = uri.getQueryParameter("url")
                            if (!urlParam.isNullOrEmpty()) {
                                AnalyticsEvent.logDeeplinkReceived(
                                    context, uri, true, DeeplinkType.PHOTOLAB, null,
                                    referrer
                                )
                                val browserParam = uri.getQueryParameter("browser")
                                val url = Uri.parse(urlParam)
                                // syncFollow is set only after a target URL is confirmed, just
                                // before the intent is returned.
                                result.syncFollow = true
                                val intent = if ("external" == browserParam) {
                                    Intent(Intent.ACTION_VIEW, url)
                                } else {
                                    UrlOpener.createCustomTabsIntent(context).intent.apply {
                                        data = url
                                    }
                                }
                                result.intent = intent
                                return result

                            }
                        }
                        null
                    } catch (t1: Throwable) {
                        t1
                    }

                    if (t != null) {
                        AnalyticsEvent.logDeeplinkReceived(
                            context, uri, false, DeeplinkType.UNKNOWN, null,
                            referrer
                        )
                        Log.e(LOG_TAG, "Redirect failed", t)
                    }

                    try {
                        // Any http(s) link with a navigate parameter is handled as FIREBASE and
                        // returns whatever handleLink produced. isAppInForeground is passed as
                        // false here.
                        if ("http".equals(scheme) || "https".equals(scheme)) {
                            val firebaseLinkType = uri.getQueryParameter("navigate")
                            if (firebaseLinkType != null) {
                                processor.handleLink(uri, firebaseLinkType, action, value1, value2, false, null, DeeplinkType.FIREBASE, processor.isDeferred)
                                return result
                            }
                        }
                    } catch (e: Throwable) {
                        // A failure in handleLink, such as a bad id, is logged and the later
                        // checks still run.
                        Log.e(LOG_TAG, uri.toString(), e)
                        AnalyticsEvent.logDeeplinkReceived(
                            context, uri, false, DeeplinkType.UNKNOWN, null,
                            referrer
                        )
                    }

                    try {
                        if ("http".equals(scheme) || "https".equals(scheme)) {
                            val comboHost = context.getString(R.string.deep_links_web_host)
                            if (TextUtils.equals(comboHost, host)) {
                                val segments = uri.pathSegments
                                // For a path such as /a/123, "a" becomes the link type and 123
                                // becomes the id. value1 and value2 are dropped.
                                if (segments != null && segments.size >= 2) {
                                    // Set before parsing. If segments[1] is not a number, the
                                    // exception is caught below, but syncFollow stays true.
                                    result.syncFollow = true
                                    processor.handleLink(
                                        uri,
                                        segments[0], action, null, null, false,
                                        Integer.parseInt(segments[1]), DeeplinkType.UNIVERSAL,
                                        processor.isDeferred
                                    )
                                    return result
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        Log.e(LOG_TAG, uri.toString(), e)
                        AnalyticsEvent.logDeeplinkReceived(
                            context, uri, false, DeeplinkType.UNKNOWN, null,
                            referrer
                        )
                    }

                    Objects.toString(uri)
                    if (TextUtils.equals(context.getString(R.string.deep_links_scheme), scheme) && "navigate" == host) {
                        try {
                            val linkType = uri.lastPathSegment
                            val fromAppsFlyer = uri.getQueryParameter("af_deeplink")
                            // af_deeplink is compared without regard to case, so "TRUE" also marks
                            // the link as APPSFLYER.
                            val afLink = fromAppsFlyer != null && "true" == fromAppsFlyer.lowercase()
                            processor.handleLink(
                                uri,
                                linkType,
                                action,
                                value1,
                                value2,
                                false,
                                null,
                                if (afLink) DeeplinkType.APPSFLYER else DeeplinkType.OTHER,
                                processor.isDeferred
                            )
                        } catch (t2: Throwable) {
                            Log.e(LOG_TAG, uri.toString(), t2)
                            AnalyticsEvent.logDeeplinkReceived(
                                context, uri, false, DeeplinkType.UNKNOWN, null,
                                referrer
                            )
                        }
                    } else {
                        // Any other scheme or host is only logged, and the empty result is
                        // returned.
                        Log.e(LOG_TAG, "DeepLink corrupted")
                    }
                }
            }

            return result
        }
    }

}
