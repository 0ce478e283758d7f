/*
 * Names the supported social login providers and converts them to and from parcels, shared
 * preferences and CompositionAPI social items. Parcels carry the constant's ordinal, while
 * preferences store its lowercase name under the "social_provider" key, and a null provider is
 * stored by removing that key.
 */
package com.norvenia.photolab.models;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.photolab.client.CompositionAPI;

public enum SocialProvider implements Parcelable {
    Facebook("facebook"), Instagram("instagram"), Google("google"), Huawei("huawei");

    /**
     * Lowercase name used for display and storage; it equals the matching string constant below,
     * which is what lets fromPrefs read it back.
     */
    private final String mName;

    private static final String FACEBOOK = "facebook";
    private static final String INSTAGRAM = "instagram";
    private static final String GOOGLE = "google";
    private static final String HUAWEI = "huawei";

    public static final String EXTRA = "social_provider";

    @NonNull
    public static final ClassLoaderCreator<SocialProvider> CREATOR = new ClassLoaderCreator<SocialProvider>() {
        @Override
        public SocialProvider[] newArray(int size) {
            return new SocialProvider[size];
        }

        @Override
        public SocialProvider createFromParcel(@NonNull Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public SocialProvider createFromParcel(@NonNull Parcel source, ClassLoader loader) {
            // Rebuilds the provider from the ordinal written by writeToParcel, so reordering the
            // constants changes which provider a written ordinal maps to; an index outside the
            // constants throws ArrayIndexOutOfBoundsException.
            return SocialProvider.values()[source.readInt()];
        }
    };

    SocialProvider(@NonNull String name) {
        mName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return mName;
    }

    @NonNull
    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    @SuppressLint("ApplySharedPref")
    public SharedPreferences.Editor writeToPrefs(@NonNull SharedPreferences.Editor editor) {
        return editor.putString(EXTRA, getName());
    }

    /**
     * Returns null when the key is absent or holds a name other than the four listed, for example
     * "twitter".
     */
    public static SocialProvider fromPrefs(@NonNull SharedPreferences prefs) {
        final String name = prefs.getString(EXTRA, null);
        if (name == null) return null;
        switch (name) {
            case FACEBOOK:
                return SocialProvider.Facebook;
            case INSTAGRAM:
                return SocialProvider.Instagram;
            case GOOGLE:
                return SocialProvider.Google;
            case HUAWEI:
                return SocialProvider.Huawei;
        }
        return null;
    }

    /**
     * A null item, or an item whose type is null, yields null; FB, IG, GOOGLE and HUAWEI each map
     * to one provider, and any other type yields null.
     */
    public static SocialProvider fromSocialItem(@Nullable CompositionAPI.SocialItem socialItem) {
        final CompositionAPI.SocialItem.Type type = socialItem != null ? socialItem.getType() : null;
        if (type == null) return null;
        switch (type) {
            case FB:
                return SocialProvider.Facebook;
            case IG:
                return SocialProvider.Instagram;
            case GOOGLE:
                return Google;
            case HUAWEI:
                return Huawei;
        }
        return null;
    }

    /**
     * Passing null clears the stored provider, so fromPrefs later returns null.
     */
    public static SharedPreferences.Editor writeToPrefs(@NonNull SharedPreferences.Editor editor,
                                                        @Nullable SocialProvider prov) {
        if (prov == null) {
            return editor.remove(EXTRA);
        }
        return prov.writeToPrefs(editor);
    }
}
