/*
 * Routes the toast's window manager through a wrapper that catches BadTokenException on addView.
 * getApplicationContext hands back a wrapper whose getSystemService returns a WindowManagerWrapper
 * for the window service. Every other service name is passed to the real application context. The
 * window manager wrapper passes each call through to the real one, except that a failing addView
 * is logged and then returns normally.
 */
package com.norvenia.stickers.utils.toast;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Region;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Context for a toast view on Android 7.1. There the toast window may be added after its token
 * has expired, which throws BadTokenException from WindowManager.addView; through this context
 * the toast gets a window manager that drops the toast instead of crashing.
 */
public final class SafeToastContext extends ContextWrapper {

    public final Toast toast;

    public SafeToastContext(Context base, Toast toast) {
        super(base);
        this.toast = toast;
    }

    @Override
    public Context getApplicationContext() {
        // A new wrapper is built on every call, so two calls never return the same object. The
        // real work is done by the base context's own application context.
        return new ApplicationContextWrapper(getBaseContext().getApplicationContext());
    }

    private final class ApplicationContextWrapper extends ContextWrapper {

        ApplicationContextWrapper(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            if (Context.WINDOW_SERVICE.equals(name)) {
                // Each request for the window service gets a fresh wrapper around the real window
                // manager, taken from the wrapped application context.
                return new WindowManagerWrapper((WindowManager) getBaseContext().getSystemService(name));
            }
            return super.getSystemService(name);
        }
    }

    /**
     * Inner class. All calls except addView go to base unchanged, so base must be a real window
     * manager.
     */
    private final class WindowManagerWrapper implements WindowManager {

        private final WindowManager base;

        WindowManagerWrapper(WindowManager base) {
            this.base = base;
        }

        @Override
        @SuppressWarnings("deprecation")
        public Display getDefaultDisplay() {
            return base.getDefaultDisplay();
        }

        @Override
        public void removeViewImmediate(View view) {
            base.removeViewImmediate(view);
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only BadTokenException is caught. The view is then never attached, and the caller
            // carries on as if it had been added. Any other exception still propagates.
            try {
                base.addView(view, params);
            } catch (WindowManager.BadTokenException e) {
                Log.i("SafeToastContext", "toast dropped: " + e.getMessage());
            }
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            base.updateViewLayout(view, params);
        }

        @Override
        public void removeView(View view) {
            base.removeView(view);
        }

        @Override
        public void requestAppKeyboardShortcuts(WindowManager.KeyboardShortcutsReceiver receiver, int deviceId) {
            base.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public Region getCurrentImeTouchRegion() {
            return base.getCurrentImeTouchRegion();
        }
    }
}
