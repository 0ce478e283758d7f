/*
 * Wraps a real Toast so that on API 25 its view can carry a replacement context. create builds the
 * inner toast, swaps the private mContext field of the given view by reflection, and wraps the
 * result. The getters, setters and show forward to that inner toast, and setView repeats the swap
 * for any later view.
 */
package com.norvenia.stickers.utils.toast;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * {@link SafeToast} acts as a delegate for a standard {@link Toast} instance.
 * On API 25 the context of the toast view is replaced with a {@link SafeToastContext}.
 */
@SuppressWarnings("deprecation")
public final class SafeToast extends Toast {

    /**
     * This is the toast that receives the forwarded calls and is actually shown, not the base
     * Toast built by the constructor.
     */
    public final Toast delegate;

    public static SafeToast create(Context context, View view) {
        Toast toast = new Toast(context);
        toast.setView(view);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            View decorView = toast.getView();
            // The replacement context is given the inner toast here, while setView gives it this
            // wrapper instead.
            SafeToastContext toastContext = new SafeToastContext(context, toast);

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                try {
                    Field mContextField = View.class.getDeclaredField("mContext");
                    mContextField.setAccessible(true);
                    mContextField.set(decorView, toastContext);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return new SafeToast(context, toast);
    }

    public SafeToast(Context c, Toast toast) {
        super(c);
        delegate = toast;
    }

    @Override
    public final int getDuration() {
        return delegate.getDuration();
    }

    @Override
    public final int getGravity() {
        return delegate.getGravity();
    }

    @Override
    public final float getHorizontalMargin() {
        return delegate.getHorizontalMargin();
    }

    @Override
    public final float getVerticalMargin() {
        return delegate.getVerticalMargin();
    }

    @Override
    public final View getView() {
        return delegate.getView();
    }

    @Override
    public final int getXOffset() {
        return delegate.getXOffset();
    }

    @Override
    public final int getYOffset() {
        return delegate.getYOffset();
    }

    @Override
    public final void setDuration(int duration) {
        delegate.setDuration(duration);
    }

    @Override
    public final void setGravity(int gravity, int xOffset, int yOffset) {
        delegate.setGravity(gravity, xOffset, yOffset);
    }

    @Override
    public final void setMargin(float horizontalMargin, float verticalMargin) {
        delegate.setMargin(horizontalMargin, verticalMargin);
    }

    @Override
    public final void setText(int resId) {
        delegate.setText(resId);
    }

    @Override
    public final void setText(CharSequence s) {
        delegate.setText(s);
    }

    @Override
    public final void setView(View view) {
        delegate.setView(view);
        // The context is read from the view after it is handed to the delegate, and it is wrapped
        // before the swap, which again happens only on API 25.
        Context context = view.getContext();
        SafeToastContext safeContext = new SafeToastContext(context, this);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            try {
                Field field = View.class.getDeclaredField("mContext");
                field.setAccessible(true);
                field.set(view, safeContext);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void show() {
        delegate.show();
    }

}
