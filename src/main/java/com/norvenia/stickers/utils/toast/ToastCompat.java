package com.norvenia.stickers.utils.toast;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * {@link ToastCompat} is a common interface for anything that shows a toast-like
 * message: a {@link SafeToast}, a {@link Snackbar} or nothing at all.
 * <p>
 * A {@link ToastCompat} can be created via
 * {@link ToastUtils#makeToast(android.content.Context, String, ToastType)}
 */
@SuppressWarnings("unused")
public interface ToastCompat {

    /**
     * Set the view to show.
     *
     * @see #getView
     */
    void setView(View view);

    /**
     * Return the view.
     *
     * @see #setView
     */
    View getView();

    /**
     * Show the view.
     */
    void show();

    /**
     * Close the view if it's showing, or don't show it if it isn't showing yet.
     */
    void cancel();

    /**
     * Set the gravity.
     *
     * @param gravity   The new gravity; see {@link android.view.Gravity} for the options.
     * @param xOffset   The horizontal offset, in pixels, to apply to the gravity's location.
     * @param yOffset   The vertical offset, in pixels, to apply to the gravity's location.
     */
    void setGravity(int gravity, int xOffset, int yOffset);

    /**
     * {@link SnackbarImpl} is a wrapper around {@link Snackbar}.
     */
    class SnackbarImpl implements ToastCompat {

        public final Snackbar snackbar;

        public SnackbarImpl(Snackbar snackbar) {
            this.snackbar = snackbar;
        }

        /**
         * Gravity is ignored, because a Snackbar's position comes from its parent layout.
         */
        @Override
        public final void setGravity(int gravity, int xOffset, int yOffset) {
            //noop, not supported
        }

        @Override
        public final void cancel() {
            snackbar.dismiss();
        }

        @Override
        public final View getView() {
            return snackbar.getView();
        }

        /**
         * The view is ignored; getView() still returns the Snackbar's own view.
         */
        @Override
        public final void setView(View view) {
            //noop, not supported
        }

        @Override
        public final void show() {
            snackbar.show();
        }

    }

    /**
     * {@link ToastImpl} wraps a {@link SafeToast}. It is used by
     * {@link ToastUtils} when notifications are enabled.
     */
    class ToastImpl implements ToastCompat {

        /**
         * Declared as Toast, but the constructor accepts only a SafeToast, so the overridden calls
         * are forwarded to its delegate.
         */
        public final Toast toast;

        public ToastImpl(SafeToast toast) {
            this.toast = toast;
        }

        @Override
        public final void setView(View view) {
            toast.setView(view);
        }

        @Override
        public final View getView() {
            return toast.getView();
        }

        @Override
        public final void show() {
            toast.show();
        }

        @Override
        public final void cancel() {
            toast.cancel();
        }

        @Override
        public final void setGravity(int gravity, int xOffset, int yOffset) {
            toast.setGravity(gravity, xOffset, yOffset);
        }

    }

    /**
     * {@link StubImpl} provides a no-op version of a {@link ToastCompat} instance.
     */
    class StubImpl implements ToastCompat {

        /**
         * This implementation is stateless, so one shared instance serves every caller.
         */
        @Override
        public final void setView(View view) {}

        /**
         * Returns null, so callers must check getView() before using the result.
         */
        @Override
        public final View getView() {
            return null;
        }

        @Override
        public final void show() {}

        @Override
        public final void cancel() {}

        @Override
        public final void setGravity(int gravity, int xOffset, int yOffset) {}

    }

}
