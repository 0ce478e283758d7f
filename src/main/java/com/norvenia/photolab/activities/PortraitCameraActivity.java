/*
 * Camera-based photo chooser for a portrait template. onCreate reads the template and an isChange
 * flag from the intent. When images come back, returnSelectedImages starts template processing
 * under the current session id, moves the activity to a fresh session id, and opens ResultActivity
 * for a result. Closing the camera returns to NewPhotoChooserActivity with clear-top. The
 * remaining overrides supply the overlay uri and status colour and send analytics for back,
 * no-face and photo-selected events.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.informe.barbify.R;
import com.norvenia.camera.activities.CameraPhotoChooserActivity;
import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PortraitCameraActivity extends CameraPhotoChooserActivity {

    public static final String logTag = UtilsCommon.getTag("PortraitCameraActivity");

    public TemplateModel templateModel;
    public boolean isChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without an intent there is no template to process, so the screen closes immediately.
        if (intent == null) {
            finish();
            return;
        }
        templateModel = intent.getParcelableExtra(TemplateModel.EXTRA);
        isChange = intent.getBooleanExtra("isChange", false);

        applyStatusBarTheme(toolbarTheme);
    }

    @Override
    public void returnSelectedImages(List<? extends CropNRotateModel> models) {
        // The lock check stops a second selection from starting ResultActivity again before the
        // lock time set at the end of this method.
        if (UtilsCommon.isFinishingOrDestroyed(this) || isLockedStartNextActivity())
            return;

        try {
            CropNRotateModel[] croppedImagesArray = models.toArray(new CropNRotateModel[models.size()]);

            // The current session id is kept for this run, used by both the processor and
            // ResultActivity, while the activity gets a new random id for the next selection.
            double newSessionId = getSessionId();
            setSessionId(BaseEvent.nextRandom());

            OpeProcessor.processTemplate(this, newSessionId, templateModel, croppedImagesArray);

            // Any exception in this block, including a failed cast here, is logged and not
            // rethrown.
            WebSpinnerPreloadManager preloadManager = (WebSpinnerPreloadManager) AdHelper.getPreloadManager(this);
            AdType adType = preloadManager.getAdType();

            // Intent for ResultActivity
            Intent intent = ResultActivity.createIntent(this, newSessionId,
                    templateModel, croppedImagesArray,
                    adType, false, null);
            withExtraTheme(intent);
            // With an interstitial ad already loaded, ResultActivity opens without a transition
            // animation.
            if (adType == AdType.INTERSTITIAL && preloadManager.isProcessingInterstitialAdReady()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            // onActivityResult matches this request code to bump the photo chooser id.
            startActivityForResult(intent, 17876);

            // Records the start time that isLockedStartNextActivity checks.
            updateLockTime();
        } catch (Throwable t) {
            Log.e(logTag, "onImageSelected", t);
        }
    }

    @Override
    public final void sendBackAnalytics(boolean fromCameraPreview) {
        AnalyticsEvent.logStickersTabBackButton(this, "select_photo");
    }

    @Override
    public final Uri createUri(String path) {
        return Settings.getCameraOverlay(this, path);
    }

    @Override
    public final int getSurfaceColor(Context context) {
        return ContextCompat.getColor(context, R.color.camera_status_color);
    }

    @Override
    public final void onNoFaceDetected(Context context) {
        AnalyticsEvent.logStickersTabProcessFailed(context, "no_face", null,
                AnalyticsEvent.ProcessingStage.Check, null, null, "start");
    }

    @Override
    public void onClose() {
        Intent newChooser = createPhotoChooserIntent(templateModel);
        // The extra tells the chooser not to increment its id, and the from_camera extra marks
        // where it was opened from.
        newChooser.putExtra("not_increment_photochooser_id", true);
        newChooser.putExtra("from_camera", true);
        // Clear-top brings back an existing chooser instance instead of stacking a new one over
        // the camera.
        newChooser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(newChooser, 17877);
        overridePendingTransition(R.anim.push_up_in, R.anim.none);
    }

    public Intent createPhotoChooserIntent(TemplateModel templateModel) {
        return NewPhotoChooserActivity.buildIntent(this, templateModel, false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from ResultActivity increments the id; other results, such as the chooser
        // opened in onClose, leave it unchanged.
        if (requestCode == 17876) {
            AnalyticsDeviceInfo.incrementPhotoChooserId(this);
        }
    }

    @Override
    public final void onPhotoSelected(Uri uri, String animFromRect) {
        // The "camera" marker distinguishes camera shots from gallery picks, which are logged with
        // the inverted flag.
        boolean fromCamera = "camera".equals(animFromRect);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Facing is only known for camera shots, so gallery picks report null.
        Boolean isFrontCamera = fromCamera ? isLastFacingFront() : null;
        Context appContext = getApplicationContext();
        getApplicationContext();
        // The hash is taken over the uri's string form, and getMd5OrNull may return null.
        String md5 = Utils.getMd5OrNull(uri.toString());
        AnalyticsEvent.logStickersTabPhotoSelected(appContext, !fromCamera, date, isFrontCamera,
                isChange, md5);
    }
}
