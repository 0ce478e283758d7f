package com.norvenia.photolab.utils.glide;

import android.view.View;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Reads the request that Glide stored on a view when it loaded into it, without loading
 * anything itself: getRequest() gives that request or null.
 */
@SuppressWarnings("deprecation")
public class GetRequestTarget extends ViewTarget<View, Object> {

    public GetRequestTarget(View view) {
        super(view);
    }

    @Override
    public void onResourceReady(Object resource, Transition<? super Object> transition) {
    }
}
