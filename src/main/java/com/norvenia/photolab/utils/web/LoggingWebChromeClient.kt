/*
 * Sends page console messages to Logcat under the given tag plus "-JS", adding line and source,
 * with each level mapped to a log priority; debug messages are dropped.
 */
package com.norvenia.photolab.utils.web

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

open class LoggingWebChromeClient(protected val TAG: String) :
    WebChromeClient() {

    override fun onConsoleMessage(cm: ConsoleMessage?): Boolean {
        if (cm != null) {
            val tag = TAG + "-JS"
            val message = cm.message() + " -- From line " +
                    cm.lineNumber() + " of " + cm.sourceId()
            when (cm.messageLevel()) {
                ConsoleMessage.MessageLevel.DEBUG -> {}
                ConsoleMessage.MessageLevel.ERROR -> Log.e(tag, message)
                ConsoleMessage.MessageLevel.LOG -> Log.i(tag, message)
                ConsoleMessage.MessageLevel.TIP -> Log.v(tag, message)
                ConsoleMessage.MessageLevel.WARNING -> Log.w(tag, message)
            }
        }
        // Returning true marks the message as handled, so WebView does not log it a second time.
        return true
    }

}
