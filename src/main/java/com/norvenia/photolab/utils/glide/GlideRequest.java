package com.norvenia.photolab.utils.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Typed request builder. Every override casts its result back to GlideRequest so fluent chains
 * keep this type. GlideRequests.as creates instances of this class, which keeps those casts valid
 * for builders made there.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder
{
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context)
    {
        super(glide, requestManager, transcodeClass, context);
    }

    GlideRequest(RequestBuilder<?> other)
    {
        super(other);
    }

    protected GlideRequest()
    {
        super(null);
    }

    @Override
    public final BaseRequestOptions A()
    {
        return (GlideRequest) super.A();
    }

    @Override
    public final BaseRequestOptions C(int size)
    {
        // Square size: C(200) requests override(200, 200). It goes through this class's override,
        // so the result is already a GlideRequest.
        return (GlideRequest) override(size, size);
    }

    @Override
    public final BaseRequestOptions override(int width, int height)
    {
        return (GlideRequest) super.override(width, height);
    }

    @Override
    public final BaseRequestOptions E(int value)
    {
        return (GlideRequest) super.E(value);
    }

    @Override
    public final BaseRequestOptions F(Drawable drawable)
    {
        return (GlideRequest) super.F(drawable);
    }

    @Override
    public final BaseRequestOptions priority(Priority priority)
    {
        return (GlideRequest) super.priority(priority);
    }

    @Override
    public final BaseRequestOptions set(Option option, Object value)
    {
        return (GlideRequest) super.set(option, value);
    }

    @Override
    public final BaseRequestOptions signature(Key key)
    {
        return (GlideRequest) super.signature(key);
    }

    @Override
    public final BaseRequestOptions M()
    {
        return (GlideRequest) super.M();
    }

    @Override
    public final BaseRequestOptions N(boolean flag)
    {
        return (GlideRequest) super.N(flag);
    }

    @Override
    public final BaseRequestOptions theme(Resources.Theme theme)
    {
        return (GlideRequest) super.theme(theme);
    }

    @Override
    public final BaseRequestOptions P(Transformation transformation)
    {
        return (GlideRequest) transform(transformation, true);
    }

    @Override
    public final BaseRequestOptions T(Transformation[] transformations)
    {
        return (GlideRequest) super.T(transformations);
    }

    @Override
    public final BaseRequestOptions U()
    {
        return (GlideRequest) super.U();
    }

    @Override
    public final RequestBuilder V(RequestListener listener)
    {
        return (GlideRequest) super.V(listener);
    }

    @Override
    public final RequestBuilder W_2(BaseRequestOptions options)
    {
        return (GlideRequest) super.W_2(options);
    }

    @Override
    public final RequestBuilder Z_2()
    {
        return (GlideRequest) super.Z_2();
    }

    @Override
    public final BaseRequestOptions apply(BaseRequestOptions options)
    {
        // apply is routed to W_2, so both names apply options the same way and should be changed
        // together.
        return (GlideRequest) super.W_2(options);
    }

    @Override
    public final RequestBuilder a0(RequestBuilder builder)
    {
        return (GlideRequest) super.a0(builder);
    }

    @Override
    public final RequestBuilder b0()
    {
        // Copies this builder first and applies the download-only options to the copy, so the
        // receiver keeps its own options.
        return (GlideRequest) new GlideRequest<>(this).superApply(RequestBuilder.DOWNLOAD_ONLY_OPTIONS);
    }

    @Override
    public final BaseRequestOptions c()
    {
        return (GlideRequest) super.c();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        // clone and h_4 both return the Z_2 copy, so callers get a separate builder rather than
        // this one.
        return (GlideRequest) super.Z_2();
    }

    @Override
    public final BaseRequestOptions g()
    {
        return (GlideRequest) super.g();
    }

    @Override
    public final RequestBuilder g0(RequestListener listener)
    {
        return (GlideRequest) super.g0(listener);
    }

    @Override
    public final BaseRequestOptions h_4()
    {
        return (GlideRequest) super.Z_2();
    }

    @Override
    public final RequestBuilder load(Bitmap bitmap)
    {
        return (GlideRequest) super.load(bitmap);
    }

    @Override
    public final BaseRequestOptions decode(Class resourceClass)
    {
        return (GlideRequest) super.decode(resourceClass);
    }

    @Override
    public final RequestBuilder load(Uri uri)
    {
        return (GlideRequest) super.load(uri);
    }

    @Override
    public final BaseRequestOptions diskCacheStrategy(DiskCacheStrategy strategy)
    {
        return (GlideRequest) super.diskCacheStrategy(strategy);
    }

    @Override
    public final RequestBuilder load(Integer resourceId)
    {
        return (GlideRequest) super.load(resourceId);
    }

    @Override
    public final BaseRequestOptions k()
    {
        return (GlideRequest) super.k();
    }

    @Override
    public final RequestBuilder k0(Object model)
    {
        // Object models and strings both go through n0 instead of super.load, so they share one
        // loading path.
        return (GlideRequest) n0(model);
    }

    @Override
    public final BaseRequestOptions l()
    {
        return (GlideRequest) super.l();
    }

    @Override
    public final RequestBuilder load(String string)
    {
        return (GlideRequest) n0(string);
    }

    @Override
    public final BaseRequestOptions downsample(DownsampleStrategy strategy)
    {
        return (GlideRequest) super.downsample(strategy);
    }

    @Override
    public final RequestBuilder load(byte[] bytes)
    {
        return (GlideRequest) super.load(bytes);
    }

    @Override
    public final BaseRequestOptions n(int value)
    {
        return (GlideRequest) super.n(value);
    }

    @Override
    public final BaseRequestOptions o(Drawable drawable)
    {
        return (GlideRequest) super.o(drawable);
    }

    @Override
    public final BaseRequestOptions p()
    {
        return (GlideRequest) super.p();
    }

    @Override
    public final BaseRequestOptions format(DecodeFormat format)
    {
        return (GlideRequest) super.format(format);
    }

    @Override
    public final RequestBuilder r0(RequestBuilder builder)
    {
        return (GlideRequest) super.r0(builder);
    }

    @Override
    public final BaseRequestOptions w()
    {
        // Sets v directly and returns this; no superclass code runs here.
        v = true;
        return this;
    }

    @Override
    public final BaseRequestOptions x()
    {
        return (GlideRequest) super.x();
    }

    @Override
    public final BaseRequestOptions y()
    {
        return (GlideRequest) super.y();
    }

    @Override
    public final BaseRequestOptions z()
    {
        return (GlideRequest) super.z();
    }

    // Calls the RequestBuilder implementation directly, bypassing the override above
    private RequestBuilder superApply(BaseRequestOptions options)
    {
        return super.W_2(options);
    }
}
