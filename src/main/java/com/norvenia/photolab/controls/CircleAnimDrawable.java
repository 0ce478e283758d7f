/*
 * A looping animation of one oval in the view's theme surface-variant color. It fades out over ten
 * 75 ms frames and back in over nine 50 ms frames, a 1200 ms cycle.
 */
package com.norvenia.photolab.controls;

import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;

public class CircleAnimDrawable extends AnimationDrawable {

    public CircleAnimDrawable(View view) {
        super();
        int color = MaterialColors.getColor(view, R.attr.colorSurfaceVariant);
        int duration = 75;
        int length = 10;
        setOneShot(false);
        for (int i = 0; i < length; i++) {
            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setShape(GradientDrawable.OVAL);
            shapeDrawable.setColor(color);
            // Integer math gives alpha 255, 243 and so on, down to 143 at i = 9 (255 - 1125/10).
            shapeDrawable.setAlpha(255 - 125 * i / length);
            addFrame(shapeDrawable, duration);
        }
        duration = 50;
        // Replays frames 8 down to 0, so the faintest frame isn't shown twice at the turn.
        for (int i = length - 2; i >= 0; i--) {
            addFrame(getFrame(i), duration);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
