/*
 * Returns -|sin(π(t+1)²)·(1−t)|, an oscillation that is never positive, shrinks as t grows, and is
 * 0 at t=0 and t=1.
 */
package com.norvenia.stickers.utils;

import android.view.animation.Interpolator;

public class CustomBounceInterpolator implements Interpolator {

    @Override
    public final float getInterpolation(float t) {
        float x = t + 1.0f;
        return -(float) Math.abs(Math.sin((float) Math.PI * x * x)
                * (1.0f - t));
    }
}
