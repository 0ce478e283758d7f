/*
 * Shows a progress screen while doll processing runs, filled with a preloaded rectangle ad when
 * one is available. On view creation it asks the ad preload manager for the postprocessing rect
 * ad. Web-view ads go into content_frame with a callback that lets a PostprocessingActivity host
 * show its result. Other ads go into fb_asd_frame. With no ad or an EmptyRectAd, the plain
 * progress container is made visible. The ad is released from its frame when the view is
 * destroyed.
 */
package com.norvenia.photolab.doll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.ads.rect.EmptyRectAd;
import com.norvenia.photolab.ads.rect.RectAd;
import com.norvenia.photolab.ads.rect.WebViewBaseRectAd;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class DollProgressFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getLogTag("DollProgressFragment");

    /**
     * rectAd and adFrame are kept so onDestroyView can release the ad from the same frame it was
     * shown in.
     */
    public RectAd rectAd;
    public ViewGroup adFrame;
    public boolean showAd = false;

    public static DollProgressFragment newInstance() {
        DollProgressFragment fragment = new DollProgressFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // showAd is set here, before onViewCreated runs, so every view this fragment creates takes
        // the ad path.
        showAd = true;
        return inflater.inflate(R.layout.doll_processing_free, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Released before super.onDestroyView, so the ad is detached from adFrame while the view
        // hierarchy is still in place.
        if (rectAd != null) {
            rectAd.releaseView(adFrame);
        }
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentActivity activity = requireActivity();
        Utils.tintProgressBar(activity, (ProgressBar) view.findViewById(R.id.progressBar));

        if (showAd) {
            // The cast relies on AdHelper returning an AdPreloadManager; the returned ad is null
            // when none is available.
            rectAd = ((AdPreloadManager) AdHelper.getPreloadManager(activity)).getPostprocessingRectAd();

            if (rectAd != null) {
                if (rectAd instanceof WebViewBaseRectAd) {
                    adFrame = view.findViewById(R.id.content_frame);
                    ((WebViewBaseRectAd) rectAd).showAd(this, adFrame,
                            new WebViewBaseRectAd.Callback() {

                                @Override
                                public void run() {
                                    // The activity is looked up when the callback runs rather than
                                    // captured, because the fragment may be detached by then. A
                                    // dead host, or one that is not a PostprocessingActivity, is
                                    // ignored.
                                    final FragmentActivity activity = getActivity();
                                    if (!UtilsCommon.isDead(activity) && activity instanceof PostprocessingActivity) {
                                        ((PostprocessingActivity) activity).showResultIfNeeded();
                                    }
                                }
                    });
                } else {
                    adFrame = view.findViewById(R.id.fb_asd_frame);
                    rectAd.showAd(this, adFrame);
                }
            }

            // An EmptyRectAd is treated like having no ad, so the spinner container is made
            // visible as well.
            if (rectAd == null || rectAd instanceof EmptyRectAd) {
                View progressContainer = view.findViewById(R.id.progressbar_container);
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
