/*
 * Works out which doll combos still need rendering, renders them through the processing services,
 * and packages cached results for the style and layout screens. Results are shared through
 * caller-owned ConcurrentHashMap caches keyed by combo id. The get and build helpers only read
 * these caches, processComboIds and processDollCombos fill them, and processLayout chains a style
 * render into a layout render. For a list of styles, the first style is matched with its variant's
 * resultComboId and each later one with its previewComboId, so the pending-id and resource
 * builders must apply the same rule. Rendering blocks the calling thread.
 */
package com.norvenia.photolab.doll;

import android.content.Context;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.processing.ImageProcessModelProvider;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.services.processing.SplitTask;
import com.norvenia.photolab.services.processing.TemplateProcessingSplitTask;
import com.norvenia.photolab.utils.CoroutineOrThread;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.CallbackDispatcher2;
import unnamed.TemplateSplitWorker;

public class DollProcessor {

    private static final String TAG = UtilsCommon.getLogTag("DollProcessor");

    public interface OnReadyCallback {
    }

    /**
     * Index of the style that is paired with the full-result combo rather than a preview combo.
     */
    public static final int ZERO = 0;

    /**
     * For each style it takes the selected variant and picks the needed combo id: the result id at
     * index 0, the preview id otherwise. It then drops ids already present in results. A set is
     * used, so two styles sharing a combo id yield one job. Example: A needs result 11, B and C
     * both need preview 22, and results holds 11, which gives {22}. An empty style list gives an
     * empty set.
     */
    @NonNull
    public static HashSet<Integer> getPendingComboIds(@NonNull List<Settings.Doll.Style> styles, @NonNull ConcurrentHashMap<Integer, Integer> selectedVariants,
                                                      @NonNull ConcurrentHashMap<Integer, ProcessingResultEvent> results) {
        final HashSet<Integer> pendingIds = new HashSet<>(styles.size());

        int i = 0;
        for (Settings.Doll.Style style : styles) {
            final Settings.Doll.StyleVariant variant = style.getVariant(selectedVariants.get(style.id));

            // the first style needs the full result, the others only a preview
            pendingIds.add(i == ZERO ? variant.resultComboId : variant.previewComboId);

            i++;
        }

        // Removing through the iterator lets the set be filtered while walking it; calling
        // pendingIds.remove here would throw ConcurrentModificationException.
        for (Iterator<Integer> iterator = pendingIds.iterator(); iterator.hasNext(); ) {
            Integer comboId = iterator.next();

            if (results.containsKey(comboId)) {
                iterator.remove();
            }
        }

        return pendingIds;
    }

    /**
     * Builds one DollStyleResources per style, in style order, with its selected variant and the
     * cached result for the combo id chosen as in getPendingComboIds. The event is null while that
     * combo has not been rendered, and the adapter treats a null event as not ready.
     */
    @NonNull
    public static ArrayList<DollStyleResources> buildStyleResources(@NonNull List<Settings.Doll.Style> styles,
                                                                    @NonNull ConcurrentHashMap<Integer, Integer> selectedVariants,
                                                                    @NonNull ConcurrentHashMap<Integer, ProcessingResultEvent> results) {
        final ArrayList<DollStyleResources> result = new ArrayList<>();

        int i = 0;
        for (Settings.Doll.Style style : styles) {
            final Settings.Doll.StyleVariant variant = style.getVariant(selectedVariants.get(style.id));

            final ProcessingResultEvent event = results.get(i == ZERO ? variant.resultComboId : variant.previewComboId);

            result.add(new DollStyleResources(event, style, variant));

            i++;
        }

        return result;
    }

    /**
     * Unlike getPendingComboIds, this looks at every variant of one style, not just the selected
     * one, and asks only for preview combos; ids already in results are removed. Example: preview
     * ids 5, 6 and 5 with results holding 6 give {5}.
     */
    @NonNull
    public static HashSet<Integer> getMissingPreviewComboIds(Settings.Doll.Style style, ConcurrentHashMap<Integer, ProcessingResultEvent> results) {
        final List<Settings.Doll.StyleVariant> variants = style.variants;
        final HashSet<Integer> comboIds = new HashSet<>(variants.size());

        for (Settings.Doll.StyleVariant variant : variants) {
            comboIds.add(variant.previewComboId);
        }

        for (Iterator<Integer> iterator = comboIds.iterator(); iterator.hasNext(); ) {
            Integer comboId = iterator.next();

            if (results.containsKey(comboId)) {
                iterator.remove();
            }
        }

        return comboIds;
    }

