/*
 * Loads the templates listed in one postprocessing tab and sorts them by where each template's id
 * sits in the inherited contentIds array. Templates whose id is not in that array sort after all
 * listed ones.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;

import java.util.Collections;
import java.util.List;

/**
 * The templates of one postprocessing tab, in the tab's order. faceMode filters them the way
 * DbHelper.queryTemplatesByIds does; the list reloads when the templates change.
 */
public class PostprocessingCursorLoader extends TemplatesListCursorLoader<TemplateModel> {

    public final Postprocessing.Kind kind;
    public final PostprocessingTab tab;
    public final int lastEffectId;
    public final boolean landscape;

    public PostprocessingCursorLoader(Context context, Postprocessing.Kind kind, PostprocessingTab tab,
                                      int lastEffectId, int faceMode, boolean landscape) {
        super(context, faceMode);
        this.kind = kind;
        this.tab = tab;
        this.lastEffectId = lastEffectId;
        this.landscape = landscape;
    }

    @Override
    protected final int[] getContent() {
        // Throws NullPointerException if the loader was built with a null tab.
        return tab.content;
    }

    @Override
    public final List<TemplateModel> convertCursor(Cursor cursor) {
        List<TemplateModel> templates = DbHelper.readTemplates(getContext(), cursor);
        if (templates.isEmpty()) {
            return templates;
        }
        final int[] order = contentIds;
        // Collections.sort is stable, so unlisted templates, which all get index order.length,
        // keep their cursor order at the end. For example, with order {7, 3} and templates 3, 5,
        // 7, the result is 7, 3, 5.
        Collections.sort(templates, (a, b) -> Integer.compare(indexOf(order, a.id), indexOf(order, b.id)));
        return templates;
    }

    /**
     * A linear scan; the int entries widen to long for the comparison. A missing id returns
     * ids.length, which places it last.
     */
    private static int indexOf(int[] ids, long id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return ids.length;
    }
}
