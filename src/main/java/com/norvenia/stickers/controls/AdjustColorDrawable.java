/*
 * A solid color drawable whose brightness can be changed: the constructor records the HSV value of
 * the color, and setValue replaces that component and repaints.
 */
package com.norvenia.stickers.controls;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;

import androidx.annotation.ColorInt;

import com.norvenia.stickers.models.Adjustable;

public class AdjustColorDrawable extends PaintDrawable implements Adjustable {

    public final float[] hsv = new float[3];
    public final float baseValue;
    public final int color;
    public float value;

    public AdjustColorDrawable(@ColorInt final int color) {
        super(color);
        this.color = color;
        Color.colorToHSV(color, hsv);
        baseValue = hsv[2];
        Math.max(0f, Math.min(1f, baseValue - 0.25f));
        Math.max(0f, Math.min(1f, baseValue + 0.25f));
    }

    @Override
    public void setValue(float value) {
        // Float.MIN_VALUE restores the original brightness.
        this.value = (value != Float.MIN_VALUE) ? value : this.baseValue;
        // Each call starts again from the original color, so repeated edits never drift in hue or
        // saturation. Example: a color with value 0.8 and setValue(0.4) gives the same hue at half
        // brightness.
        Color.colorToHSV(color, hsv);
        hsv[2] = this.value;
        getPaint().setColor(Color.HSVToColor(hsv));
    }
}
