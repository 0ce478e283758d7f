/*
 * Keeps a set of fixed slot indexes as bits of one int, where bit i set means index i is fixed,
 * and travels as that int in a parcel. Because Java int shifts use only the low five bits, index
 * 32 would alias index 0.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.UtilsCommon;

public class Fixed implements Parcelable {
    public static final String EXTRA = Fixed.class.getName();

    public static final int NONE_IDX = -1;

    private static final int NONE_FIXED = 0;

    private int flags;

    private Fixed(int flags) {
        this.flags = flags;
    }

    /**
     * The tag argument is ignored; only the flags are kept.
     */
    public Fixed(int flags, int tag) {
        this(flags);
    }

    public static boolean isFixed(Fixed fixed, int index) {
        // This static form is null-safe: a null Fixed counts as not fixed at any index.
        return fixed != null && (fixed.flags & (1 << index)) == (1 << index);
    }

    public boolean isFixed(int index) {
        return (flags & (1 << index)) == (1 << index);
    }

    public void setFixed(int index, boolean fixed) {
        if (fixed) {
            flags |= 1 << index;
        } else {
            flags &= ~(1 << index);
        }
    }

    /**
     * NONE_IDX entries are skipped, so create(0, 2, NONE_IDX) sets bits 0 and 2, giving flags 5.
     */
    public static Fixed create(int... fixeds) {
        int flags = NONE_FIXED;
        if (!UtilsCommon.isEmpty(fixeds)) {
            for (int aFixed : fixeds) {
                if (aFixed == NONE_IDX) continue;
                flags |= 1 << aFixed;
            }
        }

        return new Fixed(flags);
    }

    /**
     * A count of zero or less returns true. With flags 5 and a count of 3, index 1 is unset, so
     * the result is false.
     */
    public boolean isFixedAll(int count) {
        for (int i = 0; count > 0 && i < count; i++) {
            if (!isFixed(i)) {
                return false;
            }
        }

        return true;
    }

    public boolean isNoneFixed() {
        return flags == NONE_FIXED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flags);
    }

    public static final ClassLoaderCreator<Fixed> CREATOR = new ClassLoaderCreator<Fixed>() {
        @Override
        public Fixed createFromParcel(Parcel source, ClassLoader loader) {
            return new Fixed(source.readInt());
        }

        @Override
        public Fixed createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public Fixed[] newArray(int size) {
            return new Fixed[size];
        }
    };
}
