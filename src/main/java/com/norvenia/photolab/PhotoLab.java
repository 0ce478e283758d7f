package com.norvenia.photolab;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.informe.barbify.R;

import com.norvenia.photolab.domain.usecase.battery_info.GetBatteryInfoUC;
import com.norvenia.photolab.services.InternalCameraFileCleanerService;
import com.norvenia.photolab.services.OnTerminateAppService;
import com.norvenia.photolab.sync.SyncConfigWorker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The application. It starts the background work that runs for the whole process: the periodic
 * config sync, the cleanup of internal camera files, and the service that flushes analytics when
 * the task is removed. WorkManager is initialized on demand from this class's configuration.
 */
public class PhotoLab extends Hilt_PhotoLab implements Configuration.Provider, ToastUtils.ToastContextThemeProvider {
    public static final String TAG = UtilsCommon.getTag("PhotoLab");

    /** Run when the first activity starts, at launch and on each return from the background. */
    public static final List<Runnable> firstStartTasks = new CopyOnWriteArrayList<>();

    /** Run when the app goes to the background (AnalyticsEvent.logAppEnterBackground). */
    public static final List<Runnable> batteryTasks = new CopyOnWriteArrayList<>();

    private static final long processStart = SystemClock.elapsedRealtime();

    public GetBatteryInfoUC batteryInfoUC;

    private int startedActivities;

    /** Whether the last activity stopped was being made anew for a configuration change. */
    private boolean configurationChanging;

    public static void logStartupTime(String message) {
        Log.i(TAG, message + " at " + (SystemClock.elapsedRealtime() - processStart) + " ms");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logStartupTime("PhotoLab.onCreate");
        registerActivityLifecycleCallbacks(new FirstStartCallbacks());
        AnalyticsWrapper.getInstance(this);  // follows the activities from the first one on

        WorkManager workManager = WorkManager.getInstance(this);
        Constraints online = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        workManager.enqueueUniquePeriodicWork(SyncConfigWorker.tag, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(SyncConfigWorker.class, 6, TimeUnit.HOURS).setConstraints(online).build());
        workManager.enqueueUniqueWork(InternalCameraFileCleanerService.TAG, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(InternalCameraFileCleanerService.class).build());
        Utils.startServiceSafely(this, new Intent(this, OnTerminateAppService.class));
    }

    /** The app's theme over the application context, for the custom toast views (ToastUtils). */
    @Override
    public ContextThemeWrapper getThemedContext() {
        return new ContextThemeWrapper(this, R.style.Theme_Photo_Styled);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }

    /**
     * Counts started activities and runs firstStartTasks when the count leaves zero, except when
     * the count left zero only for an activity being made anew (a rotation, for instance).
     */
    private final class FirstStartCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            if (startedActivities++ == 0 && !configurationChanging) {
                for (Runnable task : firstStartTasks) {
                    task.run();
                }
            }
            configurationChanging = false;
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            startedActivities--;
            configurationChanging = activity.isChangingConfigurations();
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
