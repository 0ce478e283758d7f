/*
 * Base for request steps whose animated flag is fixed at construction.
 */
package com.norvenia.photo.opeapi.methods;

public abstract class AnimationAvailableMethod extends BaseMethod {

	public final boolean animated;

	public AnimationAvailableMethod(boolean animated) {
		this.animated = animated;
	}
}
