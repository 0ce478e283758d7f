/*
 * Opens a URI in a Custom Tab. The toolbar takes the theme's colorSurface, or white if that
 * attribute doesn't resolve, and the navigation bar takes the level-two elevated surface colour.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.elevation.SurfaceColors;
import com.informe.barbify.R;

public class UrlOpener {

    /**
     * A fresh intent is built on each call, so the colours come from the given context's current
     * theme.
     */
    public static void openUrl(Context context, Uri uri) {
        CustomTabsIntent customTabsIntent = createCustomTabsIntent(context);
        customTabsIntent.launchUrl(context, uri);
    }

    public static CustomTabsIntent createCustomTabsIntent(Context context) {
        // Material surface colors for toolbar and navigation bar (made opaque by the builder)
        int toolbarColor = MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE);
        int navbarColor = SurfaceColors.SURFACE_2.getColor(context);

        // Given only as the default scheme, these colours apply in both light and dark mode.
        CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(toolbarColor)
                .setNavigationBarColor(navbarColor)
                .build();

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(params)
                .build();

        return customTabsIntent;
    }
}
