/*
 * Keeps the doll editor's state across configuration changes and process death. It holds the
 * styles read from settings, the selected style, variant and layout, and caches of processing
 * results keyed by combo id. The UI watches this state through LiveData. The constructor restores
 * selections and caches from SavedStateHandle, picks defaults, and publishes whatever the caches
 * already cover. If the style results are incomplete, it starts a background DollLoadTask. Loads
 * run on one loadThread field, and each new load interrupts the previous one. saveCache and
 * restoreCache convert caches to and from SparseArrays stored in the saved state.
 */
package com.norvenia.photolab.doll;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.DollLoadTask;

public class DollViewModel extends AndroidViewModel {

    /**
     * processingState starts at PROCESS and is set to OK by the constructor only when style
     * resources were fully cached.
     */
    public enum State {PROCESS, ERROR, OK}

    public static final String TAG = UtilsCommon.getTag("DollViewModel");

    public final Context appContext;
    public final SavedStateHandle savedState;

    public final String tabId;
    public final CropNRotateModel[] cropModels;
    public final List<Settings.Doll.Style> styles;

    public boolean processed;
    public final MutableLiveData<Settings.Doll.Style> selectedStyle;
    public final MutableLiveData<DollResourcesState<List<DollStyleResources>>> styleResources;
    public final MutableLiveData<DollResourcesState<List<DollStyleResources>>> variantResources;

    public final MutableLiveData<State> processingState;
    public final MutableLiveData<Settings.Doll.Layout> selectedLayout;
    public final MutableLiveData<DollResourcesState<DollLayoutResources>> layoutResources;

    public Settings.Doll.StyleVariant selectedVariant;
    /**
     * Processed style preview results, keyed by combo id.
     */
    public final ConcurrentHashMap<Integer, ProcessingResultEvent> styleResultCache;
    /**
     * The outer key is looked up by the selected variant's id in getVariantResults; each inner map
     * holds layout results keyed by the layout's resultComboId.
     */
    public final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, ProcessingResultEvent>> layoutResultCache;
    /**
     * Remembers, for each style id, the variant id last chosen for that style.
     */
    public final ConcurrentHashMap<Integer, Integer> selectedVariantMap;
    /**
     * Only the most recently started load thread is kept here; starting another one interrupts
     * this one first.
     */
    public Thread loadThread;

