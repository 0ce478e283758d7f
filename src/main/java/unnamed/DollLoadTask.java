/*
 * Background job that computes doll resource states for a view model and posts them through its
 * fields with postValue. The constructor's integer picks one of two paths. Kind 0 first processes
 * any pending combo ids into the shared result cache, then builds both style and layout resources.
 * Any other value processes only the given layout. Interruption ends the run with nothing posted,
 * while any other failure is printed and turned into ERROR states that are still posted.
 */
package unnamed;

import android.content.Context;

import com.norvenia.photolab.doll.DollProcessor;
import com.norvenia.photolab.doll.DollResourcesState;
import com.norvenia.photolab.doll.DollViewModel;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class DollLoadTask implements Runnable {

    /**
     * Selects the branch in run: 0 for the full style-and-layout load, anything else for the
     * layout-only load; the constructor stores its styleState argument here.
     */
    public final int kind;
    public final DollViewModel model;

    public final Settings.Doll.Layout layout;

    public DollLoadTask(DollViewModel model, Settings.Doll.Layout layout, int styleState) {
        this.kind = styleState;
        this.model = model;
        this.layout = layout;
    }

    @Override
    public void run() {
        switch(this.kind) {
            default: {
                Settings.Doll.Layout layout = this.layout;
                DollViewModel model = this.model;
                model.getClass();

                DollResourcesState styleState;
                try {
                    styleState = DollResourcesState.ok(DollProcessor.processLayout(model.appContext, model.cropModels,
                            model.selectedVariant, layout, model.styleResultCache, model.getVariantResults()));
                } catch (InterruptedException | InterruptedIOException exception) {
                    // On interruption the task returns without posting any state or calling
                    // processSelectedStyle.
                    return;
                } catch (Throwable exception) {
                    exception.printStackTrace();
                    styleState = new DollResourcesState<>(DollResourcesState.Status.ERROR, null, exception);
                }

                model.getCurrentStyle().preloadLayoutPreview(model.appContext);

                // Reference comparison: the layout state is posted and the selected style
                // processed only if the view model's current layout is still the exact object this
                // task was built with, so a result for a layout that was switched away from is
                // dropped.
                if (model.getCurrentLayout() == layout) {
                    model.layoutResources.postValue(styleState);
                    model.processSelectedStyle();
                }

                return;
            }
            case 0: {
                DollViewModel model1 = this.model;
                Settings.Doll.Layout layout = this.layout;

                Context appContext = model1.appContext;
                List<Settings.Doll.Style> styles = model1.styles;
                ConcurrentHashMap<Integer, Integer> selectedVariantMap = model1.selectedVariantMap;
                ConcurrentHashMap<Integer, ProcessingResultEvent> styleResultCache = model1.styleResultCache;

                DollResourcesState styleState;
                DollResourcesState layoutState;

                try {
                    ArrayList styleResources;
                    // With no pending combo ids, style resources are built straight from the
                    // cache; otherwise the pending ids are processed into styleResultCache first,
                    // so buildStyleResources finds their results.
                    if (UtilsCommon.isEmpty(DollProcessor.getPendingComboIds(styles, selectedVariantMap, styleResultCache))) {
                        styleResources = DollProcessor.buildStyleResources(styles, selectedVariantMap, styleResultCache);
                    } else {
                        CropNRotateModel[] cropModels = model1.cropModels;
                        HashSet pendingIds = DollProcessor.getPendingComboIds(styles, selectedVariantMap, styleResultCache);
                        if (!UtilsCommon.isEmpty(pendingIds)) {
                            DollProcessor.processComboIds(appContext, cropModels, pendingIds, styleResultCache, null);
                        }

                        styleResources = DollProcessor.buildStyleResources(styles, selectedVariantMap, styleResultCache);
                    }

                    styleState = DollResourcesState.ok(styleResources);
                    // Layout processing runs after the combo step, so it reads a cache that
                    // already holds the newly processed results.
                    layoutState = DollResourcesState.ok(DollProcessor.processLayout(model1.appContext, model1.cropModels,
                            model1.selectedVariant, layout, styleResultCache, model1.getVariantResults()));
                } catch (InterruptedException | InterruptedIOException exception) {
                    return;
                } catch (Throwable exception) {
                    exception.printStackTrace();
                    DollResourcesState.Status status;
                    // One failure marks both states ERROR with the same throwable and null data,
                    // so the two posted values always agree after a caught failure.
                    styleState = new DollResourcesState<>(status = DollResourcesState.Status.ERROR, null, exception);
                    layoutState = new DollResourcesState<>(status, null, exception);
                }

                model1.getCurrentStyle().preloadLayoutPreview(appContext);
                model1.styleResources.postValue(styleState);
                model1.layoutResources.postValue(layoutState);
                // The overall processing state follows only the style state, which is ERROR after
                // any caught failure.
                model1.processingState.postValue(styleState.status == DollResourcesState.Status.ERROR
                        ? DollViewModel.State.ERROR : DollViewModel.State.OK);
                model1.processSelectedStyle();
                return;
            }
        }
    }
}
