/*
 * Runs a batch of sticker effects over one source image and reports progress and the final outcome
 * on the default EventBus. processStickers reads its inputs from the extras bundle and drops
 * stickers that cannot or need not be processed. It may then run a classifier to find a gender and
 * may prepare a single effect image from a preprocessing composition. One ProcessorState per
 * remaining sticker is queued, and a fixed pool of workers polls that shared queue, re-queuing
 * unfinished tasks. After every worker returns, results and errors are gathered into one
 * SNDProcessingStickersEvent.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photo.opeapi.retrofit.RawProcessResult;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.WAStickersAnalyticsInfo;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.RemoteRecentCheckerService;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.utils.CoroutineOrThread;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.photolab.wastickers.config.WASticker;
import com.norvenia.photolab.wastickers.services.SNDStickersProcessingSplitTask;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class SNDProcessorUtils {

    public static final String TAG = UtilsCommon.getTag("SNDProcessorUtils");

    /**
     * Blocks until all worker callables have returned, then posts one final event. Missing extras
     * leave every input null or false, which ends in the empty-set error event.
     */
    public static void processStickers(double sessionId, int numerOfSteps, int maxErrorRetries, Context context, Bundle extras, TemplateModel projectTemplateModel, CoroutineOrThread preprocessingThread, ImageProcessModel[] images, CropNRotateModel[] crops) throws InterruptedException, OpeApiException, IOException, ExecutionException {

        CompositionModel compositionModel;
        ProcessorStateData stateData;
        WAImage image;
        String gender;
        String classifierTemplateId;
        boolean nonStrict;
        ArrayList<WASticker> snd;

        if (extras != null) {
            compositionModel = extras.getParcelable("preprocessing_model");
            stateData = extras.getParcelable("ProcessorStateData");
            image = extras.getParcelable("preprocessing_image");
            gender = extras.getString("classifier_result");
            classifierTemplateId = extras.getString("classifier_template_id");
            nonStrict = extras.getBoolean("classifier_non_strict");
            snd = extras.getParcelableArrayList("snd_stickers");
        } else {
            compositionModel = null;
            stateData = null;
            image = null;
            gender = null;
            classifierTemplateId = null;
            nonStrict = false;
            snd = null;
        }

        SNDStickersModel model = SNDStickersModel.load(context);
        ArrayList<WASticker> stickers = null;
        if (!UtilsCommon.isEmpty(snd)) {
            stickers = new ArrayList<>(snd.size());
            // skip stickers that already have a cached image or have no composition model
            for (WASticker s : snd) {
                // An empty imagesById counts as no cached image for every sticker; null entries
                // are dropped as well.
                if (s != null && (UtilsCommon.isEmptyMap(model.imagesById) || model.imagesById.get(s.comboId) == null)
                        && s.compositionModel != null) {
                    stickers.add(s);
                }
            }
        }

        // Covers both a missing snd extra and a list emptied by the filter; either way one error
        // event is posted and nothing is processed.
        if (UtilsCommon.isEmpty(stickers)) {
            EventBus.getDefault().post(new SNDProcessingStickersEvent(sessionId, new IllegalStateException("Empty sticker set")));
            return;
        }

        // The classifier runs only when no gender was passed in and a classifier template id is
        // present; any failure inside is logged and gender stays null.
        if (gender == null && !TextUtils.isEmpty(classifierTemplateId)) {
            try {
                StubModel classifierModel = new StubModel(900000010L, classifierTemplateId);
                ProcessorState processor = new ProcessorState(context, sessionId, images, null, classifierModel, projectTemplateModel, AnalyticsInfo.create(classifierModel, AnalyticsEvent.ProcessingType.WAStickerTab), crops, null, 9, maxErrorRetries, false, true, 0, new CoroutineOrThread());

                RawProcessResult result;
                // Polls getRawResult every 400 ms with no upper bound, ending only on a result or
                // an exception such as an interrupt during sleep.
                while (true) {
                    result = processor.getRawResult();
                    if (result == null) {
                        Thread.sleep(400);
                    } else {
                        break;
                    }
                }

                String genderTmp = result.mMap.get("gender.value");
                // In non-strict mode any returned value is accepted, null included; otherwise only
                // female or male is taken, so other values leave gender null.
                if (nonStrict || "female".equals(genderTmp) || "male".equals(genderTmp)) {
                    gender = genderTmp;
                }
            } catch (Throwable e) {
                Log.e(OpeProcessor.TAG, "Classifier: process classifierModel failed: " + gender, e);
            }
        }

        ImageProcessModel[] imagesModels;
        CropNRotateModel[] cropsModels;

        if (compositionModel != null) { // effect processing required

            CropNRotateModel effectCrop;

            // With no prepared image the composition is run now, resuming from saved processor
            // state when stateData is present, and its output becomes the source for every
            // sticker.
            if (image == null) {
                ProcessorState processor;

                if (stateData != null) {
                    processor = new ProcessorState(stateData, context, new CoroutineOrThread());
                } else {
                    processor = new ProcessorState(context, sessionId, images, null, compositionModel, projectTemplateModel, AnalyticsInfo.create(compositionModel, AnalyticsEvent.ProcessingType.WAStickerTab), crops, null, 9, maxErrorRetries, false, true, 0, new CoroutineOrThread());
                }

                processor.pollUntilResult();

                ProcessingResultEvent result = processor.buildResultEvent();

                // The output is wrapped as a crop whose rect spans 0 to 1 on both axes, so the
                // effect result is used uncropped.
                effectCrop = new CropNRotateModel(new ImageUriPair(result.remoteUri, result.resultUri, result.remoteUri, null), new CropNRotateBase(), true, true, null);
                effectCrop.cropNRotate.cropRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

                image = new WAImage(effectCrop);
                image.comboId = (int) compositionModel.id;
            } else {
                // When the thread is interrupted the remote check is skipped and the existing
                // image is used as it stands.
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread is interrupted.");
                } else {
                    // check remote image still exist
                    boolean remoteExists = RemoteRecentCheckerService.checkRemoteExists(context, OkHttpUtils.getClientWrapper(context),
                            Utils.parseUriOrNull(image.remoteUrl), null, AnalyticsEvent.ProcessingStage.Check);

                    // If the remote copy is gone the cached file is uploaded again and both
                    // remoteUrl and sourceUrl point at the new upload; with no cache URL this
                    // throws and ends the whole run.
                    if (!remoteExists) {
                        Uri cacheUri = Utils.parseUriOrNull(image.cacheUrl);
                        if (cacheUri == null) {
                            throw new IllegalArgumentException("Cache image is null");
                        }
                        image.sourceUrl = image.remoteUrl = CacheAndUpload.uploadToRemote(context, null, cacheUri, null, AnalyticsEvent.ProcessingStage.Upload_1).getUri().toString();
                    }
                }
                effectCrop = image.toCropNRotateModel();

            }
            // Every sticker then gets this single effect image as its only input; without a
            // preprocessing composition the caller's images and crops pass through unchanged.
            imagesModels = new ImageProcessModel[]{effectCrop.toImageProcessModel()};
            cropsModels = new CropNRotateModel[]{effectCrop};
        } else {
            imagesModels = images;
            cropsModels = crops;
        }

        // The pool size starts at 10, or 20 on a high-end device; if the device check throws, the
        // default of 10 is kept.
        int threadsCount = 10;
        try {
            if (Utils.isHighEndDevice(context)) {
                threadsCount = 20;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Capped by the filtered sticker count; e.g. 3 stickers on a high-end device give 3
        // threads. The cap is taken before isSkip drops entries, so extra workers may find the
        // queue empty and return at once.
        threadsCount = Math.min(threadsCount, stickers.size());

        ExecutorService exService = Executors.newFixedThreadPool(Math.min(stickers.size(), threadsCount));

        ArrayList<Callable<Void>> tasks = new ArrayList<>(threadsCount);

        ArrayList<SNDStickersProcessingSplitTask> splitTasks = new ArrayList<>(stickers.size());
        ConcurrentLinkedQueue<SNDStickersProcessingSplitTask> splitTaskQueue = new ConcurrentLinkedQueue<>();
        HashMap<WASticker, ProcessingResultEvent> results = new HashMap<>();
        LinkedHashMap<WASticker, Throwable> errors = new LinkedHashMap<>();

        for (WASticker sndSticker : stickers) {
            // Skipped stickers get no task, so they appear in neither the results nor the errors
            // of the final event.
            if (sndSticker.isSkip(nonStrict, gender)) {
                continue;
            }

            final int comboId = sndSticker.comboId;
            // A gender-specific composition from customCompositionModelMap wins when a gender is
            // known and the map is non-empty; a gender missing from the map yields null and falls
            // back to the sticker's own compositionModel.
            final TemplateModel effective = !UtilsCommon.isEmptyMap(sndSticker.customCompositionModelMap) && !TextUtils.isEmpty(gender) ?
                    sndSticker.customCompositionModelMap.get(gender) : null;

            SNDStickersProcessingSplitTask splitTask = new SNDStickersProcessingSplitTask(sndSticker);
            splitTasks.add(splitTask);
            splitTaskQueue.add(splitTask);

            // With no usable composition the task carries an error and no processor, so workers
            // never run anything for it.
            if (effective == null && sndSticker.compositionModel == null) {
                splitTask.error = new NoSuchTemplate("Combo not found " + comboId);
            } else {
                WAStickersAnalyticsInfo analytics = new WAStickersAnalyticsInfo((effective != null ? effective : sndSticker.compositionModel).legacyId, null, AnalyticsEvent.ProcessingType.WAStickerTab);

                ProcessorState processor = new ProcessorState(context, sessionId, imagesModels, null, effective != null ? effective : sndSticker.compositionModel,
                        projectTemplateModel, analytics, cropsModels, null, numerOfSteps, maxErrorRetries, false, true, 0, new CoroutineOrThread());

                splitTask.processorState = processor;
            }
        }

        // total counts every queued task, including those created with an error; count records
        // finishes and supplies the position in progress events.
        final int total = splitTasks.size();
        final AtomicInteger count = new AtomicInteger(0);

        // Workers share one queue rather than owning fixed stickers, so faster workers take more;
        // a worker returns only when poll finds the queue empty.
        for (int taskNumber = 0; taskNumber < threadsCount; taskNumber++) {
            final ConcurrentLinkedQueue<SNDStickersProcessingSplitTask> currentTaskQueue = splitTaskQueue;
            final CoroutineOrThread t = preprocessingThread;
            final ExecutorService es = exService;

            tasks.add(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    while (true) {
                        SNDStickersProcessingSplitTask stickerTask = currentTaskQueue.poll();

                        if (stickerTask == null) {
                            return null;
                        }

                        final WASticker sticker = stickerTask.input;

                        // Once the preprocessing thread is cancelled, the first worker to notice
                        // interrupts the pool and throws, ending its own loop.
                        if (t.isCancelled()) {
                            es.shutdownNow();
                            throw new InterruptedException();
                        } else if (!stickerTask.isFinished()) { //not finished
                            final int comboId = stickerTask.stickerComboId;
                            final ProcessorState processor = stickerTask.processorState;

                            //run processor
                            if (processor != null) {
                                try {
                                    // Only a non-empty result URI produces a stored result; any
                                    // throw becomes the task's error and is logged as a failed
                                    // apply.
                                    if (!UtilsCommon.isEmptyUri(processor.getResultUriWithErrors())) {
                                        ProcessingResultEvent partialResult = processor.buildResultEvent();
                                        stickerTask.result = partialResult;
                                        AnalyticsEvent.logStickersTabEffectApply(processor.context, comboId, true);
                                    }
                                } catch (Throwable t) {
                                    stickerTask.error = t;
                                    AnalyticsEvent.logStickersTabEffectApply(processor.context, comboId, false);
                                }
                            }
                        }

                        // Unfinished tasks go back to the tail, so pending stickers are polled in
                        // turn.
                        if (!stickerTask.isFinished()) {
                            currentTaskQueue.offer(stickerTask);
                        } else {
                            int position = count.incrementAndGet();
                            // Only successful tasks post progress, but failures still advance
                            // count, so positions can skip; with 4 tasks where the second to
                            // finish fails, events carry 1, 3 and 4 of 4.
                            if (stickerTask.isSuccessful()) {
                                EventBus.getDefault().post(new SNDProcessingProgressEvent(sessionId, sticker, stickerTask.result, position, total));
                            }
                        }
                    }
                }
            });
        }

        try {
            exService.invokeAll(tasks);

            // Each task goes to results if successful and otherwise to errors, keyed by its
            // sticker.
            for (SNDStickersProcessingSplitTask task : splitTasks) {
                if (task.isSuccessful()) {
                    results.put(task.input, task.result);
                } else {
                    errors.put(task.input, task.error);
                }
            }

            // The event carries the unfiltered snd list from the extras rather than the filtered
            // stickers.
            EventBus.getDefault().post(new SNDProcessingStickersEvent(sessionId, snd, results, errors, image, gender));
        } finally {
            exService.shutdown();
        }
    }
}
