/*
 * Decodes and encodes an effect's boolean properties as one int of bits. Every constructor funnels
 * into the private int constructor, which stores the raw bits and derives each public boolean from
 * its mask, so the booleans always agree with toIntBites. Instances come from a config effect,
 * from a database row's flags column, from a parcel that carries only the int, or from the two
 * shared constants. Equality, hashing and the text form depend only on the int, so the reserved
 * bits, which no field exposes, still make two instances differ.
 */
package com.norvenia.photolab.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Effect;

/**
 * The yes/no properties of an effect, kept in the database as one int of bits (toIntBites), in
 * the order of the long constructor.
 */
public class TemplateFlags implements Parcelable {

    /**
     * Bit positions in toIntBites, as the "flags" column keeps them (search filters select on
     * them). Bits 18 and 19 are kept for the two flags of the long constructor that no reader
     * uses.
     */
    static final int BIT_HAIR_DETECTION = 0;
    static final int BIT_FIGURE_DETECTION = 1;
    static final int BIT_CLOTHES_DETECTION = 2;
    static final int BIT_ANIMAL_DETECTION = 3;
    static final int BIT_CAT_DETECTION = 4;
    static final int BIT_DOG_DETECTION = 5;
    static final int BIT_HAS_SOUND = 6;
    static final int BIT_SKY_CHANGER = 7;
    static final int BIT_BACKGROUND_REPLACEMENT = 8;
    static final int BIT_EMBEDDED_WATERMARK = 9;
    static final int BIT_UN = 10;
    static final int BIT_HIDDEN = 11;
    static final int BIT_NEURO_PORTRAIT = 12;
    static final int BIT_TUTORIAL_IN_COMBO = 13;
    static final int BIT_VARIANTS = 14;
    static final int BIT_DISABLE_POSTPROCESSING = 15;
    static final int BIT_DISABLE_CONSTRUCTOR = 16;
    static final int BIT_HIDE_MASK = 17;
    /**
     * These positions are what the database keeps, so renumbering one would change how existing
     * rows decode.
     */
    static final int BIT_RESERVED_18 = 18;
    static final int BIT_RESERVED_19 = 19;
    /**
     * Bit 20 comes after the two reserved positions, so originalAsp keeps its place after them.
     */
    static final int BIT_ORIGINAL_ASPECT = 20;
    static final int BIT_AGE_18 = 21;

    /**
     * Each mask is 1 shifted by its bit position; for example HAS_SOUND is 1 << 6 = 64 and AGE_18
     * is 1 << 21 = 2097152.
     */
    private static final int HAIR_DETECTION = 1 << BIT_HAIR_DETECTION;
    private static final int FIGURE_DETECTION = 1 << BIT_FIGURE_DETECTION;
    private static final int CLOTHES_DETECTION = 1 << BIT_CLOTHES_DETECTION;
    private static final int ANIMAL_DETECTION = 1 << BIT_ANIMAL_DETECTION;
    private static final int CAT_DETECTION = 1 << BIT_CAT_DETECTION;
    private static final int DOG_DETECTION = 1 << BIT_DOG_DETECTION;
    private static final int HAS_SOUND = 1 << BIT_HAS_SOUND;
    private static final int SKY_CHANGER = 1 << BIT_SKY_CHANGER;
    private static final int BACKGROUND_REPLACEMENT = 1 << BIT_BACKGROUND_REPLACEMENT;
    private static final int EMBEDDED_WATERMARK = 1 << BIT_EMBEDDED_WATERMARK;
    private static final int UN = 1 << BIT_UN;
    private static final int HIDDEN = 1 << BIT_HIDDEN;
    private static final int NEURO_PORTRAIT = 1 << BIT_NEURO_PORTRAIT;
    private static final int TUTORIAL_IN_COMBO = 1 << BIT_TUTORIAL_IN_COMBO;
    private static final int VARIANTS = 1 << BIT_VARIANTS;
    private static final int DISABLE_POSTPROCESSING = 1 << BIT_DISABLE_POSTPROCESSING;
    private static final int DISABLE_CONSTRUCTOR = 1 << BIT_DISABLE_CONSTRUCTOR;
    private static final int HIDE_MASK = 1 << BIT_HIDE_MASK;
    private static final int RESERVED_18 = 1 << BIT_RESERVED_18;
    private static final int RESERVED_19 = 1 << BIT_RESERVED_19;
    /**
     * ORIGINAL_ASPECT is 1 << 20 = 1048576, the only bit set in the ORIGINAL_ASP constant.
     */
    private static final int ORIGINAL_ASPECT = 1 << BIT_ORIGINAL_ASPECT;
    private static final int AGE_18 = 1 << BIT_AGE_18;

