/*
 * Gathers single calls to newer platform APIs for media seeking, broadcast registration,
 * notification channels and content queries. Each sits in a DoNotInline static method, so the
 * newer reference stays out of callers. No state is kept, but the channel helpers depend on each
 * other: createNotificationBuilder and getOfflineChannel work with channel ids that must be
 * created first through createChannel or createOfflineChannel.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PlatformApiHelper2 {
    @DoNotInline
    public static void seekClosest(@NonNull MediaPlayer mp, long msec) {
        // SEEK_CLOSEST goes to the frame nearest msec even when it is not a sync frame, which can
        // take longer than the sync modes below.
        mp.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
    }

    @DoNotInline
    public static void seekClosestSync(@NonNull MediaPlayer mp, long msec) {
        // Goes to whichever sync frame is nearest msec, before or after it.
        mp.seekTo(msec, MediaPlayer.SEEK_CLOSEST_SYNC);
    }

    @DoNotInline
    public static void seekNextSync(@NonNull MediaPlayer mp, long msec) {
        // Goes to the first sync frame at or after msec.
        mp.seekTo(msec, MediaPlayer.SEEK_NEXT_SYNC);
    }

    @DoNotInline
    public static void seekPreviousSync(@NonNull MediaPlayer mp, long msec) {
        // Goes to the last sync frame at or before msec.
        mp.seekTo(msec, MediaPlayer.SEEK_PREVIOUS_SYNC);
    }

    @DoNotInline
    public static void registerReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver,
                                 @NonNull IntentFilter filter) {
        // The receiver is registered as not exported, so only broadcasts from the app itself or
        // the system reach it.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @DoNotInline
    public static void registerSecureReceiver(@NonNull Context context,
                                       @NonNull BroadcastReceiver receiver,
                                       @NonNull IntentFilter filter) {
        // Registered as exported with no required permission, so other apps can send it
        // broadcasts; the null scheduler makes onReceive run on the main thread.
        context.registerReceiver(receiver, filter, null, null, Context.RECEIVER_EXPORTED);
    }

    @DoNotInline
    @Nullable
    public static Intent getStickyIntent(@NonNull Context context, @NonNull IntentFilter filter) {
        // A null receiver registers nothing; the call returns the current sticky intent for the
        // filter, or null if there is none.
        return context.registerReceiver(null, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @DoNotInline
    @NonNull
    public static NotificationChannel createChannel(@NonNull String name) {
        // Low importance means these notifications make no sound; the id must match the one used
        // in createNotificationBuilder.
        return new NotificationChannel("playcore-assetpacks-service-notification-channel", name,
                NotificationManager.IMPORTANCE_LOW);
    }

    @DoNotInline
    @NonNull
    public static Notification.Builder createNotificationBuilder(@NonNull Context context) {
        // On API 26 and above, a notification posted to a channel id that was never created is not
        // shown, so the channel from createChannel must be registered first.
        return new Notification.Builder(context, "playcore-assetpacks-service-notification-channel");
    }

    @DoNotInline
    @Nullable
    public static Cursor queryContent(@NonNull ContentResolver contentResolver,
                               @NonNull Uri uri, @Nullable String[] projection,
                               @Nullable Bundle queryArgs) {
        // Filtering, sorting and paging come from queryArgs; with a null cancellation signal the
        // query cannot be cancelled.
        return contentResolver.query(uri, projection, queryArgs, null);
    }

    @DoNotInline
    @NonNull
    public static NotificationChannel createOfflineChannel() {
        // Returns the channel without registering it; getOfflineChannel reads the same id.
        return new NotificationChannel("offline_notification_channel", "AdMob Offline Notifications",
                NotificationManager.IMPORTANCE_LOW);
    }

    @DoNotInline
    @Nullable
    public static NotificationChannel getOfflineChannel(@NonNull NotificationManager notificationManager) {
        // Null means the channel has not been created on this device yet.
        return notificationManager.getNotificationChannel("offline_notification_channel");
    }

    @DoNotInline
    public static void hideBadge(@NonNull NotificationChannel channel) {
        // Stops notifications in this channel from showing a badge; it takes effect only if called
        // before the channel is created.
        channel.setShowBadge(false);
    }
}
