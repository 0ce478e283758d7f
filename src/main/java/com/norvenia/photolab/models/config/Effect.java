package com.norvenia.photolab.models.config;

import android.text.TextUtils;

/**
 * One effect (template) of the config, also returned by the community effect API. Integer flags
 * mean enabled only when 1.
 */
public class Effect {
    public int id;
    public LocalizedString title;
    public String legacyId;
    /**
     * Pricing: "free" or anything else for pro.
     */
    public String type;
    public String preview;
    public int mphotos = 1;
    public int faceDetection;
    public int animated;
    public int apiType;
    public int resultType;
    public boolean isNew;
    public String tutorial;
    public String faceFilter;
    public int version = 1;
    public String processingUrl;

    /**
     * Aspect choices per photo, e.g. [["1", "1.5"], ["0.75"]]; see getAspect.
     */
    public String[][] asp;
    /**
     * Image web search sources per photo, e.g. ["web", "celebs"].
     */
    public String[] iws;

    public Preview original;
    public Preview result;
    public Preview thumbnail;

    public int hairDetection;
    public int figureDetection;
    public int clothesDetection;
    public int animalDetection;
    public int catDetection;
    public int dogDetection;
    public int sound;
    public int skyChanger;
    public int backgroundReplacement;
    public int embeddedWatermark;
    public int un;
    public int hidden;
    public int neuroPortrait;
    public int tutorialInCombo;
    public int variants;
    public int disablePostprocessing;
    public int disableConstructor;
    public int hideMask;
    public int originalAsp;
    public int age18;

    /**
     * The aspect set as TemplateModel.parseAspects reads it: groups joined by ';' and the choices
     * of a group by '|'. For example [["1", "1.5"], ["0.75"]] gives "1|1.5;0.75". Null for none.
     */
    public static String getAspect(String[][] asp) {
        if (asp == null || asp.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < asp.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            if (asp[i] != null) {
                sb.append(TextUtils.join("|", asp[i]));
            }
        }
        return sb.toString();
    }

    public String getAspect() {
        return getAspect(asp);
    }

    /**
     * The sources joined by '|', as TemplateModel reads them; null for none.
     */
    public String getIws() {
        return iws == null || iws.length == 0 ? null : TextUtils.join("|", iws);
    }

    public boolean hasThumbnail() {
        return thumbnail != null && !TextUtils.isEmpty(thumbnail.url);
    }

    /**
     * Both the original and the result preview images are given.
     */
    public boolean isResultAndOriginalPreview() {
        return original != null && !TextUtils.isEmpty(original.url)
                && result != null && !TextUtils.isEmpty(result.url);
    }
}
