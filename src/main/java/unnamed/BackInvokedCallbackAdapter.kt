/*
 * Wraps a lambda as an OnBackInvokedCallback, invoking it on every back event.
 */
package unnamed

import android.window.OnBackInvokedCallback

class BackInvokedCallbackAdapter(val onBackInvoked: () -> Unit) :
    OnBackInvokedCallback {
    override fun onBackInvoked() {
        onBackInvoked.invoke()
    }
}
