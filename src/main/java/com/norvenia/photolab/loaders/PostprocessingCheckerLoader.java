/*
 * Gathers the template ids of every postprocessing tab of four kinds, asks the database which of
 * those templates exist, and reports each kind that has at least one found id. queryCursor fills
 * the tabs map and convertCursor then reads it, so the two must run in that order on the same
 * loader. An id shared by several tabs or kinds is queried once but still counts for each kind
 * that lists it.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.models.config.Settings;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which postprocessing kinds (effects, GIF, the constructor's) have at least one template in the
 * database for the result, filtered by faceFound the way DbHelper.queryTemplatesByIds does.
 * Reloads when the templates change.
 */
public class PostprocessingCheckerLoader extends BasicCursorDataLoader<Set<Postprocessing.Kind>> {

    /**
     * Only these kinds are looked up, so only these can appear in the result set.
     */
    private static final Postprocessing.Kind[] KINDS = {Postprocessing.Kind.EFFECTS, Postprocessing.Kind.GIF,
            Postprocessing.Kind.CONSTRUCTOR_ALL, Postprocessing.Kind.CONSTRUCTOR_EFFECTS};

    public final int lastEffectId;
    public final int faceFound;
    /**
     * Rebuilt by each queryCursor. A kind whose tab lookup returned null stays in the map with a
     * null value and is never reported.
     */
    public final Map<Postprocessing.Kind, PostprocessingTab[]> tabs = new EnumMap<>(Postprocessing.Kind.class);

    public PostprocessingCheckerLoader(Context context, int lastEffectId, int faceFound) {
        super(context);
        this.lastEffectId = lastEffectId;
        this.faceFound = faceFound;
    }

    @Override
    public final Cursor queryCursor() {
        // A set, so duplicate ids across tabs and kinds are sent to the query once.
        Set<Integer> ids = new HashSet<>();
        // Cleared so that tabs from an earlier load do not count toward this result.
        tabs.clear();
        for (Postprocessing.Kind kind : KINDS) {
            PostprocessingTab[] kindTabs = Settings.getPostprocessingTabs(getContext(), kind, lastEffectId, faceFound, false);
            tabs.put(kind, kindTabs);
            if (kindTabs == null) continue;
            for (PostprocessingTab tab : kindTabs) {
                if (tab == null || tab.content == null) continue;
                for (int id : tab.content) {
                    ids.add(id);
                }
            }
        }
        // Unboxed for the query; for example, ids 4 and 9 from one tab and 4 again from another
        // become a two-element array.
        int[] idArray = new int[ids.size()];
        int i = 0;
        for (Integer id : ids) {
            idArray[i++] = id;
        }
        return DbHelper.getInstance(getContext()).queryTemplatesByIds(idArray, null, faceFound);
    }

    @Override
    public final Set<Postprocessing.Kind> convertCursor(Cursor cursor) {
        Set<Integer> found = new HashSet<>();
        // If the cursor has no _id column, nothing is found and the result is an empty set.
        int idIndex = cursor.getColumnIndex("_id");
        if (idIndex >= 0 && cursor.moveToFirst()) {
            do {
                found.add(cursor.getInt(idIndex));
            } while (cursor.moveToNext());
        }
        Set<Postprocessing.Kind> kinds = EnumSet.noneOf(Postprocessing.Kind.class);
        // For example, EFFECTS tabs holding 4 and 9 and GIF tabs holding 12, with a cursor that
        // returns only 9, give the set {EFFECTS}.
        for (Map.Entry<Postprocessing.Kind, PostprocessingTab[]> entry : tabs.entrySet()) {
            if (hasAny(entry.getValue(), found)) {
                kinds.add(entry.getKey());
            }
        }
        return kinds;
    }

    /**
     * Stops at the first id of any tab that is in found. A null array, null tabs and tabs without
     * content count as having no ids.
     */
    private static boolean hasAny(PostprocessingTab[] kindTabs, Set<Integer> found) {
        if (kindTabs == null) return false;
        for (PostprocessingTab tab : kindTabs) {
            if (tab == null || tab.content == null) continue;
            for (int id : tab.content) {
                if (found.contains(id)) return true;
            }
        }
        return false;
    }
}
