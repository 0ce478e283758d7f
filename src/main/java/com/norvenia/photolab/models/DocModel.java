package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Feeds;
import com.norvenia.photolab.models.gson.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A combo (composition document) cell of a content list or feed, with the special action (an
 * overlay and a link) a feed gives some combos.
 */
public class DocModel extends TypedContent {

    private static final String TYPE = "combo";

    public final CompositionAPI.Doc doc;
    public Feeds.SpecialAction specialAction;

    public DocModel(CompositionAPI.Doc doc) {
        super(doc.id, TYPE);
        this.doc = doc;
    }

    /**
     * From a content row of type combo, whose extras hold the combo document as JSON.
     */
    public DocModel(Context context, Cursor cursor, ColumnIndex.Combo column) {
        this(Helper.getConfigGson().fromJson(cursor.getString(column.extrasIndex), CompositionAPI.Doc.class));
    }

    /**
     * A model per document, in order. A document that uses a template of a special combo gets
     * that combo's next special action (the first special combo that matches wins).
     */
    public static List<TypedContent> docListToModels(List<CompositionAPI.Doc> docs,
                                                     List<Feeds.SpecialComboIterator> specialCombos) {
        ArrayList<TypedContent> models = new ArrayList<>(docs != null ? docs.size() : 0);
        if (docs == null) {
            return models;
        }
        for (CompositionAPI.Doc doc : docs) {
            if (doc == null) {
                continue;
            }
            DocModel model = new DocModel(doc);
            if (specialCombos != null) {
                for (Feeds.SpecialComboIterator iterator : specialCombos) {
                    if (iterator != null && usesAnyTemplate(doc, iterator.getSpecialCombo().getTemplates())) {
                        model.specialAction = iterator.next(doc);
                        break;
                    }
                }
            }
            models.add(model);
        }
        return models;
    }

    /**
     * Whether a template step of the document is among the sorted template ids.
     */
    private static boolean usesAnyTemplate(CompositionAPI.Doc doc, int[] sortedTemplates) {
        if (sortedTemplates == null || sortedTemplates.length == 0 || doc.steps == null) {
            return false;
        }
        for (CompositionAPI.Step step : doc.steps) {
            if (step != null && step.type == CompositionAPI.Step.Type.template
                    && Arrays.binarySearch(sortedTemplates, (int) step.id) >= 0) {
                return true;
            }
        }
        return false;
    }
}
