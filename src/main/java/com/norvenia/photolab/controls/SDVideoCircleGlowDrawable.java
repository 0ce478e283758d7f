/*
 * An oval drawable filled with a one-color radial gradient, solid from the center to 83% of the
 * radius and fading to fully transparent at the edge. The gradient is rebuilt whenever the bounds
 * change and is set on the paint just before each draw.
 */
package com.norvenia.photolab.controls;

import android.graphics.Canvas;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class SDVideoCircleGlowDrawable extends ShapeDrawable {

	public final float mMidStop;
	public final int mColor;
	public RadialGradient mRadialGradient;

	public SDVideoCircleGlowDrawable(int color) {
		setShape(new OvalShape());
		mColor = color;
		mMidStop = 0.83f;
	}

	@Override
	public final void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		int cx = bounds.centerX();
		int cy = bounds.centerY();
		// The radius is half the shorter side, so on non-square bounds the fade reaches the edge
		// along the narrow axis only.
		float radius = (float) Math.min(bounds.width(), bounds.height()) / 2f;
		int[] colors = new int[]{mColor, mColor, mColor & 0x00ffffff}; // last set alpha to 0
		float[] stops = new float[]{0, mMidStop, 1};
		mRadialGradient = new RadialGradient(cx, cy, radius, colors, stops, Shader.TileMode.CLAMP);
	}

	@Override
	public final void draw(Canvas canvas) {
		getPaint().setShader(mRadialGradient);
		super.draw(canvas);
	}
}
