/*
 * Runs a similar-photo search for the first processed image and publishes the results. It
 * validates input, encodes the crop, calls the search endpoint synchronously and, on success,
 * joins template models, merges in repeat items for non-paid users and posts a sticky
 * ProcessingSimilarResultEvent keyed by sessionId. It checks for interruption before the request
 * and again before posting. Every failure is logged to analytics with the HTTP code reached, then
 * rethrown.
 */
package com.norvenia.photolab.services.processing.custom;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class SimilarProcessor {

    public static void processSimilar(final Context context, final double sessionId,
                                      final CropNRotateModel[] crops,
                                      final ImageProcessModel[] imageProcess)
            throws InterruptedException, OpeApiException, IOException, ExecutionException {
        // Only the first model is used below, so an empty array is rejected up front.
        if (imageProcess.length < 1) {
            throw new IllegalArgumentException("remoteUris are empty");
        }
        // An interrupted worker returns quietly without logging a request or posting anything.
        if (Thread.currentThread().isInterrupted()) {
            Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
            return;
        }

        String localIdentifier = crops[0].uriPair.getLocalIdentifier(context);
        AnalyticsEvent.logSimilarPhotosRequested(context, localIdentifier);
        // Stays 0 if the failure happens before a response arrives, so the failure log can tell
        // "no response" apart from an HTTP error.
        int httpCode = 0;
        try {
            ImageProcessModel info = imageProcess[0];
            Uri uri = info.outputUri.getUri();
            String preparedUri = uri.toString();
            RectF cropRect = info.cropRect;
            String preparedRect = null;
            if (cropRect != null) {
                // After normalizing, a full-frame rectangle (0,0,1,1) leaves preparedRect null so
                // no crop is sent. For example, 0.1,0.2,0.9,1 becomes "0.1,0.2,0.9,1.0".
                Utils.normalizeCropRect(cropRect);
                if (cropRect.left != 0 || cropRect.top != 0 || cropRect.right != 1 || cropRect.bottom != 1) {
                    preparedRect = cropRect.left + "," + cropRect.top + "," +
                            cropRect.right + "," + cropRect.bottom;
                }
            }
            int faceCount = info.faceCount;
            int rotation = info.rotation;

            CompositionAPI client = RestClient.getClient(context);

            // The easter-egg flag chooses between the HTTPS and plain HTTP variants of the same
            // search; execute() blocks this thread until the reply arrives.
            Response<List<CompositionAPI.Doc>> response = (EasterEggDialogFragment.
                    useHttpsController.get(context)
                    ? client.searchSimilar(preparedUri, preparedRect, faceCount, rotation)
                    : client.searchSimilarHttp(preparedUri, preparedRect, faceCount, rotation))
                    .execute();

            httpCode = response.code();

            if (response.isSuccessful()) {
                List<CompositionAPI.Doc> list = response.body();
                if (list != null) {
                    FeedLoader.joinTemplateModels(context, new HashMap<>(), list, true);

                    // Only non-paid users get repeat models for the "similar" tab. Paid users pass
                    // null, so fillContentList gets nothing to merge.
                    ArrayList<RepeatModel> repeats = Utils.isNotPaidUser(context)
                            ? RepeatModel.getByTab(context, DbHelper.getInstance(context), 1200, "similar")
                            : null;

                    List<TypedContent> typedContents = DocModel.docListToModels(list, null);
                    RepeatModel.fillContentList(typedContents, repeats, 0);

                    // Success is logged with the raw document count before any repeat items are
                    // counted.
                    AnalyticsEvent.logSimilarPhotosReceived(httpCode, context, null,
                            Integer.toString(list.size()), localIdentifier, true);
                    // A second check, so a session cancelled during the request gets no sticky
                    // event posted for it.
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                        return;
                    }
                    EventBus.getDefault().postSticky(new ProcessingSimilarResultEvent(sessionId, typedContents));
                } else {
                    // A successful status with a null body is treated as a bad server answer and
                    // goes through the failure path below.
                    throw new IllegalServerAnswer();
                }
            } else {
                // 401 gets its own exception type, separate from other non-success codes, so
                // callers can handle authorization on its own.
                if (response.code() == 401) {
                    throw new UnauthorizedResponse(response);
                }
                throw new ErrorServerResponse(response);
            }
        } catch (Throwable t) {
            // The failure is logged with whatever httpCode was reached, then rethrown unchanged to
            // the caller.
            AnalyticsEvent.logSimilarPhotosReceived(httpCode, context, t.toString(), null, localIdentifier, false);
            throw t;
        }
    }
}