    /**
     * Lists every variant of one style with its cached preview result, null where none has been
     * rendered. There is one entry per variant even when preview ids repeat.
     */
    public static ArrayList<DollStyleResources> buildVariantResources(Settings.Doll.Style style, @NonNull ConcurrentHashMap<Integer, ProcessingResultEvent> results) {
        final List<Settings.Doll.StyleVariant> variants = style.variants;

        final ArrayList<DollStyleResources> resources = new ArrayList<>();

        for (Settings.Doll.StyleVariant variant : variants) {
            final ProcessingResultEvent event = results.get(variant.previewComboId);
            resources.add(new DollStyleResources(event, style, variant));
        }

        return resources;
    }

    /**
     * Renders the given combos from the user's crop models. The crops are first turned into image
     * process models under the doll stub model, then handed to processDollCombos with no
     * base-layer deviations. An empty set returns at once without touching results.
     */
    public static void processComboIds(@NonNull final Context context, @NonNull final CropNRotateModel[] cropNRotateModels,
                                       @NonNull Set<Integer> comboIds, @NonNull ConcurrentHashMap<Integer, ProcessingResultEvent> results,
                                       @Nullable final CallbackDispatcher2 callback)
            throws Throwable {

        if (UtilsCommon.isEmpty(comboIds)) {
            return;
        }

        final ImageProcessModelProvider imageProcessModelProvider = new ImageProcessModelProvider(context, new CoroutineOrThread());
        // This session id only tags the model preparation; processDollCombos opens a session of
        // its own for the renders.
        final double sessionId = BaseEvent.newSessionId();
        final StubModel stubModel = DollActivity.DOLL_STUB_MODEL;
        processDollCombos(context, cropNRotateModels,
                imageProcessModelProvider.processModels(sessionId, stubModel, cropNRotateModels,
                        AnalyticsInfo.create(stubModel, AnalyticsEvent.ProcessingType.Template), 7),
                null, comboIds, results, callback);
    }

    /**
     * Resolves each combo id to its composition document and builds one template task per combo,
     * all sharing the session and inputs. It runs the tasks and stores each successful result in
     * results under the task's input id. More than one task is spread over a fixed thread pool,
     * and a single task runs on the caller's thread. It blocks until every task ends, then throws
     * the error of the first failed task in list order.
     */
    public static void processDollCombos(@NonNull Context context,
                                         @NonNull CropNRotateModel[] originalCropNs,
                                         @NonNull ImageProcessModel[] originalIpms,
                                         @Nullable ImageProcessModel[] baseLayerDeviations,
                                         @NonNull Set<Integer> comboIds, @NonNull ConcurrentHashMap<Integer, ProcessingResultEvent> results,
                                         @Nullable final CallbackDispatcher2 callback) throws Throwable {

        final double sessionId = BaseEvent.newSessionId();
        final ArrayList<CompositionAPI.Doc> combos = new ArrayList<>(comboIds.size());

        final HashMap<Integer, CompositionAPI.Doc> comboMap = Settings.getDollCombos(context);

        for (Integer comboId : comboIds) {
            CompositionAPI.Doc combo = comboMap.get(comboId);

            // An id missing from the configured doll combos fails before any task is built, so
            // results stay untouched.
            if (combo == null) {
                throw new IllegalStateException("Combo not found " + comboId);
            }

            combos.add(combo);
        }
        FeedLoader.joinTemplateModels(context, new HashMap<>(), combos, true);

        final List<TemplateSplitWorker> workers = new ArrayList<>(combos.size());
        List<SplitTask> tasks = new ArrayList<>(combos.size());
        // pending is the shared queue the workers drain; tasks keeps the full list so every
        // outcome can be checked at the end.
        final ConcurrentLinkedQueue<SplitTask> pending = new ConcurrentLinkedQueue<>();

        for (int i = 0; i < combos.size(); i++) {
            final CompositionModel model = new CompositionModel(context, combos.get(i), "doll");
            final AnalyticsInfo analyticsInfo = AnalyticsInfo.create(model, AnalyticsEvent.ProcessingType.Teaser);
            final CoroutineOrThread coroutineOrThread = new CoroutineOrThread();

            final ProcessorState state = new ProcessorState(context, sessionId, originalIpms, baseLayerDeviations, model, null, analyticsInfo, originalCropNs, null, 7, 1, false, false, 0L, coroutineOrThread);

            TemplateProcessingSplitTask task = new TemplateProcessingSplitTask(model);
            task.processorState = state;

            tasks.add(task);
            pending.add(task);
        }

        // The caller's thread is passed to each worker and polled in the single-task loop, so
        // interrupting the caller stops the wait.
        final Thread thread = Thread.currentThread();

        if (tasks.size() > 1) {

            // If the device check throws, the pool size falls back to 10.
            int threads;
            try {
                threads = Utils.isHighEndDevice(context) ? 20 : 10;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                threads = 10;
            }

            // Example: a high-end device with 3 tasks gets min(20, 3) = 3 threads; a low-end one
            // with 30 tasks gets 10.
            final int actualThreadCount = Math.min(threads, tasks.size());
            final ExecutorService executorService = Executors.newFixedThreadPool(actualThreadCount);

            try {
                // The counter and the total task count are shared by all workers. The pool is shut
                // down in finally so its threads end even when invokeAll is interrupted.
                AtomicInteger atomicInteger = new AtomicInteger(0);
                for (int i = 0; i < actualThreadCount; i++) {
                    workers.add(new TemplateSplitWorker(pending, thread, executorService, atomicInteger, tasks.size(), results, callback));
                }
                executorService.invokeAll(workers);
            } finally {
                executorService.shutdown();
            }

        } else {
            TemplateProcessingSplitTask task = (TemplateProcessingSplitTask) tasks.get(0);

            // loadProcessingResult is called repeatedly until the task reports finished.
            // Interruption is checked between steps, so a cancelled caller gets
            // InterruptedException instead of waiting out the render.
            while (!task.isFinished()) {
                if (thread.isInterrupted()) {
                    throw new InterruptedException();
                }
                task.loadProcessingResult();
            }

            if (task.isSuccessful()) {
                // processLayout reads layoutResults by combo id, so this key has to be that same
                // id.
                results.put((int) task.input.id, task.result);

                if (callback != null) {
                    callback.refreshDollState();
                }
            }
        }

        // This runs only after all tasks have finished, so successful results are already cached
        // when a failure is thrown.
        for (SplitTask task : tasks) {
            if (!task.isSuccessful()) {
                throw task.error;
            }
        }
    }

