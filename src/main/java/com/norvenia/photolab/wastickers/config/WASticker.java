/*
 * Sticker entry from the config, made Parcelable. The parcel holds comboId, isPro, emojis, url and
 * compositionModel, then two maps, each written as a size followed by its key-value pairs; the
 * reading constructor must consume them in exactly that order. isSkip checks
 * customCompositionModelMap for a model under a given key.
 */
package com.norvenia.photolab.wastickers.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.Map;

public class WASticker implements Parcelable {
    public int comboId;

    public int isPro;

    public String[] emojis;

    public String url;

    /**
     * Transient, so Gson leaves it out, but it is still written to the parcel.
     */
    public transient CompositionModel compositionModel;

    public HashMap<String, Integer> customComboIdMap;

    public transient HashMap<String, CompositionModel> customCompositionModelMap;

    public WASticker() {
    }

    public boolean isPro() {
        return false;
    }

    /**
     * When exp is true nothing is skipped. Otherwise a sticker is skipped only if it has a
     * non-empty custom model map, the key is non-empty, and the map yields null for that key. For
     * example, a map holding only "a" skips for "b" but not for "a" or "".
     */
    public boolean isSkip(boolean exp, String combiopack) {
        if (exp) {
            return false;
        }

        return !UtilsCommon.isEmptyMap(customCompositionModelMap)
                && !TextUtils.isEmpty(combiopack)
                && customCompositionModelMap.get(combiopack) == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.comboId);
        dest.writeInt(this.isPro);
        dest.writeStringArray(this.emojis);
        dest.writeString(this.url);
        // writeParcelable accepts null and pairs with readParcelable in the constructor.
        dest.writeParcelable(this.compositionModel, flags);
        // a negative size marks a null map
        if (this.customComboIdMap == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(this.customComboIdMap.size());
            for (Map.Entry<String, Integer> entry : this.customComboIdMap.entrySet()) {
                dest.writeString(entry.getKey());
                // Values written with UtilsCommon.writeInteger are read back with
                // UtilsCommon.readInteger, so the two calls must stay paired.
                UtilsCommon.writeInteger(dest, entry.getValue());
            }
        }
        if (this.customCompositionModelMap == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(this.customCompositionModelMap.size());
            for (Map.Entry<String, CompositionModel> entry : this.customCompositionModelMap.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        }
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them, so a change on either side must
     * be mirrored on the other. The given loader resolves the nested CompositionModel parcelables.
     */
    public WASticker(Parcel in, ClassLoader loader) {
        this.comboId = in.readInt();
        this.isPro = in.readInt();
        this.emojis = in.createStringArray();
        this.url = in.readString();
        this.compositionModel = (CompositionModel) in.readParcelable(loader);
        int comboIdMapSize = in.readInt();
        HashMap<String, Integer> comboIdMap;
        // A negative size restores null instead of an empty map, so the difference between null
        // and empty survives a round trip.
        if (comboIdMapSize < 0) {
            comboIdMap = null;
        } else {
            // Pre-sized to the stored entry count.
            comboIdMap = new HashMap<>(comboIdMapSize);
            for (int i = 0; i < comboIdMapSize; i++) {
                comboIdMap.put(in.readString(), UtilsCommon.readInteger(in));
            }
        }
        this.customComboIdMap = comboIdMap;
        int modelMapSize = in.readInt();
        HashMap<String, CompositionModel> modelMap = null;
        // Same null marker as the first map: only a size of zero or more builds a map.
        if (modelMapSize >= 0) {
            modelMap = new HashMap<>(modelMapSize);
            for (int i = 0; i < modelMapSize; i++) {
                modelMap.put(in.readString(), (CompositionModel) in.readParcelable(loader));
            }
        }
        this.customCompositionModelMap = modelMap;
    }

    /**
     * A ClassLoaderCreator, so nested CompositionModel parcelables are read with the caller's
     * class loader. The plain variant passes this class's own loader.
     */
    public static final Creator<WASticker> CREATOR = new ClassLoaderCreator<WASticker>() {
        @Override
        public WASticker createFromParcel(Parcel source) {
            return new WASticker(source, WASticker.class.getClassLoader());
        }

        @Override
        public WASticker createFromParcel(Parcel source, ClassLoader loader) {
            return new WASticker(source, loader);
        }

        @Override
        public WASticker[] newArray(int size) {
            return new WASticker[size];
        }
    };
}
