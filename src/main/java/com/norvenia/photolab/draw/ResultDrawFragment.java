/*
 * Hosts a drawing editor over a processed result image: the user paints or erases strokes held by
 * a ClipPainter, which a CollageView renders over the original image that Glide loads through a
 * matrix transformation. The single painter instance is shared state. It is read and written by
 * the painter callbacks, the tap handler, the radius seek bar, the tutorial code and the
 * PlaybackController that replays strokes by elapsed time. Any change to the drawing or crop mode
 * clears the saved photo, video and download URIs, so a later save produces fresh output.
 * Finishing goes through a format dialog, and openShareScreen then starts the share screen, whose
 * result updates the watermark and download state.
 */
package com.norvenia.photolab.draw;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.evernote.android.state.State;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.OriginalToResultMatrix;
import com.norvenia.photolab.models.ResultDraw;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ResultImageLoader;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.glide.MatrixTransformation;
import com.norvenia.stickers.controls.ClipPainter;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickersPainter;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.CustomBounceInterpolator;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.util.ArrayList;
import java.util.UUID;

import unnamed.ResultDrawRunnable;
import unnamed.ResultLongClickListener;

public class ResultDrawFragment extends ToolbarFragment implements View.OnClickListener {

    public static final String logTag = UtilsCommon.getTag("ResultDrawFragment");

    /**
     * Built in onCreateView from the result's matrix and size, and handed to every original-image
     * request.
     */
    public MatrixTransformation matrixTransformation;
    /**
     * The live Glide target for the original image; it is cleared before each new load and in
     * onDestroyView so a stale request cannot deliver a bitmap.
     */
    public CustomTarget<Bitmap> paintTarget;

    public CollageView collageView;
    public View lockFrame;
    public ImageView saveButton;
    public ImageView helpButton;
    public ImageView undoButton;
    public ImageView redoButton;
    public ImageView playButton;
    public CheckableImageView brushButton;
    public CheckableImageView eraserButton;
    public CheckableImageView cropButton;
    public SeekBar radiusSeekBar;
    public TextView seekValueText;
    public ImageView radiusPreview;
    public View handOverlay;
    /**
     * Non-null while a playback tick or a tutorial replay is pending; the play button and
     * stopPlayback use it as the running flag.
     */
    public Runnable playbackRunnable;

    /**
     * Created only on first creation; after recreation the saved copy with its strokes and undo
     * history is reused.
     */
    @State
    protected ClipPainter mCurrentPainter;
    @State
    protected boolean mInEraseMode;
    /**
     * Unscaled radius in pixels, kept separately for brush and eraser. The seek bar maps progress
     * p to (p + 8) × density, so progress 55 reproduces this 63 dp default.
     */
    @State
    protected float mBrushRadius = UtilsCommon.dpToPx(63);
    @State
    protected float mEraseRadius = UtilsCommon.dpToPx(63);
    /**
     * Taken from the fragment arguments under ResultDraw.EXTRA; if it is missing, onCreateView
     * finishes the activity.
     */
    @State
    protected ResultDraw mResultDraw;
    /**
     * Set to null whenever strokes, undo/redo or crop mode change; openShareScreen parses the one
     * for the chosen format.
     */
    @State
    protected String mSavedPhotoUriString;
    @State
    protected String mSavedVideoUriString;
    /**
     * Filled from the share screen's result in onActivityResult and passed back into the next
     * share intent.
     */
    @State
    protected Uri mDownloadedUri;
    @State
    protected boolean mWatermarkRemoved;

    /**
     * Per-instance flag, so the video hint toast appears at most once for each fragment.
     */
    public boolean videoToastShown;

    /**
     * The result crop from the matrix; when it is null, the crop button is hidden and the crop
     * demo is never chosen.
     */
    public RectF cropRect;

    /**
     * Kept across onDestroyView so that onCreateView can hand back the same view tree instead of
     * inflating a new one.
     */
    public View rootView;
    /**
     * Static, so it is shared by all instances in the process; after the first crop demo, later
     * demos run only when forced.
     */
    public static boolean demoShown = false;
    public DrawSaveTask saveTask;

    /**
     * Preview circles smaller than this radius are drawn partly transparent; see
     * updateRadiusPreview.
     */
    public final int alphaFullRadius = UtilsCommon.dpToPx(24);
    /**
     * Posted 300 ms after a tool tap and removed whenever the preview is shown again, so a new
     * show cancels a pending hide.
     */
    public final ResultDrawRunnable hideRadiusPreviewTask = new ResultDrawRunnable(this, 0);

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // On view recreation the cached tree is reused. Only the original image is reloaded,
        // because onDestroyView cleared the previous Glide target.
        if (rootView != null && mResultDraw != null) {
            loadOriginalImage();
            return rootView;
        }

