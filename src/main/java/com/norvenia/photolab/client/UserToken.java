/*
 * Caches the signed-in user's access token and social provider in one process-wide instance backed
 * by the private "access_token" shared preferences. The first read loads both values from
 * preferences. setToken writes a changed pair, swaps in a fresh immutable instance and notifies
 * RestClient, and passes the user to Profile on every call. clear goes through setToken with
 * nulls, then clears Profile.
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvenia.photolab.models.SocialProvider;

public class UserToken {
    public static final String PREFS_NAME = "access_token";

    private static final String TOKEN_KEY = "token";

    private final String token;
    private final SocialProvider provider;
    private static volatile UserToken instance;

    /**
     * Builds an in-memory instance from the values setToken has just written, without reading
     * preferences again.
     */
    private UserToken(String token, SocialProvider socialProvider) {
        this.token = token;
        this.provider = socialProvider;
    }

    public static void clear(Context context) {
        setToken(context, null, null);
        Profile.clear(context);
    }

    /**
     * Rewrites the stored provider when the server user's valid social item maps to a different
     * one. Nothing happens when no provider is stored, when me is null, or when the item maps to
     * null.
     */
    public static void correctSocialProvider(Context context, CompositionAPI.User me) {
        UserToken userToken = getInstance(context);
        if (userToken.provider == null || me == null) {
            return;
        }
        SocialProvider socialProvider = SocialProvider.fromSocialItem(me.getValidSocialItem());
        if (socialProvider == null || userToken.provider == socialProvider) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SocialProvider.writeToPrefs(prefs.edit(), socialProvider).apply();
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked read see a fully built
     * instance, and the locked recheck stops two threads from both loading preferences.
     */
    private static UserToken getInstance(Context context) {
        if (instance == null) {
            synchronized (UserToken.class) {
                if (instance == null) {
                    instance = new UserToken(context);
                }
            }
        }
        return instance;
    }

    public static SocialProvider getSocialProvider(Context context) {
        return getInstance(context).provider;
    }

    public static String getToken(Context context) {
        return getInstance(context).token;
    }

    public static boolean hasToken(Context context) {
        return getInstance(context).token != null;
    }

    public static void setToken(Context context, SocialProvider provider, CompositionAPI.AuthResult result) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        UserToken prev = getInstance(context);
        String token = result != null ? result.token : null;
        // Preferences are written and RestClient is notified only on a real change. For example,
        // logging in again with the same token and provider skips both, but the Profile update
        // below still runs.
        if (!TextUtils.equals(prev.token, token) || prev.provider != provider) {
            synchronized (UserToken.class) {
                if (token == null) {
                    editor.remove(TOKEN_KEY);
                } else {
                    editor.putString(TOKEN_KEY, token);
                }

                SocialProvider.writeToPrefs(editor, provider);

                editor.apply();
                instance = new UserToken(token, provider);
            }
            RestClient.tokenChanged();
        }
        // The last argument is false only for Facebook; a null provider, as passed by clear, gives
        // true.
        Profile.setSelfUser(context, result != null ? result.me : null, provider != SocialProvider.Facebook);
    }

    /**
     * Loads the persisted pair; a missing key gives a null token, which hasToken reports as signed
     * out.
     */
    private UserToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.token = prefs.getString(TOKEN_KEY, null);
        this.provider = SocialProvider.fromPrefs(prefs);
    }
}
