/*
 * Holds the layouts configured for one style, tracks which one is current, and publishes its state
 * (in progress, result or error) through LiveData. Selecting a layout first looks for resources
 * that are already ready. If there are none, it builds them from cached postprocessing results
 * shared by combo id. Only if those are not ready does it start a worker thread, whose completion
 * comes back through finishLayoutLoad into onLayoutLoaded. Ready resources and the cache are
 * written to a Bundle in onSaveInstanceState and rebuilt by the constructor from the Bundle that
 * Factory passes in. Only one worker thread is referenced at a time, and starting a new load
 * interrupts the previous one.
 */
package com.norvenia.photolab.models.neuroport;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.JsonUtils;
import unnamed.TaskDispatchRunnable;

public class NeuroLayoutsViewModel extends ViewModel {
    private static final String TAG = UtilsCommon.buildTag("NeuroLayoutsViewModel");

    /**
     * Bundle keys shared by onSaveInstanceState and initializeFromSavedState; a state saved under
     * one key can only be restored under that same key.
     */
    private static final String EXTRA_POSTROCESSING_ARRAY = "postrocessing_array";
    private static final String EXTRA_CROPPED_ORIGINAL_RESULT = "cropped_original_result";
    private static final String EXTRA_CURRENT_LAYOUR_ID = "current_layour_id";

    private final Context context;
    private final CropNRotateModel original;
    private final ProcessingResultEvent resultEvent;
    private final int styleId;

    /**
     * Layouts whose resources are ready, and its size is what readyLayoutCountLiveData publishes.
     * It is a concurrent map because onLayoutLoaded writes it from the worker thread while
     * main-thread methods read it.
     */
    private ConcurrentHashMap<NeuroLayout, NeuroLayoutResources> mResourcesHashMap = new ConcurrentHashMap<>();
    /**
     * Postprocessing results keyed by (isResult, combo id): false pairs with originalComboId and
     * true with resultComboId, so layouts sharing a combo id reuse one result. For example, two
     * layouts with resultComboId 7 both find the entry (true, 7).
     */
    private ConcurrentHashMap<Pair<Boolean, Integer>, ProcessingResultEvent> mCacheResultHashMap = new ConcurrentHashMap<>();
    /**
     * Only the first cropped original seen is kept, and it is shared by every layout whose
     * hasCropOriginal is true.
     */
    private ProcessingResultEvent mCroppedOriginalResult;

    private MutableLiveData<NeuroLayoutResourcesState> currentStateLiveData = new MutableLiveData<>();
    private MutableLiveData<NeuroLayout> currentLayoutLiveData = new MutableLiveData<>();
    private final MutableLiveData<List<NeuroLayout>> layoutsLiveData;
    private final MutableLiveData<Integer> readyLayoutCountLiveData = new MutableLiveData<>();

    /**
     * Thread running the latest load, or null; load replaces it and cancelLoad clears it.
     */
    private Thread mWorkerThread;

    public NeuroLayoutsViewModel(@NonNull Context context, @NonNull CropNRotateModel original, @NonNull ProcessingResultEvent resultEvent, int styleId, @Nullable Bundle savedState) {
        super();
        this.context = context.getApplicationContext();
        this.original = original;
        this.resultEvent = resultEvent;
        this.styleId = styleId;
        final NeuroLayout[] layouts = Settings.getNeuroLayouts(context, styleId);
        // When isEmptyArray reports no layouts, a new empty list is used instead of wrapping the
        // array.
        final List<NeuroLayout> layoutsList = UtilsCommon.isEmptyArray(layouts) ? new ArrayList<>() : Arrays.asList(layouts);
        this.layoutsLiveData = new MutableLiveData<>(layoutsList);
        // Restoring must happen before setCurrentLayout, so that restored resources are found and
        // no load starts for a layout that had already finished.
        final NeuroLayout savedCurrentLayout = initializeFromSavedState(layoutsList, savedState);
        // Falls back to the first layout when nothing was saved or the saved id matches no current
        // layout; with no layouts at all, the current layout is null.
        setCurrentLayout(savedCurrentLayout == null && !UtilsCommon.isEmptyCollection(layoutsList) ? layoutsList.get(0) : savedCurrentLayout);
    }

