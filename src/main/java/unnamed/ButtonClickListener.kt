package unnamed

import android.view.View
import com.facebook.FacebookButtonBase
import com.facebook.UserSettingsManager
import com.facebook.appevents.InternalAppEventsLogger
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

class ButtonClickListener(val button: FacebookButtonBase) : View.OnClickListener {
    override fun onClick(view: View) {
        // When the class-level check is true, the click is dropped entirely, including the
        // delegated listeners.
        if (CrashShieldHandler.b(FacebookButtonBase::class.java)) {
            return
        }
        try {
            val context = button.context
            if (!CrashShieldHandler.b(button)) {
                // A failure while logging goes to CrashShieldHandler and does not stop the click
                // from reaching the listeners.
                try {
                    val loggerImpl = InternalAppEventsLogger(context, null as String?)
                    val eventName = button.d
                    if (UserSettingsManager.b()) {
                        loggerImpl.a.f(eventName, null as String?)
                    }
                } catch (th: Throwable) {
                    CrashShieldHandler.a(button, th)
                }
            }
            // When f is set, e is never called, so at most one delegate runs.
            val onClickListener1 = button.f
            if (onClickListener1 != null) {
                onClickListener1.onClick(view)
                return
            }
            val onClickListener = button.e
            onClickListener?.onClick(view)
        } catch (th2: Throwable) {
            // A throw from a delegate is reported here instead of propagating to the view.
            CrashShieldHandler.a(FacebookButtonBase::class.java, th2)
        }
    }
}