    /**
     * Renders one layout on top of a styled photo. It reuses the cached full result of the
     * variant's resultComboId, or renders that result first. The result image is then fed as the
     * only crop into the layout's combo, with the user's first crop passed as the base-layer
     * deviation. It returns the layout result or throws.
     */
    @NonNull
    public static DollLayoutResources processLayout(@NonNull Context context,
                                                    @NonNull CropNRotateModel[] crop,
                                                    @NonNull Settings.Doll.StyleVariant variant,
                                                    @NonNull Settings.Doll.Layout layout,
                                                    @NonNull ConcurrentHashMap<Integer, ProcessingResultEvent> styleResults,
                                                    @NonNull ConcurrentHashMap<Integer, ProcessingResultEvent> layoutResults)
            throws Throwable {
        // look for processed style
        int resultComboId = variant.resultComboId;
        ProcessingResultEvent baseLayer = styleResults.get(resultComboId);
        if (baseLayer == null) {
            processComboIds(context, crop, Collections.singleton(resultComboId), styleResults, null);
            // A failed style render has already thrown out of processComboIds by this point.
            baseLayer = styleResults.get(resultComboId);
        }

        int comboId = layout.resultComboId;

        CropNRotateModel newCrop = new CropNRotateModel(new ImageUriPair(baseLayer.resultUri, null, baseLayer.remoteUri, null), new CropNRotateBase(), true, true, null);
        // A rect from 0 to 1 on both axes selects the whole styled image, so no second crop is
        // applied.
        newCrop.cropNRotate.cropRect = new RectF(0f, 0f, 1f, 1f);

        processDollCombos(context, new CropNRotateModel[]{newCrop},
                new ImageProcessModel[]{newCrop.toImageProcessModel()},
                new ImageProcessModel[]{crop[0].toImageProcessModel()},
                Collections.singleton(comboId), layoutResults, null);

        ProcessingResultEvent result = layoutResults.get(comboId);
        // Covers a render that ended without storing a result under comboId.
        if (result == null) {
            throw new IllegalStateException("Layout processing failed");
        }

        return new DollLayoutResources(result);
    }

}
