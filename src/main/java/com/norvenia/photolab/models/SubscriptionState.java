package com.norvenia.photolab.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

/**
 * The last known state of the user's Play subscription: its sku, its state ("active", "cancelled",
 * "in_grace", "on_hold", "paused" or "expired") and whether it is a free trial. BillingWrapper
 * writes it, with the purchase token and the cancel reason, into the device-info preferences, where
 * AnalyticsDeviceInfo.readSubscriptionState reads it back.
 */
public class SubscriptionState {

    public static final String STATE_ACTIVE = "active";
    public static final String STATE_CANCELLED = "cancelled";
    public static final String STATE_IN_GRACE = "in_grace";
    public static final String STATE_ON_HOLD = "on_hold";
    public static final String STATE_PAUSED = "paused";
    public static final String STATE_EXPIRED = "expired";

    private static final String KEY_SKU = "subs_id";
    private static final String KEY_STATE = "subs_state";
    private static final String KEY_IS_TRIAL = "subs_is_trial";
    private static final String KEY_REASON = "subs_reason";
    private static final String KEY_TOKEN = "subs_token";

    public String sku;
    public String state;
    /**
     * Null when it was never reported.
     */
    public Boolean isTrial;

    public boolean isPaused() {
        return STATE_PAUSED.equals(state);
    }

    public boolean isOnHold() {
        return STATE_ON_HOLD.equals(state);
    }

    /**
     * True for a subscription that the user can still manage in the store, that is any known state
     * but expired.
     */
    public boolean isManagedState() {
        return STATE_ACTIVE.equals(state) || STATE_CANCELLED.equals(state) || STATE_IN_GRACE.equals(state)
                || STATE_ON_HOLD.equals(state) || STATE_PAUSED.equals(state);
    }

    @Override
    public String toString() {
        return "SubscriptionState{sku=" + sku + ", state=" + state + ", isTrial=" + isTrial + '}';
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AnalyticsDeviceInfo.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null unless both a sku and a state are stored.
     */
    public static SubscriptionState getLastSubsState(Context context) {
        return AnalyticsDeviceInfo.readSubscriptionState(context);
    }

    public static String getSku(Context context) {
        return prefs(context).getString(KEY_SKU, null);
    }

    public static String getState(Context context) {
        return prefs(context).getString(KEY_STATE, null);
    }

    public static String getReason(Context context) {
        return prefs(context).getString(KEY_REASON, null);
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static boolean isTrial(Context context) {
        return prefs(context).getBoolean(KEY_IS_TRIAL, false);
    }

    public static boolean isCancelledTrial(Context context) {
        return isTrial(context) && STATE_CANCELLED.equals(getState(context));
    }

    /**
     * True when the stored subscription is the one for sku and the user has cancelled it.
     */
    public static boolean isCancelled(Context context, String sku) {
        SharedPreferences prefs = prefs(context);
        return STATE_CANCELLED.equals(prefs.getString(KEY_STATE, null))
                && TextUtils.equals(sku, prefs.getString(KEY_SKU, null));
    }

    /**
     * Stores the subscription; a null isTrial removes the trial flag, so that it reads as unknown.
     */
    public static void save(Context context, String sku, String token, String state,
                            Boolean isTrial, String reason) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString(KEY_SKU, sku)
                .putString(KEY_TOKEN, token)
                .putString(KEY_STATE, state)
                .putString(KEY_REASON, reason);
        if (isTrial == null) {
            editor.remove(KEY_IS_TRIAL);
        } else {
            editor.putBoolean(KEY_IS_TRIAL, isTrial);
        }
        editor.apply();
    }

    public static void clear(Context context) {
        prefs(context).edit()
                .remove(KEY_SKU)
                .remove(KEY_TOKEN)
                .remove(KEY_STATE)
                .remove(KEY_REASON)
                .remove(KEY_IS_TRIAL)
                .apply();
    }
}
