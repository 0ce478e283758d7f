/*
 * Periodic worker that refreshes the cloud-messaging token and then syncs the remote config. The
 * token is refreshed when the saved timestamp is more than a day old or lies in the future, and
 * the worker waits up to ten seconds for the callback. Next, if analytics is idle, it forces a
 * full config update; otherwise it runs only the lighter HEAD check.
 */
package com.norvenia.photolab.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncConfigWorker extends Worker {

    public static final String tag = UtilsCommon.getTag("SyncConfigWorker");

    public SyncConfigWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        // no internet connection
        if (!UtilsCommon.isOnline(context)) {
            // With no connection the whole run is deferred to WorkManager's retry policy, and no
            // token or config work is attempted.
            return new Result.Retry();
        }

        try {
            // The "token" preference holds the last refresh time in epoch milliseconds. 0 means
            // never, so one day after the epoch is already past and a refresh is triggered.
            long lastTokenUpdate = context.getSharedPreferences("token", Context.MODE_PRIVATE).getLong("token", 0L);
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(lastTokenUpdate);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            long currentTimeMillis = System.currentTimeMillis();
            // refresh when the token is older than a day or its saved time lies in the future
            if (calendar.getTimeInMillis() < currentTimeMillis || lastTokenUpdate > currentTimeMillis) {
                CountDownLatch countDownLatch = new CountDownLatch(1);
                Utils.fetchCloudMessagingToken(context, new Utils.CloudMessagingTokenCallback() {
                    @Override
                    public void onToken(String token) {
                        AnalyticsEvent.CloudMessagingTokenFrom from = AnalyticsEvent.CloudMessagingTokenFrom.Sync;
                        Utils.saveCloudMessagingToken(context, token, false, from);
                        countDownLatch.countDown();
                    }
                });

                try {
                    // Returns after at most ten seconds whether or not onToken ran; the result is
                    // ignored, so a slow callback does not block the config step.
                    countDownLatch.await(10, TimeUnit.SECONDS);
                } catch (Throwable e) {
                    Log.e(tag, "await refreshCloudMessagingToken", e);
                }
            }
        } catch (Throwable e) {
            // Token failures are only printed, so the config sync below still runs.
            e.printStackTrace();
        }

        try {
            if (AnalyticsWrapper.getInstance(context).isIdle()) {
                // Zeroed before tryLaunchConfigUpdate, which forces the update to count as due.
                // fetchConfig runs only if the launch succeeds.
                SyncConfigService.lastUpdateMillis = 0;
                if (SyncConfigService.tryLaunchConfigUpdate(context, tag, false)) {
                    SyncConfigService.fetchConfig(context, null);
                }
            } else {
                // While analytics is busy, only the cheaper HEAD comparison runs; it zeroes
                // lastUpdateMillis itself when the config changed.
                CheckNewConfigService.checkNewConfig(context);
            }
            return new Result.Success();
        } catch (Throwable t) {
            AnalyticsUtils.recordCrash(context, null, t);
            t.printStackTrace();
            // A config failure is recorded, then the run asks WorkManager to retry.
            return new Result.Retry();
        }
    }

    /**
     * Nothing to release on stop; the work above does not check for stopping, so it runs to
     * completion.
     */
    @Override
    public void onStopped() {
    }
}