    @Nullable
    private NeuroLayout initializeFromSavedState(List<NeuroLayout> layoutsList, @Nullable Bundle savedState) {
        NeuroLayout savedCurrentLayout = null;
        if (savedState != null) {
            mCroppedOriginalResult = savedState.getParcelable(EXTRA_CROPPED_ORIGINAL_RESULT);
            // current
            final int savedCurrentId = savedState.getInt(EXTRA_CURRENT_LAYOUR_ID);
            // saved
            SparseArray<ProcessingResultPair> sparseArray = savedState.getSparseParcelableArray(EXTRA_POSTROCESSING_ARRAY);
            // Index by id so that saved entries, which are keyed by layout id, can be matched to
            // the layouts configured now.
            final Map<Integer, NeuroLayout> layoutsMap = new HashMap<>(layoutsList.size());
            for (NeuroLayout layout : layoutsList) {
                layoutsMap.put(layout.id, layout);
            }
            // restore
            if (sparseArray != null && sparseArray.size() > 0) {
                for (int index = 0; index < sparseArray.size(); index++) {
                    final int id = sparseArray.keyAt(index);
                    final NeuroLayout layout = layoutsMap.get(id);
                    final ProcessingResultPair postprocessingPair = sparseArray.get(id);
                    // Saved ids that no longer belong to a layout, or that have no pair, are
                    // skipped.
                    if (layout == null || postprocessingPair == null) {
                        continue;
                    }
                    NeuroLayoutResources layoutResources = new NeuroLayoutResources(layout, original, styleId, resultEvent, postprocessingPair);
                    // Only resources that report ready are kept; the others are loaded again when
                    // their layout is selected.
                    if (layoutResources.isReady()) {
                        mResourcesHashMap.put(layout, layoutResources);
                        addCache(layout, layoutResources);
                    }
                }
                readyLayoutCountLiveData.setValue(mResourcesHashMap.size());
            }
            savedCurrentLayout = layoutsMap.get(savedCurrentId);
        }
        return savedCurrentLayout;
    }

    /**
     * Copies a layout's postprocessing results into the shared cache so that other layouts with
     * the same combo ids can reuse them; a missing pair adds nothing.
     */
    private void addCache(@NonNull NeuroLayout layout, @NonNull NeuroLayoutResources layoutResources) {
        final ProcessingResultPair postprocessingPair = layoutResources.getPostprocessingPair();
        if (postprocessingPair == null) {
            return;
        }

        if (postprocessingPair.original != null) {
            mCacheResultHashMap.put(Pair.create(false, layout.originalComboId), postprocessingPair.original);
        }
        if (postprocessingPair.result != null) {
            mCacheResultHashMap.put(Pair.create(true, layout.resultComboId), postprocessingPair.result);
        }
        ProcessingResultEvent croppedOriginal = postprocessingPair.croppedOriginal;
        // The first cropped original stored is never replaced by a later one.
        if (croppedOriginal != null && mCroppedOriginalResult == null) {
            mCroppedOriginalResult = croppedOriginal;
        }
    }

    @Nullable
    private ProcessingResultPair findInCache(@NonNull NeuroLayout layout) {
        final ProcessingResultEvent croppedOriginal = layout.hasCropOriginal() ? mCroppedOriginalResult : null;
        final ProcessingResultEvent original = layout.hasOriginalComboId() ? mCacheResultHashMap.get(Pair.create(false, layout.originalComboId)) : null;
        final ProcessingResultEvent result = layout.hasResultComboId() ? mCacheResultHashMap.get(Pair.create(true, layout.resultComboId)) : null;
        if (croppedOriginal != null || original != null || result != null) {
            return new ProcessingResultPair(croppedOriginal, original, result);
        }
        return null;
    }

    @NonNull
    public LiveData<List<NeuroLayout>> getLayouts() {
        return layoutsLiveData;
    }

