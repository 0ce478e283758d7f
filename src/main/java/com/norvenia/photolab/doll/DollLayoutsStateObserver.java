/*
 * Drives the doll layouts area from DollResourcesState updates. OK puts the layout view fragment
 * in the doll_layout container and shows the action button, while PROCESS and ERROR put a progress
 * fragment there and hide the button. ERROR also writes a message, localized from the error or a
 * no-connection text when offline. The layouts fragment's mNextAdOnResult flag links the paths:
 * PROCESS or ERROR sets it, and the next OK counts one postprocessing run for ads and clears it.
 */
package com.norvenia.photolab.doll;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.informe.barbify.R;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.stickers.utils.UtilsCommon;

public final class DollLayoutsStateObserver implements Observer<Object> {

    public final FragmentManager fragmentManager;
    public final View progressView;
    public final FloatingActionButton floatingActionButton;
    public final TextView messageView;
    public final DollActivity activity;
    public final DollLayoutsFragment layoutsFragment;

    public DollLayoutsStateObserver(DollLayoutsFragment layoutsFragment, View progressView, FragmentManager fragmentManager, FloatingActionButton floatingActionButton, DollActivity activity, TextView messageView) {
        this.layoutsFragment = layoutsFragment;
        this.progressView = progressView;
        this.fragmentManager = fragmentManager;
        this.floatingActionButton = floatingActionButton;
        this.activity = activity;
        this.messageView = messageView;
    }

    @Override
    public final void onChanged(Object o) {
        DollResourcesState resources = (DollResourcesState) o;
        // Null values are ignored, leaving all views as they were.
        if (resources != null) {
            progressView.setVisibility(resources.status ==
                    DollResourcesState.Status.ERROR ? View.VISIBLE : View.GONE);
            switch (resources.status) {
                case OK:
                    // Replacing rather than adding keeps a single child in doll_layout, and
                    // commitAllowingStateLoss tolerates updates that arrive after state was saved.
                    FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                    transaction.replace(R.id.doll_layout, DollLayoutViewFragment.newInstance(), DollLayoutViewFragment.LOG_TAG);
                    transaction.commitAllowingStateLoss();
                    this.floatingActionButton.show();
                    // Only the first OK after a PROCESS or ERROR bumps the postprocessing counter,
                    // advances the preload manager and preloads; repeated OK values skip this.
                    if (layoutsFragment.mNextAdOnResult) {
                        AnalyticsDeviceInfo.postprocessingCount.incrementAndGet();
                        AdPreloadManager adPreloadManager = (AdPreloadManager)AdHelper.getPreloadManager(layoutsFragment.getContext());
                        adPreloadManager.advancePostprocessing();
                        adPreloadManager.preloadPostprocessingRect();
                        layoutsFragment.mNextAdOnResult = false;
                    }
                    break;
                case ERROR: {
                    this.floatingActionButton.hide();
                    TextView textView = this.messageView;
                    Throwable throwable = resources.error;
                    // Connectivity is checked when the error arrives: offline always shows the
                    // no-connection text, whatever the error was.
                    if (UtilsCommon.isOnline(this.activity)) {
                        String errorMessage = ErrorLocalization.getErrorMessage(this.activity, throwable);
                        textView.setText(errorMessage);
                    } else {
                        textView.setText(R.string.no_connection);
                    }
                }
                // falls through: the progress fragment is also placed on error
                case PROCESS: {
                    this.floatingActionButton.hide();
                    FragmentTransaction transaction2 = this.fragmentManager.beginTransaction();
                    transaction2.replace(R.id.doll_layout, DollProgressFragment.newInstance(), DollProgressFragment.TAG);
                    transaction2.commitAllowingStateLoss();
                    // Set here so that the next OK result is counted once for ads.
                    layoutsFragment.mNextAdOnResult = true;
                    break;
                }
            }
        }
    }
}
