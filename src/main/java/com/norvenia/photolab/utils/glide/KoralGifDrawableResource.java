/*
 * Glide resource wrapper around one GifDrawable. get hands out drawables that share its constant
 * state, getSize reports its memory, initialize prepares its back buffer for drawing, and recycle
 * stops and frees it.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.norvenia.stickers.gif.GifDrawable;

class KoralGifDrawableResource implements Resource<GifDrawable>, Initializable {

	public final GifDrawable drawable;

	public KoralGifDrawableResource(GifDrawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public void recycle() {
		this.drawable.stop();
		this.drawable.recycle();
	}

	public Class<GifDrawable> getResourceClass() {
		return GifDrawable.class;
	}

	public GifDrawable get() {
		// A new drawable from the constant state gives each caller its own instance. Without a
		// constant state, the shared drawable itself is returned.
		Drawable.ConstantState constantState = drawable.getConstantState();
		return constantState != null?(GifDrawable) constantState.newDrawable():drawable;
	}

	public int getSize() {
		// Size is reported in bytes, taken from the back buffer bitmap.
		int size = drawable.getBackBuffer().getByteCount();
		return size;
	}

	public void initialize() {
		this.drawable.getBackBuffer().prepareToDraw();
	}
}
