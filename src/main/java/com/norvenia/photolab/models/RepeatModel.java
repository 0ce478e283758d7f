package com.norvenia.photolab.models;

import android.content.Context;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.config.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * An item (an ad) put into a content list again and again: before the item at startPos of the
 * whole list (ads not counted) and then every `lines` items; Integer.MAX_VALUE lines puts it once.
 */
public class RepeatModel {

    public final TypedContent content;
    public final int lines;
    public final int startPos;

    public RepeatModel(TypedContent content, int lines, int startPos) {
        this.content = content;
        this.lines = lines;
        this.startPos = startPos;
    }

    /**
     * Whether the item goes before the content item at this position of the whole list.
     */
    boolean isAt(int position) {
        if (position < startPos) {
            return false;
        }
        if (position == startPos) {
            return true;
        }
        return lines > 0 && lines != Integer.MAX_VALUE && (position - startPos) % lines == 0;
    }

    /**
     * Puts the repeated items into one page of a list; offset is how many content items earlier
     * pages had, so the repeats go on where they left off. Several repeats at one position keep
     * their order.
     */
    public static void fillContentList(List<TypedContent> list, List<RepeatModel> repeats, int offset) {
        if (list == null || repeats == null || repeats.isEmpty() || list.isEmpty()) {
            return;
        }
        ArrayList<TypedContent> result = new ArrayList<>(list.size() + repeats.size());
        for (int i = 0; i < list.size(); i++) {
            for (RepeatModel repeat : repeats) {
                if (repeat != null && repeat.content != null && repeat.isAt(offset + i)) {
                    result.add(repeat.content);
                }
            }
            result.add(list.get(i));
        }
        list.clear();
        list.addAll(result);
    }

    /**
     * The ad repeats of a tab's list, by its ads key; null for paying users or without ads.
     */
    public static ArrayList<RepeatModel> getByTab(Context context, DbHelper dbHelper, int tabId, String key) {
        return Settings.getAdsRepeatModels(context, key);
    }

    public static ArrayList<RepeatModel> getByCategory(Context context, DbHelper dbHelper, int categoryId, String key) {
        return Settings.getAdsRepeatModels(context, key);
    }
}
