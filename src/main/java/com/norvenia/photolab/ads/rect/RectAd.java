/*
 * Abstract base for rectangular in-content ads; it always allows reload and gives subclasses no-op
 * visibility hooks and a default showAd.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.norvenia.photolab.ads.Ad;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;

public abstract class RectAd extends Ad {

    public abstract void releaseView(@NonNull ViewGroup parent);

    public void onViewShown(@NonNull ViewGroup parent) {
        //do nothing
    }

    public void onViewHidden(@NonNull ViewGroup parent) {
        //do nothing
    }

    public boolean showAd(ActivityOrFragment fragment, @NonNull ViewGroup parent) {
        // The default marks the ad loaded for the fragment but returns false, meaning no view was
        // placed in parent; subclasses that really show a view override this.
        onLoaded(fragment);
        return false;
    }

    @Override
    public final boolean allowsReload() {
        return true;
    }

    protected RectAd() {
        // The no-arg constructor passes a null context, null settings, a null placement and
        // position 0 to Ad.
        super(null, null, null, 0);
    }

    protected RectAd(Context context, Settings.Ads.AdSettings settings, String placement, int position) {
        super(context, settings, placement, position);
    }

}
