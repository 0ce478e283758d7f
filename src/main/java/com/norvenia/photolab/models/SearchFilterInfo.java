/*
 * Maps a fixed set of filter names to what a template search should select: a flags bit, the
 * animated property or face detection, plus an icon resource. fromName, through the private flag
 * helper, builds every instance. getKeywords matches typed text against config keywords, and
 * getSuggestions turns the config's suggestion list into list models. Both pass names through
 * fromName, so an unknown name is dropped rather than causing a failure.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.text.TextUtils;

import com.informe.barbify.R;
import com.norvenia.photolab.models.config.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An effect search filter by name: effects with a detection or other flag ("hair", "cat",
 * "sound"...), animated effects ("animated"), or effects with or without face detection ("face",
 * "no_face").
 */
public class SearchFilterInfo {

    public final String name;
    private final Integer flag;
    private final boolean animated;
    private final boolean face;
    public final int iconRes;

    private SearchFilterInfo(String name, Integer flag, boolean animated, boolean face, int iconRes) {
        this.name = name;
        this.flag = flag;
        this.animated = animated;
        this.face = face;
        this.iconRes = iconRes;
    }

    /**
     * The filter with that name, or null for an unknown name.
     */
    public static SearchFilterInfo fromName(String name) {
        if (name == null) {
            return null;
        }
        switch (name) {
            case "face":
                return new SearchFilterInfo(name, null, false, true, R.drawable.userpic_default);
            // no_face has no flag, is not animated and has face false, so it is the only filter
            // where all three are unset.
            case "no_face":
                return new SearchFilterInfo(name, null, false, false, R.drawable.userpic_default);
            case "animated":
                return new SearchFilterInfo(name, null, true, false, R.drawable.ic_animate);
            case "hair":
                return flag(name, TemplateFlags.BIT_HAIR_DETECTION, R.drawable.circle_placeholder);
            case "figure":
                return flag(name, TemplateFlags.BIT_FIGURE_DETECTION, R.drawable.circle_placeholder);
            case "clothes":
                return flag(name, TemplateFlags.BIT_CLOTHES_DETECTION, R.drawable.circle_placeholder);
            case "animal":
                return flag(name, TemplateFlags.BIT_ANIMAL_DETECTION, R.drawable.ic_animal_detection_selector);
            case "cat":
                return flag(name, TemplateFlags.BIT_CAT_DETECTION, R.drawable.ic_cat_detection_selector);
            case "dog":
                return flag(name, TemplateFlags.BIT_DOG_DETECTION, R.drawable.ic_dog_detection_selector);
            case "sound":
                return flag(name, TemplateFlags.BIT_HAS_SOUND, R.drawable.ic_sound_on_white);
            case "sky":
                return flag(name, TemplateFlags.BIT_SKY_CHANGER, R.drawable.circle_placeholder);
            default:
                return null;
        }
    }

    /**
     * Flag filters are neither animated nor face filters; the bit is held boxed so that the other
     * filters can report null.
     */
    private static SearchFilterInfo flag(String name, int bit, int iconRes) {
        return new SearchFilterInfo(name, bit, false, false, iconRes);
    }

    /**
     * The bit of the templates' flags column to select, or null.
     */
    public Integer getFlag() {
        return flag;
    }

    public boolean isAnimated() {
        return animated;
    }

    public boolean isFace() {
        return face;
    }

    /**
     * The filters whose config keywords occur in the typed text; a filter is listed once.
     */
    public static List<SearchFilterInfo> getKeywords(Context context, String text) {
        ArrayList<SearchFilterInfo> result = new ArrayList<>();
        Map<String, String> keywords = Settings.getSearchKeywords(context);
        if (keywords == null || TextUtils.isEmpty(text)) {
            return result;
        }
        // Both sides are lowercased with Locale.US so matching does not depend on the device
        // locale. A keyword may match anywhere in the text, so the text "cats" contains the
        // keyword "cat".
        String query = text.toLowerCase(Locale.US);
        // Filter names already taken, so that two keywords pointing at one filter list it once;
        // for example, keywords "cat" and "kitten" both mapped to "cat" give one entry.
        ArrayList<String> added = new ArrayList<>();
        // The result follows the map's iteration order.
        for (Map.Entry<String, String> entry : keywords.entrySet()) {
            String keyword = entry.getKey();
            if (TextUtils.isEmpty(keyword) || !query.contains(keyword.toLowerCase(Locale.US))
                    || added.contains(entry.getValue())) {
                continue;
            }
            SearchFilterInfo info = fromName(entry.getValue());
            if (info != null) {
                added.add(entry.getValue());
                result.add(info);
            }
        }
        return result;
    }

    /**
     * The config's suggested filters, in order; unknown names are left out.
     */
    public static List<SearchFilterModel> getSuggestions(Context context) {
        ArrayList<SearchFilterModel> result = new ArrayList<>();
        Settings.SearchSuggestions[] suggestions = Settings.getSearchSuggestions(context);
        // A missing config gives an empty list, not null.
        if (suggestions == null) {
            return result;
        }
        for (Settings.SearchSuggestions suggestion : suggestions) {
            if (suggestion == null) {
                continue;
            }
            SearchFilterInfo info = fromName(suggestion.id);
            if (info != null) {
                // Ids run 1, 2, 3 over the kept suggestions only, so suggestions "hair", an
                // unknown name and "sound" get ids 1 and 2.
                result.add(new SearchFilterModel(result.size() + 1, info, suggestion.title));
            }
        }
        return result;
    }
}
