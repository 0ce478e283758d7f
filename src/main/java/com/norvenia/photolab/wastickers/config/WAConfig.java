/*
 * Sticker feature config filled by Gson from the serialized names; internalPreCompositionModel is
 * transient, so Gson skips it. One isValid overload walks the app Config down to
 * settings.stickers.waStickers and then applies the other, which requires non-empty combos,
 * effects and stickers.
 */
package com.norvenia.photolab.wastickers.config;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class WAConfig {
    @SerializedName("stickers_tab")
    public ArrayList<WASticker> stickers;

    /**
     * Export is allowed for every value except 1, including the default 0 when the key is absent.
     */
    @SerializedName("hide_export")
    public int hideExport;

    @SerializedName("combos")
    public ArrayList<CompositionAPI.Doc> combos;

    @SerializedName("effects")
    public ArrayList<Effect> effects;

    @SerializedName("internal_preprocessing_combo")
    public CompositionAPI.Doc internalPreCombo;

    public transient CompositionModel internalPreCompositionModel;

    public String internalClassifierTemplateId;

    public int internalClassifierNonStrict;

    public static boolean isValid(Config config) {
        return config != null
                && config.settings != null
                && config.settings.stickers != null
                && isValid(config.settings.stickers.waStickers);
    }

    public static boolean isValid(WAConfig config) {
        return config != null
                && !UtilsCommon.isEmpty(config.combos)
                && !UtilsCommon.isEmpty(config.effects)
                && !UtilsCommon.isEmpty(config.stickers);
    }

    public boolean isAllowExport() {
        return hideExport != 1;
    }

    /**
     * Only the value 1 counts as non-strict; 0, 2 or any other value is strict.
     */
    public boolean isClassifierNonStrict() {
        return internalClassifierNonStrict == 1;
    }
}
