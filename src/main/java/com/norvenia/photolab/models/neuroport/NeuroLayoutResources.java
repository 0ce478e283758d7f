package com.norvenia.photolab.models.neuroport;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.processing.ImageProcessModelProvider;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.utils.CoroutineOrThread;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.MutableClipImageStickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.models.PathClip;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * What one neuro portrait layout shows, and how it is made from the user's photo (original) and
 * the style result (mainResultEvent): the original cropped by the style's crop effect, the
 * original through the layout's original combo, and the style result through its result combo,
 * each only when the layout asks for it. A draggable layout shows the styled part as a sticker
 * clipped by the layout's mask that the user slides over the original part.
 */
public class NeuroLayoutResources {

    /**
     * Processing mode of the layout combos: results are named after the input photo.
     */
    private static final int PROCESSING_MODE = 7;

    public final NeuroLayout layout;
    public final CropNRotateModel original;
    public final int styleId;
    public final ProcessingResultEvent mainResultEvent;

    public ProcessingResultEvent croppedOriginal;
    public ProcessingResultEvent originalResult;
    public ProcessingResultEvent resultPostprocessing;

    public NeuroLayoutResources(NeuroLayout layout, CropNRotateModel original, int styleId,
                                ProcessingResultEvent mainResultEvent, ProcessingResultPair loaded) {
        this.layout = layout;
        this.original = original;
        this.styleId = styleId;
        this.mainResultEvent = mainResultEvent;
        if (loaded != null) {
            croppedOriginal = loaded.croppedOriginal;
            originalResult = loaded.original;
            resultPostprocessing = loaded.result;
        }
    }

    public ProcessingResultEvent getMainResultEvent() {
        return mainResultEvent;
    }

    /**
     * The parts made so far; null when there is none.
     */
    public ProcessingResultPair getPostprocessingPair() {
        if (croppedOriginal == null && originalResult == null && resultPostprocessing == null) {
            return null;
        }
        return new ProcessingResultPair(croppedOriginal, originalResult, resultPostprocessing);
    }

    /**
     * Every part the layout asks for is made.
     */
    public boolean isReady() {
        return (!layout.hasCropOriginal() || croppedOriginal != null)
                && (!layout.hasOriginalComboId() || originalResult != null)
                && (!layout.hasResultComboId() || resultPostprocessing != null);
    }

    /**
     * Makes the missing parts, one after another, on the calling (worker) thread. An interrupt
     * ends it with InterruptedException.
     */
    public void process(Context context) throws Throwable {
        if (layout.hasCropOriginal() && croppedOriginal == null) {
            Effect cropEffect = Settings.getNeuroPortraitOriginalCropEffect(context, styleId);
            if (cropEffect == null) {
                throw new IllegalStateException("No crop effect for style " + styleId);
            }
            croppedOriginal = processTemplate(context, new TemplateModel(context, cropEffect), original);
        }
        checkInterrupted();
        if (layout.hasOriginalComboId() && originalResult == null) {
            CropNRotateModel input = croppedOriginal != null ? fullFrameOf(croppedOriginal) : original;
            originalResult = processCombo(context, layout.originalCombo, layout.originalComboId, input);
        }
        checkInterrupted();
        if (layout.hasResultComboId() && resultPostprocessing == null) {
            resultPostprocessing = processCombo(context, layout.resultCombo, layout.resultComboId,
                    fullFrameOf(mainResultEvent));
        }
    }

    private static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Neuro layout processing interrupted");
        }
    }

    /**
     * A processed image as the whole-frame input of the next processing.
     */
    private static CropNRotateModel fullFrameOf(ProcessingResultEvent event) {
        Uri remote = event.remoteUri;
        Uri local = event.resultUri;
        CropNRotateModel model = new CropNRotateModel(
                new ImageUriPair(UtilsCommon.isEmptyUri(remote) ? local : remote, local, remote, null),
                new CropNRotateBase(), true, true, null);
        model.cropNRotate.cropRect = new RectF(0f, 0f, 1f, 1f);
        return model;
    }

    private static ProcessingResultEvent processCombo(Context context, CompositionAPI.Doc combo, int comboId,
                                                      CropNRotateModel input) throws Throwable {
        if (combo == null) {
            throw new IllegalStateException("Combo not found " + comboId);
        }
        ArrayList<CompositionAPI.Doc> docs = new ArrayList<>(Collections.singletonList(combo));
        FeedLoader.joinTemplateModels(context, new HashMap<>(), docs, true);
        return processTemplate(context, new CompositionModel(context, combo, "neuro_portraits"), input);
    }

    private static ProcessingResultEvent processTemplate(Context context, TemplateModel template,
                                                         CropNRotateModel input) throws Throwable {
        final double sessionId = BaseEvent.newSessionId();
        final CropNRotateModel[] crops = {input};
        final AnalyticsInfo analyticsInfo = AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.PostprocessingNeuro);
        final CoroutineOrThread coroutineOrThread = new CoroutineOrThread();
        ImageProcessModel[] images = new ImageProcessModelProvider(context, coroutineOrThread)
                .processModels(sessionId, template, crops, analyticsInfo, 0);
        if (images == null) {
            throw new InterruptedException("Upload cancelled");
        }
        ProcessorState state = new ProcessorState(context, sessionId, images, null, template, null, analyticsInfo,
                crops, null, PROCESSING_MODE, 1, false, false, 0L, coroutineOrThread);
        state.pollUntilResult();
        return state.buildResultEvent();
    }

    /**
     * The crop to load the background with: the user's own crop while the background is the
     * untouched photo, else none (processed parts are already cropped).
     */
    public CropNRotateBase getCropNRotate() {
        return croppedOriginal == null && originalResult == null ? original.cropNRotate : null;
    }

    private Uri getBackgroundUri() {
        if (originalResult != null) {
            return originalResult.resultUri;
        }
        if (croppedOriginal != null) {
            return croppedOriginal.resultUri;
        }
        Uri cache = original.uriPair.cache;
        return UtilsCommon.isEmptyUri(cache) ? original.uriPair.source.getUri() : cache;
    }

    private Uri getStyledUri() {
        return resultPostprocessing != null ? resultPostprocessing.resultUri : mainResultEvent.resultUri;
    }

    /**
     * Shows the layout in the collage. A draggable layout shows the original part with the styled
     * part on top, clipped by the layout mask and slid only as far as the free limit (scale of
     * its range) allows, telling busyListener when the limit is hit; other layouts show the
     * finished picture alone.
     */
    public void fill(StickersImageView collageView, float scale, MutableClipImageStickerDrawable.LimitCallback busyListener) {
        collageView.clearStickers();
        if (!layout.isDraggable()) {
            collageView.setImageUri(layout.hasResultComboId() || !layout.hasOriginalComboId()
                    ? getStyledUri() : getBackgroundUri());
            collageView.invalidate();
            return;
        }
        collageView.setImageUri(getBackgroundUri());
        Uri overlay = TextUtils.isEmpty(layout.overlayUrl) ? Uri.EMPTY : Uri.parse(layout.overlayUrl);
        MutableClipImageStickerDrawable sticker = new MutableClipImageStickerDrawable(collageView.getContext(),
                getStyledUri(), overlay, layout.angle, layout.rangeFrom, layout.rangeTo,
                collageView.getImageLoader());
        sticker.setClip(new PathClip(layout.mask, null));
        sticker.setRect(0f, 0f, 1f, 1f);
        sticker.setLimits(scale, busyListener);
        collageView.addSticker(sticker, false);
        collageView.setFocusedSticker(sticker, false);
        collageView.invalidate();
    }
}
