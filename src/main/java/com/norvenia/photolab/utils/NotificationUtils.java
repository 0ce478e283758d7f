/*
 * Builds notification builders bound to Android notification channels and reports notification
 * state. A missing channel is created on first use, with an importance chosen from its id. Both
 * createBuilder and NotificationStatus go through ensureChannel, so reading channel status can
 * itself create the "push" and "reminders" channels. countActiveNotifications counts status bar
 * entries for two fixed ids, and getActiveCountsJson turns those counts into a small JSON object.
 * NotificationStatus collects global and per-channel enablement and round-trips it through Gson,
 * using shared adapters registered for Boolean fields.
 */
package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.informe.barbify.R;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.NotificationJobHelper;

public class NotificationUtils {

    static {
        UtilsCommon.getTag("NotificationUtils");
    }

    public static final long DEFAULT_TIMEOUT_MINUTES = 5;
    public static final long DEFAULT_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(DEFAULT_TIMEOUT_MINUTES);

    /**
     * Channel id that ensureChannel creates with high importance; every other id except "push"
     * gets a quiet low-importance channel.
     */
    public static final String CHANNEL_ID_HIGH = "high";

    public final static int ZERO_VALUE = 0;

    /**
     * Accent of the ongoing progress notifications: the app's primary colour.
     */
    public static final int COLOR_PROGRESS = 0xFF1E88E5;

    /**
     * Returns a builder bound to the channel id when ensureChannel reports the channel usable.
     * Otherwise, before Oreo or without a notification service, the builder gets a null channel
     * id. channelNameResource is read only when the channel has to be created.
     */
    public static NotificationCompat.Builder createBuilder(Context context, int channelNameResource, String channel) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean createChannel = notificationManager != null
                && ensureChannel(context, notificationManager, channel, channelNameResource);

        NotificationCompat.Builder builder;
        if (createChannel) {
            builder = new NotificationCompat.Builder(context, channel);
        } else {
            builder = new NotificationCompat.Builder(context, (String) null);
        }

