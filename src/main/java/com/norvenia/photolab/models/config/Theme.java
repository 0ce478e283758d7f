/*
 * Collects a tab's or category's colour strings into one object that can be turned into JSON, but
 * only when at least one of the checked colours parses. Each getTheme factory tests the source's
 * colours with safeParseColor and safeParseColors. The matching private constructor then copies
 * the raw strings unchanged, so parsing only decides whether a Theme exists, and the stored values
 * stay strings.
 */
package com.norvenia.photolab.models.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.stickers.utils.UtilsCommon;

@SuppressWarnings("ALL")
public class Theme {
    public String toolbarTintColor;
    public String toolbarColor;
    public String[] navbarGradientColors;
    public String statusBarColor;

    public String tabBarBackground;
    public String tabBarTextColor;
    public String tabBarSelectedTextColor;
    public String tabBarSelectedImageColor;

    public String buttonColor;
    public String buttonContent;

    public String accentColor;

    public Theme() {
    }

    @Nullable
    public static Integer safeParseColor(@Nullable String colorString) {
        // Delegates to UtilsCommon.parseColor. Every caller here treats a null result as an
        // unusable colour.
        return UtilsCommon.parseColor(colorString);
    }

    @Nullable
    public static int[] safeParseColors(String[] navbarGradientColors) {
        // The gradient counts as unusable as a whole if the array is empty or if any single entry
        // fails to parse. For example, two good colours and one bad one give null, not a
        // two-element array.
        if (UtilsCommon.isEmpty(navbarGradientColors)) {
            return null;
        }

        int[] array = new int[navbarGradientColors.length];
        for (int i = 0; i < navbarGradientColors.length; i++) {
            Integer value = safeParseColor(navbarGradientColors[i]);
            if (value == null) {
                return null;
            }
            array[i] = value;
        }

        return array;
    }

    @Nullable
    public static Theme getTheme(@NonNull Tab tab) {
        // Only these seven fields decide. toolbarTintColor, buttonColor, buttonContent and
        // accentColor are copied but not checked, so a tab with only a button colour gets no
        // Theme.
        if (safeParseColor(tab.toolbarColor) == null
                && safeParseColors(tab.navbarGradientColors) == null
                && safeParseColor(tab.statusBarColor) == null
                && safeParseColor(tab.tabBarBackground) == null
                && safeParseColor(tab.tabBarTextColor) == null
                && safeParseColor(tab.tabBarSelectedTextColor) == null
                && safeParseColor(tab.tabBarSelectedImageColor) == null) {
            return null;
        }

        return new Theme(tab);
    }

    private Theme(Tab tab) {
        toolbarTintColor = tab.toolbarTintColor;
        toolbarColor = tab.toolbarColor;
        navbarGradientColors = tab.navbarGradientColors;
        statusBarColor = tab.statusBarColor;

        tabBarBackground = tab.tabBarBackground;
        tabBarTextColor = tab.tabBarTextColor;
        tabBarSelectedTextColor = tab.tabBarSelectedTextColor;
        tabBarSelectedImageColor = tab.tabBarSelectedImageColor;

        buttonColor = tab.buttonColor;
        buttonContent = tab.buttonContent;
        accentColor = tab.accentColor;
    }

    @Nullable
    public static Theme getTheme(@NonNull Category category) {
        if (safeParseColor(category.toolbarColor) == null
                && safeParseColors(category.navbarGradientColors) == null
                && safeParseColor(category.statusBarColor) == null) {
            return null;
        }

        return new Theme(category);
    }

    /**
     * A category supplies only the toolbar, navigation bar and status bar fields, so the tab-bar,
     * button and accent fields stay null.
     */
    private Theme(Category category) {
        toolbarTintColor = category.toolbarTintColor;
        toolbarColor = category.toolbarColor;
        navbarGradientColors = category.navbarGradientColors;
        statusBarColor = category.statusBarColor;
    }
}
