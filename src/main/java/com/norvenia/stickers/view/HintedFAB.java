package com.norvenia.stickers.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button whose long press shows its content description as a tip beside it
 * (see {@link HintedAdapter}).
 */
public class HintedFAB extends FloatingActionButton {

    public HintedFAB(Context context) {
        super(context);
        new HintedAdapter(this, 0);
    }

    public HintedFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        new HintedAdapter(this, 0);
    }

    public HintedFAB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new HintedAdapter(this, 0);
    }
}
