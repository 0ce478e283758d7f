/*
 * Queues JavaScript snippets for a WebViewEx and runs them only once the watched lifecycle is
 * resumed, any set WebViewController allows back navigation, and the page has reported its
 * document complete. callJs appends to the queue and tries to flush it. Before readiness, the
 * first flush attempt injects a readiness probe once; onDomReady then marks the page ready and
 * flushes again inside a resumed scope. Lifecycle callbacks toggle the resumed flag, flush on
 * resume and reset readiness on destroy. The watched lifecycle follows the view lifecycle owner of
 * the given ActivityOrFragment.
 */
package com.norvenia.photolab.utils.web.js

import android.webkit.ValueCallback

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.withResumed

import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebViewController
import com.norvenia.photolab.utils.web.processors.WebActionProcessor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.DomReadyCallback

class JsController(
    tag: String,
    fragment: ActivityOrFragment?,
    @JvmField var webView: WebViewEx,
    var webViewController: WebViewController?
) : DefaultLifecycleObserver, WebActionProcessor {

    /**
     * Set from lifecycle callbacks and from the owner's current state in updateLifecycleOwner;
     * callJs only flushes while this is true.
     */
    @Volatile
    private var resumed = false
    @Volatile
    private var domReady = false
    /**
     * True from probe injection until onDomReady, so the probe is injected at most once per wait.
     */
    @Volatile
    private var scriptInjected = false

    /**
     * Calls run in insertion order and leave the list only when evaluated or through remove.
     */
    @JvmField val pendingCalls = ArrayList<JsCall>()
    private var lifecycle: Lifecycle? = null

    init {
        updateLifecycleOwner(fragment)
    }

    /**
     * A null js only retries the flush, returning early if nothing is queued; for example,
     * callJs("a()", cb) while paused just queues and runs on the next onResume.
     */
    fun callJs(js: String?, callback: ValueCallback<String>?) {
        if (js != null) {
            pendingCalls += JsCall(js, callback)
        } else if (pendingCalls.isEmpty()) return

        val wvc = webViewController
        // If either condition fails the calls stay queued until a later callJs, onResume or
        // onDomReady.
        if (resumed && (wvc == null || wvc.isBackAllowed)) {
            var batchRun = true
            if (!domReady) {
                if (!scriptInjected) {
                    scriptInjected = true
                    // Ask the page to report back once its document is fully loaded
                    Utils.evaluateJs(
                        webView,
                        """ (function() {
                if (document.readyState !== "complete") {
                    document.addEventListener("readystatechange", function() {
                        if (document.readyState === "complete") {
                            window.NorveniaNativeApi["onDomReady"](null);
                        }
                    });
                    if (document.readyState == "complete") {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 1;
                }
            })();""", DomReadyCallback(this)
                    )
                }
                // Queued calls wait for the page's readiness signal instead of running against an
                // incomplete document.
                batchRun = false
            }

            if (batchRun) {
                // The predicate always returns true, so every queued call is evaluated in order
                // and the list ends empty.
                pendingCalls.removeAll {
                    Utils.evaluateJs(webView, it.js, it.callback)
                    return@removeAll true
                }
            }
        }
    }

    /**
     * A signal with no probe outstanding is ignored; clearing scriptInjected lets a fresh probe
     * run after onDestroy resets readiness.
     */
    fun onDomReady() {
        if (!scriptInjected) return
        domReady = true
        scriptInjected = false

        val lifecycle = lifecycle ?: return
        lifecycle.coroutineScope.launch(Dispatchers.Main.immediate) {
            // Reads the field again so the flush uses the current lifecycle and waits until it is
            // resumed.
            this@JsController.lifecycle?.withResumed {
                callJs(null, null)
            }
        }
    }

    /**
     * Drops every queued call whose script text equals js; calls already evaluated are unaffected.
     */
    fun remove(js: String) {
        pendingCalls.removeAll { it.js == js }
    }

    fun updateLifecycleOwner(fragment: ActivityOrFragment?) {
        lifecycle?.removeObserver(this)
        // Each emitted view owner replaces the previously observed lifecycle, so only the latest
        // view lifecycle drives this controller.
        fragment?.getViewLifecycleOwnerLiveData()?.observe(fragment) {
            lifecycle?.removeObserver(this)
            val newLifecycle = it.lifecycle
            newLifecycle.addObserver(this)
            resumed = newLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            lifecycle = newLifecycle
        }
    }

    override fun onCreate(owner: LifecycleOwner) {}
    override fun onStart(owner: LifecycleOwner) {}

    override fun onStop(owner: LifecycleOwner) {}

    /**
     * Readiness is reset so the next page or view must report ready again before queued calls run.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        domReady = false
        scriptInjected = false
        lifecycle?.removeObserver(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        resumed = false
    }

    override fun onResume(owner: LifecycleOwner) {
        resumed = true
        // Flushes anything queued while paused.
        callJs(null, null)
    }

    class JsCall(val js: String, val callback: ValueCallback<String>?) {
        override fun toString(): String = js
    }
}
