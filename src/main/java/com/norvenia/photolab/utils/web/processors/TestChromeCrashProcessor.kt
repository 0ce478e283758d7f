/*
 * Holds the activity or fragment and a function that supplies the WebView for this action.
 */
package com.norvenia.photolab.utils.web.processors

import android.webkit.WebView

import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

class TestChromeCrashProcessor(
    val activityOrFragment: ActivityOrFragment,
    val webViewProvider: () -> WebView
) : WebActionProcessor
