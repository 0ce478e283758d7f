/*
 * Handles the result of loading photos picked on the web: a pair whose first list holds crop
 * models and whose second list holds items to cache. It starts caching and upload for those items
 * and clears the fragment's pending selection state. It then either passes the models straight to
 * the fragment or first shows a wait dialog until their cached copies exist. The constructor
 * fields carry the click target and page data through to onPhotosChosen, or to the
 * PhotoChooserWebPickCallback used after waiting.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.norvenia.photolab.activities.WebPhotoChooserActivity;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public final class PhotoChooserPairCallback implements KtUtils.OnPostExecute {
    public final PhotoChooserPagerFragment fragment;
    public final Context context;
    public final ImageView imageView;
    public final int position;
    public final String pageTag;
    public final String pageExtra;

    public PhotoChooserPairCallback(PhotoChooserPagerFragment fragment, Context context, ImageView imageView, int position, String pageTag, String pageExtra) {
        this.fragment = fragment;
        this.context = context;
        this.imageView = imageView;
        this.position = position;
        this.pageTag = pageTag;
        this.pageExtra = pageExtra;
    }

    @Override
    public void onResult(Object object) {
        Pair<ArrayList<CropNRotateModel>, ArrayList> pair = (Pair<ArrayList<CropNRotateModel>, ArrayList>) object;
        Context context = this.context;
        ImageView imageView = this.imageView;
        int position = this.position;
        String pageTag = this.pageTag;
        String pageExtra = this.pageExtra;

        PhotoChooserPagerFragment fragment = this.fragment;

        ArrayList<CropNRotateModel> models = pair.first;
        ArrayList cache = pair.second;

        // A null or empty cache list skips the upload step.
        if (!UtilsCommon.isEmpty(cache)) {
            TemplateModel template = fragment.mTemplate;
            CacheAndUpload.cacheAndUploadAll(context, fragment.getSessionId(), cache,
                    true, fragment.highResolution,
                    AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.getProcessingType(context, template)),
                    AnalyticsEvent.ProcessingStage.Cache);
        }
        // Pending selection, web selection and celebrity state are cleared even when no models
        // arrived, so none of it outlives this load.
        fragment.setPendingSelection(null, null);
        fragment.mPendingSelectedIws = null;
        fragment.mPendingSelectedCelebrity = null;

        if (UtilsCommon.isEmpty(models)) {
            return;
        }
        // Wait for caching when some chosen photo has no cached copy yet
        boolean waitForLoad = false;
        // When hosted by WebPhotoChooserActivity the cache check is skipped and the models go
        // straight on.
        if (!(fragment.getActivity() instanceof WebPhotoChooserActivity)) {
            for (CropNRotateModel model : models) {
                if (UtilsCommon.isEmptyUri(model.uriPair.cache)) {
                    waitForLoad = true;
                    break;
                }
            }
        }
        if (waitForLoad) {
            // The dialog gets an array copy of the models and, once done, hands control to a web
            // pick callback holding the same page data.
            WaitCacheNUploadDialogFragment.showWaitDialog(fragment.getActivity(), false, fragment.getSessionId(),
                    models.toArray(new CropNRotateModel[models.size()]),
                    new PhotoChooserWebPickCallback(fragment, context, imageView, position, pageTag, pageExtra),
                    "wait_pager_tag", false);
        } else {
            // Origin is "web"; position fills the int argument, pageTag and pageExtra the two
            // following strings, and the last argument is null.
            fragment.onPhotosChosen(models, "web", imageView, position, pageTag, pageExtra, null);
        }
    }
}