        View root = layoutInflater.inflate(R.layout.fragment_result_draw, container, false);
        this.lockFrame = root.findViewById(R.id.lockFrame);
        this.collageView = root.findViewById(R.id.collageView);

        final ResultDrawActivity activity = (ResultDrawActivity) requireActivity();
        final Resources resources = getResources();

        // Only a fresh start reads the arguments. With saved state the code dereferences
        // mResultDraw and mCurrentPainter, relying on them having been restored.
        if (savedInstanceState == null) {
            final Bundle arguments = getArguments();
            if (arguments == null || (mResultDraw = arguments.getParcelable(ResultDraw.EXTRA)) == null) {
                Log.e(logTag, "No extras");
                Utils.showToastText(activity, "No extras", ToastType.MESSAGE);
                activity.finish();
                // An empty Space gives the fragment a valid view while the activity finishes.
                return new Space(activity);
            }
            mCurrentPainter = new ClipPainter();
        }

        OriginalToResultMatrix matrix = OriginalToResultMatrix.getFrom(mResultDraw.result.getExtras());
        Size size = mResultDraw.result.getSize();
        // Both the matrix and the size are required for MatrixTransformation; a missing value ends
        // the screen the same way as missing extras.
        if (matrix == null || size == null) {
            Log.e(logTag, "No Matrix");
            Utils.showToastText(activity, "No Matrix", ToastType.MESSAGE);
            activity.finish();
            return new Space(activity);
        }

        cropRect = matrix.getResultCrop();
        mCurrentPainter.cropRect = cropRect;
        // The initial mode is logged only on first creation and only when cropping is possible;
        // passing true makes the "before" value null.
        if (savedInstanceState == null && cropRect != null) {
            logModeSwitch(true);
        }
        matrixTransformation = new MatrixTransformation(matrix, size);

        // The stroke width must come from the restored mode and radius before the view enters
        // paint mode.
        mCurrentPainter.strokeWidth = getScaledRadius();
        //noinspection ConstantConditions
        mCurrentPainter.isEraser = mInEraseMode;
        collageView.setIsPaintMode(true, mCurrentPainter);

        // Start shows the play button if strokes exist. Stop means the drawing changed, so saved
        // outputs are dropped and play is offered. Update ends any running tutorial and hides play
        // while the user draws.
        final StickersPainter.Callback painterCb = new StickersPainter.Callback() {
            @Override
            public void onPainterStart() {
                if (UtilsCommon.isDead(ResultDrawFragment.this)) return;
                setPlayButtonVisible(mCurrentPainter.hasActions());
            }

            @Override
            public void onPainterStop() {
                if (UtilsCommon.isDead(ResultDrawFragment.this)) return;
                mSavedPhotoUriString = null;
                mSavedVideoUriString = null;
                mDownloadedUri = null;
                updateToolbarState();
                setPlayButtonVisible(true);
            }

            @Override
            public void onPainterUpdate() {
                if (UtilsCommon.isDead(ResultDrawFragment.this)) return;
                skipTutorial(true);
                setPlayButtonVisible(false);
            }
        };

        // A null visibleLimit draws every stroke, and showDefault false means the tutorial is not
        // running; playback and the tutorial change both later.
        mCurrentPainter.visibleLimit = null;
        mCurrentPainter.showDefault = false;
        mCurrentPainter.lockDrawable = resources.getDrawable(R.drawable.ic_hand, activity.getTheme());
        mCurrentPainter.callback = painterCb;

        final DisplayMetrics metrics = resources.getDisplayMetrics();
        this.collageView.setActiveCornerEnable(false);
        this.collageView.setFocusableStickers(false);
        this.collageView.setStickersInteractive(true);
        this.collageView.setSupportZoom(true);
        this.collageView.setAnimateImageChanging(false);
        this.collageView.setClipImageBounds(true);
        // Example: with displaySize 1080 and density 3, the limit is 4 × 1080 / 321 ≈ 13.46.
        this.collageView.setMaxScale(4F * DisplayDimension.displaySize / (metrics.density * 107F));

        this.collageView.setImageLoader(new ResultImageLoader(this, collageView, mResultDraw.result.sourceInfo));
        this.collageView.setOnImagePaddingChangeListener(new FragmentCallbackAdapter(this));

        // The image URI is set only on first creation; a restored view does not set it again here.
        if (savedInstanceState == null) {
            collageView.setImageUri(mResultDraw.result.uri);
        }

        this.radiusSeekBar = root.findViewById(R.id.seekBarRadius);
        this.seekValueText = root.findViewById(R.id.seekValueText);
        this.radiusPreview = root.findViewById(R.id.radiusPreview);