    @NonNull
    public HashSet<Integer> getReadyLayout(@NonNull HashSet<Integer> set) {
        // The cast makes keySet bind to the Map method that returns a plain Set rather than the
        // ConcurrentHashMap overload.
        for (NeuroLayout layout : ((AbstractMap<NeuroLayout, NeuroLayoutResources>) mResourcesHashMap).keySet()) {
            set.add(layout.id);
        }
        return set;
    }

    @NonNull
    public LiveData<NeuroLayout> getCurrentLayout() {
        return currentLayoutLiveData;
    }

    @NonNull
    public LiveData<NeuroLayoutResourcesState> getCurrentState() {
        return currentStateLiveData;
    }

    @NonNull
    public LiveData<Integer> getReadyLayoutCount() {
        return readyLayoutCountLiveData;
    }

    @MainThread
    public void setCurrentLayout(@Nullable NeuroLayout layout) {
        currentLayoutLiveData.setValue(layout);
        if (layout == null) {
            currentStateLiveData.setValue(null);
            return;
        }
        final NeuroLayoutResources resources = mResourcesHashMap.get(layout);
        if (resources != null) {
            currentStateLiveData.setValue(NeuroLayoutResourcesState.result(resources));
            return;
        }
        final ProcessingResultPair loadedPostprocessing = findInCache(layout);
        // The cache hit may be partial or null; isReady decides whether it is enough to skip
        // loading.
        final NeuroLayoutResources layoutResources = new NeuroLayoutResources(layout, original, styleId, resultEvent, loadedPostprocessing);
        if (layoutResources.isReady()) {
            mResourcesHashMap.put(layout, layoutResources);
            currentStateLiveData.setValue(NeuroLayoutResourcesState.result(layoutResources));
            // The ready count changes here because a new entry was just added; the branch above
            // reuses an existing one.
            readyLayoutCountLiveData.setValue(mResourcesHashMap.size());
            return;
        }
        currentStateLiveData.setValue(NeuroLayoutResourcesState.process());
        load(layoutResources);
    }

    /**
     * Saves the current layout id, each ready layout's postprocessing pair keyed by layout id, and
     * the cropped original. Resources without a pair are not saved, so they load again after a
     * restore.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        final NeuroLayout currentLayout = currentLayoutLiveData.getValue();
        if (currentLayout != null) {
            outState.putInt(EXTRA_CURRENT_LAYOUR_ID, currentLayout.id);
        }
        if (!UtilsCommon.isEmptyMap(mResourcesHashMap)) {
            final SparseArray<ProcessingResultPair> sparseArray = new SparseArray<>(mResourcesHashMap.size());
            for (NeuroLayout layout : ((AbstractMap<NeuroLayout, NeuroLayoutResources>) mResourcesHashMap).keySet()) {
                final NeuroLayoutResources layoutResources = mResourcesHashMap.get(layout);
                if (layoutResources == null) {
                    continue;
                }
                final ProcessingResultPair pair = layoutResources.getPostprocessingPair();
                if (pair == null) {
                    continue;
                }
                sparseArray.put(layout.id, pair);
            }
            outState.putSparseParcelableArray(EXTRA_POSTROCESSING_ARRAY, sparseArray);
        }

        outState.putParcelable(EXTRA_CROPPED_ORIGINAL_RESULT, mCroppedOriginalResult);
    }

    /**
     * Replaces the current state with an error reported from outside; main thread only, because it
     * uses setValue.
     */
    public void setError(@NonNull Throwable throwable) {
        currentStateLiveData.setValue(NeuroLayoutResourcesState.error(throwable));
    }

    private void load(@NonNull NeuroLayoutResources layoutResources) {
        // Interrupts any earlier load so that only the thread for the latest selection keeps
        // running.
        cancelLoad();
        // the runnable calls finishLayoutLoad on the worker thread
        mWorkerThread = new Thread(new TaskDispatchRunnable(this, 24, layoutResources.layout, layoutResources), "VM-NeuroLayouVM");
        mWorkerThread.start();
    }

    @Override
    protected void onCleared() {
        // Interrupts a running load so it does not continue after the model is discarded.
        cancelLoad();
        super.onCleared();
    }

