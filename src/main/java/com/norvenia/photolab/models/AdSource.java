package com.norvenia.photolab.models;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Where a native ad cell comes from: the ad network ("admob", "facebook") and its placement id.
 * Equal sources share loaded cells.
 */
public class AdSource {

    public final String adsProvider;
    public final String adsId;

    public AdSource(String adsProvider, String adsId) {
        this.adsProvider = adsProvider;
        this.adsId = adsId;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(adsProvider) && !TextUtils.isEmpty(adsId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdSource adSource = (AdSource) o;
        return Objects.equals(adsProvider, adSource.adsProvider) && Objects.equals(adsId, adSource.adsId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adsProvider, adsId);
    }

    @Override
    public String toString() {
        return "AdSource{" + adsProvider + ", " + adsId + '}';
    }
}
