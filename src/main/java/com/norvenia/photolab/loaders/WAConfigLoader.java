/*
 * Builds the sticker configuration from settings whenever the tab content cursor is delivered.
 * Effects become TemplateModels keyed by effect id. The combos, plus an optional internal
 * pre-combo, are joined with those models and wrapped as CompositionModels keyed by combo id. Each
 * sticker is then linked to its models by id. An invalid config yields null.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.wastickers.config.WAConfig;
import com.norvenia.photolab.wastickers.config.WASticker;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;

public class WAConfigLoader extends BasicCursorDataLoader<WAConfig> {
    public WAConfigLoader(Context context) {
        super(context);
    }

    @Override
    public final WAConfig convertCursor(Cursor cursor) {
        Context context = getContext();
        WAConfig config = Settings.getStickers(context);

        if(!WAConfig.isValid(config)) {
            config = null;
        } else {
            ArrayList<CompositionAPI.Doc> docs = config.combos;
            // The map is keyed by effect id, and when two effects share an id the later one wins.
            HashMap<Integer, TemplateModel> effects = new HashMap<>(config.effects.size());
            for (Effect effect : config.effects) {
                effects.put(effect.id, new TemplateModel(context, effect));
            }

            CompositionAPI.Doc preCombo = config.internalPreCombo;
            if(preCombo != null) {
                // docs is config.combos itself, so the pre-combo is appended to the config's own
                // list.
                docs.add(preCombo);
            }

            FeedLoader.joinTemplateModels(context, effects, docs, true);

            SparseArray<CompositionModel> models = new SparseArray<>(docs.size());
            for (CompositionAPI.Doc doc : docs) {
                CompositionModel model = new CompositionModel(context, doc, "wa");
                // doc.id is cast to int for the SparseArray key, and when two combos share an id
                // the later model wins.
                models.put((int) doc.id, model);
            }

            for (WASticker sticker : config.stickers) {
                // get returns null for a comboId with no model, which leaves compositionModel
                // null.
                sticker.compositionModel = models.get(sticker.comboId);

                if(!UtilsCommon.isEmpty(sticker.customComboIdMap)) {
                    sticker.customCompositionModelMap = new HashMap<>(sticker.customComboIdMap.size());
                    for (String key : sticker.customComboIdMap.keySet()) {
                        Integer comboId = sticker.customComboIdMap.get(key);
                        // Entries whose combo id is null or has no model are left out of
                        // customCompositionModelMap.
                        CompositionModel model = comboId != null ? models.get(comboId) : null;
                        if (model != null) {
                            sticker.customCompositionModelMap.put(key, model);
                        }
                    }
                }
            }

            if(config.internalPreCombo != null) {
                // This is the same model built for the pre-combo in the loop above, looked up by
                // its id.
                config.internalPreCompositionModel = models.get((int) config.internalPreCombo.id);
            }
        }

        return config;
    }

    @Override
    public final Cursor queryCursor() {
        // The cursor's rows are never read, and convertCursor builds its result from settings
        // instead.
        return UtilsCommon.queryUri(getContext().getContentResolver(), DbHelper.tabUri);
    }
}
