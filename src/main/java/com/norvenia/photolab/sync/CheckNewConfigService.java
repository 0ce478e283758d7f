/*
 * Background check on whether the remote config has changed, done with a lightweight HEAD request.
 * The check compares the stored config version with the response's config_id header and zeroes
 * SyncConfigService.lastUpdateMillis on a mismatch or on any failure. doWork() runs it and always
 * reports success, so WorkManager never retries this job.
 */
package com.norvenia.photolab.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckNewConfigService extends Worker {

    public static final String tag = UtilsCommon.getTag("CheckNewConfigService");

    public CheckNewConfigService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        checkNewConfig(context);
        // Success is returned even when the check failed, because failures are already handled
        // inside checkNewConfig.
        return new Result.Success();
    }

    public static void checkNewConfig(@NonNull Context context) {
        String currentConfig = SyncConfigService.getConfigVersion(context);
        String newConfig = null;

        // With no stored version, or one that starts with "_", there is nothing to compare
        // against, so the check is skipped.
        if (currentConfig == null || currentConfig.startsWith("_")) {
            return;
        }

        Response response = null;
        try {
            AnalyticsEvent.logConfigRequest(context, true);

            Settings.Timeouts.Timeout timeouts = Settings.getConfigTimeouts(context);
            HttpUrl httpUrl = AnalyticsDeviceInfo.getInstance(context, null)
                    .buildUrl(context, Constants.getConfigUrl(context)).build();
            // Separate head and get timeouts from settings are applied to a copy of the base
            // client builder.
            OkHttpClient.Builder clientBuilder = OkHttpUtils.withTimeouts(OkHttpUtils.getBaseClient(context),
                    timeouts.head, timeouts.get);
            OkHttpClient client = new OkHttpClient(clientBuilder);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(httpUrl);
            // HEAD fetches only the headers; config_id is all this check needs.
            requestBuilder.method("HEAD", null);
            response = client.newCall(requestBuilder.build()).execute();
            newConfig = response.header("config_id", null);
            AnalyticsEvent.logConfigReceived(newConfig, context, true, response.code());
            // A missing header gives a null newConfig, which never equals currentConfig, so it
            // also counts as a change.
            if (!currentConfig.equals(newConfig)) {
                SyncConfigService.lastUpdateMillis = 0L;
            }
        } catch (Throwable e) {
            AnalyticsUtils.recordCrash(context, null, e);
            Log.e(tag, "Exception: Force setConfigExpired() current = " + currentConfig + "; new = " + newConfig, e);
            // Any failure, including timeouts and analytics errors, zeroes lastUpdateMillis just
            // as a detected change does.
            SyncConfigService.lastUpdateMillis = 0L;
        } finally {
            // Closed in finally so the response is released on both the success and the failure
            // path.
            UtilsCommon.closeQuietly(response);
        }
    }
}
