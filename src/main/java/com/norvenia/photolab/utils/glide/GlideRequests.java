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
        // Every builder from this manager is a GlideRequest, which is what makes the casts in j,
        // k, o and load valid.
        return new GlideRequest<>(this.c, this, resourceClass, d);
    }

    @Override
    public final RequestBuilder j()
    {
        return (GlideRequest) super.j();
    }

    @Override
    public final RequestBuilder k()
    {
        return (GlideRequest) super.k();
    }

    @Override
    public final RequestBuilder o()
    {
        return (GlideRequest) super.o();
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
    public final void t(RequestOptions requestOptions)
    {
        // Options stored on the manager are always GlideOptions. A plain RequestOptions is merged
        // into a fresh GlideOptions first, so the caller's object is not the one passed on.
        if(requestOptions instanceof GlideOptions)
            super.t(requestOptions);
        else
            super.t((new GlideOptions()).apply(requestOptions));
    }
}
