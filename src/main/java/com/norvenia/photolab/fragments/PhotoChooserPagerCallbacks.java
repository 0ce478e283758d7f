/*
 * One object serving three callback roles for the photo chooser pager fragment. An item click asks
 * for storage permission, and the permission result map triggers the matching fragment steps. The
 * async camera-photo processor's result is cached, uploaded and passed on as a chosen photo. Each
 * entry point returns early when the fragment is finished or dead, so callbacks that arrive after
 * teardown do nothing.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.Map;

public final class PhotoChooserPagerCallbacks implements OnItemClickListener, ActivityResultCallback, AsyncPhotoChooseProcessor.Callback {
    public final PhotoChooserPagerFragment fragment;

    public PhotoChooserPagerCallbacks(PhotoChooserPagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
        PhotoChooserPagerFragment fragment = this.fragment;
        if (Utils.isFragmentFinished(fragment)) return;
        fragment.requestPermissions(true, PermissionHelper.Companion.getStoragePermission());
    }

    @Override
    public void onActivityResult(Object resultObj) {
        // Unchecked cast to a map from permission name to granted flag.
        Map<String, Boolean> result = (Map<String, Boolean>) resultObj;
        PhotoChooserPagerFragment fragment = this.fragment;

        if (UtilsCommon.isDead(fragment)) {
            return;
        }

        // The storage and camera checks are independent, so one result can trigger both steps.
        if (PermissionHelper.Companion.isStorageGranted(result)) {
            fragment.onStoragePermissionGranted();
        }

        if (PermissionHelper.Companion.isCameraGranted(result)) {
            fragment.requestRecentPhotos();
        }
    }

    @Override
    public void onResult(CropNRotateModel model, Throwable throwable) {
        PhotoChooserPagerFragment fragment = this.fragment;
        if (UtilsCommon.isDead(fragment)) {
            return;
        }

        Context context = fragment.requireContext();
        // The pending selection is cleared before branching, on success and on failure alike.
        fragment.setPendingSelection(null, null);

        if (model != null) {
            TemplateModel template = fragment.mTemplate;
            // Caching and upload start before the photo is reported as chosen.
            CacheAndUpload.cacheAndUpload(context, fragment.getSessionId(), model.uriPair,
                    fragment.isMultiTemplate(), fragment.highResolution,
                    AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.getProcessingType(context, template)),
                    AnalyticsEvent.ProcessingStage.UploadBg_1);
            // The photo is reported as a one-element list with origin "camera", int argument 0 and
            // no anchor, tag, source or extra.
            fragment.onPhotosChosen(Collections.singletonList(model), "camera", null, 0, null, null, null);
        } else if (throwable != null) {
            ErrorLocalization.logAndShowError(context, PhotoChooserPagerFragment.TAG, throwable);
        }
    }
}
