/*
 * Kotlin one-argument callback that takes a String id, with the fragment cast by kind. Kind 0
 * stores the id as a web banner's placement id and logs that the banner was shown. When the
 * placement data holds a web page, the id is first adjusted with that page's source. Every other
 * kind treats the id as a custom remote-config id: it shows it on the button, saves it and marks
 * settings as changed. Both paths return Unit.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.domain.model.placement.PlacementCommonData;
import com.norvenia.photolab.domain.model.placement.PlacementLoadData;
import com.norvenia.photolab.domain.model.placement.PlacementWebPageData;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SwitchFunction1 implements Function1 {

    public final int kind;

    public final Fragment fragment;

    public SwitchFunction1(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object value) {
        final Fragment f = fragment;
        switch (this.kind) {
            case 0: {
                final HighLoadWebBannerFragment fragment = (HighLoadWebBannerFragment) f;
                final String id = (String) value;
                PlacementLoadData placementLoadData = fragment.placementLoadData;
                fragment.placementId = placementLoadData instanceof PlacementWebPageData ?
                        Banner.modifyAssetsBannerId(id, ((PlacementWebPageData) placementLoadData).getWebPageData().getSource()) : id;
                final Context context = fragment.requireContext();
                // The logged id is the placement id if non-empty, else the common placement data's
                // banner id, else null.
                AnalyticsEvent.logWvBannerShown(context, !TextUtils.isEmpty(fragment.placementId) ? fragment.placementId :
                        placementLoadData instanceof PlacementCommonData ? ((PlacementCommonData) placementLoadData).getBannerId() : null,
                        fragment.banner.getPlacement(), null, fragment.showOnLaunchReason);
                return Unit.INSTANCE;
            }
            default: { // easter egg custom config id
                final EasterEggDialogFragment fragment = (EasterEggDialogFragment) f;
                final String id = (String) value;
                fragment.getConfigCustomButton().setText(id);
                // The id is written to the "remote_config" preferences under "custom_config_id"
                // with apply, which commits asynchronously.
                fragment.requireContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                        .edit().putString("custom_config_id", id).apply();
                // Marks the dialog's settings as changed after the new id is saved.
                fragment.setSettingsChanged(true);
                return Unit.INSTANCE;
            }
        }
    }
}
