/*
 * Request builder that overrides RequestBuilder and option methods so that each one returns its
 * result cast to GlideRequest, even though the declared return types stay BaseRequestOptions or
 * RequestBuilder. GlideRequests.as creates each instance through the four-argument constructor.
 * Loads, transformations and cache settings then accumulate on it before the request starts.
 * getDownloadOnlyRequest builds a File-typed sibling through the copy constructor and applies the
 * download-only options to it through superApply.
 */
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
 * The raw superclass means the type parameter reaches RequestBuilder only through the
 * constructors' Class argument.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder
{
    /**
     * Used by GlideRequests.as. It binds the builder to the Glide instance, its manager and the
     * class the result is transcoded to.
     */
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context)
    {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Starts a builder for another transcode class from an existing builder.
     * getDownloadOnlyRequest uses it with File.class.
     */
    GlideRequest(Class<TranscodeType> transcodeClass, RequestBuilder<?> other)
    {
        super(transcodeClass, other);
    }

    protected GlideRequest()
    {
        super(null, null);
    }

    /**
     * Every override in this class follows this pattern. If a parent method ever returned a
     * builder of another class, the cast would throw ClassCastException at the call site.
     */
    @Override
    public final BaseRequestOptions optionalFitCenter()
    {
        return (GlideRequest) super.optionalFitCenter();
    }

    @Override
    public final BaseRequestOptions override(int size)
    {
        // Square size: override(200) requests override(200, 200). It goes through this class's override,
        // so the result is already a GlideRequest.
        return (GlideRequest) override(size, size);
    }

    @Override
    public final BaseRequestOptions override(int width, int height)
    {
        return (GlideRequest) super.override(width, height);
    }

    @Override
    public final BaseRequestOptions placeholder(int value)
    {
        return (GlideRequest) super.placeholder(value);
    }

    @Override
    public final BaseRequestOptions placeholder(Drawable drawable)
    {
        return (GlideRequest) super.placeholder(drawable);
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
    public final BaseRequestOptions sizeMultiplier(float value)
    {
        return (GlideRequest) super.sizeMultiplier(value);
    }

    @Override
    public final BaseRequestOptions skipMemoryCache(boolean flag)
    {
        return (GlideRequest) super.skipMemoryCache(flag);
    }

    @Override
    public final BaseRequestOptions theme(Resources.Theme theme)
    {
        return (GlideRequest) super.theme(theme);
    }

    @Override
    public final BaseRequestOptions transform(Transformation transformation)
    {
        return (GlideRequest) super.transform(transformation);
    }

    /**
     * Applies all the given transformations together as one combined step on this request.
     */
    @Override
    public final BaseRequestOptions transform(Transformation... transformations)
    {
        return (GlideRequest) super.transform(transformations);
    }

    @Override
    public final BaseRequestOptions useAnimationPool(boolean flag)
    {
        return (GlideRequest) super.useAnimationPool(flag);
    }

    /**
     * Adds to any listeners already set, whereas listener replaces them.
     */
    @Override
    public final RequestBuilder addListener(RequestListener listener)
    {
        return (GlideRequest) super.addListener(listener);
    }

    @Override
    public final RequestBuilder apply(BaseRequestOptions options)
    {
        return (GlideRequest) super.apply(options);
    }

    /**
     * Returns a copy of the same runtime class, because clone keeps it, so the cast holds.
     */
    @Override
    public final RequestBuilder clone()
    {
        return (GlideRequest) super.clone();
    }

    /**
     * Gives a whole request that runs when this one fails, instead of the fixed drawable that
     * error(int) and error(Drawable) show.
     */
    @Override
    public final RequestBuilder error(RequestBuilder builder)
    {
        return (GlideRequest) super.error(builder);
    }

    @Override
    public final RequestBuilder getDownloadOnlyRequest()
    {
        // The download-only options are applied to the new File-typed request built from this one,
        // not to this builder.
        return (GlideRequest) new GlideRequest<>(java.io.File.class, this).superApply(RequestBuilder.DOWNLOAD_ONLY_OPTIONS);
    }

    @Override
    public final BaseRequestOptions centerCrop()
    {
        return (GlideRequest) super.centerCrop();
    }

    @Override
    public final BaseRequestOptions disallowHardwareConfig()
    {
        return (GlideRequest) super.disallowHardwareConfig();
    }

    @Override
    public final RequestBuilder listener(RequestListener listener)
    {
        return (GlideRequest) super.listener(listener);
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
    public final BaseRequestOptions dontAnimate()
    {
        return (GlideRequest) super.dontAnimate();
    }

    @Override
    public final RequestBuilder load(Object model)
    {
        return (GlideRequest) super.load(model);
    }

    @Override
    public final BaseRequestOptions dontTransform()
    {
        return (GlideRequest) super.dontTransform();
    }

    @Override
    public final RequestBuilder load(String string)
    {
        return (GlideRequest) super.load(string);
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
    public final BaseRequestOptions error(int value)
    {
        return (GlideRequest) super.error(value);
    }

    @Override
    public final BaseRequestOptions error(Drawable drawable)
    {
        return (GlideRequest) super.error(drawable);
    }

    @Override
    public final BaseRequestOptions fitCenter()
    {
        return (GlideRequest) super.fitCenter();
    }

    @Override
    public final BaseRequestOptions format(DecodeFormat format)
    {
        return (GlideRequest) super.format(format);
    }

    /**
     * Runs the given builder next to this one and shows its result until the main request
     * finishes.
     */
    @Override
    public final RequestBuilder thumbnail(RequestBuilder builder)
    {
        return (GlideRequest) super.thumbnail(builder);
    }

    @Override
    public final BaseRequestOptions lock()
    {
        return (GlideRequest) super.lock();
    }

    @Override
    public final BaseRequestOptions optionalCenterCrop()
    {
        return (GlideRequest) super.optionalCenterCrop();
    }

    @Override
    public final BaseRequestOptions optionalCenterInside()
    {
        return (GlideRequest) super.optionalCenterInside();
    }

    @Override
    public final BaseRequestOptions optionalCircleCrop()
    {
        return (GlideRequest) super.optionalCircleCrop();
    }

    // Calls the RequestBuilder implementation directly, bypassing the override above
    private RequestBuilder superApply(BaseRequestOptions options)
    {
        return super.apply(options);
    }
}
