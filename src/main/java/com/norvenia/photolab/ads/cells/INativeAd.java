/*
 * Contract for native ad wrappers shown in ad cells: build and bind a view for a layout, prepare
 * it, report the media aspect ratio, release the view's registration, and destroy the ad.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.photolab.ads.AdCellHolder;

public interface INativeAd {

    View createView(LayoutInflater layoutInflater, ViewGroup parent, AdCellHolder.Layout layout) throws Exception;

    void unregister(View rootView);

    float getAspectRatio();

    void prepare(Context context, View rootView) throws Exception;

    void destroy();
}
