/*
 * Static one-line wrappers over the notification-channel and job-scheduler APIs. Callers use them
 * to build channels, set job and notification options, and enqueue work items. Each method
 * forwards its arguments unchanged, except the two channel factories that fix the importance and
 * the two methods that pass fixed null or false values.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;

public final class NotificationJobHelper {

    // No-op
    public static void doNothing() {}

    // JobWorkItem constructor
    public static JobWorkItem createJobWorkItem(Intent intent) {
        // The work item carries only the intent; it is handed to the scheduler together with a
        // JobInfo through enqueueWork.
        return new JobWorkItem(intent);
    }

    // JobInfo.Builder.setRequiresStorageNotLow
    public static void applyStorageNotLowRequirement(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    // JobInfo.Builder.setRequiresBatteryNotLow
    public static void applyBatteryNotLowRequirement(JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }

    // Notification.Builder.setChannelId
    public static void applyChannelId(Notification.Builder builder, String channelId) {
        builder.setChannelId(channelId);
    }

    // JobScheduler.enqueue
    public static void enqueueWork(JobScheduler scheduler, JobInfo jobInfo, JobWorkItem workItem) {
        // Job id and constraints come from jobInfo, and the intent rides along in workItem.
        scheduler.enqueue(jobInfo, workItem);
    }

    // NotificationChannel constructor with explicit importance
    public static NotificationChannel createChannel(String id, String name, int importance) {
        // The caller chooses the importance here; the next two factories pin it to fixed levels
        // instead.
        return new NotificationChannel(id, name, importance);
    }

    // NotificationChannel constructor with NotificationManager.IMPORTANCE_LOW
    public static NotificationChannel createLowImportanceChannel(String id, String name) {
        return new NotificationChannel(id, name, 2);
    }

    // NotificationChannel constructor with NotificationManager.IMPORTANCE_DEFAULT
    public static NotificationChannel createDefaultChannel(String id, String name) {
        return new NotificationChannel(id, name, 3);
    }

    // NotificationChannel.setSound(null, null)
    public static void disableSound(NotificationChannel channel) {
        // Passing null for both the sound URI and the audio attributes leaves the channel with no
        // sound.
        channel.setSound(null, null);
    }

    // NotificationChannel.enableVibration(false)
    public static void disableVibration(NotificationChannel channel) {
        // Channel settings such as sound and vibration take effect only if set before the channel
        // is created through NotificationManager, so this call must come before that step.
        channel.enableVibration(false);
    }

}
