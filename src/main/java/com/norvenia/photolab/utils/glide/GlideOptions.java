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

/**
 * Every override narrows its result to GlideOptions with a cast, so chained calls keep this type.
 * The cast holds only while the superclass returns this instance or another GlideOptions.
 */
public final class GlideOptions extends RequestOptions
{
    @Override
    public final BaseRequestOptions A()
    {
        return (GlideOptions) super.A();
    }

    @Override
    public final BaseRequestOptions override(int width, int height)
    {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public final BaseRequestOptions E(int value)
    {
        return (GlideOptions) super.E(value);
    }

    @Override
    public final BaseRequestOptions F(Drawable drawable)
    {
        return (GlideOptions) super.F(drawable);
    }

    @Override
    public final BaseRequestOptions priority(Priority priority)
    {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    public final BaseRequestOptions set(Option option, Object value)
    {
        return (GlideOptions) super.set(option, value);
    }

    @Override
    public final BaseRequestOptions signature(Key key)
    {
        return (GlideOptions) super.signature(key);
    }

    @Override
    public final BaseRequestOptions M()
    {
        return (GlideOptions) super.M();
    }

    @Override
    public final BaseRequestOptions N(boolean flag)
    {
        return (GlideOptions) super.N(flag);
    }

    @Override
    public final BaseRequestOptions theme(Resources.Theme theme)
    {
        return (GlideOptions) super.theme(theme);
    }

    @Override
    public final BaseRequestOptions P(Transformation transformation)
    {
        return (GlideOptions) transform(transformation, true);
    }

    @Override
    public final BaseRequestOptions U()
    {
        return (GlideOptions) super.U();
    }

    @Override
    public final GlideOptions apply(BaseRequestOptions<?> options)
    {
        // Declared to return GlideOptions, which GlideRequests.t relies on when it wraps plain
        // RequestOptions.
        return (GlideOptions) super.apply(options);
    }

    @Override
    public final BaseRequestOptions b()
    {
        return (GlideOptions) super.b();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        // clone goes through h_4, so both return the same kind of copy; a change to one should be
        // matched in the other.
        return (GlideOptions) super.h_4();
    }

    @Override
    public final BaseRequestOptions h_4()
    {
        return (GlideOptions) super.h_4();
    }

    @Override
    public final BaseRequestOptions decode(Class resourceClass)
    {
        return (GlideOptions) super.decode(resourceClass);
    }

    @Override
    public final BaseRequestOptions diskCacheStrategy(DiskCacheStrategy strategy)
    {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public final BaseRequestOptions l()
    {
        return (GlideOptions) super.l();
    }

    @Override
    public final BaseRequestOptions downsample(DownsampleStrategy strategy)
    {
        return (GlideOptions) super.downsample(strategy);
    }

    @Override
    public final BaseRequestOptions n(int value)
    {
        return (GlideOptions) super.n(value);
    }

    @Override
    public final BaseRequestOptions o(Drawable drawable)
    {
        return (GlideOptions) super.o(drawable);
    }

    @Override
    public final BaseRequestOptions frame(long frameTime)
    {
        return (GlideOptions) super.frame(0L);
    }

    @Override
    public final BaseRequestOptions w()
    {
        // Sets v directly and returns this without a cast; no superclass code runs here.
        v = true;
        return this;
    }

    @Override
    public final BaseRequestOptions x()
    {
        return (GlideOptions) super.x();
    }

    @Override
    public final BaseRequestOptions y()
    {
        return (GlideOptions) super.y();
    }

    @Override
    public final BaseRequestOptions z()
    {
        return (GlideOptions) super.z();
    }

    @Override
    public final BaseRequestOptions format(DecodeFormat format)
    {
        throw null;
    }
}
