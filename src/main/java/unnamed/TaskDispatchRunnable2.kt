/*
 * Carries out small one-shot jobs for screens, web action processors and ads, each picked by kind.
 * Every branch casts target to the type it needs, so the caller must pair each kind with the
 * matching object; a wrong pairing fails with a ClassCastException on run. Several branches only
 * forward to a method on the target, while others build intents, send analytics events or delete
 * files. The class keeps no state beyond its two constructor values, so one instance can be run
 * more than once.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.BuildConfig
import com.norvenia.photolab.activities.CompositionLoginActivity
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.ads.rect.FragmentRectAd
import com.norvenia.photolab.fragments.videotrimmer.VideoTrimmerFragment
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragmentViewModel
import com.norvenia.photolab.models.ToolbarTheme
import com.norvenia.photolab.models.config.Theme
import com.norvenia.photolab.sdvideo.SdVideoActivity
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.web.ErrorViewController
import com.norvenia.photolab.utils.web.processors.CloseProcessor
import com.norvenia.photolab.utils.web.processors.ComboBuilderProcessor
import com.norvenia.photolab.utils.web.processors.LoginProcessor
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor
import com.norvenia.photolab.utils.web.processors.StartSdVideoProcessor
import com.norvenia.photolab.utils.web.processors.TestChromeCrashProcessor
import com.norvenia.photolab.utils.web.processors.TimeoutProcessor
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import com.norvenia.stickers.utils.UtilsCommon

import java.io.File

// Runs one of several small tasks; kind selects which one and how target is interpreted.
class TaskDispatchRunnable2(
    val target: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val context = target as Context
                // Kind 0 logs the version check with the APK hash, except that when the hash
                // counts as ignored it logs null and false instead.
                val appHash = AnalyticsUtils.getApkHash(context)
                if (AnalyticsUtils.isIgnoredScreen(appHash)) {
                    AnalyticsEvent.logCheckVersion(context, null, false)
                } else {
                    AnalyticsEvent.logCheckVersion(context, appHash, true)
                }
            }
            1 -> {
                val fragment = target as VideoTrimmerFragment
                fragment.updateTimeDisplay(true)
            }
            2 -> {
                (target as WebTabFragmentViewModel).reload()
            }
            3 -> {
                val action = target as () -> Unit
                action.invoke()
            }
            4 -> {
                val controller = target as ErrorViewController
                val context = controller.context
                // Opens the store page for the system WebView package; if no activity can handle
                // the intent, the error is logged and shown rather than thrown.
                try {
                    context.startActivity(
                        BuildConfig.market.getMarketIntent(
                            context,
                            "com.google.android.webview", "webview", "webview"
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    ErrorLocalization.logAndShowError(
                        context,
                        "NoWebViewError",
                        e
                    )
                }
            }
            5 -> {
                val processor = target as CloseProcessor
                processor.onClose.invoke()
            }
            6 -> {
                val processor = target as ComboBuilderProcessor
                val context = processor.activityOrFragment.requireContext()
                // The intent carries an empty extras bundle, so the constructor screen opens with
                // no input.
                val intent = Intent(context, ConstructorActivityPortrait::class.java)
                val extras = Bundle()
                intent.putExtras(extras)
                context.startActivity(intent)
            }
            7 -> {
                val processor = target as LoginProcessor
                // The login intent is launched through the processor's launcher, so its result
                // goes back to whatever callback that launcher was registered with.
                val intent = CompositionLoginActivity.createIntent(
                    processor.activityOrFragment.requireContext(),
                    CompositionLoginActivity.From.WebTab,
                    -1,
                    false
                )
                processor.launcher.launch(intent)
            }
            8 -> {
                val ad = target as AdMobInterstitialAd
                ad.onReset()
            }
            9 -> {
                val processor = target as ShowWebSpinnerAdProcessor
                // Removes any rect ad fragment shown for this processor, which is the same call
                // WebSpinnerAdCallback.run makes.
                FragmentRectAd.remove(processor.activityOrFragment)
            }
            10 -> {
                val processor = target as StartSdVideoProcessor
                val activityOrFragment = processor.activityOrFragment
                // Nothing happens, not even the analytics event, unless tryLockNextActivity
                // returns true.
                if (activityOrFragment.tryLockNextActivity()) {
                    val context = activityOrFragment.requireContext()
                    val analytics = AnalyticsWrapper.getManager(context)
                    val eventParams = EventParams.newBuilder()
                    // The event carries the video chooser count under the video_chooser_cnt key.
                    eventParams.putInt(
                        AnalyticsDeviceInfo.getVideoChooserId(context),
                        "video_chooser_cnt"
                    )
                    analytics.sendEvent("sdv_choose_video_button_tap", eventParams.params, false)
                    val intent = Intent(context, SdVideoActivity::class.java)
                    // The SdVideo screen gets a fixed theme, packed as a ToolbarTheme bundle under
                    // inner_theme_transfer.
                    val theme = Theme()
                    theme.toolbarTintColor = "#ffffff"
                    theme.toolbarColor = "#000000"
                    theme.statusBarColor = "#000000"
                    theme.buttonColor = "#0AF9F0"
                    theme.buttonContent = "#000000"
                    theme.accentColor = "#0AF9F0"
                    intent.putExtra("inner_theme_transfer", ToolbarTheme(theme).getBundle())
                    context.startActivity(intent)
                }
            }
            11 -> {
                val processor = target as TestChromeCrashProcessor
                // If the provider returns null, the ?. call skips loading and the branch does
                // nothing.
                processor.webViewProvider()?.loadUrl("chrome://crash")
            }
            12 -> {
                val processor = target as TimeoutProcessor
                val context = processor.activityOrFragment.requireContext()
                val analytics = AnalyticsWrapper.getManager(context)
                val eventParams = EventParams.newBuilder()
                // Reports a successful tab load, tagged with the processor's legacy id.
                eventParams.putString("tab_legacy_id", processor.legacyId)
                analytics.sendEvent("wv_tab_loading_success", eventParams.params, false)
            }
            13 -> {
                // Kind 13 replays a scroll event with zero deltas on the fragment's recycler view
                // through its own scroll listener, but only when UtilsCommon.isFragmentValid
                // returns false.
                val fragment = target as SNDStickersResultFragment
                if (!UtilsCommon.isFragmentValid(fragment)) {
                    fragment.scrollListener.onScrolled(fragment.recyclerView, 0, 0)
                }
            }
            else -> {
                // The default branch takes an array of files. The array may be null or empty, and
                // in that case nothing is deleted.
                val targets = target as Array<File>?
                if (targets != null && targets.isNotEmpty()) {
                    for (file in targets) {
                        // Each deletion has its own try block, so a thrown error is printed and
                        // the loop moves on to the next file; a false result from delete is
                        // ignored.
                        try {
                            file.delete()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
