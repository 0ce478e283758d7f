package com.norvenia.photolab.models.config;

import android.content.Context;
import android.text.TextUtils;

import com.norvenia.photolab.models.gson.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The config order of a category or tab: ids that go first ("top"), and ids pinned to a position
 * ("pos", position to id), as Sorter applies them.
 */
public class Sort {
    public long[] top;
    public Map<String, Long> pos;

    public static Sort create(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return Helper.getConfigGson().fromJson(json, Sort.class);
    }

    public String getSortJson() {
        return Helper.getConfigGson().toJson(this);
    }

    public List<Long> getTopIds(Context context) {
        if (top == null || top.length == 0) {
            return null;
        }
        List<Long> ids = new ArrayList<>(top.length);
        for (long id : top) {
            ids.add(id);
        }
        return ids;
    }

    /**
     * Pins by position in ascending order; keys that are not non-negative numbers are skipped.
     * Null when there is none.
     */
    public TreeMap<Integer, Long> getPosIds(Context context) {
        if (pos == null || pos.isEmpty()) {
            return null;
        }
        TreeMap<Integer, Long> result = new TreeMap<>();
        for (Map.Entry<String, Long> entry : pos.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            try {
                int position = Integer.parseInt(entry.getKey().trim());
                if (position >= 0) {
                    result.put(position, entry.getValue());
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return result.isEmpty() ? null : result;
    }
}
