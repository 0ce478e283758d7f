/*
 * Gathers nullable toolbar, status bar, tab bar and button colours from one of three sources: a
 * parsed config Theme, a tab database row holding theme JSON plus icon columns, or the three
 * colours of a web link. The theme moves between screens as a Bundle. getBundle and from are
 * inverses: an unset colour is left out of the Bundle and comes back null. The Parcelable form
 * writes that same Bundle, so the key list is the single wire format. getToolbarGradientDrawable
 * turns the gradient colours into a drawable on demand.
 */
package com.norvenia.photolab.models;

import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Theme;
import com.norvenia.photolab.models.gson.Helper;

/**
 * The colours a tab or category gives the toolbar, status bar, bottom tab bar and buttons, parsed
 * from its config Theme; null for a colour it does not set. Screens pass it on as a Bundle.
 * icon and sideIcon are the tab's own icons.
 */
public class ToolbarTheme implements Parcelable {

    /**
     * getBundle and from share these keys. If a key differs between writing and reading, that
     * value silently comes back null.
     */
    private static final String KEY_TOOLBAR_COLOR = "toolbar_color";
    private static final String KEY_TOOLBAR_TINT_COLOR = "toolbar_tint_color";
    private static final String KEY_STATUS_BAR_COLOR = "status_bar_color";
    private static final String KEY_GRADIENT_COLORS = "toolbar_gradient_colors";
    private static final String KEY_TAB_BAR_BACKGROUND = "tab_bar_background";
    private static final String KEY_TAB_BAR_TEXT_COLOR = "tab_bar_text_color";
    private static final String KEY_TAB_BAR_SELECTED_TEXT_COLOR = "tab_bar_selected_text_color";
    private static final String KEY_TAB_BAR_SELECTED_IMAGE_COLOR = "tab_bar_selected_image_color";
    private static final String KEY_BUTTON_COLOR = "button_color";
    private static final String KEY_BUTTON_CONTENT = "button_content";
    private static final String KEY_ACCENT_COLOR = "accent_color";
    private static final String KEY_ICON = "icon";
    private static final String KEY_SIDE_ICON = "side_icon";

    /**
     * These are Integer rather than int so that null can mark a colour the theme does not set;
     * putColor skips such values and getColor restores them as null.
     */
    public Integer toolbarColor;
    public Integer toolbarTintColor;
    public Integer statusBarColor;
    /**
     * getToolbarGradientDrawable treats a null array and an empty one alike, giving no drawable.
     */
    public int[] toolbarGradientColors;

    public Integer tabBarBackground;
    public Integer tabBarTextColor;
    public Integer tabBarSelectedTextColor;
    public Integer tabBarSelectedImageColor;

    public Integer buttonColor;
    public Integer buttonContent;
    public Integer accentColor;

    public String icon;
    public String sideIcon;

    /**
     * Used only by from and by the Parcel creator, which fill the fields themselves; every field
     * starts null.
     */
    private ToolbarTheme() {
    }

    /**
     * The theme must not be null, since its fields are read directly. icon and sideIcon stay null
     * because only colours come from a Theme.
     */
    public ToolbarTheme(Theme theme) {
        toolbarColor = Theme.safeParseColor(theme.toolbarColor);
        toolbarTintColor = Theme.safeParseColor(theme.toolbarTintColor);
        statusBarColor = Theme.safeParseColor(theme.statusBarColor);
        toolbarGradientColors = Theme.safeParseColors(theme.navbarGradientColors);
        tabBarBackground = Theme.safeParseColor(theme.tabBarBackground);
        tabBarTextColor = Theme.safeParseColor(theme.tabBarTextColor);
        tabBarSelectedTextColor = Theme.safeParseColor(theme.tabBarSelectedTextColor);
        tabBarSelectedImageColor = Theme.safeParseColor(theme.tabBarSelectedImageColor);
        buttonColor = Theme.safeParseColor(theme.buttonColor);
        buttonContent = Theme.safeParseColor(theme.buttonContent);
        accentColor = Theme.safeParseColor(theme.accentColor);
    }

