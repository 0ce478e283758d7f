/*
 * Reacts to two LiveData streams for the doll screen, chosen by the kind given at construction:
 * kind 0 takes a DollViewModel.State and swaps the activity's main content fragment, and any other
 * kind takes a DollResourcesState and forwards it to the style-variants fragment. For PROCESS it
 * shows a progress fragment, and for ERROR it reports the error and leaves the screen. For any
 * other state it logs a one-time style-view event, advances ad preloading when flagged, sets the
 * result and shows the layouts fragment. The activity's view model, template, ad type and ad flag
 * are read and written in place.
 */
package com.norvenia.photolab.doll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.fragments.result_progress.ResultProgressFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DollActivityStateObserver implements Observer<Object> {

    /**
     * Selects which branch of onChanged runs: 0 means the value is a DollViewModel.State, and
     * every other value means a DollResourcesState.
     */
    public final int kind;
    public final DollActivity activity;

    public DollActivityStateObserver(DollActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {

        switch (this.kind) {
            case 0: {
                DollViewModel.State state = (DollViewModel.State)o;
                String TAG = DollActivity.LOG_TAG;
                // A null state is ignored, so no title change and no fragment transaction happen.
                if (state != null) {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);
                    // The title is set before the switch so it is updated even on ERROR, which
                    // returns early.
                    activity.setTitleRes(state == DollViewModel.State.PROCESS ? R.string.processing_title : R.string.doll_title);
                    Fragment newFragment = null;
                    String fragmentTag = null;
                    switch (state) {
                        case PROCESS:
                            // Returning keeps an existing progress fragment instead of replacing
                            // it with a fresh one when PROCESS arrives again.
                            if (currentFragment instanceof ResultProgressFragment) {
                                return;
                            } else {
                                fragmentTag = ResultProgressFragment.TAG;
                                newFragment = ResultProgressFragment.newInstance(activity.templateModel, activity.adType);
                            }
                            break;
                        case ERROR:
                            // The error is read from the styleResources LiveData, not from the
                            // state value; if that holds nothing, a null throwable is passed on to
                            // be logged.
                            DollResourcesState resources = activity.viewModel.styleResources.getValue();
                            Throwable throwable = resources != null ? resources.error : null;
                            ErrorLocalization.logAndShowError(activity.getApplicationContext(), TAG, throwable);
                            // InvalidRectangle and IOException only close the screen; any other
                            // error also reopens the photo chooser for the same template, with
                            // CLEAR_TOP so activities above an existing chooser in the task are
                            // cleared.
                            if (throwable instanceof InvalidRectangle || throwable instanceof IOException) {
                                activity.finish();
                            } else {
                                Intent intent = NewPhotoChooserActivity.buildIntent(activity, activity.templateModel, false, true);
                                activity.withExtraTheme(intent);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                            // Return instead of break, so no fragment transaction is committed
                            // after the activity has been asked to finish.
                            return;
                        default: {
                            DollViewModel viewModel = activity.viewModel;
                            // The processed flag makes the style-view analytics event fire once
                            // per view model, not on every state change.
                            if (!viewModel.processed) {
                                List<Settings.Doll.Style> styles = viewModel.styles;
                                List<Integer> ids = new ArrayList<>(styles.size());
                                for (Settings.Doll.Style style : styles) {
                                    ids.add(style.getAnalyticPreviewComboId());
                                }

                                EventParams.Builder builder = EventParams.newBuilder();
                                builder.put("from", "tab");
                                builder.put("tab_legacy_id", viewModel.tabId);
                                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(viewModel.appContext);
                                // The preview combo ids are joined with commas, so styles with ids
                                // 12 and 7 give "12,7" as the compositions parameter.
                                AnalyticsEvent.putParam(builder, "compositions", 5, TextUtils.join(",", ids));
                                manager.sendEvent("doll_style_views", builder.build(), false);
                                viewModel.processed = true;
                            }
                            // mNextAdOnResult marks that this result should count as a new
                            // processing for ads; clearing it afterwards stops later states from
                            // counting again.
                            if (activity.mNextAdOnResult) {
                                AnalyticsDeviceInfo.processingCount.incrementAndGet();
                                WebSpinnerPreloadManager adPreloadManager = (WebSpinnerPreloadManager)AdHelper.getPreloadManager(activity);
                                adPreloadManager.advanceProcessing();
                                adPreloadManager.preloadPostprocessingRect();
                                activity.mNextAdOnResult = false;
                            }

                            // RESULT_FIRST_USER is set every time the layouts fragment is shown,
                            // not only on the first time.
                            activity.setResult(Activity.RESULT_FIRST_USER);
                            fragmentTag = DollLayoutsFragment.TAG;
                            newFragment = DollLayoutsFragment.newInstance();
                            break;
                        }
                    }

                    // commitAllowingStateLoss lets the swap go through even if the observer fires
                    // after the activity saved its state, at the cost of losing the change if that
                    // saved state is restored.
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, newFragment, fragmentTag);
                    transaction.commitAllowingStateLoss();
                }
                break;
            }
            default: {
                DollResourcesState resources = (DollResourcesState) o;
                String fragmentTag = DollStyleVariantsFragment.TAG;
                Fragment found = UtilsCommon.isActivityAlive(activity) ? null :
                        activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
                // The tag lookup may find nothing or a fragment of another type; only a
                // DollStyleVariantsFragment receives the new resources, and otherwise the value is
                // dropped.
                DollStyleVariantsFragment fragment = found instanceof DollStyleVariantsFragment
                        ? (DollStyleVariantsFragment) found : null;
                if (fragment != null) {
                    fragment.onVariantsChanged(resources);
                }
                break;
            }
        }
    }
}
