package unnamed

import android.webkit.ValueCallback
import com.norvenia.photolab.utils.web.js.JsController

/**
 * Receives the readiness script's return value. The page answers 1 when its document is already
 * complete; 0 means it will report later through the native "onDomReady" call.
 */
class DomReadyCallback(val controller: JsController) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        if ("1" == value) {
            controller.onDomReady()
        }
    }
}
