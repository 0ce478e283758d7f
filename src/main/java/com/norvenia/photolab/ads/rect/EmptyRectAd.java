/*
 * Fills a rect slot with nothing, with no view and no network request. It always reports shown and
 * never failed, loaded or loading, and asks to be preloaded. Load scheduling, every logging hook,
 * expiry and view release do nothing.
 */
package com.norvenia.photolab.ads.rect;

import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import com.norvenia.photolab.models.config.Settings;

public class EmptyRectAd extends RectAd {

    public EmptyRectAd(ContextThemeWrapper context, Settings.Ads.AdSettings adSettings, String placement, int position) {
        super(context, adSettings, placement, position);
    }

    @Override
    public boolean hasShown() {
        return true;
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public boolean shouldPreload() {
        return true;
    }

    @Override
    public void scheduleLoad(boolean visible) {
    }

    @Override
    public void logEvent(String eventType) {
    }

    @Override
    public void logShown() {
    }

    @Override
    public void logFailed(Integer errorCode, String details) {
    }

    @Override
    public void logClosed() {
    }

    @Override
    public void onExpired() {
    }

    @Override
    public void releaseView(ViewGroup adContainer) {
    }
}