        // This runs before the listener is attached, so the initial setProgress does not pass
        // through onProgressChanged and rewrite a radius.
        syncSeekBar();

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            private int startProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (UtilsCommon.isDead(ResultDrawFragment.this)) return;
                // The label shows progress + 1, and the radius starts at 8 dp, so progress 0 gives
                // label 1 and an 8 dp radius. Only the radius of the active mode changes.
                seekValueText.setText(Integer.toString(progress + 1));
                final int MIN_RADIUS = 8;//dp
                float newRadius = (progress + MIN_RADIUS) * metrics.density;
                if (mInEraseMode) {
                    mEraseRadius = newRadius;
                } else {
                    mBrushRadius = newRadius;
                }

                final float scaledRadius = getScaledRadius();
                mCurrentPainter.strokeWidth = scaledRadius;

                updateRadiusPreview(scaledRadius);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startProgress = seekBar.getProgress();
                setRadiusPreviewVisible(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setRadiusPreviewVisible(false);

                int finishProgress = seekBar.getProgress();
                // Logs once per drag, only when the value changed, and uses the 1-based label
                // values.
                if (finishProgress != startProgress) {
                    Context context = ResultDrawFragment.this.requireContext();
                    long contentId = mResultDraw.templateModel.id;
                    int startWidth = startProgress + 1;
                    int finishWidth = finishProgress + 1;
                    VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
                    EventParams.Builder builder = EventParams.builder();
                    builder.putLong(contentId, "composition_id");
                    builder.putInt(startWidth, "size_before_change");
                    builder.putInt(finishWidth, "size_after_change");
                    manager.logEvent("postprocessing_draw_change_width", builder.build(), false);
                }
            }
        };
        this.radiusSeekBar.setOnSeekBarChangeListener(seekBarListener);

        this.collageView.setOnZoomChangeListener(new FragmentCallbackAdapter(this));

        // The save, undo, redo and help buttons live in the activity's toolbar panel, not in this
        // fragment's layout.
        View toolbarPanel = activity.maskEditorToolbarPanel;
        this.saveButton = toolbarPanel.findViewById(R.id.save);
        this.undoButton = toolbarPanel.findViewById(R.id.undo);
        this.redoButton = toolbarPanel.findViewById(R.id.redo);
        this.helpButton = toolbarPanel.findViewById(R.id.help);
        this.helpButton.setVisibility(View.VISIBLE);

        CompatibilityHelper.setSurfaceBackground(activity, root.findViewById(R.id.editor));
        this.brushButton = root.findViewById(R.id.ic_brush);
        this.eraserButton = root.findViewById(R.id.ic_eraser);
        this.cropButton = root.findViewById(R.id.ic_crop);
        this.cropButton.setVisibility(cropRect != null ? View.VISIBLE : View.GONE);
        this.playButton = root.findViewById(R.id.play);
        // Play is offered only when there are strokes to replay.
        this.playButton.setVisibility(mCurrentPainter.hasActions() ? View.VISIBLE : View.GONE);
        this.playButton.setOnLongClickListener(new ResultLongClickListener(this));
        this.handOverlay = root.findViewById(R.id.handOverlay);

        final int tintColor = activity.getTintColor();
        CompatibilityHelper.tintImageView(this.undoButton, tintColor);
        CompatibilityHelper.tintImageView(this.redoButton, tintColor);
        CompatibilityHelper.tintImageView(this.saveButton, tintColor);
        CompatibilityHelper.tintImageView(this.helpButton, tintColor);
        CompatibilityHelper.tintImageView(this.cropButton, tintColor);
        TooltipCompat.setTooltipText(saveButton, resources.getString(R.string.done));
        TooltipCompat.setTooltipText(undoButton, resources.getString(R.string.mask_undo));
        TooltipCompat.setTooltipText(redoButton, resources.getString(R.string.mask_redo));
        TooltipCompat.setTooltipText(brushButton, resources.getString(R.string.mask_brush));
        TooltipCompat.setTooltipText(cropButton, resources.getString(R.string.result_draw_crop_tutorial));
        TooltipCompat.setTooltipText(eraserButton, resources.getString(R.string.mask_eraser));

        this.saveButton.setOnClickListener(this);
        this.undoButton.setOnClickListener(this);
        this.redoButton.setOnClickListener(this);
        this.brushButton.setOnClickListener(this);
        this.eraserButton.setOnClickListener(this);
        this.cropButton.setOnClickListener(this);
        this.playButton.setOnClickListener(this);
        this.helpButton.setOnClickListener(this);

        // The toolbar is updated before the load; loadOriginalImage then shows the lock frame,
        // which disables the tools again until the bitmap arrives.
        updateToolbarState();
        loadOriginalImage();

        rootView = root;
        return rootView;
    }

    /**
     * On failure it records the error, shows a toast and finishes the activity. Both methods
     * return false, so Glide still delivers the result or failure to the target.
     */
    public final RequestListener<Bitmap> loadListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            if (UtilsCommon.isDead(ResultDrawFragment.this)) return false;
            if (e != null) {
                e.printStackTrace();
            }
            Context context = ResultDrawFragment.this.requireContext();
            AnalyticsUtils.recordCrash(context, null, e);

            Utils.showToast(context, R.string.error_could_not_load_photo, ToastType.ERROR);

            Activity activity = ResultDrawFragment.this.requireActivity();
            activity.finish();
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * Any previous request is cleared first so only one target feeds the painter.
     */
    public void loadOriginalImage() {
        if (paintTarget != null) {
            Glide.with(this).clear(paintTarget);
        }

        // Fades the lock frame in from 0 to full alpha over 500 ms; its VISIBLE state disables the
        // tools through updateToolbarState.
        setLockFrameVisible(1f, true);

        // The painter is captured when the request starts, and the loaded bitmap is assigned to
        // that instance.
        final ClipPainter painter = mCurrentPainter;
        paintTarget = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                applyBitmap(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                // A cleared load removes the bitmap from the painter; the null branch below leaves
                // the lock frame as it is.
                applyBitmap(null);
            }

            private void applyBitmap(@Nullable Bitmap bitmap) {
                if (UtilsCommon.isDead(ResultDrawFragment.this)) {
                    return;
                }
                painter.bitmap = bitmap;
                collageView.invalidate();

                if (bitmap != null) {
                    setLockFrameVisible(1f, false);

                    // Only an untouched drawing with no tutorial running schedules
                    // ResultDrawRunnable kind 3, 500 ms after the bitmap arrives.
                    if (!mCurrentPainter.hasActions() && !mCurrentPainter.showDefault) {
                        collageView.postDelayed(new ResultDrawRunnable(ResultDrawFragment.this, 3), 500);
                    }
                }
            }
        };

        mResultDraw.getOriginalRequestBuilder(requireContext(), matrixTransformation)
                .addListener(loadListener)
                .into(paintTarget);
    }

    /**
     * Divides the active mode's radius by the view zoom. Example: a 189 px radius at zoom 3 gives
     * a stroke width of 63.
     */
    public float getScaledRadius() {
        return (mInEraseMode ? mEraseRadius : mBrushRadius) / collageView.getZoomScale();
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isDead(this)) return;

        // A tap first ends a running tutorial or playback. If either was running, the tap is
        // consumed, except the crop tap, which still toggles. skipTutorial itself calls
        // stopPlayback, so the || only adds a plain stop when no tutorial was running.
        if (skipTutorial(false) || stopPlayback()) {
            //consume event
            if (view.getId() != R.id.ic_crop) {
                return;
            }
        }

        // Negative and positive buttons both go to SaveDialogClickListener, as static image and
        // video; neutral just closes.
        if (view.getId() == R.id.save) {
            skipTutorial(true);
            DialogInterface.OnClickListener listener = new SaveDialogClickListener(this);
            AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                    .setTitle(R.string.result_draw_preview_format)
                    .setMessage(R.string.result_draw_done_dialog_text)
                    .setNegativeButton(R.string.result_draw_done_dialog_static, listener)
                    .setPositiveButton(R.string.result_draw_done_dialog_video, listener)
                    .setNeutralButton(R.string.cancel, null)
                    .create();

            dialog.show();
        } else if (view.getId() == R.id.play) {
            // The same button starts or stops playback, depending on whether a runnable is
            // pending.
            if (playbackRunnable != null) {
                stopPlayback();
            } else {
                Context context = this.requireContext();
                long contentId = mResultDraw.templateModel.id;
                VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
                EventParams.Builder builder = EventParams.builder();
                builder.putLong(contentId, "composition_id");
                manager.logEvent("postprocessing_draw_play", builder.build(), false);
                startPlayback();
            }
        } else if (view.getId() == R.id.help) {
            Context context = this.requireContext();
            long contentId = mResultDraw.templateModel.id;
            String screenName = AnalyticsUtils.getActivityScreenName(requireActivity());
            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.builder();
            builder.putLong(contentId, "composition_id");
            builder.putString("screen_name", screenName);
            manager.logEvent("tutorial_button_tapped", builder.build(), false);
            setPlayButtonVisible(false);
            // Forcing the demo allows the crop variant again even after demoShown was set.
            showDemo(true);
        } else if (view.getId() == R.id.undo) {
            Context context = this.requireContext();
            long contentId = mResultDraw.templateModel.id;
            String screenName = AnalyticsUtils.getActivityScreenName(requireActivity());
            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.builder();
            builder.putLong(contentId, "composition_id");
            builder.putString("screen_name", screenName);
            manager.logEvent("cancel_last_action", builder.build(), false);

            // Saved outputs are dropped only when undo actually removed something.
            if (mCurrentPainter.undo()) {
                mSavedPhotoUriString = null;
                mSavedVideoUriString = null;
                mDownloadedUri = null;
                collageView.invalidate();
            }
        } else if (view.getId() == R.id.redo) {
            Context context = this.requireContext();
            long contentId = mResultDraw.templateModel.id;
            String screenName = AnalyticsUtils.getActivityScreenName(requireActivity());
            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.builder();
            builder.putLong(contentId, "composition_id");
            builder.putString("screen_name", screenName);
            manager.logEvent("return_last_action", builder.build(), false);

            if (mCurrentPainter.redo()) {
                mSavedPhotoUriString = null;
                mSavedVideoUriString = null;
                mDownloadedUri = null;
                collageView.invalidate();
                setPlayButtonVisible(true);
            }
        } else if (view.getId() == R.id.ic_eraser
                || view.getId() == R.id.ic_brush) {
            // The preview flashes for 300 ms even when the tool is already active. The early
            // return then skips analytics and updateToolbarState.
            skipTutorial(true);

            boolean erase = view.getId() == R.id.ic_eraser;
            setRadiusPreviewVisible(true);
            collageView.postDelayed(hideRadiusPreviewTask, 300L);
            if (mInEraseMode == erase) return;

            Context context = this.requireContext();
            long contentId = mResultDraw.templateModel.id;
            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            String eventName = erase ? "postprocessing_draw_eraser_tapped" : "postprocessing_draw_brush_tapped";
            EventParams.Builder builder = EventParams.builder();
            builder.putLong(contentId, "composition_id");
            manager.logEvent(eventName, builder.build(), false);

            mInEraseMode = erase;
            mCurrentPainter.isEraser = erase;
            // The width switches to the other mode's radius. If the progress value changes, the
            // listener rewrites that radius as (progress + 8) × density, which truncates it to
            // whole dp.
            mCurrentPainter.strokeWidth = getScaledRadius();
            syncSeekBar();
        } else if (view.getId() == R.id.ic_crop) {
            // Toggling crop changes the output, so earlier saves are invalidated.
            mSavedPhotoUriString = null;
            mSavedVideoUriString = null;
            mDownloadedUri = null;

            toggleCropMode();

            // Called after the toggle, so logModeSwitch derives "before" as the opposite of the
            // new state.
            logModeSwitch(false);

        }

        updateToolbarState();
    }

    /**
     * The crop rectangle follows the current matrix mode. showDefault true makes
     * PlaybackController replay in a loop instead of stopping. The toast is shown only when
     * tutHelp is set.
     */
    public void showTutorial(boolean tutHelp) {
        collageView.setCropRectF(mCurrentPainter.useAltMatrix ? cropRect : null);
        helpButton.setVisibility(View.GONE);
        mCurrentPainter.showDefault = true;
        this.startPlayback();
        if(tutHelp) Utils.showToast(requireContext(), R.string.result_draw_description, ToastType.TIP);
    }

    /**
     * Only showing is animated, from 0 to targetAlpha over 500 ms; hiding takes effect at once. A
     * target of 0 leaves the frame invisible but VISIBLE, so the tools stay disabled.
     */
    public void setLockFrameVisible(float targetAlpha, boolean visible) {
        if (visible) {
            lockFrame.setAlpha(0f);
            lockFrame.animate().alpha(targetAlpha).setDuration(500).start();
        }

        lockFrame.setVisibility(visible ? View.VISIBLE : View.GONE);

        updateToolbarState();
    }

    public void setRadiusPreviewVisible(boolean visible) {
        if (UtilsCommon.isDead(this)) return;
        if (visible) {
            // Showing cancels any pending delayed hide and resizes the preview to the current
            // radius and zoom.
            collageView.removeCallbacks(hideRadiusPreviewTask);
            updateRadiusPreview(getScaledRadius());
        }

        // Skips the animation when the alpha is already at the target; mid-fade values differ, so
        // a fade can be reversed.
        if (this.radiusPreview.getAlpha() == (visible ? 1f : 0f)) return;

        this.radiusPreview.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(visible ? 0L : 700L)
                .setInterpolator(new DecelerateInterpolator(4))
                .start();
    }

    /**
     * Does nothing and returns false unless the tutorial is running. Otherwise it ends the
     * tutorial, restores the help button and returns stopPlayback's result. That result is true
     * when a replay was pending, which lets onClick consume the tap.
     */
    public boolean skipTutorial(boolean withHand) {
        if (mCurrentPainter.showDefault) {
            Context context = this.requireContext();
            long contentId = mResultDraw.templateModel.id;
            String screenName = AnalyticsUtils.getActivityScreenName(requireActivity());
            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.builder();
            builder.putLong(contentId, "composition_id");
            builder.putString("screen_name", screenName);
            manager.logEvent("tutorial_skip", builder.build(), false);

            mCurrentPainter.showDefault = false;
            helpButton.clearAnimation();
            helpButton.setTranslationY(0);
            helpButton.setVisibility(View.VISIBLE);

            final Drawable lockDrawable = mCurrentPainter.lockDrawable;
            final Rect bounds = lockDrawable != null ? lockDrawable.getBounds() : null;
            if (!withHand || bounds == null) {
                return stopPlayback();
            }

            // The hand starts at the lock drawable's top and 50 dp past its right edge, measured
            // from the view's right side. It slides to its rest position while fading out over 500
            // ms.
            handOverlay.setTranslationY(bounds.top);
            handOverlay.setTranslationX(bounds.right + UtilsCommon.dpToPx(50) - collageView.getWidth());
            handOverlay.setAlpha(1f);
            handOverlay.setVisibility(View.VISIBLE);
            handOverlay.animate()
                    .translationX(0F)
                    .translationY(0F)
                    .alpha(0F)
                    .setDuration(500)
                    .start();

            // The help button bounces down 16 dp once the hand animation has finished.
            helpButton.animate()
                    .translationY(UtilsCommon.dpToPx(16))
                    .setDuration(700)
                    .setStartDelay(500)
                    .setInterpolator(new CustomBounceInterpolator())
                    .start();
            return stopPlayback();
        }

        return false;
    }

    public void toggleCropMode() {
        // In alternate-matrix mode the crop rectangle is drawn; otherwise no crop is shown.
        mCurrentPainter.useAltMatrix = !mCurrentPainter.useAltMatrix;
        collageView.setCropRectF(mCurrentPainter.useAltMatrix ? cropRect : null);
        collageView.invalidate();
    }

    public void logModeSwitch(boolean fromInitialState) {
        Context context = this.requireContext();
        long contentId = mResultDraw.templateModel.id;
        boolean altMatrix = mCurrentPainter.useAltMatrix;
        // Example: after switching into alt mode, before is "blur" and after is "crop"; the
        // initial log sends a null before.
        String before = fromInitialState ? null : (altMatrix ? "blur" : "crop");
        String after = altMatrix ? "crop" : "blur";
        VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putLong(contentId, "composition_id");
        builder.putString("brfore", before);
        builder.putString("after", after);
        manager.logEvent("postprocessing_draw_switch_mode", builder.build(), false);
    }

    public void updateToolbarState() {
        // tools stay disabled while the lock frame is shown
        final boolean enabled = lockFrame.getVisibility() != View.VISIBLE;
        brushButton.setChecked(!mInEraseMode);
        eraserButton.setChecked(mInEraseMode);
        cropButton.setChecked(mCurrentPainter.useAltMatrix);

        // Play can only be hidden here, never shown; setPlayButtonVisible shows it.
        if (!mCurrentPainter.hasActions()) {
            playButton.setVisibility(View.GONE);
        }
        // Save needs strokes, and undo and redo need their own history lists non-empty; disabled
        // buttons are drawn at half alpha.
        saveButton.setEnabled(enabled && mCurrentPainter.hasActions());
        undoButton.setEnabled(enabled && !UtilsCommon.isEmpty(mCurrentPainter.actions));
        redoButton.setEnabled(enabled && !UtilsCommon.isEmpty(mCurrentPainter.redoActions));
        saveButton.setAlpha(saveButton.isEnabled() ? 1F : 0.5F);
        undoButton.setAlpha(undoButton.isEnabled() ? 1F : 0.5F);
        redoButton.setAlpha(redoButton.isEnabled() ? 1F : 0.5F);
        radiusPreview.setImageResource(mInEraseMode ? R.drawable.ic_mask_eraser : R.drawable.ic_mask_brush);
    }

    public void setPlayButtonVisible(boolean visible) {
        // Showing resets the button to transparent and 30% scale around a 20 dp pivot, then grows
        // it to full size over 500 ms. Hiding animates back but leaves it VISIBLE.
        if (visible) {
            playButton.setAlpha(0f);
            playButton.setPivotX(UtilsCommon.dpToPx(20));
            playButton.setPivotY(UtilsCommon.dpToPx(20));
            playButton.setScaleX(0.3f);
            playButton.setScaleY(0.3f);
            playButton.setVisibility(View.VISIBLE);
            playButton.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(500).start();

            if (!videoToastShown) {
                showVideoPreviewToast();
                videoToastShown = true;
            }
        } else {
            playButton.animate().alpha(0f).scaleX(0.3f).scaleY(0.3f).setDuration(500).start();
        }
    }

    public void updateRadiusPreview(float scaledRadius) {
        final ViewGroup.LayoutParams layoutParams = this.radiusPreview.getLayoutParams();
        // The on-screen radius is the painter's scale for the current display matrix times the
        // scaled stroke radius.
        final float scale = mCurrentPainter.getScale(collageView.getDisplayMatrix(false));
        final float newRadius = scale * scaledRadius;
        int size = (int) (newRadius / 2F);
        // The side is twice the truncated half-radius and at least 1. Example: a radius of 45.7
        // gives half 22, so 44 px.
        layoutParams.width = layoutParams.height = Math.max(1, size * 2);
        // Below alphaFullRadius the alpha grows with the square of the ratio. Example: half the
        // threshold gives 0.5 × 127.5 = 63.75, so 63.
        this.radiusPreview.setImageAlpha(newRadius >= alphaFullRadius ? 0xFF : Math.max(0, (int) ((newRadius / (float) alphaFullRadius) * (255f * (newRadius / (float) alphaFullRadius)))));
        this.radiusPreview.setLayoutParams(layoutParams);
    }

    public void syncSeekBar() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float radius = mInEraseMode ? mEraseRadius : mBrushRadius;
        // The inverse of the listener's (progress + 8) × density mapping, truncated; for example,
        // 63.9 dp gives progress 55.
        int radiusProgress = (int) (radius / metrics.density - 8F);
        // A radius below 8 dp or at 108 dp and above falls back to progress 20, that is 28 dp once
        // the listener applies it.
        if (radiusProgress < 0 || radiusProgress >= 100) {
            radiusProgress = 20;
        }
        radiusSeekBar.setProgress(radiusProgress);
        seekValueText.setText(Integer.toString(radiusProgress + 1));
    }

    public void showVideoPreviewToast() {
        Context context = (ToolbarActivity) requireActivity();
        final ToastType type = ToastType.TIP;
        ToastCompat toast = ToastUtils.makeToast(context, context.getString(R.string.result_draw_video_preview), type);
        // Anchored to the bottom-left, 72 dp in and 116 dp up.
        toast.setGravity(Gravity.BOTTOM | Gravity.LEFT,
                UtilsCommon.dpToPx(72), UtilsCommon.dpToPx(116));
        toast.show();
    }

    public void showDemo(boolean force) {
        // The crop variant runs only when a crop exists and either it is forced or no crop demo
        // has run in this process.
        boolean crop = cropRect != null && (force || !demoShown);
        AnalyticsEvent.logTutorialShown(requireActivity(), crop ? "demo_draw_crop" : "demo_draw", Long.toString(mResultDraw.templateModel.id));
        // The crop variant skips the description toast, hides the toolbar's tools behind an
        // invisible lock frame, and posts ResultDrawRunnable kind 1 after 1500 ms.
        showTutorial(!crop);
        if(crop) {
            demoShown = true;
            setLockFrameVisible(0f, true);
            collageView.postDelayed(new ResultDrawRunnable(this, 1), 1500L);
        }
    }

    public void startPlayback() {
        if (UtilsCommon.isDead(this)) return;

        // Outside the tutorial, a second start while playing acts as a stop.
        if (playbackRunnable != null && !mCurrentPainter.showDefault) {
            stopPlayback();
            return;
        }
        playButton.setImageResource(R.drawable.ic_stop);
        final long startTime = SystemClock.uptimeMillis();
        final int duration = mCurrentPainter.getTotalDuration();
        // A visible limit of 0 hides every stroke; the controller then raises it with elapsed
        // time.
        mCurrentPainter.visibleLimit = 0;
        collageView.invalidate();

        Runnable controller = new PlaybackController(this, startTime, duration);

        playbackRunnable = controller;
        // The first tick waits the painter's overflow, but never less than 16 ms.
        collageView.postDelayed(controller, Math.max(16, mCurrentPainter.getOverflow()));
    }

    /**
     * Returns true only when something was pending, and then restores the full drawing and the
     * play icon.
     */
    public boolean stopPlayback() {
        if (playbackRunnable == null) {
            return false;
        }
        collageView.removeCallbacks(playbackRunnable);
        playbackRunnable = null;

        mCurrentPainter.visibleLimit = null;

        collageView.invalidate();

        playButton.setImageResource(R.drawable.ic_play);
        return true;
    }

    public void openShareScreen(boolean video) {
        final ResultDrawActivity activity = (ResultDrawActivity) requireActivity();
        // Marks the activity as applied before the share screen opens.
        activity.mApplyed = true;

        final Uri uri = Uri.parse(video ? mSavedVideoUriString : mSavedPhotoUriString);
        final ProcessingResultEvent resultEvent = new ProcessingResultEvent(
                BaseEvent.nextRandom(), video ? ProcessingResultEvent.Kind.VIDEO : ProcessingResultEvent.Kind.IMAGE,
                uri, null, UUID.randomUUID().toString(),
                new ArrayList<>(0), 0);

        Bundle collageBundle = null;
        if (mResultDraw.collageBundle != null) {
            // The original bundle is copied so that the image_uri replacement does not alter
            // mResultDraw's copy.
            collageBundle = new Bundle(mResultDraw.collageBundle);
            collageBundle.putParcelable("image_uri", uri);
        }

        Intent intent = ShareActivity.createIntent(activity, BaseEvent.nextRandom(),
                activity.mTemplateModel, resultEvent, collageBundle,
                null, null, mWatermarkRemoved, mDownloadedUri, "result_draw", null, null, null);

        Context context = this.requireContext();
        long contentId = mResultDraw.templateModel.id;
        VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putLong(contentId, "composition_id");
        builder.putString("format", video ? "mp4" : "jpg");
        manager.logEvent("postprocessing_draw_done", builder.build(), false);

        withExtraTheme(intent);

        // Request code 7867 is matched in onActivityResult. The shared-element transition is used
        // only for the photo.
        startActivityForResult(intent, 7867,
                !video ? Utils.makeSingleTransitionOptions(collageView, activity) : null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7867) {
            // Any result for this request, including one with no data, resets the watermark flag
            // to false and the download URI to null.
            mWatermarkRemoved = data != null && data.getBooleanExtra("wm_removed", false);
            mDownloadedUri = data != null ? data.getParcelableExtra("downloaded_uri") : null;
        }
    }

    @Override
    public void onDestroyView() {
        // The save task is cancelled and the Glide target cleared. rootView is kept for reuse by
        // the next onCreateView.
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel(true);
        }

        if (paintTarget != null) {
            Glide.with(this).clear(paintTarget);
        }

        super.onDestroyView();
    }

    /**
     * The playback controller started by ResultDrawFragment.startPlayback: reveals the strokes by the
     * milliseconds elapsed since startTime, ticking no more often than every 16 ms. When the whole
     * drawing is shown it either replays after a pause (the tutorial, through RedrawRunnable kind 0)
     * or ends with the play icon restored.
     */
    static final class PlaybackController implements Runnable {

        /**
         * Fields are fixed at start; each restart creates a new controller with a fresh startTime.
         */
        public final ResultDrawFragment fragment;
        private final long startTime;
        private final int duration;

        PlaybackController(ResultDrawFragment fragment, long startTime, int duration) {
            this.fragment = fragment;
            this.startTime = startTime;
            this.duration = duration;
        }

        @Override
        public void run() {
            // A dead fragment ends the loop without resetting visibleLimit or playbackRunnable.
            if (UtilsCommon.isDead(fragment)) {
                return;
            }

            long uptimeMillis = SystemClock.uptimeMillis();
            long elapsedTime = uptimeMillis - startTime;

            // Example: with a duration of 2000, a tick at 1990 ms shows strokes up to 1990 and
            // reposts; the next tick at or past 2000 takes an end branch.
            if (elapsedTime < duration) {
                fragment.mCurrentPainter.visibleLimit = (int) elapsedTime;
                int overflow = Math.max(16, fragment.mCurrentPainter.getOverflow());
                fragment.collageView.postDelayed(this, overflow);

            } else if (fragment.mCurrentPainter.showDefault) {
                // The replay runnable replaces playbackRunnable, so stopPlayback can still cancel
                // it during the pause.
                fragment.playbackRunnable = new RedrawRunnable(this, 0);
                fragment.collageView.postDelayed(fragment.playbackRunnable, 500/*A pause before replay*/);

            } else {
                // Normal end: the full drawing is restored and the button shows play again.
                fragment.mCurrentPainter.visibleLimit = null;
                fragment.playbackRunnable = null;
                fragment.playButton.setImageResource(R.drawable.ic_play);
            }

            // Every branch redraws so the new visible limit takes effect.
            fragment.collageView.invalidate();
        }
    }
}
