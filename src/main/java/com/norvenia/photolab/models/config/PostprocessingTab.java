package com.norvenia.photolab.models.config;

import android.content.Context;
import android.util.SparseArray;

import com.norvenia.photolab.models.TemplateModel;

import java.util.ArrayList;

/**
 * A tab of the postprocessing effect list: a title and the ids of its effects (content).
 */
public class PostprocessingTab {
    public String legacyId;
    public LocalizedString title;
    public int[] content;

    /**
     * Filled by correctPostprocessingTabs from the config effects.
     */
    public transient EffectListProps props;

    public PostprocessingTab() {
    }

    /**
     * Drops effect ids that are not among the config effects, and then tabs left without effects;
     * fills each kept tab's props. Null when no tab is left.
     */
    public static PostprocessingTab[] correctPostprocessingTabs(Context context,
                                                                PostprocessingTab[] tabs,
                                                                SparseArray<Effect> effects) {
        if (tabs == null || tabs.length == 0) {
            return null;
        }
        ArrayList<PostprocessingTab> result = new ArrayList<>(tabs.length);
        for (PostprocessingTab tab : tabs) {
            if (tab == null || tab.content == null) {
                continue;
            }
            int[] ids = new int[tab.content.length];
            int count = 0;
            EffectListProps props = new EffectListProps();
            boolean proOnly = true;
            for (int id : tab.content) {
                Effect effect = effects.get(id);
                if (effect == null) {
                    continue;
                }
                ids[count++] = id;
                if (effect.isNew) {
                    if (effect.faceDetection == 0) {
                        props.newNoFacesCount++;
                    } else if (effect.version >= 4) {
                        props.newV4FacesCount++;
                    } else {
                        props.newV3FacesCount++;
                    }
                }
                proOnly &= TemplateModel.isNotFree(effect.type);
            }
            if (count == 0) {
                continue;
            }
            props.proOnly = proOnly;
            if (count < ids.length) {
                int[] trimmed = new int[count];
                System.arraycopy(ids, 0, trimmed, 0, count);
                ids = trimmed;
            }
            tab.content = ids;
            tab.props = props;
            result.add(tab);
        }
        return result.isEmpty() ? null : result.toArray(new PostprocessingTab[0]);
    }

    /**
     * The tabs of a postprocessing list that have effects; null when none does. The kind and the
     * limits don't change which tabs are kept.
     */
    public static PostprocessingTab[] filterPostprocessingTabs(PostprocessingTab[] tabs,
                                                               Postprocessing.Kind kind,
                                                               int linesLimit, int columnsLimit,
                                                               boolean landscape) {
        if (tabs == null || tabs.length == 0) {
            return null;
        }
        ArrayList<PostprocessingTab> result = new ArrayList<>(tabs.length);
        for (PostprocessingTab tab : tabs) {
            if (tab != null && tab.content != null && tab.content.length > 0) {
                result.add(tab);
            }
        }
        return result.isEmpty() ? null : result.toArray(new PostprocessingTab[0]);
    }

    /**
     * The tab's props, or empty props for a missing tab or one not corrected from the config.
     */
    public static EffectListProps getEffectListProps(PostprocessingTab tab, int listMode) {
        return tab != null && tab.props != null ? tab.props : EffectListProps.EMPTY;
    }
}
