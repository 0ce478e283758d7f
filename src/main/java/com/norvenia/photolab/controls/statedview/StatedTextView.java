/*
 * A text view with a checked flag that is shown through state_checked in its drawable state.
 * setChecked refreshes the drawable state and then calls the listener, and toggle flips the flag
 * through setChecked.
 */
package com.norvenia.photolab.controls.statedview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class StatedTextView extends AppCompatTextView implements StatedView {

    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public boolean checked = false;
    public OnCheckedChangeListener listener;

    public StatedTextView(Context context) {
        super(context);
    }

    public StatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        // Reserves three slots, of which only the checked state uses one, and only when the flag
        // is set.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // An equal value skips both the refresh and the listener call.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
            if (listener != null) {
                listener.onCheckedChanged();
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void toggle() {
        setChecked(!checked);
    }

}