    /**
     * All bits are clear, so every boolean is false.
     */
    public static final TemplateFlags EMPTY_FLAGS = new TemplateFlags(0);
    /**
     * Only "keep the source image's aspect" set.
     */
    public static final TemplateFlags ORIGINAL_ASP = new TemplateFlags(ORIGINAL_ASPECT);

    /**
     * The raw value is kept whole. Bits above 21, or in the reserved positions, map to no field
     * yet still go into the parcel, equals and hashCode.
     */
    private final int bits;

    public final boolean hairDetection;
    public final boolean figureDetection;
    public final boolean clothesDetection;
    public final boolean animalDetection;
    public final boolean catDetection;
    public final boolean dogDetection;
    public final boolean hasSound;
    public final boolean isSkyChanger;
    public final boolean backgroundReplacement;
    public final boolean embeddedWatermark;
    public final boolean un;
    public final boolean hidden;
    public final boolean neuroPortrait;
    public final boolean tutorialInCombo;
    public final boolean variants;
    public final boolean disablePostprocessing;
    public final boolean disableConstructor;
    public final boolean hideMask;
    public final boolean originalAsp;
    public final boolean age18;

    /**
     * Being private, this is reached from outside only through booleans, a config effect or a
     * cursor; the parcel creator and the constants call it directly with an int.
     */
    private TemplateFlags(int bits) {
        this.bits = bits;
        // Each field tests its own mask, so 65 yields hairDetection and hasSound true and all
        // others false.
        hairDetection = (bits & HAIR_DETECTION) != 0;
        figureDetection = (bits & FIGURE_DETECTION) != 0;
        clothesDetection = (bits & CLOTHES_DETECTION) != 0;
        animalDetection = (bits & ANIMAL_DETECTION) != 0;
        catDetection = (bits & CAT_DETECTION) != 0;
        dogDetection = (bits & DOG_DETECTION) != 0;
        hasSound = (bits & HAS_SOUND) != 0;
        isSkyChanger = (bits & SKY_CHANGER) != 0;
        backgroundReplacement = (bits & BACKGROUND_REPLACEMENT) != 0;
        embeddedWatermark = (bits & EMBEDDED_WATERMARK) != 0;
        un = (bits & UN) != 0;
        hidden = (bits & HIDDEN) != 0;
        neuroPortrait = (bits & NEURO_PORTRAIT) != 0;
        tutorialInCombo = (bits & TUTORIAL_IN_COMBO) != 0;
        variants = (bits & VARIANTS) != 0;
        disablePostprocessing = (bits & DISABLE_POSTPROCESSING) != 0;
        disableConstructor = (bits & DISABLE_CONSTRUCTOR) != 0;
        hideMask = (bits & HIDE_MASK) != 0;
        originalAsp = (bits & ORIGINAL_ASPECT) != 0;
        age18 = (bits & AGE_18) != 0;
    }

