/*
 * Captures a few theme colours as six-digit hex strings, plus a night-mode flag. forContext
 * resolves them from the app's styled theme and keeps the last result in the static cached field,
 * building a new one only when the night-mode state differs from the cached one. While the
 * previous screen recorded by AnalyticsWrapper contains "SdVideoActivity", the fixed DEFAULT
 * values are returned instead. equals and hashCode compare all four fields.
 */
package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.view.ContextThemeWrapper;

import androidx.annotation.AttrRes;
import androidx.annotation.Nullable;

import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;

import java.util.Locale;

public class ThemeInfo {
    /**
     * "1" in night mode, null otherwise.
     */
    public final String nightFlag;
    public final String fabBackgroundTint;
    public final String fabContentTint;
    public final String colorPrimary;

    @Nullable
    public static ThemeInfo cached = null;
    public static final ThemeInfo DEFAULT = new ThemeInfo();

    public ThemeInfo(Context context, boolean isNight) {
        // Wraps the application context in Theme_Photo_Styled, so the colours come from that style
        // rather than from the caller's activity theme.
        ContextThemeWrapper cw = new ContextThemeWrapper(context.getApplicationContext(), R.style.Theme_Photo_Styled);

        fabBackgroundTint = colorHex(R.attr.fabBackgroundTint, cw);
        fabContentTint = colorHex(R.attr.fabContentTint, cw);
        colorPrimary = colorHex(com.applovin.sdk.R.attr.colorPrimary, cw);
        nightFlag = isNight ? "1" : null;
    }

    public static ThemeInfo forContext(Context context) {
        // cached is unsynchronized static state. The default returned here is not cached, so a
        // later call still resolves the real theme colours.
        String previousScreen = AnalyticsWrapper.instance != null ? AnalyticsWrapper.instance.previousScreen : null;
        if (previousScreen != null && previousScreen.contains("SdVideoActivity")) {
            return DEFAULT;
        }

        boolean isNight = (Configuration.UI_MODE_NIGHT_YES == (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK));

        // The cache is reused only when its night flag matches the current mode, because the XOR
        // is true on a mismatch. Example: a cache built in day mode has a null nightFlag, so with
        // isNight true the XOR is false XOR true, which is true, and a new instance is built.
        if (cached != null && !((cached.nightFlag != null) ^ isNight)) {
            return cached;
        }

        ThemeInfo info = new ThemeInfo(context, isNight);
        cached = info;
        return info;
    }

    public static String colorHex(@AttrRes int attr, ContextThemeWrapper cw) {
        // Falls back to 0 when the attribute cannot be resolved, and 0 becomes null. Alpha is
        // dropped, so 0xFF0AF9F0 gives "0AF9F0"; a fully transparent black is also 0 and so
        // becomes null.
        int color = MaterialColors.getColor(cw, attr, 0);
        return color != 0 ? String.format(Locale.US, "%06X", color & 0xffffff) : null;
    }

    /**
     * Reads the fields in this order: fab background, fab content, primary colour, night flag.
     */
    public ThemeInfo(Parcel in) {
        fabBackgroundTint = in.readString();
        fabContentTint = in.readString();
        colorPrimary = in.readString();
        nightFlag = in.readString();
    }

    /**
     * Fixed values used by DEFAULT. nightFlag is "1", so DEFAULT counts as night mode.
     */
    public ThemeInfo() {
        fabBackgroundTint = "FFFFFF";
        fabContentTint = "0AF9F0";
        colorPrimary = "0AF9F0";
        nightFlag = "1";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ThemeInfo themeInfo = (ThemeInfo) o;
        return (fabBackgroundTint != null ? fabBackgroundTint.equals(themeInfo.fabBackgroundTint) : themeInfo.fabBackgroundTint == null) && (fabContentTint != null ? fabContentTint.equals(themeInfo.fabContentTint) : themeInfo.fabContentTint == null) && (colorPrimary != null ? colorPrimary.equals(themeInfo.colorPrimary) : themeInfo.colorPrimary == null) && (nightFlag != null ? nightFlag.equals(themeInfo.nightFlag) : themeInfo.nightFlag == null);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances hash the same.
        int result = fabBackgroundTint != null ? fabBackgroundTint.hashCode() : 0;
        result = 31 * result + (fabContentTint != null ? fabContentTint.hashCode() : 0);
        result = 31 * result + (colorPrimary != null ? colorPrimary.hashCode() : 0);
        result = 31 * result + (nightFlag != null ? nightFlag.hashCode() : 0);
        return result;
    }
}
