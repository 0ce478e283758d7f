/*
 * Hosts the doll screen for a template passed in the launching intent. onCreate finishes at once
 * without intent extras or when the DollViewModel has no styles; otherwise it cancels pending
 * cache-cleanup work, reads the template and ad type, and observes the view model's processing
 * state and variant resources. The fragments read the public viewModel field. When the activity is
 * really finishing, onDestroy cancels loading and queues the cleanup again; onSaveInstanceState
 * copies selections and result caches into the view model's savedState.
 */
package com.norvenia.photolab.doll;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.CancelWorkRunnable;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import dagger.hilt.android.AndroidEntryPoint;
import unnamed.BackPressHandler;

@AndroidEntryPoint
public class DollActivity extends Hilt_DollActivity {
    public static final String LOG_TAG = UtilsCommon.getTag("DollActivity");
    /**
     * Built with null category and substyle, so both extras keys exist but hold null.
     */
    public static final StubModel DOLL_STUB_MODEL = createStubModel(null, null);
    /**
     * The id given here is the one isDollTemplate checks, so every model built here is recognised
     * as a doll template.
     */
    public static StubModel createStubModel(String categoryId, String substyleId) {
        Bundle extras = new Bundle();
        extras.putString("doll_key", categoryId);
        extras.putString("tab_id", substyleId);
        return new StubModel(900000008L, "doll", 1, StubModel.DEFAULT_ASP, true, new String[]{"celebs"}, false, extras);
    }
    /**
     * Null-safe: a null template gives false.
     */
    public static boolean isDollTemplate(TemplateModel template) {
        return template != null && template.id == 900000008L;
    }

    /**
     * Starts true and survives recreation through DollActivity$$StateSaver.
     */
    @State
    protected boolean mNextAdOnResult = true;
    public TemplateModel templateModel;
    public AdType adType;
    /**
     * Stays null when onCreate finishes early for missing extras, which is why onDestroy checks
     * it.
     */
    public DollViewModel viewModel;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View content = findViewById(R.id.content_frame);
        if (content != null) {
            content.setBackgroundColor(ContextCompat.getColor(this, R.color.doll_background));
        }

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        // Without extras there is no template to work on, so the screen closes before any view
        // model exists.
        if (extras == null) {
            finish();
            return;
        }

        // Cancel pending cache cleanup work while the screen is in use
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(this);
        CancelWorkRunnable cancelRunnable = CancelWorkRunnable.forTag(PostprocessingCacheCleanerService.LOG_TAG, workManager);
        // The cancel runs on WorkManager's task thread, not here; onDestroy queues the cleanup
        // again once the activity finishes.
        workManager.getWorkTaskExecutor().executeOnTaskThread(cancelRunnable);

        this.templateModel = extras.getParcelable(TemplateModel.EXTRA);
        this.adType = extras.getParcelable(AdType.EXTRA);

        // The intent extras become the factory's default arguments, so the view model's saved
        // state starts out holding them.
        viewModel = new ViewModelProvider(this, new SavedStateViewModelFactory(getApplication(), this, extras))
                .get(DollViewModel.class);
        // With no styles there is nothing to show; returning here also skips the observers and the
        // back-press listener.
        if (UtilsCommon.isEmpty(viewModel.styles)) {
            finish();
            return;
        }

        viewModel.processingState.observe(this, new DollActivityStateObserver(this, 0));
        viewModel.variantResources.observe(this, new DollActivityStateObserver(this, 1));
        backPressedOwner.addListener(new BackPressHandler(this, 0));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Only a real finish cancels loading and queues cleanup; a configuration change keeps the
        // view model and its caches.
        if (isFinishing()) {
            DollViewModel vm = viewModel;
            if (vm != null) {
                vm.cancelLoad();
            }
            PostprocessingCacheCleanerService.enqueueCleanup(this, null);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // All values go into savedState before super runs, so they are in place when the state is
        // saved.
        DollViewModel vm = viewModel;
        vm.savedState.set(CropNRotateModel.TAG, vm.cropModels[0]);
        vm.savedState.set("selectedStyle", vm.getCurrentStyle().id);
        vm.savedState.set("selectedStyleVariant", vm.selectedVariant.id);
        vm.savedState.set("selectedLayout", vm.getCurrentLayout().id);

        ConcurrentHashMap<Integer, Integer> variantMap = vm.selectedVariantMap;
        if (!UtilsCommon.isEmptyMap(variantMap)) {
            // Flattened as key, value pairs
            int[] array = new int[variantMap.size() * 2];
            int i = 0;
            for (Integer iKey : variantMap.keySet()) {
                Integer iValue = variantMap.get(iKey);
                array[i++] = iKey;
                array[i++] = iValue != null ? iValue : 0;
            }
            vm.savedState.set("selectedStyleVariantMap", array);
        }

        vm.saveCache(vm.styleResultCache, "styleCacheMap");

        ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, ProcessingResultEvent>> styleResultCache = vm.layoutResultCache;
        if (!UtilsCommon.isEmptyMap(styleResultCache)) {
            List<Integer> keys = new ArrayList<>();
            // Each non-empty inner map is saved under its own key, e.g. style 12 under
            // "layoutCacheMap12", and its id is listed under "layoutCacheMap" so the keys can be
            // found again.
            for (Integer styleId : styleResultCache.keySet()) {
                ConcurrentHashMap<Integer, ProcessingResultEvent> map = styleResultCache.get(styleId);
                if (UtilsCommon.isEmptyMap(map)) {
                    continue;
                }
                keys.add(styleId);
                String key = "layoutCacheMap" + styleId;
                vm.saveCache(map, key);
            }
            // When every inner map was empty, the id list is removed so no leftover ids point at
            // caches that were not saved.
            if (UtilsCommon.isEmpty(keys)) {
                vm.savedState.remove("layoutCacheMap");
            } else {
                int[] array = new int[keys.size()];
                for (int i = 0; i < array.length; i++) {
                    Integer id = keys.get(i);
                    array[i] = id != null ? id : -1;
                }
                vm.savedState.set("layoutCacheMap", array);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void updateTitle() {
        showBackIcon();
    }
}
