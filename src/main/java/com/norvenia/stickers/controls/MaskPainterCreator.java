/*
 * Rebuilds a MaskPainter from a Parcel by creating a default painter and restoring the base
 * painter state into it.
 */
package com.norvenia.stickers.controls;

import android.os.Parcel;
import android.os.Parcelable;

class MaskPainterCreator implements Parcelable.ClassLoaderCreator {
    @Override
    public MaskPainter createFromParcel(Parcel in) {
        return createFromParcel(in, null);
    }

    @Override
    public MaskPainter[] newArray(int size) {
        return new MaskPainter[size];
    }

    @Override
    public MaskPainter createFromParcel(Parcel in, ClassLoader loader) {
        MaskPainter instance = new MaskPainter();
        // Falls back to MaskPainter's own class loader when none is given.
        instance.restoreFromParcel(in, loader != null ? loader : MaskPainter.class.getClassLoader());
        return instance;
    }
}
