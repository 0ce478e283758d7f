/*
 * Process-wide record of the signed-in user, mirrored in a private SharedPreferences file. The
 * first access loads the stored fields. setSelfUser swaps in a new snapshot built from an API
 * user, or an empty one for null. It then writes or removes the keys and can notify listeners
 * through a content URI change and an EventBus event. The static getters read the current
 * snapshot. isValidVersion tells whether the stored data carries the current VERSION.
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ProfileChangedEvent;

import org.greenrobot.eventbus.EventBus;

public class Profile {
    public static final String PREFS_NAME = "current_profile";

    public static String getShareUrl(Context context) {
        return getInstance(context).shareUrl;
    }


    /**
     * Returned by getUserId when no user is stored.
     */
    public static final int INVALID_USER_ID = -1;

    private static final String KEY_VERSION = "profile_version";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_SHARE_URL = "share_url";
    private static final String KEY_PROFILE_PIC = "profile_picture";

    /**
     * Saved with each user. A stored profile with a missing or different version fails
     * isValidVersion.
     */
    private static final int VERSION = 4;

    private int userId = INVALID_USER_ID;
    private String userName;
    private String shareUrl;
    private String profilePicture;

    private int version;

    private static volatile Profile instance;

    public static void clear(Context context) {
        setSelfUser(context, null, true);
    }

    /**
     * The first call reads SharedPreferences under the class lock; later calls return the cached
     * snapshot.
     */
    private static Profile getInstance(Context context) {
        if (instance == null) {
            synchronized (Profile.class) {
                if (instance == null) {
                    instance = new Profile(context);
                }
            }
        }

        return instance;
    }

    public static String getProfilePicture(Context context) {
        return getInstance(context).profilePicture;
    }

    public static int getUserId(Context context) {
        return getInstance(context).userId;
    }

    public static String getUserName(Context context) {
        return getInstance(context).userName;
    }

    public static boolean isValidVersion(Context context) {
        return getInstance(context).version == VERSION;
    }

    public static void notifyChanged(Context context) {
        context.getContentResolver().notifyChange(DbHelper.tabUri, null);
        EventBus.getDefault().post(new ProfileChangedEvent());
    }

    public static void setSelfUser(Context context, CompositionAPI.User selfUser, boolean notify) {
        final Profile oldInstance = getInstance(context);
        final Profile newInstance = selfUser == null ? new Profile() : new Profile(selfUser);
        // An equal snapshot writes nothing and sends no notification. For example, clear when
        // already signed out compares version 0, userId -1 and null strings on both sides.
        if (newInstance.equals(oldInstance)) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        // The instance swap and the preference edit happen together under the same lock that
        // getInstance uses.
        synchronized (Profile.class) {
            if (selfUser == null) {
                instance = newInstance;
                editor.remove(KEY_VERSION);
                editor.remove(KEY_USER_ID);
                editor.remove(KEY_USER_NAME);
                editor.remove(KEY_SHARE_URL);
                editor.remove(KEY_PROFILE_PIC);
            } else {
                instance = newInstance;
                editor.putInt(KEY_VERSION, VERSION);
                editor.putInt(KEY_USER_ID, instance.userId);
                editor.putString(KEY_USER_NAME, instance.userName);
                editor.putString(KEY_SHARE_URL, instance.shareUrl);
                editor.putString(KEY_PROFILE_PIC, instance.profilePicture);
            }
            // apply writes to disk asynchronously, but the in-memory instance is already replaced,
            // so the getters see the new user at once.
            editor.apply();
        }

        // Notifications are sent after the lock is released.
        if (notify) {
            Profile.notifyChanged(context);
        }
    }

    public Profile() {
    }

    private Profile(CompositionAPI.User selfUser) {
        version = VERSION;
        userId = selfUser.uid;
        userName = selfUser.getShortPrintName();
        shareUrl = selfUser.shareUrl;
        profilePicture = selfUser.profilePicture;
    }

    /**
     * Missing keys fall back to 0, INVALID_USER_ID and null. A failure part way through leaves the
     * fields not yet read at those defaults.
     */
    private Profile(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            version = prefs.getInt(KEY_VERSION, 0);
            userId = prefs.getInt(KEY_USER_ID, INVALID_USER_ID);
            userName = prefs.getString(KEY_USER_NAME, null);
            shareUrl = prefs.getString(KEY_SHARE_URL, null);
            profilePicture = prefs.getString(KEY_PROFILE_PIC, null);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Profile)) return false;

        Profile profile = (Profile) o;

        // Compares all five stored fields; two empty profiles are equal.
        if (version != profile.version) return false;
        if (userId != profile.userId) return false;
        if (!TextUtils.equals(userName, profile.userName)) return false;
        if (!TextUtils.equals(profilePicture, profile.profilePicture)) return false;

        return shareUrl != null ? shareUrl.equals(profile.shareUrl) : profile.shareUrl == null;
    }

}
