/*
 * A radio button whose toggle flips the checked state both ways, so clicking a checked button
 * clears it, unlike a plain RadioButton, which stays checked.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.radiobutton.MaterialRadioButton;

public class UncheckableMaterialRadioButton extends MaterialRadioButton {
    public UncheckableMaterialRadioButton(Context context) {
        super(context);
    }

    public UncheckableMaterialRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UncheckableMaterialRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void toggle() {
        // A click reaches toggle, so this one line is what lets the user uncheck the button.
        this.setChecked(!this.isChecked());
    }
}
