/*
 * Describes one layout for composing a photo: preview, overlay, original and result image URLs, an
 * optional mask, an angle, a float range and flags stored as ints. It parcels those fields for
 * passing between Android components. Two combo ids point at CompositionAPI.Doc objects that are
 * not written to the parcel. fillCombos attaches those objects afterwards from a SparseArray keyed
 * by id, so it has to run again after a layout is unparcelled.
 */
package com.norvenia.photolab.models.neuroport;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.stickers.utils.UtilsCommon;

public class NeuroLayout implements Parcelable {
    /**
     * The type constants are floats while type is an int. The comparison in isDraggable promotes
     * type to float, so a type of 2 still matches TYPE_DRAGGABLE.
     */
    public static final float TYPE_FIXED = 1;
    public static final float TYPE_DRAGGABLE = 2;

    public static final float SIDE_SIZE = 1080;

    private static final String EXTRA = UtilsCommon.getTag(NeuroLayout.class.getSimpleName());

    public int id;
    public int type;

    @Nullable
    public String previewUrl;
    @Nullable
    public String overlayUrl;

    @Nullable
    public String originalUrl;
    @Nullable
    public String resultUrl;
    @Nullable
    public String mask;

    public int angle;
    public float rangeFrom;
    public float rangeTo;
    public int isPro;
    public int originalCrop;
    public int originalComboId;
    public int resultComboId;

    //non-json fields
    public CompositionAPI.Doc originalCombo;
    public CompositionAPI.Doc resultCombo;

    public static void fillCombos(@Nullable NeuroLayout[] layouts, @Nullable SparseArray<CompositionAPI.Doc> combos) {
        // A null or empty array, or no combos at all, leaves every layout untouched.
        if (UtilsCommon.isEmpty(layouts) || combos == null || combos.size() <= 0)
            return;

        for (NeuroLayout layout : layouts) {
            if (layout == null)
                continue;
            // An id of zero or less means no combo. For either id, a lookup with no entry in
            // combos keeps whatever Doc the field already holds rather than clearing it.
            if (layout.hasOriginalComboId()) {
                CompositionAPI.Doc original = combos.get(layout.originalComboId);
                if (original != null) {
                    layout.originalCombo = original;
                }
            }
            if (layout.hasResultComboId()) {
                CompositionAPI.Doc result = combos.get(layout.resultComboId);
                if (result != null) {
                    layout.resultCombo = result;
                }
            }
        }
    }

    public boolean hasOriginalComboId() {
        return originalComboId > 0;
    }

    public boolean hasResultComboId() {
        return resultComboId > 0;
    }

    /**
     * Only the exact value 1 counts as true, here and in hasCropOriginal; 0, 2 and -1 all read as
     * false.
     */
    public boolean isPro() {
        return isPro == 1;
    }

    public boolean hasCropOriginal() {
        return originalCrop == 1;
    }

    public boolean isDraggable() {
        // A draggable type alone is not enough: without a mask and an overlay URL, the layout is
        // treated as not draggable.
        return type == TYPE_DRAGGABLE
                && !TextUtils.isEmpty(mask)
                && !TextUtils.isEmpty(overlayUrl);
    }

    public NeuroLayout() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor field by field. originalCombo and
        // resultCombo are not written, so they come back null.
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.previewUrl);
        dest.writeString(this.overlayUrl);
        dest.writeString(this.originalUrl);
        dest.writeString(this.resultUrl);
        dest.writeString(this.mask);
        dest.writeInt(this.angle);
        dest.writeFloat(this.rangeFrom);
        dest.writeFloat(this.rangeTo);
        dest.writeInt(this.isPro);
        dest.writeInt(this.originalCrop);
        dest.writeInt(this.originalComboId);
        dest.writeInt(this.resultComboId);
    }

    public NeuroLayout(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.previewUrl = in.readString();
        this.overlayUrl = in.readString();
        this.originalUrl = in.readString();
        this.resultUrl = in.readString();
        this.mask = in.readString();
        this.angle = in.readInt();
        this.rangeFrom = in.readFloat();
        this.rangeTo = in.readFloat();
        this.isPro = in.readInt();
        this.originalCrop = in.readInt();
        this.originalComboId = in.readInt();
        this.resultComboId = in.readInt();
    }

    public static final Parcelable.Creator<NeuroLayout> CREATOR = new Parcelable.Creator<NeuroLayout>() {
        public NeuroLayout createFromParcel(Parcel source) {
            return new NeuroLayout(source);
        }

        public NeuroLayout[] newArray(int size) {
            return new NeuroLayout[size];
        }
    };
}