        return builder;
    }

    /**
     * Returns false before Oreo, and true when the channel already existed or has just been
     * created. Example: "reminders" on Oreo with no such channel yet is created with low
     * importance, and its sound and vibration are turned off.
     */
    public static boolean ensureChannel(Context context, NotificationManager notificationManager, String channel, int channelNameResource) {
        if (!UtilsCommon.isOreo()) {
            return false;
        }

        // An existing channel is returned as is, and its importance, sound and vibration are not
        // revisited. Changes to the rules below therefore reach only channels created afterwards.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channel);
        if (notificationChannel != null) {
            return true;
        }

        final int high;
        final boolean isHigh = CHANNEL_ID_HIGH.equals(channel);
        final boolean isPush = "push".equals(channel);

        if (isHigh) {
            high = NotificationManagerCompat.IMPORTANCE_HIGH;
        } else if (isPush) {
            high = NotificationManagerCompat.IMPORTANCE_DEFAULT;
        } else {
            high = NotificationManagerCompat.IMPORTANCE_LOW;
        }

        NotificationJobHelper.doNothing();
        notificationChannel = NotificationJobHelper.createChannel(channel, context.getString(channelNameResource), high);

        // Only low-importance channels are made silent; a failure here is reported and the channel
        // is still created.
        if (!isHigh && !isPush) {
            try {
                NotificationJobHelper.disableSound(notificationChannel);
                NotificationJobHelper.disableVibration(notificationChannel);
            } catch (Throwable th) {
                th.printStackTrace();
                AnalyticsHelper.reportError(th);
            }
        }

        notificationManager.createNotificationChannel(notificationChannel);
        return true;
    }

    /**
     * For example, 2 push and 1 local notifications give {"push":2,"loc":1}. Locale.US keeps the
     * digits ASCII, and a failed count gives null.
     */
    public static String getActiveCountsJson(Context context) {
        Pair<Integer, Integer> counts = countActiveNotifications(context);
        if (counts == null) return null;
        return String.format(Locale.US, "{\"push\":%d,\"loc\":%d}", counts.first, counts.second);
    }

    /**
     * Returns (push, local) counts of this app's active notifications, matched by their fixed ids;
     * other ids are ignored, and a null or empty array gives (0, 0). Any failure, including a
     * missing notification service, is reported and gives null.
     */
    public static Pair<Integer, Integer> countActiveNotifications(Context context) {
        try {
            int pushCount = 0;
            int locCount = 0;

            StatusBarNotification[] arr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
            if (!UtilsCommon.isEmptyArray(arr)) {
                for (StatusBarNotification n : arr) {
                    if (n == null) continue;
                    n.toString();
                    // push notification id
                    if (n.getId() == 1578734135) {
                        pushCount++;
                    // local notification id
                    } else if (n.getId() == 659457524) {
                        locCount++;
                    }
                }
            }
            return Pair.create(pushCount, locCount);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
            return null;
        }
    }

    /**
     * A null field means unknown, either because the platform has no channels or because that
     * query failed.
     */
    public static class NotificationStatus {
        @SerializedName("all")
        public final Boolean areNotificationsEnabled;
        @SerializedName("loc")
        public final Boolean areReminderEnabled;
        @SerializedName("push")
        public final Boolean arePushChannelEnabled;
        @SerializedName("high")
        public final Boolean areHighPriorityChannelEnabled;

        /**
         * Each channel query has its own try block, so a failure in one leaves the other intact.
         * The "high" channel is never queried here.
         */
        @SuppressLint("NewApi")
        public NotificationStatus(Context context) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
            if (UtilsCommon.isOreo()) {
                NotificationManager systemService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (systemService != null) {
                    Boolean isReminderEnabled = null;
                    try {
                        isReminderEnabled = isChannelEnabled(context, systemService, "reminders", R.string.extra_push_notification_channel);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.recordCrash(context, null, e);
                    }
                    Boolean isPushEnabled = null;
                    try {
                        isPushEnabled = isChannelEnabled(context, systemService, "push", R.string.push_notification_channel);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.recordCrash(context, null, e);
                    }
                    areReminderEnabled = isReminderEnabled;
                    arePushChannelEnabled = isPushEnabled;
                    areHighPriorityChannelEnabled = null;
                } else {
                    areReminderEnabled = null;
                    arePushChannelEnabled = null;
                    areHighPriorityChannelEnabled = null;
                }
            } else {
                areReminderEnabled = null;
                arePushChannelEnabled = null;
                areHighPriorityChannelEnabled = null;
            }
        }

        /**
         * Returns null for null or empty input. Otherwise a new Gson with the shared Boolean
         * adapter reads the object, and keys absent from the JSON leave their fields null.
         */
        public static NotificationStatus fromJson(String status) {
            if (TextUtils.isEmpty(status)) return null;

            GsonBuilder builder = new GsonBuilder();
            // lazily created shared deserializer
            IntToBooleanDeserializer deserializer = IntToBooleanDeserializer.instance;
            if (deserializer == null) {
                synchronized (IntToBooleanDeserializer.class) {
                    deserializer = IntToBooleanDeserializer.instance;
                    if (deserializer == null) {
                        deserializer = new IntToBooleanDeserializer();
                        IntToBooleanDeserializer.instance = deserializer;
                    }
                }
            }
            builder.registerTypeAdapter(Boolean.class, deserializer);
            Gson gson = builder.create();

            return gson.fromJson(status, NotificationStatus.class);
        }

        /**
         * Returns true unless the channel's importance is IMPORTANCE_NONE, which is how a blocked
         * channel reports itself. Returns null when the channel can't be ensured or looked up.
         */
        private static Boolean isChannelEnabled(Context context, NotificationManager notificationManager, String channelId, int channelNameResource) {
            if (ensureChannel(context, notificationManager, channelId, channelNameResource)) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                //noinspection SimplifiableConditionalExpression
                return channel != null ? channel.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE : null;
            }
            return null;
        }

        /**
         * Gson skips null fields by default, so unknown states are left out of the output rather
         * than written as null; this includes the "high" field, which the constructor always
         * leaves null.
         */
        public String toJson() {
            GsonBuilder builder = new GsonBuilder();
            // lazily created shared serializer
            BooleanToIntSerializer serializer = BooleanToIntSerializer.instance;
            if (serializer == null) {
                synchronized (BooleanToIntSerializer.class) {
                    serializer = BooleanToIntSerializer.instance;
                    if (serializer == null) {
                        serializer = new BooleanToIntSerializer();
                        BooleanToIntSerializer.instance = serializer;
                    }
                }
            }
            builder.registerTypeAdapter(Boolean.class, serializer);
            Gson gson = builder.create();
            return gson.toJson(this);
        }
    }
}
