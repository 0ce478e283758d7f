package com.norvenia.photolab.services;

import android.net.Uri;
import android.util.Log;

import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.Collections;

/**
 * Upload task: up to three attempts 1 s apart, moving the analytics stage forward on each retry.
 */
class CacheAndUpload$3 implements Runnable {
    public final Uri val$sourceUri;
    public final Uri val$cacheUri;
    public final AnalyticsInfo val$analyticsInfo;
    public final AnalyticsEvent.ProcessingStage val$stage;
    public final CacheAndUpload val$instance;
    public final double val$eventTime;

    public CacheAndUpload$3(final CacheAndUpload val$instance, final AnalyticsEvent.ProcessingStage val$stage, final Uri val$sourceUri, final Uri val$cacheUri, final AnalyticsInfo val$analyticsInfo, final double val$eventTime) {
        this.val$instance = val$instance;
        this.val$stage = val$stage;
        this.val$sourceUri = val$sourceUri;
        this.val$cacheUri = val$cacheUri;
        this.val$analyticsInfo = val$analyticsInfo;
        this.val$eventTime = val$eventTime;
    }

    @Override
    public final void run() {
        AnalyticsEvent.ProcessingStage uploadStage = val$stage;
        Throwable outerError = null;
        // i runs 0..2, so three attempts; the third failure leaves the loop for reporting.
        for (int i = 0; i <= 2; i++) {
            final RemoteImageUri remoteImageUri;
            try {
                remoteImageUri = CacheAndUpload.uploadToRemote(val$instance.context, val$sourceUri, val$cacheUri, val$analyticsInfo, uploadStage);
            } catch (Throwable error) {
                if (i == 2) {
                    outerError = error;
                    break;
                }
                try {
                    error.printStackTrace();
                    AnalyticsUtils.recordCrash(val$instance.context, null, error);

                    try {
                        // An interrupted sleep is ignored and the next attempt still runs.
                        Thread.sleep(1000);
                    } catch (Throwable ignore) {
                    }

                    // Stages not listed here, including the third ones, stay as they are.
                    switch (uploadStage) {
                        case UploadBg_1:
                            uploadStage = AnalyticsEvent.ProcessingStage.UploadBg_2;
                            break;
                        case UploadBg_2:
                            uploadStage = AnalyticsEvent.ProcessingStage.UploadBg_3;
                            break;
                        case Upload_1:
                            uploadStage = AnalyticsEvent.ProcessingStage.Upload_2;
                            break;
                        case Upload_2:
                            uploadStage = AnalyticsEvent.ProcessingStage.Upload_3;
                            break;
                    }
                } catch (Throwable inner) {
                    // A failure while preparing the retry ends the loop with that error.
                    outerError = inner; // last error
                    break;
                }
                continue;
            }
            try {
                val$instance.remoteUris.put(val$sourceUri, remoteImageUri);
                // resultsLiveData.k receives a read-only view of the whole live map, not a copy.
                val$instance.resultsLiveData.postValue(Collections.unmodifiableMap(val$instance.remoteUris));
                return;
            } catch (Throwable error) {
                outerError = error;
                break;
            }
        }

        Log.e(CacheAndUpload.LOG_TAG, "source=" + val$sourceUri, outerError);
        // The breadcrumb shows the starting stage, not the advanced one.
        AnalyticsUtils.logBreadcrumb(val$stage + ", " + val$analyticsInfo);
        val$instance.reportError(val$eventTime, outerError);
    }
}