    /**
     * From a tab row: its theme JSON (when any) and its icons.
     */
    public ToolbarTheme(Cursor cursor, ColumnIndex.Tab column) {
        // A negative index means the row has no theme column, so every colour stays null.
        String json = column.themeIndex >= 0 ? cursor.getString(column.themeIndex) : null;
        if (!TextUtils.isEmpty(json)) {
            // Any failure, Throwable included, is printed and swallowed. The colours stay null,
            // but the icons below are still read.
            try {
                Theme theme = Helper.getConfigGson().fromJson(json, Theme.class);
                if (theme != null) {
                    // Builds a full theme from the parsed config and copies its colours in,
                    // because this constructor cannot hand off to the Theme constructor after
                    // reading the cursor.
                    copyColors(new ToolbarTheme(theme));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // The icons are read whether or not the theme JSON parsed.
        icon = column.iconIndex >= 0 ? cursor.getString(column.iconIndex) : null;
        sideIcon = column.sideIconIndex >= 0 ? cursor.getString(column.sideIconIndex) : null;
    }

    /**
     * The colours a web page link gives: tint (title and buttons), toolbar and status bar.
     */
    public ToolbarTheme(Integer toolbarTintColor, Integer toolbarColor,
                        Integer statusBarColor) {
        // Only these three are set; the gradient, tab bar, button and accent colours stay null.
        this.toolbarTintColor = toolbarTintColor;
        this.toolbarColor = toolbarColor;
        this.statusBarColor = statusBarColor;
    }

    /**
     * Copies colours only, so icon and sideIcon keep their own values. The gradient array is
     * shared by reference, not copied.
     */
    private void copyColors(ToolbarTheme src) {
        toolbarColor = src.toolbarColor;
        toolbarTintColor = src.toolbarTintColor;
        statusBarColor = src.statusBarColor;
        toolbarGradientColors = src.toolbarGradientColors;
        tabBarBackground = src.tabBarBackground;
        tabBarTextColor = src.tabBarTextColor;
        tabBarSelectedTextColor = src.tabBarSelectedTextColor;
        tabBarSelectedImageColor = src.tabBarSelectedImageColor;
        buttonColor = src.buttonColor;
        buttonContent = src.buttonContent;
        accentColor = src.accentColor;
    }

    /**
     * A left to right gradient of the toolbar gradient colours; null without them.
     */
    public GradientDrawable getToolbarGradientDrawable() {
        int[] colors = toolbarGradientColors;
        if (colors == null || colors.length == 0) {
            return null;
        }
        // A single colour c is doubled to {c, c}, which gives a flat fill of c across the
        // drawable.
        if (colors.length == 1) {
            colors = new int[]{colors[0], colors[0]};
        }
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
    }

    /**
     * Each colour is put only when non-null, and likewise the gradient array. The icon strings are
     * always put, even when null, and getString gives null back in both cases.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        putColor(bundle, KEY_TOOLBAR_COLOR, toolbarColor);
        putColor(bundle, KEY_TOOLBAR_TINT_COLOR, toolbarTintColor);
        putColor(bundle, KEY_STATUS_BAR_COLOR, statusBarColor);
        if (toolbarGradientColors != null) {
            bundle.putIntArray(KEY_GRADIENT_COLORS, toolbarGradientColors);
        }
        putColor(bundle, KEY_TAB_BAR_BACKGROUND, tabBarBackground);
        putColor(bundle, KEY_TAB_BAR_TEXT_COLOR, tabBarTextColor);
        putColor(bundle, KEY_TAB_BAR_SELECTED_TEXT_COLOR, tabBarSelectedTextColor);
        putColor(bundle, KEY_TAB_BAR_SELECTED_IMAGE_COLOR, tabBarSelectedImageColor);
        putColor(bundle, KEY_BUTTON_COLOR, buttonColor);
        putColor(bundle, KEY_BUTTON_CONTENT, buttonContent);
        putColor(bundle, KEY_ACCENT_COLOR, accentColor);
        bundle.putString(KEY_ICON, icon);
        bundle.putString(KEY_SIDE_ICON, sideIcon);
        return bundle;
    }

    /**
     * The theme getBundle wrote; null for a null bundle.
     */
    public static ToolbarTheme from(Bundle bundle) {
        // A non-null bundle always yields a theme, even one without any key, which then has every
        // field null.
        if (bundle == null) {
            return null;
        }
        ToolbarTheme theme = new ToolbarTheme();
        theme.toolbarColor = getColor(bundle, KEY_TOOLBAR_COLOR);
        theme.toolbarTintColor = getColor(bundle, KEY_TOOLBAR_TINT_COLOR);
        theme.statusBarColor = getColor(bundle, KEY_STATUS_BAR_COLOR);
        // getIntArray returns null for a missing key, matching getBundle leaving out a null array.
        theme.toolbarGradientColors = bundle.getIntArray(KEY_GRADIENT_COLORS);
        theme.tabBarBackground = getColor(bundle, KEY_TAB_BAR_BACKGROUND);
        theme.tabBarTextColor = getColor(bundle, KEY_TAB_BAR_TEXT_COLOR);
        theme.tabBarSelectedTextColor = getColor(bundle, KEY_TAB_BAR_SELECTED_TEXT_COLOR);
        theme.tabBarSelectedImageColor = getColor(bundle, KEY_TAB_BAR_SELECTED_IMAGE_COLOR);
        theme.buttonColor = getColor(bundle, KEY_BUTTON_COLOR);
        theme.buttonContent = getColor(bundle, KEY_BUTTON_CONTENT);
        theme.accentColor = getColor(bundle, KEY_ACCENT_COLOR);
        theme.icon = bundle.getString(KEY_ICON);
        theme.sideIcon = bundle.getString(KEY_SIDE_ICON);
        return theme;
    }

    /**
     * Skipping null is required: putInt takes an int, so unboxing a null Integer would throw a
     * NullPointerException.
     */
    private static void putColor(Bundle bundle, String key, Integer color) {
        if (color != null) {
            bundle.putInt(key, color);
        }
    }

    private static Integer getColor(Bundle bundle, String key) {
        // The containsKey check keeps absent distinct from zero. getInt returns 0 for a missing
        // key, and 0 is itself a valid colour (fully transparent black), so without the check an
        // unset colour would come back as 0.
        return bundle.containsKey(key) ? bundle.getInt(key) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole theme travels as the one Bundle that getBundle builds, so the Parcel and
        // Bundle forms cannot drift apart.
        dest.writeBundle(getBundle());
    }

    public static final Creator<ToolbarTheme> CREATOR = new Creator<ToolbarTheme>() {
        @Override
        public ToolbarTheme createFromParcel(Parcel source) {
            ToolbarTheme theme = from(source.readBundle(ToolbarTheme.class.getClassLoader()));
            // from gives null only for a null bundle. In that case an empty theme is returned
            // instead, so the creator never hands back null.
            return theme != null ? theme : new ToolbarTheme();
        }

        @Override
        public ToolbarTheme[] newArray(int size) {
            return new ToolbarTheme[size];
        }
    };
}
