/*
 * Turns the crop models that a wait dialog reports into a web pick for the photo chooser.
 * onModelsReady collects each model's uri pair and starts caching and uploading all of them under
 * the chooser's session. It then hands the same models on to the chooser. The constructor keeps
 * every value that the pick needs until the dialog calls back.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.widget.ImageView;

import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

/**
 * Wait-dialog callback for web picks: uploads the ready models, then passes them on as a web pick.
 */
class PhotoChooserWebPickCallback implements WaitCacheNUploadDialogFragment.Callback {

    /**
     * These are held from construction until the dialog answers, so the fragment can die in
     * between.
     */
    public final PhotoChooserPagerFragment fragment;
    public final Context context;
    public final ImageView anchorView;
    public final int flags;
    public final String tag;
    public final String source;

    public PhotoChooserWebPickCallback(PhotoChooserPagerFragment fragment, Context context, ImageView anchorView, int flags, String tag, String source) {
        this.fragment = fragment;
        this.context = context;
        this.anchorView = anchorView;
        this.flags = flags;
        this.tag = tag;
        this.source = source;
    }

    @Override
    public void onError() {

    }

    @Override
    public void onModelsReady(ArrayList<CropNRotateModel> models) {
        PhotoChooserPagerFragment fragment = this.fragment;
        // The dialog can answer after the chooser is gone, and then nothing is uploaded or passed
        // on.
        if (UtilsCommon.isDead(fragment)) return;

        // The list is sized to the models, one pair per model and in the same order. An empty
        // model list starts an upload with no pairs.
        ArrayList<ImageUriPair> pairs = new ArrayList<>(models.size());

        for (CropNRotateModel crop: models) {
            pairs.add(crop.uriPair);
        }
        // The upload is started before onPhotosChosen and is not awaited. Its resolution and
        // analytics come from the chooser's current template and settings.
        CacheAndUpload.cacheAndUploadAll(this.context, fragment.getSessionId(), pairs,
                false, fragment.highResolution,
                AnalyticsInfo.create(fragment.mTemplate,
                        AnalyticsEvent.ProcessingType.getProcessingType(this.context, fragment.mTemplate)),
                AnalyticsEvent.ProcessingStage.UploadBg_1);

        // flags is passed as the index, tag as iws and source as typeTab.
        this.fragment.onPhotosChosen(models, "web", anchorView, this.flags, this.tag, this.source, null);
    }

    @Override
    public void onBackPressed() {

    }
}