    /**
     * Selects the current layout again, which starts a new load unless its resources became ready
     * or cached in the meantime.
     */
    public void retry() {
        final NeuroLayout layout = getCurrentLayout().getValue();
        setCurrentLayout(layout);
    }

    /**
     * Interrupts the thread if it is still alive and drops the reference. If process then throws
     * InterruptedException, onLayoutLoaded returns without posting a state or sending the event.
     */
    public void cancelLoad() {
        Log.i(TAG, "cancelLoad()");
        if (mWorkerThread != null) {
            if (mWorkerThread.getState() != Thread.State.TERMINATED) {
                mWorkerThread.interrupt();
            }
            mWorkerThread = null;
        }
    }

    /**
     * Runs on the worker thread. It logs the start, processes the resources, stores them as ready
     * and in the cache, then sends an apply event with the layout id and a success flag. It uses
     * postValue because it runs off the main thread.
     */
    private void onLayoutLoaded(@NonNull NeuroLayout layout, @NonNull NeuroLayoutResources layoutResources) {
        NeuroLayoutResourcesState state;

        try {
            AnalyticsEvent.logPostprocessingStart(context
                    , Integer.toString(layout.id)
                    , Integer.toString(layout.originalComboId)
                    , layout.resultComboId
                    , AnalyticsEvent.PostprocessingSourceType.COMBO
                    , layoutResources.getMainResultEvent().trackingInfo);
            layoutResources.process(context);
            mResourcesHashMap.put(layout, layoutResources);
            addCache(layout, layoutResources);
            readyLayoutCountLiveData.postValue(mResourcesHashMap.size());
            state = NeuroLayoutResourcesState.result(layoutResources);
        } catch (InterruptedException interruptedException) {
            Log.i(TAG, "Worker thread is interrupted.", interruptedException);
            return;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            state = NeuroLayoutResourcesState.error(throwable);
        }
        final boolean success = state.status == NeuroLayoutResourcesState.Status.OK;
        final String localId = original.uriPair.getLocalIdentifier(context);
        final String trackingInfo = layoutResources.getMainResultEvent().trackingInfo;
        VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putInt(layout.id, "layoutId");
        builder.putBoolean("success", success);
        builder.putString("localId", localId);
        builder.putString("trackingInfo", trackingInfo);
        manager.sendEvent("neuro_portraits_layout_apply", builder.params, false);

        // Posts the state only if this layout is still the current one, compared by reference, so
        // a late load for a layout the user has left cannot overwrite the newer state.
        if (currentLayoutLiveData.getValue() == layout) {
            currentStateLiveData.postValue(state);
        }
    }

    /**
     * Static entry point into onLayoutLoaded for the runnable started by load.
     */
    public static void finishLayoutLoad(@NonNull NeuroLayoutsViewModel model, @NonNull NeuroLayout layout, @NonNull NeuroLayoutResources layoutResources) {
        model.onLayoutLoaded(layout, layoutResources);
    }

    /**
     * Keeps the constructor arguments until the provider asks for the model, and stores the
     * application context rather than the one passed in.
     */
    public static class Factory implements ViewModelProvider.Factory {
        private final Context context;
        private final CropNRotateModel original;
        private final ProcessingResultEvent resultEvent;
        private final int styleId;
        private final Bundle savedState;

        public Factory(@NonNull Context context, @NonNull CropNRotateModel original,
                       @NonNull ProcessingResultEvent resultEvent, int styleId, @Nullable Bundle savedState) {
            this.context = context.getApplicationContext();
            this.original = original;
            this.resultEvent = resultEvent;
            this.styleId = styleId;
            this.savedState = savedState;
        }

        @NonNull
        @Override
        public ViewModel create(@NonNull Class modelClass, @NonNull CreationExtras extras) {
            return JsonUtils.createViewModel(this, modelClass, extras);
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Accepts this class or any supertype of it; any other class throws
            // IllegalArgumentException.
            if (modelClass.isAssignableFrom(NeuroLayoutsViewModel.class)) {
                NeuroLayoutsViewModel neuroLayoutsViewModel = new NeuroLayoutsViewModel(context, original, resultEvent, styleId, savedState);
                return (T) neuroLayoutsViewModel;
            }
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
