/*
 * Forwards taps on a Facebook SDK button. It logs the button's tapped event through the SDK's
 * internal app-events logger when automatic event logging is enabled, then passes the click to the
 * button's internal listener, or to its external listener if no internal one is set. Every step
 * runs under CrashShieldHandler, so a throwable is handed to the handler instead of being
 * propagated.
 */
package unnamed

import android.view.View
import com.facebook.FacebookButtonBase
import com.facebook.FacebookSdk
import com.facebook.appevents.InternalAppEventsLogger
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

class ButtonClickListener(val button: FacebookButtonBase) : View.OnClickListener {
    override fun onClick(view: View) {
        // If the button class is flagged as crashing, the whole click is dropped, while a flagged
        // button instance only skips logging and still delegates.
        if (CrashShieldHandler.isObjectCrashing(FacebookButtonBase::class.java)) {
            return
        }
        try {
            val context = button.context
            if (!CrashShieldHandler.isObjectCrashing(button)) {
                try {
                    val loggerImpl = InternalAppEventsLogger(context, null as String?)
                    val eventName = button.analyticsButtonTappedEventName
                    if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                        loggerImpl.logEvent(eventName, null)
                    }
                } catch (th: Throwable) {
                    CrashShieldHandler.handleThrowable(th, button)
                }
            }
            // When the internal listener is set, the external one is never called, so at most one
            // delegate runs.
            val onClickListener1 = button.internalOnClickListener
            if (onClickListener1 != null) {
                onClickListener1.onClick(view)
                return
            }
            val onClickListener = button.externalOnClickListener
            onClickListener?.onClick(view)
        } catch (th2: Throwable) {
            CrashShieldHandler.handleThrowable(th2, FacebookButtonBase::class.java)
        }
    }
}
