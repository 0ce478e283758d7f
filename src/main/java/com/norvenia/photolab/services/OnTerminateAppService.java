/*
 * Runs cleanup when the user removes the app's task. onTaskRemoved first releases ad objects held
 * in static fields, then passes any pending analytics events to SendAnalyticsEventsService, either
 * on a helper thread inside this callback or by starting that service with the events as an extra.
 * Each stage catches every Throwable on its own, so a failure in ad cleanup doesn't stop the
 * analytics flush. The service stops itself at the end in every case. Starts are not sticky, and
 * binding returns null.
 */
package com.norvenia.photolab.services;

import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class OnTerminateAppService extends BaseService {

    public static final int
            DEFAULT_ID = 0;

    static {
        // the returned tag is not used here
        UtilsCommon.createLogTag("OnTerminateAppService");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    /**
     * The framework calls this when the app's task is removed. Ad release runs before the
     * analytics flush, and the outer finally calls stopSelf even when either step throws.
     */
    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        try {
            // Both ad references are static fields that may still be null if nothing was created,
            // so each is checked before it is released.
            AdCellFetcher adCellFetcher = AdCellFetcher.instance;
            if (adCellFetcher != null) {
                adCellFetcher.destroyAll();
            }
            WebSpinnerPreloadManager spinnerPreloadManager = AdHelper.preloadManager;
            if (spinnerPreloadManager != null) {
                spinnerPreloadManager.release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            AnalyticsWrapper analytics = AnalyticsWrapper.getInstance(this);
            ArrayList<IVMAnalyticProvider.EventWithNum> events = analytics.provider.getPendingEvents();
            if (events.size() > 0) {
                // Events are sent in place only when background service starts are restricted and
                // the analytics wrapper reports idle. Example: with restrictions on but analytics
                // busy, canWait is false and the intent path below is used instead.
                boolean canWait = UtilsCommon.isServiceStartRestricted() && analytics.isIdle();

                if (canWait) {
                    Thread thread = null;
                    try {
                        thread = new Thread(() -> {
                            SendAnalyticsEventsService.callIntentHandler(OnTerminateAppService.this, events, true);
                        }, "VM-OnTerminateS");
                        thread.start();
                        // join waits at most 4000 ms, so this callback cannot block indefinitely.
                        // The finally interrupts the thread if it is still running after that wait
                        // or if join itself was interrupted.
                        thread.join(4000);
                    } finally {
                        try {
                            if (thread != null && thread.isAlive()) {
                                thread.interrupt();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Intent intent = new Intent(this, SendAnalyticsEventsService.class);
                    intent.putParcelableArrayListExtra("extra_events", events);
                    // The start goes through Utils.startServiceSafely rather than a direct
                    // startService call.
                    Utils.startServiceSafely(this, intent);
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure is logged and reported as a crash, but it doesn't skip the stopSelf in
            // finally.
            AnalyticsUtils.recordCrash(this, null, e);
        } finally {
            stopSelf();
        }
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