    public DollViewModel(Application application, SavedStateHandle savedState) {
        super(application);
        this.styleResultCache = new ConcurrentHashMap<>();
        this.layoutResultCache = new ConcurrentHashMap<>();
        this.selectedVariantMap = new ConcurrentHashMap<>();

        this.appContext = application.getApplicationContext();
        this.savedState = savedState;
        String dollKey = this.savedState.get("doll_key");
        this.tabId = this.savedState.get("tab_id");
        // A single-element array whose element is null when no crop model was saved.
        this.cropModels = new CropNRotateModel[]{this.savedState.get(CropNRotateModel.TAG)};

        this.styles = Settings.getDollStyles(this.appContext, dollKey);

        this.selectedStyle = new MutableLiveData<>();
        this.styleResources = new MutableLiveData<>();
        this.variantResources = new MutableLiveData<>();
        this.processingState = new MutableLiveData<>(State.PROCESS);
        this.selectedLayout = new MutableLiveData<>();
        this.layoutResources = new MutableLiveData<>();

        // With no styles, every LiveData except processingState stays empty and no load is
        // started.
        if (UtilsCommon.isEmpty(this.styles)) {
            return;
        }

        Integer styleId = this.savedState.get("selectedStyle");
        Integer selectedVariantId = this.savedState.get("selectedStyleVariant");
        Integer selectedLayoutId = this.savedState.get("selectedLayout");
        int[] variantMapSave = this.savedState.get("selectedStyleVariantMap");

        // saved as consecutive (styleId, variantId) pairs
        if (!UtilsCommon.isEmptyArray(variantMapSave) && variantMapSave.length % 2 == 0) {
            // An odd-length array is ignored entirely. For example, [3, 7, 4, 9] maps style 3 to
            // variant 7 and style 4 to variant 9.
            for (int i = 0; i < variantMapSave.length; i += 2) {
                this.selectedVariantMap.put(variantMapSave[i], variantMapSave[i + 1]);
            }
        }

        Settings.Doll.Style savedStyle = null;
        Settings.Doll.StyleVariant savedVariant = null;
        Settings.Doll.Layout savedLayout = null;

        // The variant and layout are searched only inside the saved style; if either is not found,
        // it falls back to the defaults below.
        if (styleId != null) {
            for (Settings.Doll.Style style : this.styles) {
                if (style.id == styleId) {
                    savedStyle = style;
                    if (selectedVariantId != null) {
                        for (Settings.Doll.StyleVariant variant : savedStyle.variants) {
                            if (variant.id == selectedVariantId) {
                                savedVariant = variant;
                                break;
                            }
                        }
                    }
                    if (selectedLayoutId != null) {
                        for (Settings.Doll.Layout layout : savedStyle.layouts) {
                            if (layout.id == selectedLayoutId) {
                                savedLayout = layout;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Caches are restored before any resources are built, so results that were already
        // processed are not counted as pending.
        restoreCache(this.styleResultCache, "styleCacheMap");
        {
            int[] comboIds = this.savedState.get("layoutCacheMap");
            if (!UtilsCommon.isEmptyArray(comboIds)) {
                for (int comboId : comboIds) {
                    ConcurrentHashMap<Integer, ProcessingResultEvent> cache = new ConcurrentHashMap<>();
                    restoreCache(cache, "layoutCacheMap" + comboId);
                    this.layoutResultCache.put(comboId, cache);
                }
            }
        }

        // styles is known to be non-empty here because of the early return above.
        Settings.Doll.Style style2 = savedStyle != null ? savedStyle : this.styles.get(0);

        this.selectedStyle.setValue(style2);

        // Without a saved variant, the style's variant is looked up from the id remembered in
        // selectedVariantMap, which may be null.
        selectedVariant = savedVariant != null ? savedVariant : style2.getVariant(this.selectedVariantMap.get(style2.id));

        if (savedLayout == null) {
            // The fallback is the style's first layout, so every style is expected to have at
            // least one layout.
            savedLayout = style2.layouts.get(0);
        }

        this.selectedLayout.setValue(savedLayout);

        // Style resources are published only when no combo ids are still pending; otherwise the
        // LiveData stays null and the reload branch below runs.
        if (UtilsCommon.isEmpty(DollProcessor.getPendingComboIds(this.styles, this.selectedVariantMap, this.styleResultCache))) {
            this.styleResources.setValue(DollResourcesState.ok(DollProcessor.buildStyleResources(this.styles, this.selectedVariantMap, this.styleResultCache)));
        }

        if (UtilsCommon.isEmpty(DollProcessor.getMissingPreviewComboIds(style2, this.styleResultCache))) {
            this.variantResources.setValue(DollResourcesState.ok(DollProcessor.buildVariantResources(style2, this.styleResultCache)));
        }

        {
            // A layout result is published at once only if it is already cached for the selected
            // variant.
            ProcessingResultEvent e = getVariantResults().get(savedLayout.resultComboId);
            if (e != null) {
                this.layoutResources.setValue(DollResourcesState.ok(new DollLayoutResources(e)));
            }
        }

        // When style resources are complete, only the missing layout result is loaded and the
        // state becomes OK; otherwise a full reload runs with the state PROCESS.
        if (this.styleResources.getValue() != null) {
            if (this.layoutResources.getValue() == null) {
                loadLayout(getCurrentLayout());
            }
            this.processingState.setValue(State.OK);
        } else {
            reloadCurrentLayout();
        }

        // The selection is logged only for a fresh start, not when a saved style was restored.
        if (savedStyle == null) {
            AnalyticsEvent.logDollStyleSelected(this.appContext, this.tabId,
                    style2.getAnalyticPreviewComboId(), selectedVariant.resultComboId, 1);
        }
    }

    /**
     * Returns the layout-result map for the selected variant, creating and storing an empty one on
     * first access, so the result is never null; selectedVariant must be set.
     */
    public final ConcurrentHashMap<Integer, ProcessingResultEvent> getVariantResults() {
        int id = selectedVariant.id;
        ConcurrentHashMap<Integer, ProcessingResultEvent> results = this.layoutResultCache.get(id);
        if (results == null) {
            results = new ConcurrentHashMap<>();
            this.layoutResultCache.put(id, results);
        }
        return results;
    }

    public final Settings.Doll.Layout getCurrentLayout() {
        return selectedLayout.getValue();
    }

    public final void cancelLoad() {
        Log.i(TAG, "cancelLoad()");
        // interrupt only sets the thread's interrupt flag and does not wait; the reference is
        // dropped either way so that the next load replaces it.
        if (loadThread != null) {
            if (loadThread.getState() != Thread.State.TERMINATED) {
                loadThread.interrupt();
            }
            loadThread = null;
        }
    }

    public final Settings.Doll.Style getCurrentStyle() {
        return this.selectedStyle.getValue();
    }

    public final void loadLayout(Settings.Doll.Layout layout) {
        // PROCESS is published before the task starts so observers can show progress immediately.
        DollResourcesState<DollLayoutResources> state = new DollResourcesState<>(DollResourcesState.Status.PROCESS, null, null);
        layoutResources.setValue(state);

        DollLoadTask task = new DollLoadTask(this, layout, 1);
        // Any earlier load is interrupted before the new thread starts, so at most one load is
        // tracked at a time.
        cancelLoad();
        loadThread = new Thread(task, "VM-DollViewModl");
        loadThread.start();
    }

    public final void reloadCurrentLayout() {
        if (UtilsCommon.isEmpty(styles)) {
            return;
        }
        Settings.Doll.Layout layout = getCurrentLayout();
        // Unlike loadLayout, this marks the whole screen as processing and runs the task in mode
        // 0.
        processingState.setValue(State.PROCESS);

        DollLoadTask task = new DollLoadTask(this, layout, 0);
        cancelLoad();
        loadThread = new Thread(task, "VM-DollViewModl");
        loadThread.start();
    }

    public final void restoreCache(ConcurrentHashMap<Integer, ProcessingResultEvent> cache, String key) {
        // A missing key or an empty array leaves the cache unchanged; restored entries are added
        // to any already present.
        if (savedState.contains(key)) {
            SparseArray<ProcessingResultEvent> sparse = savedState.get(key);
            if (sparse != null && sparse.size() > 0) {
                for (int i = 0; i < sparse.size(); i++) {
                    final int comboId = sparse.keyAt(i);
                    cache.put(comboId, sparse.get(comboId));
                }
            }
        }
    }

    public final void saveCache(ConcurrentHashMap<Integer, ProcessingResultEvent> cache, String key) {
        // An empty or null map removes the key, so an outdated saved copy cannot be restored
        // later.
        if (!UtilsCommon.isEmptyMap(cache)) {
            SparseArray<ProcessingResultEvent> sparse = new SparseArray<>(cache.size());
            for (int comboId : cache.keySet()) {
                sparse.put(comboId, cache.get(comboId));
            }
            savedState.set(key, sparse);
        } else {
            savedState.remove(key);
        }
    }

    @Override
    public final void onCleared() {
        // The background load is stopped when the view model is destroyed.
        cancelLoad();
        super.onCleared();
    }

    public final void selectLayout(Settings.Doll.Layout layout) {
        // Layouts are compared by reference, and selectedLayout is set only when it changes, which
        // avoids a redundant notification to observers.
        if (getCurrentLayout() != layout) {
            this.selectedLayout.setValue(layout);
        }

        {
            // On a cache hit the result is published at once as OK; on a miss, a background load
            // for this layout starts.
            ProcessingResultEvent e = getVariantResults().get(layout.resultComboId);
            if (e != null) {
                this.layoutResources.setValue(DollResourcesState.ok(new DollLayoutResources(e)));
            } else {
                loadLayout(layout);
            }
        }
    }

    /**
     * Processes the current style's missing preview combo ids into styleResultCache on the calling
     * thread; it returns at once if none are missing.
     */
    public final void processSelectedStyle() {
        Settings.Doll.Style style = getCurrentStyle();
        HashSet<Integer> styleComboIds = DollProcessor.getMissingPreviewComboIds(style, this.styleResultCache);
        if (UtilsCommon.isEmpty(styleComboIds)) {
            return;
        }

        try {
            DollProcessor.processComboIds(this.appContext, this.cropModels, styleComboIds,
                    this.styleResultCache, null);
        } catch (Throwable e) {
            // Any Throwable is printed and not rethrown, so the caller gets no error signal from
            // this method.
            e.printStackTrace();
        }
    }
}
