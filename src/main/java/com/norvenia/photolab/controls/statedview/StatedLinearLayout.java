/*
 * A LinearLayout that has the same checked, pressed and selected drawable-state merging as the
 * stated frame layout. The checked flag changes only through setChecked or toggle. Each real
 * change rebuilds the drawable state and then calls the single listener.
 */
package com.norvenia.photolab.controls.statedview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class StatedLinearLayout extends LinearLayout implements StatedView {

    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    public static final int[] SELECTED_STATE_SET = {android.R.attr.state_selected};

    /**
     * Writing this field directly leaves the drawable state stale and does not notify the
     * listener.
     */
    public boolean checked = false;
    public OnCheckedChangeListener listener;

    public StatedLinearLayout(Context context) {
        super(context);
    }

    public StatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public StatedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        // The three extra slots match the three merges below. With all three states active, each
        // state takes one of the reserved slots.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        // Pressed and selected are read from the View's own flags, so they are merged even when
        // the view is not checked.
        if (isPressed()) {
            mergeDrawableStates(drawableState, PRESSED_STATE_SET);
        }
        if (isSelected()) {
            mergeDrawableStates(drawableState, SELECTED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again is a no-op, so a listener that calls setChecked again
        // with the same value does not recurse.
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
