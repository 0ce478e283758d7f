/*
 * An image view that keeps a checked flag and shows it as the state_checked drawable state, so
 * state-list drawables and tints on the view can react to it. setChecked and toggle change the
 * flag, refreshDrawableState rebuilds the state through onCreateDrawableState, and
 * drawableStateChanged then redraws the view.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckableImageView extends AppCompatImageView implements Checkable {
    public static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};

    public boolean checked = false;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        this.invalidate();
    }

    @Override
    public final boolean isChecked() {
        return this.checked;
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to append
        // state_checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.isChecked()) {
            View.mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Unchanged values are skipped, which avoids a needless state rebuild and redraw.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public final void toggle() {
        this.setChecked(!this.checked);
    }
}
