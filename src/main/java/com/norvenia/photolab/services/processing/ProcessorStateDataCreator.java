/*
 * Rebuilds ProcessorStateData from a Parcel. When no class loader is supplied,
 * ProcessorStateData's own loader resolves the nested parcelables; a supplied loader is passed
 * through unchanged.
 */
package com.norvenia.photolab.services.processing;

import android.os.Parcel;
import android.os.Parcelable;

class ProcessorStateDataCreator implements Parcelable.ClassLoaderCreator<ProcessorStateData> {

    @Override
    public final ProcessorStateData createFromParcel(Parcel in) {
        return new ProcessorStateData(in, ProcessorStateData.class.getClassLoader());
    }

    @Override
    public final ProcessorStateData[] newArray(int size) {
        return new ProcessorStateData[size];
    }

    @Override
    public final ProcessorStateData createFromParcel(Parcel source, ClassLoader loader) {
        return new ProcessorStateData(source, loader);
    }
}
