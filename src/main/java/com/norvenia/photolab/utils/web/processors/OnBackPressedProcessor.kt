/*
 * Lets a web page intercept back presses before native handling. On a press, if back is allowed,
 * it calls the page's onBackPressed callback with a trigger of "button" (toolbar) or "native" and
 * waits for the result. If the page returns "true", the press is consumed. Any other value, or no
 * answer within 200 ms, runs jsIgnoreBack, which either walks WebView history or hands the press
 * back to the host. pendingAction is shared by the press handler, the JS result callback and the
 * timeout coroutine, and whichever clears it first acts, so the fallback runs at most once per
 * press. The listener is registered only between onStart and onStop.
 */
package com.norvenia.photolab.utils.web.processors

import android.os.SystemClock
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener
import com.norvenia.photolab.utils.observeOnce
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.photolab.utils.web.WebViewController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

class OnBackPressedProcessor constructor(
    private val activityOrFragment: ActivityOrFragment,
    private val webViewProvider: () -> WebView?,
    private val webViewController: WebViewController
) : WebActionProcessor, OnBackPressedListener, ValueCallback<String> {

    /**
     * The timeout and the result callback compare by identity against this instance, so each press
     * gets its own object.
     */
    private class ActionData(val fromToolbar: Boolean) {
        val elapsedRealTime = SystemClock.elapsedRealtime()
    }

    private val pendingAction = AtomicReference<ActionData>()

    init {
        activityOrFragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                activityOrFragment.addBackPressedListener(this@OnBackPressedProcessor)
            }

            override fun onStop(owner: LifecycleOwner) {
                activityOrFragment.removeBackPressedListener(this@OnBackPressedProcessor)
            }
        })
    }

    override fun onBackPressed(fromToolbar: Boolean): Boolean {
        // Lazy, so the provider is invoked only if the first two checks fall through.
        val webView by lazy { webViewProvider.invoke() }

        // In any of these states the press is not consumed here (false).
        if (activityOrFragment.isFragmentAttached()
            || webViewController.isReady
            || webView == null
        ) {
            return false
        }

        // Presses arriving while a script result is awaited are swallowed.
        if (pendingAction.get() != null) {
            //waiting for the js script result
            return true
        }

        if (webViewController.isBackAllowed) {
            val data = ActionData(fromToolbar)
            // Claims the slot only if empty; if another thread already set it, the press is
            // treated as pending and consumed.
            while (!pendingAction.compareAndSet(null, data)) {
                if (pendingAction.get() != null) {
                    //other thread set not null
                    return true
                }
            }
            try {
                val script = WebActionCallback.buildCallbackScript(
                    "onBackPressed",
                    WebActionUtils.toJsonString(
                        ResultData(if (data.fromToolbar) "button" else "native"),
                        "onBackPressed"
                    )
                )
                webView!!.evaluateJavascript(script, this)
                //script sent; if no js result arrives in time, handle back natively
                activityOrFragment.getViewLifecycleOwner().lifecycleScope.launchWhenResumed {
                    // A 200 ms timeout. The compareAndSet succeeds only if onReceiveValue has not
                    // already taken this action. The fallback then waits for a view lifecycle
                    // owner and runs inside its scope.
                    delay(200L)
                    if (pendingAction.compareAndSet(data, null)) {
                        activityOrFragment.getViewLifecycleOwnerLiveData().observeOnce(
                            activityOrFragment
                        ) { viewLifecycleOwner ->
                            viewLifecycleOwner?.lifecycleScope?.launch {
                                jsIgnoreBack(data.fromToolbar)
                            }
                        }
                    }
                }
                // If building or sending the script throws, execution continues to the plain
                // history navigation below.
                return true
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.logException(activityOrFragment.getContext(), null, e)
            }
        }

        // Navigates back in history unless the current page is about:blank.
        if (webView!!.canGoBack() && !"about:blank".equals(webView!!.url, ignoreCase = true)) {
            webView!!.goBack()
            return true
        }
        return false
    }

    /**
     * Native fallback when the page does not handle back: history first; otherwise the listener is
     * removed, back handling is toggled via setBackPressedEnabled, and the listener is re-added.
     */
    fun jsIgnoreBack(fromToolbar: Boolean) {
        val webView: WebView? by lazy { webViewProvider.invoke() }
        if (activityOrFragment.isFragmentAttached()
            || webViewController.isReady
            || webView == null
        ) {
            return
        }

        if (webView!!.canGoBack() && !"about:blank".equals(webView!!.url, ignoreCase = true)) {
            webView!!.goBack()
            return
        }

        // A failed removal means the listener set has changed, so the press is dropped with a log
        // entry.
        if (!activityOrFragment.removeBackPressedListener(this)) {
            Log.e(
                WebTabFragment.TAG,
                "onBackPressed onBackPressedListener was changed, onBackPressed action ignore"
            )
            return
        }

        activityOrFragment.setBackPressedEnabled(fromToolbar)
        activityOrFragment.addBackPressedListener(this)
    }

    override fun onReceiveValue(value: String) {
        // getAndSet(null) takes the pending action, so the timeout's compareAndSet then fails. A
        // "true" result (case-insensitive) means the page handled the press.
        val data = pendingAction.getAndSet(null)
        if (data != null && !"true".equals(value, ignoreCase = true)) {
            jsIgnoreBack(data.fromToolbar)
        }
    }

    class ResultData(
        @SerializedName("trigger")
        val trigger: String
    )

    companion object {
        val TAG: String = KtUtils.tagOf(OnBackPressedProcessor::class)
    }

}
