/*
 * Lets the user pick photos for a web template and returns them to the caller as a
 * CropNRotateModel array under CropNRotateModel.TAG with RESULT_OK. onCreate reads the template
 * and options from the extras that createIntent builds, and on a fresh start it may load a stored
 * combo by id. A chosen or recent photo goes through startCropNRotate. That method either opens
 * the crop screen (request 7684) or shows the wait-and-upload dialog, and both paths end in
 * finishWithModels. onCameraClick opens the web camera (request 7628), and models that come back
 * from it also go straight to finishWithModels.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.ComboStorage;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

public class WebPhotoChooserActivity extends NewPhotoChooserActivity implements
        PhotoChooserPagerFragment.PhotoChooserListener {

    public static final String TAG = UtilsCommon.makeTag("WebPhotoChooserActivity");

    /**
     * Required: when the intent carries no template, onCreate records a crash and finishes the
     * activity.
     */
    public TemplateModel mTemplate;

    /**
     * True when the camera screen opened this chooser; onCameraClick then finishes instead of
     * starting another camera.
     */
    public boolean fromCamera;
    /**
     * Defaults to true when the extra is absent. When false, the crop screen is skipped and the
     * models go to the wait dialog directly.
     */
    public boolean showCrop;
    /**
     * Passed on to the camera screen; a null or empty value makes onCameraClick do nothing and
     * return false.
     */
    public String cameraType;
    /**
     * Also picks the legacy pager, and is forwarded to the crop screen, the wait dialog and the
     * camera.
     */
    public boolean highResolution;
    /**
     * When set, resetLazyInit posts a camera launch.
     */
    public boolean startCamera;

    public Toolbar toolbar;

    /**
     * Null when the intent has no web_photo_combo_id extra; otherwise it is used on first creation
     * to look up a stored combo.
     */
    public Integer comboId;

    @State
    protected CompositionModel mCombo;
    @State
    protected double mSessionId = -1d;

    /**
     * Targets the portrait subclass. The combo id extra is written only when it is non-null, so
     * onCreate can use hasExtra to turn its absence back into null.
     */
    public static Intent createIntent(Context context, TemplateModel template, boolean fromCamera,
                                      boolean showCrop, String cameraType, boolean startCamera, boolean highResolution,
                                      @Nullable Integer comboId) {
        Intent intent = new Intent(context, WebPhotoChooserActivityPortrait.class);

        Bundle extras = new Bundle();
        extras.putParcelable(TemplateModel.EXTRA, template);
        extras.putBoolean("web_photo_from_camera", fromCamera);
        extras.putBoolean("web_photo_show_crop", showCrop);
        extras.putString("web_photo_camera_type", cameraType);
        extras.putBoolean("web_photo_start_camera", startCamera);
        extras.putBoolean("web_photo_high_resolution", highResolution);
        if (comboId != null)
            extras.putInt("web_photo_combo_id", comboId);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    public final CompositionModel getCompositionModel() {
        return mCombo;
    }

    @Override
    public final void resetLazyInit() {
        super.resetLazyInit();

        // The post delays onCameraClick until the current main-thread work, this call included,
        // has finished. A launch is posted every time this method runs while startCamera is set.
        if(startCamera) {
            new Handler(Looper.getMainLooper()).post(() -> onCameraClick());
        }
    }

    @Override
    public final boolean useLegacyPager() {
        return highResolution;
    }

    @Override
    public final boolean hasNoCropModels() {
        return false;
    }

    @Override
    public final Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The pending transition is set after finish so that the slide animation applies to this
     * activity's exit.
     */
    public final void finishWithModels(CropNRotateModel[] models) {
        Intent intent = new Intent();
        intent.putExtra(CropNRotateModel.TAG, models);
        setResult(RESULT_OK, intent);

        finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public final void startCropNRotate(CropNRotateModel[] models, Pair<View, String>[] transitions) {
        // Does nothing when the activity is dead or starting the next activity is locked.
        // updateLockTime refreshes that lock's time after each crop-screen launch.
        if (UtilsCommon.isDead(this) || isLockedStartNextActivity()) {
            return;
        }

        if (showCrop) {
            Intent intent = CropNRotateActivity.createCropIntent(this, mSessionId, mTemplate, models.length, models, true, highResolution);
            withExtraTheme(intent);
            // Without transitions the crop screen opens with a plain start; otherwise the views
            // drive a shared-element start. Both use request 7684, which onActivityResult handles.
            if (UtilsCommon.isEmptyArray(transitions)) {
                startActivityForResult(intent, 7684);
            } else {
                ActivityCompat.startActivityForResult(this, intent, 7684, Utils.makeTransitionOptions(this, transitions));
            }
            updateLockTime();
        } else {
            // No crop screen: the wait dialog processes the models, and the callback's
            // onModelsReady calls finishWithModels.
            WaitCacheNUploadDialogFragment.showWaitDialog(this, true, mSessionId, models, callback, null, highResolution);
        }
    }

    @Override
    public final void onPhotosChosen(List<CropNRotateModel> models, String via, ImageView transitionImageView, int position, String topCategory, String category, String itemBlockName) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // When offline, a toast is shown and nothing is started.
        if(!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        // models must be non-empty, because this read happens outside the try block. Only the
        // first entry feeds the analytics event, which logs an MD5 of its source URI.
        CropNRotateModel model = models.get(0);

        AnalyticsEvent.logPhotoSelected(this,
                mTemplate.legacyId,
                via, Utils.getMd5OfUri(model.uriPair.source.getUri()),
                AnalyticsEvent.PhotoSelectedFor.Web, 0, position, topCategory, category, null);

        // A shared-element transition is built only for a non-camera pick that has an image view;
        // otherwise null is passed on.
        Pair<View, String>[] transitions = (!"camera".equals(via) && transitionImageView != null) ? new Pair[] {
                new Pair<View, String>(transitionImageView, getString(R.string.transition_image_name)) }
                : null;

        // Anything thrown while starting the next screen is logged here rather than passed back to
        // the caller.
        try {
            startCropNRotate(models.toArray(new CropNRotateModel[models.size()]), transitions);
        } catch (Throwable t) {
            Log.e(TAG, "onImageSelected", t);
        }
    }

    @Override
    public final void onRecentChosen(List<CropNRotateModel> recentModels, Pair<View,String>... transitions) {
        try {
            startCropNRotate(recentModels.toArray(new CropNRotateModel[recentModels.size()]), transitions);
        } catch (Throwable t) {
            Log.e(TAG, "onImageSelected", t);
        }
    }

    /**
     * startCropNRotate hands this callback to the wait dialog, and onCreate registers it too. An
     * error or a back press in the dialog leaves the activity as it is.
     */
    public final WaitCacheNUploadDialogFragment.Callback callback = new WaitCacheNUploadDialogFragment.Callback() {
        @Override
        public final void onModelsReady(ArrayList<CropNRotateModel> models) {
            if (UtilsCommon.isDead(WebPhotoChooserActivity.this)) {
                return;
            }
            finishWithModels(models.toArray(new CropNRotateModel[models.size()]));
        }

        @Override
        public final void onError() {
        }

        @Override
        public final void onBackPressed() {

        }
    };

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 7684: {
                // Crop screen: the chooser finishes only on a RESULT_OK that carries models; a
                // cancel leaves the chooser open.
                if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                    Bundle extras = data.getExtras();
                    CropNRotateModel[] models = (CropNRotateModel[]) Utils.getCropModelArray(extras, CropNRotateModel.TAG);
                    finishWithModels(models);
                }
                break;
            }
            case 7628: {
                // Camera screen: the result code is not checked, so any result that carries models
                // finishes the chooser with them.
                if (data != null && data.getExtras() != null && data.hasExtra(CropNRotateModel.TAG)) {
                    Bundle extras = data.getExtras();
                    CropNRotateModel[] models = (CropNRotateModel[]) Utils.getCropModelArray(extras, CropNRotateModel.TAG);
                    finishWithModels(models);
                }
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        UtilsCommon.prepareIntent(this, intent, savedInstanceState);

        mTemplate = intent.getParcelableExtra(TemplateModel.EXTRA);
        fromCamera = intent.getBooleanExtra("web_photo_from_camera", false);
        showCrop = intent.getBooleanExtra("web_photo_show_crop", true);
        cameraType = intent.getStringExtra("web_photo_camera_type");
        highResolution = intent.getBooleanExtra("web_photo_high_resolution", false);
        startCamera = intent.getBooleanExtra("web_photo_start_camera", false);
        // The 0 default is never used, because hasExtra is checked first.
        comboId = intent.hasExtra("web_photo_combo_id")
                ? intent.getIntExtra("web_photo_combo_id", 0) : null;

        // On recreation, the combo is read back from the key that onSaveInstanceState writes. The
        // stored-combo lookup runs only on a fresh start.
        if (savedInstanceState != null) {
            mCombo = savedInstanceState.getParcelable("web_photo_combo");
        } else {
            CompositionAPI.Doc combo = null;
            if (comboId != null) {
                combo = ComboStorage.getCombo(comboId, this);
            }

            if (combo != null) {
                mCombo = new CompositionModel(this, combo, "web", null, -1);
                // A combo loaded from storage is always marked outdated.
                mCombo.outdated = true;
            }
        }

        // The fields above are set before super.onCreate. If the parent calls getCompositionModel
        // or useLegacyPager during creation, they already return the intent's values.
        super.onCreate(savedInstanceState);

        // Only a fresh start draws a new session id; a recreated activity keeps the id it had.
        if (savedInstanceState == null) {
            mSessionId = BaseEvent.nextRandom();
        }

        // The template check runs after super.onCreate, and the crash report carries the saved
        // state as text, or "null" on a fresh start.
        if (mTemplate == null) {
            Log.e(TAG, "Template is null!");
            final String msg = "savedInstanceState=" + (savedInstanceState == null ?
                    "null" : savedInstanceState.toString());
            AnalyticsUtils.recordCrash(this, msg, new NullPointerException("this.mTemplate = null"));
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.action_toolbar);

        // Swallow touches so they don't reach the views under the toolbar
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Returns true only when the content frame holds a ConstructorPhotoChooserFragment whose
        // chooser is active. It returns false otherwise, including when the activity is dead.
        OnBackPressedListener backPressListener = new OnBackPressedListener() {
            @Override
            public final boolean onBackPressed(boolean fromSystem) {
                WebPhotoChooserActivity activity = WebPhotoChooserActivity.this;
                if (UtilsCommon.isDead(activity)) {
                    return false;
                }

                Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (frag != null && frag instanceof ConstructorPhotoChooserFragment) {
                    ConstructorPhotoChooserFragment browser = (ConstructorPhotoChooserFragment) frag;
                    if (browser.isChooserActive()) {
                        return true;
                    }
                }

                return false;
            }
        };

        addBackPressedListener(backPressListener);

        // Registers the same callback that startCropNRotate passes to the wait dialog.
        WaitCacheNUploadDialogFragment.setCallback(this, callback, null);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key that onCreate reads on recreation.
        outState.putParcelable("web_photo_combo", mCombo);
    }

    @Override
    public final void updateTitle() {
        // The title comes from the combo when one is loaded, otherwise from the default
        // select-photo string; the close icon is shown in both cases.
        if (mCombo != null) {
            setTitleText(0, mCombo.title);
        } else {
            setTitleRes(R.string.constructor_select_photo);
        }
        showIconButton(R.drawable.stckr_ic_close);
    }

    @Override
    public final boolean onCameraClick() {
        // When the camera opened this chooser, finishing hands control back instead of opening
        // another camera. A non-empty camera type opens the web camera marked as started from the
        // gallery. A false return means no camera action was taken.
        if (fromCamera) {
            finish();
            return true;
        }
        if (!TextUtils.isEmpty(cameraType)) {
            Intent intent = WebPortraitCameraActivity.createIntent(this, mTemplate, showCrop, true,
                    highResolution, cameraType, this.comboId);
            startActivityForResult(intent, 7628);
            return true;
        }
        return false;
    }
}
