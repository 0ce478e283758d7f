/*
 * Runs placement preloading as background WorkManager work and tells observers when banners
 * change. enqueue builds a one-time request, which may name a single placement and needs a network
 * connection. All requests share TAG as their unique work name with APPEND, so a new request is
 * chained after pending ones rather than replacing them. doWork preloads the named placement, or
 * the configured preload order when none is given. It stops early if the user's pro status flips
 * partway through.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.norvenia.photolab.domain.usecase.placement.PreloadPlacementUC;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.EntryPointAccessors;
import dagger.hilt.components.SingletonComponent;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.PlacementPreloader;

public class WebBannerPreloaderService extends Worker {

    public final static String TAG = UtilsCommon.getTag("WebBannerPreloaderService");
    public final static AtomicBoolean running = new AtomicBoolean(false);

    public WebBannerPreloaderService(Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * A null placements string sends empty input data, and doWork then falls back to the whole
     * preload order from Settings. A non-null string is passed as one placement name, not split.
     */
    public static void enqueue(@NonNull Context context, String placements) {
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WebBannerPreloaderService.class)
                .setInputData(placements == null ? Data.EMPTY : new Data.Builder()
                        .putString("placements", placements)
                        .build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag(TAG)
                .build();
        WorkManagerImpl.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.APPEND, request);
    }

    /**
     * Queues a full preload of every configured placement, then fires a change notification on the
     * banner/all content URI so registered observers reload.
     */
    public static void notifyBannersChanged(@NonNull Context context) {
        enqueue(context, null);

        Uri uri = Utils.getContentUri("banner/all");
        context.getContentResolver().notifyChange(uri, null);
    }

    @NonNull
    @Override
    public final Result doWork() {
        final Context context = getApplicationContext();
        String placement = getInputData().getString("placements");
        // An empty or missing input value selects Settings' preload order. An empty or null order
        // ends the work with success before anything is loaded.
        String[] placements = TextUtils.isEmpty(placement)
                ? Settings.getPlacementsPreloadOrder(context)
                : new String[]{placement};
        if (UtilsCommon.isEmptyArray(placements)) {
            return Result.success();
        }

        // The pro status is captured once before the loop so that each finished preload can be
        // compared against the state the run began with.
        final boolean wasPro = BillingWrapper.isPro(context);
        for (String p : placements) {
            // Placements that fail Banner.checkAllowShowInProApp are skipped without a preload or
            // a pro-status check.
            if (Banner.checkAllowShowInProApp(p)) {
                // The use case comes from the application's Hilt singleton component through
                // HiltEntryPoint, fetched again for each allowed placement.
                PreloadPlacementUC uc = EntryPointAccessors.fromApplication(getApplicationContext(), HiltEntryPoint.class)
                        .getPreloadPlacementUC();
                KtUtils.Companion.callSuspended(
                        KtUtils.Companion.suspendFun(p, new PlacementPreloader(uc, 0)));
                // stop preloading if the pro status changed meanwhile
                if (wasPro != BillingWrapper.isPro(context)) {
                    break;
                }
            }
        }
        // Success is reported even when the loop stopped on a pro-status change, so WorkManager
        // does not schedule a retry.
        return Result.success();
    }

    /**
     * Hilt entry point giving this worker access to PreloadPlacementUC from the singleton
     * component.
     */
    @EntryPoint
    @InstallIn(SingletonComponent.class)
    public interface HiltEntryPoint {
        PreloadPlacementUC getPreloadPlacementUC();
    }
}
