/*
 * Request manager that produces GlideRequest builders and keeps its default request options as
 * GlideOptions. as is the single factory that the typed entry points go through, and each entry
 * point casts the builder it gets back.
 */
package com.norvenia.photolab.utils.glide;

import android.net.Uri;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager
{
    protected GlideRequests()
    {
        super(null, null, null, null);
    }

    @Override
    public final RequestBuilder as(Class resourceClass)
    {
        // Every builder from this manager is a GlideRequest, which is what makes the casts in asBitmap,
        // asDrawable, downloadOnly and load valid.
        return new GlideRequest<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public final RequestBuilder asBitmap()
    {
        return (GlideRequest) super.asBitmap();
    }

    @Override
    public final RequestBuilder asDrawable()
    {
        return (GlideRequest) super.asDrawable();
    }

    @Override
    public final RequestBuilder downloadOnly()
    {
        return (GlideRequest) super.downloadOnly();
    }

    @Override
    public final RequestBuilder load(Uri bitmap)
    {
        return (GlideRequest) super.load(bitmap);
    }

    @Override
    public final RequestBuilder load(String string)
    {
        return (GlideRequest) super.load(string);
    }

    @Override
    public final void setRequestOptions(RequestOptions requestOptions)
    {
        // A GlideOptions argument is stored as it is. Any other RequestOptions is first merged
        // into a fresh GlideOptions; for example, plain options with centerCrop become a
        // GlideOptions with centerCrop.
        if(requestOptions instanceof GlideOptions)
            super.setRequestOptions(requestOptions);
        else
            super.setRequestOptions((new GlideOptions()).apply(requestOptions));
    }
}
