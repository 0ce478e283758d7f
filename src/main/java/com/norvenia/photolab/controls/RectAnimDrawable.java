/*
 * A looping placeholder animation that pulses the theme's surface-variant color. Ten frames fade
 * alpha from 255 down to 143 at 75 ms each, then frames 8 to 0 play again in reverse at 50 ms
 * each.
 */
package com.norvenia.photolab.controls;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;

public class RectAnimDrawable extends AnimationDrawable {

    public RectAnimDrawable(View view) {
        super();

        final int surface = MaterialColors.getColor(view, R.attr.colorSurfaceVariant);
        int frames = 10;
        setOneShot(false);
        for (int i = 0; i < frames; i++) {
            ColorDrawable frame = new ColorDrawable(surface);
            // Integer math: i 1 gives 255 - 12 = 243, and i 9 gives 143.
            int alpha = 255 - (125 * i / frames);
            frame.setAlpha(alpha);
            addFrame(frame, 75);
        }
        for (int i = frames - 2; i >= 0; i--) {
            Drawable frame = getFrame(i);
            addFrame(frame, 50);
        }
    }
}
