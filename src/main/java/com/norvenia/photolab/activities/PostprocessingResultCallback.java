/*
 * Checks whether the source image still exists, then either reuses a stored postprocessing result
 * or starts processing for the selected effect in PostprocessingActivity. Results from an older
 * session (the activity's session id no longer matches) and null results are dropped. A false
 * result shows an error and restarts from the main screen or the photo chooser. A true result
 * either selects a stored result for the effect, or, when online, sends a multi-template with no
 * models to the multi-photo chooser; any other case logs a before-apply analytics event and hands
 * the main result to OpeProcessor. All mutable state lives on the activity; this object only
 * carries the values captured when the check was started.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.graphics.RectF;
import android.widget.ImageView;

import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;

public final class PostprocessingResultCallback implements KtUtils.OnPostExecute {

    public final PostprocessingActivity activity;
    public final TemplateModel template;
    public final CropNRotateModel[] models;
    public final ResultInfo.PostprocessingPosition position;
    public final boolean useCache;
    /**
     * Compared with activity.mSessionId on arrival, so a check started before a newer session
     * began is ignored.
     */
    public final double sessionId;
    public final ImageView imageView;

    public PostprocessingResultCallback(PostprocessingActivity activity, double sessionId, ResultInfo.PostprocessingPosition position, boolean useCache, TemplateModel template, CropNRotateModel[] models, ImageView imageView) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.position = position;
        this.useCache = useCache;
        this.template = template;
        this.models = models;
        this.imageView = imageView;
    }

    @Override
    public void onResult(Object result) {
        Boolean isExists = (Boolean) result;
        // The session check runs before anything else, so a stale result never touches the screen.
        // A null result is ignored without any message.
        if (activity.mSessionId != sessionId || isExists == null) return;
        if (!isExists) {
            // Source is missing: report it and start over
            ErrorLocalization.logAndShowError(activity, PostprocessingActivity.TAG, new FileNotFoundException());
            Intent intent;
            // Constructor templates restart from the main screen and other templates from the
            // photo chooser for the same template. FLAG_ACTIVITY_CLEAR_TOP clears the activities
            // above the target, and finish() removes this one.
            if (activity.mTemplateModel instanceof ConstructorModel) {
                intent = MainActivity.newIntent(activity);
            } else {
                intent = NewPhotoChooserActivity.newIntent(activity, activity.mTemplateModel);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
            return;
        }

        activity.saveLastResult();

        // Stored results are keyed by the effect's legacy id. One is reused only when useCache is
        // false. When useCache is true, or nothing is stored for that id, the else branch runs
        // instead.
        ProcessingResultEvent postprocessingResultEvent = activity.mPostprocessingResults.get(position.effectLegacyId);

        if (postprocessingResultEvent != null && !useCache) {
            activity.mResultInfo.select(position, postprocessingResultEvent);
            // No progress event is kept for a stored result, because no processing starts for it.
            activity.mProcessingProgressEvent = null;
            // Free users who pick a pro template get the pro banner instead of the result.
            // Fragments are refreshed only while the activity is still alive.
            if (Utils.isFreeVersion(activity) && template != null && template.isPro) {
                activity.openProBanner(position, postprocessingResultEvent);
            } else if (!UtilsCommon.isFinishingOrDestroyed(activity)) {
                activity.updateFragments();
            }
        } else {
            // Going offline returns before any selection, progress or analytics change, so the
            // screen stays as it was.
            if (!UtilsCommon.isOnline(activity)) {
                Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
                return;
            }

            // From here on, template is dereferenced without a null check, unlike the pro check
            // above, so it must be non-null on this path.
            if (template.isMultiTemplate() && UtilsCommon.isEmpty(models)) {
                final ProcessingResultEvent mainProcessingResult = activity.mResultInfo.mainProcessingResult;
                final CropNRotateModel model;
                // When the main result has no local uri and the template is a constructor, the
                // first original model is copied with its crop and locked. Otherwise a new model
                // is built from the main result's local and remote uris and its next-step alt
                // masks, with a crop rectangle from (0,0) to (1,1).
                if (UtilsCommon.isEmpty(mainProcessingResult.resultUri) && activity.mTemplateModel instanceof ConstructorModel) {
                    CropNRotateModel originalModel = ((ConstructorModel) activity.mTemplateModel).getOriginalModels()[0];
                    model = new CropNRotateModel(originalModel.uriPair, originalModel.cropNRotate, false, false);
                    model.setLocked(true);
                } else {
                    HashMap<String, String> maskFiles = EditableMask.getNextStepAltMasks(mainProcessingResult);
                    ImageUriPair imageUriPair = new ImageUriPair(mainProcessingResult.resultUri, mainProcessingResult.remoteUri, mainProcessingResult.resultUri, null);
                    CropNRotateBase ratio = new CropNRotateBase();
                    model = new CropNRotateModel(imageUriPair, ratio, true, false, maskFiles);
                    model.cropNRotate.cropRect = new RectF(0, 0, 1.0f, 1.0f);
                }

                // The multi-photo chooser takes over processing in this case, so no progress event
                // or analytics is set here.
                activity.openMultiPhotoChooser(position, new CropNRotateModel[] {model}, useCache, imageView);
                activity.updateLockTime();
                return;
            }

            activity.mResultInfo.select(position);
            // The progress state becomes PREPARING under this callback's session id before
            // processing is requested.
            activity.mProcessingProgressEvent = new ProcessingProgressEvent(sessionId, ProcessingProgressState.PREPARING);
            // For any kind other than EFFECTS, CONSTRUCTOR_EFFECTS or CONSTRUCTOR_ALL, the tab id
            // is the GIF kind name in lower case. Locale.US keeps that lower-casing the same on
            // every device locale. For example, kind EFFECTS uses
            // position.getAnalyticsTabLegacyId().
            String analyticsTabLegacyId = !(Postprocessing.Kind.EFFECTS.equals(activity.mPostprocessingKind) || Postprocessing.Kind.CONSTRUCTOR_EFFECTS.equals(activity.mPostprocessingKind) || Postprocessing.Kind.CONSTRUCTOR_ALL.equals(activity.mPostprocessingKind)) ? Postprocessing.Kind.GIF.name().toLowerCase(Locale.US) : position.getAnalyticsTabLegacyId();
            // Exactly one before-apply event is sent: the constructor event, the neuro-portrait
            // event, or a generic filter-effect event built inline.
            if (activity.mTemplateModel instanceof ConstructorModel) {
                AnalyticsEvent.logConstructBeforeApply(activity,
                        position.effectLegacyId, ((ConstructorModel) activity.mTemplateModel).getAnalyticsActiveIndex(), analyticsTabLegacyId,
                        ((ConstructorModel) activity.mTemplateModel).getAnalyticsMaxStepsIndex(),
                        activity.mResultInfo.getLastResultEvent(), ((AdPreloadManager) AdHelper.getPreloadManager(activity)).getConstructPos());
            } else if (template instanceof NeuroPortraitStyleModel) {
                String templateLegacyId = template.getProcessingLegacyId();
                NeuroPortraitStyleModel neuro = (NeuroPortraitStyleModel) template;
                AnalyticsEvent.logNeuroPortraitStyleBeforeApply(activity, neuro.mComboId, templateLegacyId);
            } else {
                String templateLegacyId = activity.mTemplateModel.getProcessingLegacyId();
                String effectLegacyId = position.effectLegacyId;
                int effectPosition = position.effectPosition;
                AnalyticsEvent.PostprocessingSourceType sourceType = activity.mTemplateModel instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX;
                // getLastResultEvent() is dereferenced directly, so a last result must exist here.
                String trackingInfo = activity.mResultInfo.getLastResultEvent().trackingInfo;
                Integer adProcessingNumber = ((AdPreloadManager) AdHelper.getPreloadManager(activity)).getPostprocessingPos();
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticsManager(activity);
                EventParams.Builder builder = EventParams.newBuilder();
                builder.putString("templateLegacyId", AnalyticsEvent.normalizeId(templateLegacyId));
                builder.putString("postprocessingTemplateLegacyId", AnalyticsEvent.normalizeId(effectLegacyId));
                builder.putInt(effectPosition, "postprocessingIndex");
                builder.putString("tabLegacyId", AnalyticsEvent.normalizeId(analyticsTabLegacyId));
                builder.putString("type", sourceType.value);
                builder.putString("trackingInfo", trackingInfo);
                builder.putInteger(adProcessingNumber, "adProcessingNumber");
                manager.sendEvent("postprocessing_filter_effect_before_apply", builder.build(), false);
            }

            // Input models are the main result's input models in neuro-portrait mode.
            // Otherwise they are the given models for a multi-template, and null for a single
            // template.
            CropNRotateModel[] templateModels = template.isMultiTemplate() ? models : null;
            CropNRotateModel[] processingModels = activity.isNeuroPortraitMode()
                    ? activity.mResultInfo.mainProcessingResult.getInputModels().toArray(new CropNRotateModel[0])
                    : templateModels;
            // activity.mSessionId equals sessionId here because of the check at the top.
            OpeProcessor.processResult(activity, activity.mSessionId, template, activity.mTemplateModel,
                    activity.mResultInfo.mainProcessingResult, false, processingModels);

            // The fragments are refreshed so they show the PREPARING state, unless the activity is
            // finishing or destroyed.
            if (!UtilsCommon.isFinishingOrDestroyed(activity)) {
                activity.updateFragments();
            }
        }

    }
}
