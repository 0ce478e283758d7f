package com.norvenia.photolab.sdkeyboard.activities.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Hands every key event that passes through it, also those meant for a child such as the
 * tutorial's text field, to its OnKeyListener first.
 */
public class KeyListenerFrameLayout extends FrameLayout {

    private OnKeyListener keyListener;

    public KeyListenerFrameLayout(Context context) {
        super(context);
    }

    public KeyListenerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        keyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        OnKeyListener listener = keyListener;
        if (listener != null && listener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