    /**
     * ORs in each set flag's mask; for example hairDetection and hasSound alone give 1 | 64 = 65.
     * The argument order matches the bit order, so adding a flag means a new bit, mask, field,
     * argument and decoding line together.
     */
    public TemplateFlags(boolean hairDetection, boolean figureDetection, boolean clothesDetection,
                         boolean animalDetection, boolean catDetection, boolean dogDetection,
                         boolean hasSound, boolean isSkyChanger, boolean backgroundReplacement,
                         boolean embeddedWatermark, boolean un, boolean hidden, boolean neuroPortrait,
                         boolean tutorialInCombo, boolean variants, boolean disablePostprocessing,
                         boolean disableConstructor, boolean hideMask, boolean reserved18,
                         boolean reserved19, boolean originalAsp, boolean age18) {
        this((hairDetection ? HAIR_DETECTION : 0)
                | (figureDetection ? FIGURE_DETECTION : 0)
                | (clothesDetection ? CLOTHES_DETECTION : 0)
                | (animalDetection ? ANIMAL_DETECTION : 0)
                | (catDetection ? CAT_DETECTION : 0)
                | (dogDetection ? DOG_DETECTION : 0)
                | (hasSound ? HAS_SOUND : 0)
                | (isSkyChanger ? SKY_CHANGER : 0)
                | (backgroundReplacement ? BACKGROUND_REPLACEMENT : 0)
                | (embeddedWatermark ? EMBEDDED_WATERMARK : 0)
                | (un ? UN : 0)
                | (hidden ? HIDDEN : 0)
                | (neuroPortrait ? NEURO_PORTRAIT : 0)
                | (tutorialInCombo ? TUTORIAL_IN_COMBO : 0)
                | (variants ? VARIANTS : 0)
                | (disablePostprocessing ? DISABLE_POSTPROCESSING : 0)
                | (disableConstructor ? DISABLE_CONSTRUCTOR : 0)
                | (hideMask ? HIDE_MASK : 0)
                | (reserved18 ? RESERVED_18 : 0)
                | (reserved19 ? RESERVED_19 : 0)
                | (originalAsp ? ORIGINAL_ASPECT : 0)
                | (age18 ? AGE_18 : 0));
    }

    /**
     * From the config effect, where each flag is an int that counts when 1.
     */
    public TemplateFlags(Effect effect) {
        // Only a value of exactly 1 sets a flag, so 2 or -1 count as off, and the reserved pair is
        // always passed false.
        this(effect.hairDetection == 1, effect.figureDetection == 1, effect.clothesDetection == 1,
                effect.animalDetection == 1, effect.catDetection == 1, effect.dogDetection == 1,
                effect.sound == 1, effect.skyChanger == 1, effect.backgroundReplacement == 1,
                effect.embeddedWatermark == 1, effect.un == 1, effect.hidden == 1, effect.neuroPortrait == 1,
                effect.tutorialInCombo == 1, effect.variants == 1, effect.disablePostprocessing == 1,
                effect.disableConstructor == 1, effect.hideMask == 1, false, false,
                effect.originalAsp == 1, effect.age18 == 1);
    }

    /**
     * From the "flags" column of a template row; a missing column gives no flags.
     */
    public TemplateFlags(Cursor cursor, ColumnIndex.Fx columnIndex) {
        // A negative index means the query lacks the column, and a NULL cell also reads as 0; both
        // give no flags.
        this(columnIndex.flagsIndex >= 0 && !cursor.isNull(columnIndex.flagsIndex)
                ? cursor.getInt(columnIndex.flagsIndex) : 0);
    }

    /**
     * Returns the stored int unchanged, so writing it back to the flags column and reading it with
     * the cursor constructor gives an equal instance.
     */
    public int toIntBites() {
        return bits;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return bits == ((TemplateFlags) o).bits;
    }

    @Override
    public int hashCode() {
        // The int itself serves as the hash, consistent with equals comparing only the bits.
        return bits;
    }

    @Override
    public String toString() {
        // Shows the bits in binary without leading zeros; the 65 example prints as
        // TemplateFlags{1000001}, and EMPTY_FLAGS prints as TemplateFlags{0}.
        return "TemplateFlags{" + Integer.toBinaryString(bits) + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the int goes into the parcel; createFromParcel feeds it to the private constructor,
        // which derives the booleans again.
        dest.writeInt(bits);
    }

    public static final Creator<TemplateFlags> CREATOR = new Creator<TemplateFlags>() {
        @Override
        public TemplateFlags createFromParcel(Parcel source) {
            return new TemplateFlags(source.readInt());
        }

        @Override
        public TemplateFlags[] newArray(int size) {
            return new TemplateFlags[size];
        }
    };
}
