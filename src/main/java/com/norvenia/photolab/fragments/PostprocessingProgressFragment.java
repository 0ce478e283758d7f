/*
 * Shows processing progress as a status line, a tinted progress bar and an optional rectangular ad
 * from the preload manager. The "is_constructor" argument picks which ad is used. updateProgress
 * keeps the latest event and sends its status either to a web-view ad or to the text view.
 * mProgressEvent is saved through @State, and onViewCreated applies it again, so the view shows
 * the latest state after a rebuild. onCreateView sets viewCreated, onViewCreated places the ad,
 * and onDestroyView releases it from that container.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.ads.rect.RectAd;
import com.norvenia.photolab.ads.rect.WebViewBaseRectAd;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class PostprocessingProgressFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("PostprocessingProgressFragment");

    /**
     * isConstructor goes to the "is_constructor" argument, read back in onViewCreated.
     */
    public static PostprocessingProgressFragment newInstance(boolean isConstructor) {
        Bundle args = new Bundle();
        args.putBoolean("is_constructor", isConstructor);
        PostprocessingProgressFragment fragment = new PostprocessingProgressFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TextView statusText;
    @State
    protected ProcessingProgressEvent mProgressEvent = new ProcessingProgressEvent(-1f, ProcessingProgressState.PREPARING);
    public RectAd ad;
    public ViewGroup adContainer;
    public boolean viewCreated;

    public final ProcessingProgressEvent getProgressEvent() {
        return mProgressEvent;
    }

    /**
     * Stores the event before any checks, so an update that arrives while detached is still shown
     * by the next onViewCreated. Returns false when there is no context or no web-view ad. With a
     * web-view ad it returns the result of sendProcessingStatus and leaves the text view
     * unchanged.
     */
    public final boolean updateProgress(ProcessingProgressEvent event) {
        mProgressEvent = event;

        Context context = getContext();
        if (context == null) {
            return false;
        }

        // When processing is DONE the ad frame is hidden. INVISIBLE keeps the frame's layout
        // space.
        if (mProgressEvent.state == ProcessingProgressState.DONE) {
            if (adContainer != null) {
                adContainer.setVisibility(View.INVISIBLE);
            }
        }

        String message = event.getStatusText(context);

        if (ad instanceof WebViewBaseRectAd) {
            return ((WebViewBaseRectAd) ad).sendProcessingStatus(mProgressEvent.state, message);
        }

        // A DONE status is never written, so the text view keeps the last status shown before it.
        if (statusText != null && mProgressEvent.state != ProcessingProgressState.DONE) {
            statusText.setText(message);
        }

        return false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewCreated checks this flag before it sets up the ad.
        viewCreated = true;
        return inflater.inflate(R.layout.postprocessing_progress, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Detaches the ad from the frame it was shown in, before the view hierarchy is torn down.
        if (ad != null) {
            ad.releaseView(adContainer);
        }
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        FragmentActivity activity = getActivity();
        statusText = v.findViewById(android.R.id.text1);

        ProgressBar progressBar = v.findViewById(R.id.progressBar);
        Utils.tintProgressBar(activity, progressBar);

        if (viewCreated) {

            boolean constructor = getArguments() != null && getArguments().getBoolean("is_constructor");

            // The cast assumes the activity's preload manager is an AdPreloadManager.
            AdPreloadManager manager = (AdPreloadManager) AdHelper.getPreloadManager(activity);
            RectAd ad2 = constructor ? manager.getConstructRectAd() : manager.getPostprocessingRectAd();
            ad = ad2;

            // The ad is null when nothing was preloaded. In that case no ad is shown and the
            // status goes only to the text view.
            if (ad != null) {
                if (ad instanceof WebViewBaseRectAd) {
                    ViewGroup parent = v.findViewById(R.id.content_frame);
                    adContainer = parent;

                    // Asks the hosting PostprocessingActivity to show the result. It does nothing
                    // if the activity is destroyed or is another type.
                    WebViewBaseRectAd.Callback callback = new WebViewBaseRectAd.Callback() {

                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            if (!UtilsCommon.isDestroyed(activity)
                                    && activity instanceof PostprocessingActivity) {
                                ((PostprocessingActivity) activity).showResultIfNeeded();
                            }
                        }
                    };
                    ((WebViewBaseRectAd) ad).showAd(this, parent, callback);
                } else {
                    // Ads that are not web-view ads go into a separate frame and get no completion
                    // callback.
                    ViewGroup parent = v.findViewById(R.id.fb_asd_frame);
                    adContainer = parent;
                    ad.showAd(this, parent);
                }
            }
        }

        // Applies the current event, whether the default or a restored one, so the new view shows
        // it at once.
        updateProgress(mProgressEvent);
    }

}
