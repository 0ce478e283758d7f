/*
 * Rebuilds a CompositionLoginActivity.From from a parcel by reading the int that writeToParcel
 * wrote and indexing values() with it. The class-loader variant ignores the loader and delegates
 * to the plain one.
 */
package com.norvenia.photolab.activities;

import android.os.Parcel;
import android.os.Parcelable;

class FromCreator implements Parcelable.ClassLoaderCreator {
    @Override
    public final CompositionLoginActivity.From createFromParcel(final Parcel source) {
        return CompositionLoginActivity.From.values()[source.readInt()];
    }

    @Override
    public final CompositionLoginActivity.From[] newArray(final int size) {
        return new CompositionLoginActivity.From[size];
    }

    @Override
    public final CompositionLoginActivity.From createFromParcel(final Parcel source, final ClassLoader loader) {
        return createFromParcel(source);
    }
}
