package com.norvenia.stickers.utils.toast;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;
import com.norvenia.stickers.events.ShowSnackbarEvent;

import org.greenrobot.eventbus.EventBus;

public class ToastUtils {

    public static final ToastCompat.StubImpl stub = new ToastCompat.StubImpl();

    /**
     * Never returns null. It gives a custom toast when notifications are enabled, otherwise a
     * Snackbar in the provider's layout, otherwise the shared stub after posting an event.
     */
    public static ToastCompat makeToast(Context c, String text, ToastType type) {
        // check for notifications
        NotificationManagerCompat manager = NotificationManagerCompat.from(c);
        if (manager.areNotificationsEnabled()) {
            // The application context must implement ToastContextThemeProvider, or this cast
            // throws ClassCastException. The layout needs a TextView with id android.R.id.message.
            LayoutInflater inflater = (LayoutInflater) ((ToastContextThemeProvider) c
                    .getApplicationContext()).getThemedContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(type.layoutResId, null, false);
            TextView tv = (TextView) v.findViewById(android.R.id.message);
            tv.setText(text);

            SafeToast toast = SafeToast.create(c, v);
            toast.setDuration(type.isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            // Tips are centered, other toasts are shown at the bottom
            if (ToastType.TIP == type) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            } else {
                toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
            }

            return new ToastCompat.ToastImpl(toast);
        } else {
            // Newlines become spaces, so "a\nb" is shown as "a b".
            String message = text.replaceAll("\\n", " ");
            // Check for the parent view
            if (c instanceof SnackbarParentViewProvider) {
                CoordinatorLayout cl = ((SnackbarParentViewProvider) c).getParentView();
                // A null parent falls through to the event below.
                if (cl != null) {
                    Snackbar snackbar = Snackbar.make(cl, message,
                            type.isShort ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);
                    return new ToastCompat.SnackbarImpl(snackbar);
                }
            }

            // No parent view, post an event so that another layer can show a Snackbar
            EventBus.getDefault().post(new ShowSnackbarEvent(message, type.isShort));
            // The event is already posted, so the message goes out even if the caller never calls
            // show() on the stub.
            return stub;
        }
    }

    /**
     * {@link ToastContextThemeProvider} is implemented by the application context and
     * provides the {@link ContextThemeWrapper} used to inflate custom toast views.
     */
    public interface ToastContextThemeProvider {

        ContextThemeWrapper getThemedContext();

    }

    // A simple view provider
    public interface SnackbarParentViewProvider {

        CoordinatorLayout getParentView();
    }

}
