package com.norvenia.photolab.models.config;

import com.norvenia.photolab.models.gson.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * A config category (group): a titled list of content, or a single screen, with its own preview,
 * sort and toolbar colours.
 */
public class Category {
    public int id;
    public String legacyId;
    public LocalizedString title;
    public String type;
    public Preview preview;
    public Sort sort;
    public ArrayList<Content> content;

    public String toolbarColor;
    public String toolbarTintColor;
    public String[] navbarGradientColors;
    public String statusBarColor;

    public String getPreview() {
        return preview != null ? preview.url : null;
    }

    /**
     * Null when none of the category colours parse; see Theme.getTheme(Category).
     */
    public String getThemeJson() {
        Theme theme = Theme.getTheme(this);
        return theme == null ? null : Helper.getConfigGson().toJson(theme);
    }

    /**
     * The preview aspect shared by all categories with a valid preview size, so that every
     * category cell of a list gets the same shape. Null when there is none or when they differ.
     */
    public static Float getCommonAspect(List<Category> categories) {
        if (categories == null) {
            return null;
        }
        Float common = null;
        for (Category category : categories) {
            if (category == null || category.preview == null || category.preview.size == null
                    || !category.preview.size.isValid()) {
                continue;
            }
            float aspect = category.preview.size.getAspect();
            if (common == null) {
                common = aspect;
            } else if (Float.compare(common, aspect) != 0) {
                return null;
            }
        }
        return common;
    }
}
