/*
 * Subclass of Glide's RequestOptions that overrides many of its builder methods only to narrow the
 * return type to GlideOptions, so chained option calls keep this type. Each override calls the
 * RequestOptions implementation and casts the result. The cast holds when the parent returns this
 * object or a clone of it, because Object.clone keeps the runtime class.
 * GlideRequests.setRequestOptions wraps any other RequestOptions in a new instance through apply,
 * so the options that manager stores are of this class.
 */
package com.norvenia.photolab.utils.glide;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions
{
    @Override
    public final GlideOptions optionalFitCenter()
    {
        return (GlideOptions) super.optionalFitCenter();
    }

    @Override
    public final GlideOptions override(int width, int height)
    {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public final GlideOptions placeholder(int value)
    {
        return (GlideOptions) super.placeholder(value);
    }

    @Override
    public final GlideOptions placeholder(Drawable drawable)
    {
        return (GlideOptions) super.placeholder(drawable);
    }

    @Override
    public final GlideOptions priority(Priority priority)
    {
        return (GlideOptions) super.priority(priority);
    }

    /**
     * Raw Option and Object types mean the compiler does not check that the value's type matches
     * the option's type parameter.
     */
    @Override
    public final GlideOptions set(Option option, Object value)
    {
        return (GlideOptions) super.set(option, value);
    }

    @Override
    public final GlideOptions signature(Key key)
    {
        return (GlideOptions) super.signature(key);
    }

    @Override
    public final GlideOptions sizeMultiplier(float value)
    {
        return (GlideOptions) super.sizeMultiplier(value);
    }

    @Override
    public final GlideOptions skipMemoryCache(boolean flag)
    {
        return (GlideOptions) super.skipMemoryCache(flag);
    }

    @Override
    public final GlideOptions theme(Resources.Theme theme)
    {
        return (GlideOptions) super.theme(theme);
    }

    @Override
    public final GlideOptions transform(Transformation transformation)
    {
        return (GlideOptions) super.transform(transformation);
    }

    @Override
    public final GlideOptions useAnimationPool(boolean flag)
    {
        return (GlideOptions) super.useAnimationPool(flag);
    }

    @Override
    public final GlideOptions apply(BaseRequestOptions<?> options)
    {
        // Declared to return GlideOptions, which GlideRequests.setRequestOptions relies on when it wraps plain
        // RequestOptions.
        return (GlideOptions) super.apply(options);
    }

    /**
     * After autoClone, a change to locked options is made on a copy. The cast still holds because
     * that copy comes from clone and so is a GlideOptions.
     */
    @Override
    public final GlideOptions autoClone()
    {
        return (GlideOptions) super.autoClone();
    }

    /**
     * Callers get a GlideOptions copy without casting. Object.clone keeps the runtime class, so
     * the cast cannot fail for a GlideOptions receiver.
     */
    @Override
    public final GlideOptions clone()
    {
        return (GlideOptions) super.clone();
    }

    /**
     * Sets the resource class to decode to. The raw Class gives no compile-time link to any type
     * parameter.
     */
    @Override
    public final GlideOptions decode(Class resourceClass)
    {
        return (GlideOptions) super.decode(resourceClass);
    }

    @Override
    public final GlideOptions diskCacheStrategy(DiskCacheStrategy strategy)
    {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public final GlideOptions dontTransform()
    {
        return (GlideOptions) super.dontTransform();
    }

    @Override
    public final GlideOptions downsample(DownsampleStrategy strategy)
    {
        return (GlideOptions) super.downsample(strategy);
    }

    @Override
    public final GlideOptions error(int value)
    {
        return (GlideOptions) super.error(value);
    }

    @Override
    public final GlideOptions error(Drawable drawable)
    {
        return (GlideOptions) super.error(drawable);
    }

    @Override
    public final GlideOptions frame(long frameTime)
    {
        return (GlideOptions) super.frame(frameTime);
    }

    /**
     * Marks these options as fixed. Further changes then fail unless autoClone was called, in
     * which case they are made on a copy.
     */
    @Override
    public final GlideOptions lock()
    {
        return (GlideOptions) super.lock();
    }

    @Override
    public final GlideOptions optionalCenterCrop()
    {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public final GlideOptions optionalCenterInside()
    {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public final GlideOptions optionalCircleCrop()
    {
        return (GlideOptions) super.optionalCircleCrop();
    }

    @Override
    public final GlideOptions format(DecodeFormat format)
    {
        throw null;
    }
}
