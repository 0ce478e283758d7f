/*
 * Describes one tab of the app configuration: its rules, display modes, title, icons, sort and
 * content list, plus colour strings for the toolbar, navigation bar, status bar, tab bar, button
 * and accent. The three getters turn parts of it into JSON strings through Helper's config Gson,
 * which writes null fields explicitly.
 */
package com.norvenia.photolab.models.config;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tab {

    public int id;
    public String uniqueKey;
    public String legacyId;
    public Map<String, List<String>> rules;
    public List<String> showAs;
    public LocalizedString title;
    public String icon;
    public String sideIcon;
    public Sort sort;

    public String[] navbarGradientColors;

    /**
     * SerializedName overrides the underscore naming policy, so this field is read and written as
     * "color" instead of "toolbar_color".
     */
    @SerializedName(value = "color")
    public String toolbarColor;

    @SerializedName(value = "tint_color")
    public String toolbarTintColor;

    public String statusBarColor;

    public String tabBarBackground;

    public String tabBarTextColor;

    public String tabBarSelectedTextColor;

    public String tabBarSelectedImageColor;

    public String buttonColor;
    public String buttonContent;

    public String accentColor;

    public ArrayList<Content> content;

    public String getShowAsJson() {
        return UtilsCommon.isEmpty(showAs) ? null : Helper.getConfigGson().toJson(showAs);
    }

    public String getRulesJson() {
        return UtilsCommon.isEmpty(rules) ? null : Helper.getConfigGson().toJson(rules);
    }

    /**
     * Theme.getTheme returns null when none of its checked colours parse, so a tab without usable
     * colours yields null here rather than a JSON object.
     */
    public String getThemeJson() {
        Theme theme = Theme.getTheme(this);
        return theme == null ? null : Helper.getConfigGson().toJson(theme);
    }
}
