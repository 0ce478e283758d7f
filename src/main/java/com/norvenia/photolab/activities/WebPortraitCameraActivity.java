/*
 * Camera screen for web templates that hands the chosen photos back to its caller as a
 * CropNRotateModel array under CropNRotateModel.TAG with RESULT_OK. createIntent fills the extras,
 * and on a fresh start onCreate copies them into state fields. returnSelectedImages sends the
 * pictures through the wait-and-upload dialog, whose cropCallback finishes the activity. Switching
 * to the gallery builds a WebPhotoChooserActivity intent marked as opened from the camera.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.evernote.android.state.State;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class WebPortraitCameraActivity extends PortraitCameraActivity {

    @State
    protected double mSessionId;
    @State
    protected boolean mShowCrop;
    @State
    protected boolean mHiRes;
    @State
    protected boolean mStartedFromGallery;
    @State
    protected Integer mComboId;

    /**
     * A new session id is drawn here, once per intent. The combo id uses the same extra key as the
     * chooser and is added only when non-null.
     */
    public static Intent createIntent(Context context, TemplateModel template, boolean showCrop,
                                      boolean startedFromGallery, boolean highResolution, String cameraType,
                                      @Nullable Integer comboId) {
        Intent intent = new Intent(context, WebPortraitCameraActivity.class);

        Bundle extras = new Bundle();
        extras.putParcelable(TemplateModel.EXTRA, template);
        extras.putDouble("session_id", BaseEvent.nextRandom());
        extras.putBoolean("show_crop", showCrop);
        extras.putBoolean("started_from_gallery", startedFromGallery);
        extras.putBoolean("high_resolution", highResolution);
        extras.putString("camera_type", cameraType);
        if (comboId != null)
            extras.putInt("web_photo_combo_id", comboId);

        intent.putExtras(extras);
        return intent;
    }

    @Override
    public final Intent createPhotoChooserIntent(TemplateModel template) {
        // fromCamera true makes the chooser finish on its own camera button instead of opening
        // another camera; startCamera false stops it from launching one on start.
        return WebPhotoChooserActivity.createIntent(this, template, true, mShowCrop, mCameraType, false, mHiRes, mComboId);
    }

    @Override
    public final void onClose() {
        // Started from the gallery chooser: closing just finishes, with no models returned to the
        // chooser.
        if (mStartedFromGallery) {
            finish();
        } else {
            super.onClose();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 17877 that carries models is passed to this activity's caller as
        // RESULT_OK, whatever its result code.
        if (requestCode == 17877 && data != null && data.getExtras() != null &&
                data.hasExtra(CropNRotateModel.TAG)) {
            Bundle extras = data.getExtras();
            CropNRotateModel[] models = (CropNRotateModel[]) Utils.getCropModelArray(extras, CropNRotateModel.TAG);
            Intent intent = new Intent();
            intent.putExtra(CropNRotateModel.TAG, models);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Extras are read only on a fresh start, so recreation does not overwrite the field
        // values. A missing session_id extra draws a new random id.
        if (savedInstanceState == null) {
            mSessionId = intent.getDoubleExtra("session_id", BaseEvent.nextRandom());
            mShowCrop = intent.getBooleanExtra("show_crop", false);
            mStartedFromGallery = intent.getBooleanExtra("started_from_gallery", false);
            mHiRes = intent.getBooleanExtra("high_resolution", false);
            mComboId = intent.hasExtra("web_photo_combo_id")
                    ? intent.getIntExtra("web_photo_combo_id", 0) : null;
        }

        // Registers cropCallback, the same callback that returnSelectedImages passes to the wait
        // dialog.
        WaitCacheNUploadDialogFragment.setCallback(this, cropCallback, null);
    }

    @Override
    public final void returnSelectedImages(List<? extends CropNRotateModel> selectedModels) {
        // When the activity is dead or the next start is locked, the selection is dropped.
        if (UtilsCommon.isDead(this) || isLockedStartNextActivity()) {
            return;
        }

        CropNRotateModel[] models = selectedModels.toArray(new CropNRotateModel[selectedModels.size()]);
        WaitCacheNUploadDialogFragment.showWaitDialog(this, true, mSessionId, models, cropCallback, null, mHiRes);
    }

    public final WaitCacheNUploadDialogFragment.Callback cropCallback = new WaitCacheNUploadDialogFragment.Callback() {
        @Override
        public final void onModelsReady(ArrayList<CropNRotateModel> models) {
            // Once the activity is dead, the processed models are ignored; otherwise they become
            // the result.
            if (UtilsCommon.isDead(WebPortraitCameraActivity.this)) {
                return;
            }

            CropNRotateModel[] modelsArray = models.toArray(new CropNRotateModel[models.size()]);
            Intent intent = new Intent();
            intent.putExtra(CropNRotateModel.TAG, modelsArray);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public final void onError() {

        }

        @Override
        public final void onBackPressed() {

        }
    };
}
