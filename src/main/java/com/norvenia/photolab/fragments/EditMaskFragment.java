/*
 * Lets the user paint over one or more masks of a photo with a brush or eraser, then renders and
 * uploads the changed masks and hands them to the hosting EditMaskActivity. Each EditableMask is
 * paired by index with a MaskPainter, and selectMask makes one pair active. onCreateView loads the
 * base photo into a CollageView and the active mask into its painter, and wires the buttons to
 * onClick. On save, SaveMaskTask uploads each changed mask on a serial executor, stores its URI in
 * mEditedMaskUrl, and then calls showNoMatchingImages. A stroke, undo or redo clears the current
 * mask's mEditedMaskUrl, which marks it for upload again.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.EditMaskActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.EditMaskVariantAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.Crop;
import com.norvenia.photolab.utils.glide.MaskPreviewTransformation;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.MaskPainter;
import com.norvenia.stickers.controls.StickersPainter;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class EditMaskFragment extends ToolbarFragment implements View.OnClickListener {
    public static final String TAG = UtilsCommon.getTag("EditMaskFragment");

    public CollageView collageView;
    public View lockFrame, savedView;
    public CheckableImageView brushButton, eraserButton, backgroundButton;
    public ImageView saveButton, undoButton, redoButton, radiusPreview;
    public SeekBar radiusSeekBar;
    public TextView seekValueText;
    public EditMaskVariantAdapter variantAdapter;

    /**
     * These two lists run in parallel: the painter at index i holds the strokes for the mask at
     * index i. They are sized together in onCreateView and indexed together in onClick and
     * SaveMaskTask.
     */
    @State
    protected ArrayList<EditableMask> mEditableMasks;
    @State
    protected ArrayList<MaskPainter> mMaskPainters;

    /**
     * Both point at the list entries at mActiveIndex, and in this class only selectMask assigns
     * them.
     */
    public EditableMask currentMask;
    public MaskPainter maskPainter;
    public SaveMaskTask saveTask;
    public CustomTarget<Bitmap> maskTarget;

    @State
    protected int mActiveIndex = 0;
    /**
     * Brush and eraser keep separate radii in pixels. The slider edits the one that mInEraseMode
     * selects, and getCurrentRadius divides it by the zoom before the painter gets it.
     */
    @State
    protected float mBrushRadius = UtilsCommon.dpToPx(50);
    @State
    protected float mEraseRadius = UtilsCommon.dpToPx(50);
    @State
    protected boolean mInEraseMode;
    @State
    protected boolean mInShowTile;
    /**
     * At or above this on-screen size the radius preview is fully opaque. Below it,
     * updatePreviewSize fades the preview quadratically.
     */
    public final int previewMaxRadius = UtilsCommon.dpToPx(24);

    /**
     * Posted 300 ms after a brush or eraser tap, and removed again whenever animatePreview shows
     * the preview.
     */
    public final DispatchingRunnable hideRunnable = new DispatchingRunnable(this, 2);

    /**
     * Attached to mask loads in loadMaskPreview. A failed load records the crash, shows an error
     * toast and closes the activity. Both callbacks return false, so Glide still passes the
     * outcome on to the target.
     */
    public final RequestListener<Bitmap> loadErrorListener = new RequestListener<Bitmap>() {

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean first) {
            if (UtilsCommon.isDead(EditMaskFragment.this)) return false;
            if (e != null) e.printStackTrace();
            Context context = requireContext();
            AnalyticsUtils.recordCrash(context, null, e);
            Utils.showToast(context, R.string.error_could_not_load_photo, ToastType.ERROR);
            requireActivity().finish();
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean first) {
            return false;
        }
    };

    public EditMaskFragment() {
    }

    /**
     * Copies only the orientation: flip and rotation carry over, but the crop rectangle becomes
     * the full unit rect from 0 to 1. Null input gives null, which SaveMaskTask treats like an
     * empty transform.
     */
    public static CropNRotateBase copyWithFullCrop(CropNRotateBase top) {
        if (top == null) return null;
        CropNRotateBase copy = new CropNRotateBase();
        copy.cropRect = new RectF(0f, 0f, 1f, 1f);
        copy.flip = top.flip;
        copy.rotateDegrees = top.rotateDegrees;
        return copy;
    }

    /**
     * Passes the masks, with any uploaded mEditedMaskUrl values, to the activity. An error toast
     * appears only when applyMasks returns false.
     */
    public final void showNoMatchingImages() {
        EditMaskActivity parentActivity = (EditMaskActivity) requireActivity();
        if (parentActivity.applyMasks(mEditableMasks)) return;
        Utils.showToastText(parentActivity, getString(R.string.error_unknown, "No matching images"), ToastType.ERROR);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onDestroyView() {
        cancelPendingLoads();
        super.onDestroyView();
    }

    /**
     * Does nothing when the task is already cancelled or no mask target exists.
     */
    public final void cancelPendingLoads() {
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel(true);
        }
        if (maskTarget != null) {
            Glide.with(this).clear(maskTarget);
        }
    }

    @NonNull
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A later onCreateView reuses the kept view tree instead of inflating again. Only the mask
        // preview is requested anew, because onDestroyView cleared it.
        if (savedView != null && mEditableMasks != null) {
            loadMaskPreview();
            return savedView;
        }

        View view = inflater.inflate(R.layout.fragment_edit_mask, container, false);

        lockFrame = view.findViewById(R.id.lockFrame);
        collageView = view.findViewById(R.id.collageView);

        EditMaskActivity parentActivity = (EditMaskActivity)requireActivity();
        Resources resources = getResources();

        // On a fresh start the masks come from the arguments and each gets a new painter. On
        // recreation both lists must already be filled, since selectMask and the painter loop
        // below read them.
        if (savedInstanceState == null) {
            mEditableMasks = requireArguments().getParcelableArrayList(EditableMask.EXTRA);

            // An empty list closes the activity and returns an empty Space, because this method is
            // declared @NonNull and may not return null.
            if (UtilsCommon.isEmpty(mEditableMasks)) {
                Log.e(TAG, "Empty masks");
                Utils.showToastText(parentActivity, "No masks", ToastType.MESSAGE);
                parentActivity.finish();
                return new Space(getContext());
            }
            mMaskPainters = new ArrayList<>(mEditableMasks.size());
            for (int i = 0; i < mEditableMasks.size(); i++)
                mMaskPainters.add(new MaskPainter());
        }
        // Must run before loadBaseImage and the painter setup below, because they read currentMask
        // and maskPainter.
        selectMask(mActiveIndex);
        // All painters share one callback. When a stroke ends it clears the current mask's
        // uploaded URL, so the next save renders and uploads that mask again, and it refreshes the
        // undo, redo and save buttons.
        StickersPainter.Callback maskCallback = new StickersPainter.Callback() {
            @Override
            public void onPainterUpdate() {
            }

            @Override
            public void onPainterStart() {
            }

            @Override
            public void onPainterStop() {
                if (UtilsCommon.isDead(EditMaskFragment.this))
                    return;

                currentMask.mEditedMaskUrl = null;
                updateToolbarState();
            }
        };
        for (MaskPainter painter : mMaskPainters)
            painter.callback = maskCallback;

        final DisplayMetrics metrics = resources.getDisplayMetrics();

        collageView.setActiveCornerEnable(false);
        collageView.setStickersInteractive(true);
        collageView.setSupportZoom(true);
        collageView.setAnimateImageChanging(false);
        collageView.setClipImageBounds(true);
        // Example: with screenSize 1080 and density 3 this gives 4320 / 321, about 13.5x.
        collageView.setMaxScale(DisplayDimension.screenSize * 4f / (metrics.density * 107f)); //107 dp for 4x screen density

        loadBaseImage();

        radiusSeekBar = view.findViewById(R.id.seekBarRadius);
        seekValueText = view.findViewById(R.id.seekValueText);
        radiusPreview = view.findViewById(R.id.radiusPreview);
        // Runs before the listener is attached below, so setting the restored progress does not
        // rewrite the radius or the stroke width.
        updateRadiusControls();

        SeekBar.OnSeekBarChangeListener radiusListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (UtilsCommon.isDead(EditMaskFragment.this)) return;

                seekValueText.setText(Integer.toString(progress + 1));

                // Progress p maps to (8 + p) dp in pixels, so the range starts at 8 dp. For
                // example, progress 42 at density 2 gives 100 px, and the label shows 43.
                float radius = metrics.density * (8 + progress);
                if (mInEraseMode) mEraseRadius = radius;
                else mBrushRadius = radius;

                // The painter gets the zoom-adjusted radius, while the stored radius stays in
                // screen pixels.
                float paintRadius = getCurrentRadius();
                maskPainter.strokeWidth = paintRadius;
                updatePreviewSize(paintRadius);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                animatePreview(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                animatePreview(false);
            }
        };
        radiusSeekBar.setOnSeekBarChangeListener(radiusListener);

        collageView.setOnZoomChangeListener(new FragmentListener(this, 8));

        // Save, undo and redo sit in the activity's toolbar panel, not in this fragment's layout.
        View toolbarView = parentActivity.toolbarPanel;

        saveButton = toolbarView.findViewById(R.id.save);
        undoButton = toolbarView.findViewById(R.id.undo);
        redoButton = toolbarView.findViewById(R.id.redo);

        CompatibilityHelper.setSurfaceBackground(parentActivity, view.findViewById(R.id.editor));

        brushButton = view.findViewById(R.id.ic_brush);
        eraserButton = view.findViewById(R.id.ic_eraser);
        backgroundButton = view.findViewById(R.id.ic_background);

        final int tintColor = parentActivity.getTintColor();
        CompatibilityHelper.tintImageView(undoButton, tintColor);
        CompatibilityHelper.tintImageView(redoButton, tintColor);
        CompatibilityHelper.tintImageView(saveButton, tintColor);

        TooltipCompat.setTooltipText(saveButton, resources.getString(R.string.editor_hint_apply));
        TooltipCompat.setTooltipText(undoButton, resources.getString(R.string.mask_undo));
        TooltipCompat.setTooltipText(redoButton, resources.getString(R.string.mask_redo));
        TooltipCompat.setTooltipText(brushButton, resources.getString(R.string.mask_brush));
        TooltipCompat.setTooltipText(eraserButton, resources.getString(R.string.mask_eraser));
        TooltipCompat.setTooltipText(backgroundButton, resources.getString(R.string.mask_transparent_background));

        saveButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        brushButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);

        updateToolbarState();
        loadMaskPreview();

        // The variant list appears only with two or more masks. Its adapter starts on
        // mActiveIndex, so a restored selection shows as selected.
        if (mEditableMasks.size() > 1) {
            final BaseActivity activity = (ToolbarActivity) requireActivity();
            requireContext();

            RecyclerView documentList = view.findViewById(R.id.variantsList);
            documentList.setRecycledViewPool(activity.getRecycledViewPool());
            documentList.setVisibility(View.VISIBLE);

            variantAdapter = new EditMaskVariantAdapter(this, mEditableMasks,
                    new CallbackDispatcher(0, this, documentList));
            variantAdapter.setSelectedPosition(mActiveIndex);

            documentList.setAdapter(new GroupRecyclerViewAdapter(TAG,
                    Collections.singletonList(variantAdapter)));
        }
        // Kept so that a later onCreateView can return the same tree, with its painters and
        // listeners still attached.
        savedView = view;
        return view;
    }

    @SuppressLint("CheckResult")
    public final void loadBaseImage() {
        CropNRotateModel editor = currentMask.mCropNRotateModel;
        CropNRotateBase base = copyWithFullCrop(editor.cropNRotate);
        ImageUriPair pair = editor.uriPair;

        Uri croppedUri = pair.cache;
        Uri rawUri = pair.source.getUri();

        boolean highEndDevice = Utils.isHighEndDevice(getContext());
        // baseWidth doubles on high-end devices.
        int factor = highEndDevice ? 2 : 1;
        int baseWidth = factor * SimpleAsyncImageLoader.getImageSize(requireContext());

        //keep full quality only for high end devices and for large photo
        boolean useRaw = highEndDevice && !UtilsCommon.isEmptyUri(croppedUri) && pair.source.getSize() != null
                && 1080 < Math.min(pair.source.getSize().getWidth(), pair.source.getSize().getHeight());

        // Example: on a high-end device with a cached crop and a 4000x3000 source, the shorter
        // side 3000 exceeds 1080, so the raw source loads with the cached crop as its thumbnail.
        // Otherwise the cached crop is used, or the raw source when no crop is cached.
        Uri baseUri = useRaw || UtilsCommon.isEmptyUri(croppedUri) ? rawUri : croppedUri;
        Uri previewUri = useRaw ? croppedUri : null;

        RequestBuilder<Bitmap> baseRequest = GlideUtils.createBitmapRequest(
                        Glide.with(this), baseUri)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transform(new Crop(base, true), new GlideUtils.FitCenterOnlyDownscale())
                .override(baseWidth);

        if (previewUri != null) {
            RequestBuilder<Bitmap> previewRequest = GlideUtils.createBitmapRequest(
                            Glide.with(this), previewUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new Crop(base, true), new GlideUtils.FitCenterOnlyDownscale());
            baseRequest.thumbnail(previewRequest).override(baseWidth);
        }
        // A failed load closes the activity, since there is no photo to edit. A cleared request
        // empties the view.
        baseRequest.into(new CustomViewTarget<View, Bitmap>(collageView) {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                collageView.setImageBitmap(bitmap);
            }

            @Override
            protected void onResourceCleared(Drawable placeholder) {
                collageView.setImageDrawable(null);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (UtilsCommon.isDead(EditMaskFragment.this))
                    return;
                Utils.showToast(requireContext(), R.string.error_no_image,
                        ToastType.ERROR);
                requireActivity().finish();
            }
        });
    }

    /**
     * Used both for the preview in loadMaskPreview and for the blocking load in SaveMaskTask, so
     * both get the same orientation and preview transformation.
     */
    public final RequestBuilder<Bitmap> buildMaskRequest(EditableMask editable) {
        CropNRotateModel editor = editable.mCropNRotateModel;
        return Glide.with(this)
                .asBitmap().load(Utils.parseUriOrNull(editable.mMask.url))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transform(new Crop(copyWithFullCrop(editor.cropNRotate), false), new MaskPreviewTransformation());
    }

    /**
     * Clearing the old target makes Glide call its onLoadCleared, which sets that target's painter
     * mask to null. lockFrame stays visible until a non-null bitmap arrives.
     */
    public final void loadMaskPreview() {
        if (maskTarget != null) {
            Glide.with(this).clear(maskTarget);
        }
        lockFrame.setVisibility(View.VISIBLE);
        // the painter active at request time receives the loaded mask
        final MaskPainter painter = maskPainter;
        maskTarget = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                applyBitmap(bitmap);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable drawable) {
                applyBitmap(null);
            }

            private void applyBitmap(Bitmap bitmap) {
                if (UtilsCommon.isDead(EditMaskFragment.this))
                    return;

                painter.mask = bitmap;
                collageView.invalidate();
                if (bitmap != null) lockFrame.setVisibility(View.GONE);
            }
        };
        buildMaskRequest(currentMask)
                .addListener(loadErrorListener)
                .into(maskTarget);
    }

    /**
     * Indices that fail isValidIndex leave the selection unchanged. Mode, lock and radius apply to
     * the whole fragment, so they are copied into the newly active painter.
     */
    public final void selectMask(int index) {
        if (!Utils.isValidIndex(index, mEditableMasks))
            return;
        mActiveIndex = index;
        currentMask = mEditableMasks.get(index);
        maskPainter = mMaskPainters.get(mActiveIndex);
        maskPainter.strokeWidth = getCurrentRadius();
        maskPainter.isEraser = mInEraseMode;
        maskPainter.isLocked = mInShowTile;
        collageView.setIsPaintMode(true, maskPainter);
    }

    /**
     * Save reflects all painters, while undo and redo reflect only the active painter's stacks.
     * Disabled buttons are drawn at half opacity.
     */
    public final void updateToolbarState() {
        brushButton.setChecked(!mInEraseMode);
        eraserButton.setChecked(mInEraseMode);
        backgroundButton.setChecked(mInShowTile);

        saveButton.setEnabled(hasPaintedMask());
        undoButton.setEnabled(!UtilsCommon.isEmpty(maskPainter.actions));
        redoButton.setEnabled(!UtilsCommon.isEmpty(maskPainter.redoActions));

        saveButton.setAlpha(saveButton.isEnabled() ? 1f : 0.5f);
        undoButton.setAlpha(undoButton.isEnabled() ? 1f : 0.5f);
        redoButton.setAlpha(redoButton.isEnabled() ? 1f : 0.5f);

        radiusPreview.setImageResource(mInEraseMode
                ? R.drawable.ic_mask_eraser
                : R.drawable.ic_mask_brush);
    }

    /**
     * Reverses the slider mapping: progress = radius / density - 8, so 100 px at density 2 gives
     * 42. A result outside 0 to 99 falls back to 20, which is 28 dp.
     */
    public final void updateRadiusControls() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int progress = (int) ((mInEraseMode ? mEraseRadius : mBrushRadius) / metrics.density - 8f);
        if (progress < 0 || progress >= 100) progress = 20;
        radiusSeekBar.setProgress(progress);
        seekValueText.setText(Integer.toString(progress + 1));
    }

    /**
     * Preview diameter is the zoom-adjusted radius times the painter's display scale, rounded down
     * to an even number and at least 1 px; for example, 25.6 becomes 24. Below previewMaxRadius
     * the alpha is (r / max)^2 * 255, so half the limit gives 63.
     */
    public final void updatePreviewSize(float paintRadius) {
        ViewGroup.LayoutParams params = radiusPreview.getLayoutParams();
        paintRadius *= maskPainter.getScale(collageView.getDisplayMatrix(false));
        params.width = params.height = Math.max(1, 2 * (int) (paintRadius / 2f));
        radiusPreview.setImageAlpha(paintRadius >= previewMaxRadius ? 255 :
                Math.max(0, (int) (paintRadius / (float) previewMaxRadius * (paintRadius / (float) previewMaxRadius * 255f))));
        radiusPreview.setLayoutParams(params);
    }

    /**
     * True if any painter has actions, not only the active one. False before the lists exist.
     */
    public final boolean hasPaintedMask() {
        if (mMaskPainters == null)
            return false;

        for (MaskPainter painter : mMaskPainters ) {
            if (painter.hasActions())
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (UtilsCommon.isDead(this))
            return;

        // Save finishes directly when every painter with actions already has an uploaded URL,
        // which includes the case where none has actions. Otherwise a new upload starts, unless
        // one is still running.
        if (v.getId() == R.id.save) {
            boolean success = true;
            for (int i = 0; success && i < mMaskPainters.size(); i++) {
                if (mMaskPainters.get(i).hasActions()) {
                    if (TextUtils.isEmpty(mEditableMasks.get(i).mEditedMaskUrl)) {
                        success = false;
                    }
                }
            }
            if (success) {
                showNoMatchingImages();
            } else if (saveTask == null || saveTask.isCancelled() ||
                    saveTask.getStatus() == AsyncTask.Status.FINISHED) {
                // lockFrame covers the editor during the upload, and onPostExecute hides it again.
                lockFrame.setVisibility(View.VISIBLE);
                saveTask = new SaveMaskTask(this);
                saveTask.executeOnExecutor(Utils.serialExecutor);
            }
        } else if (v.getId() == R.id.undo) {
            // A successful undo or redo changes the mask, so its uploaded URL is dropped.
            if (maskPainter.undo()) {
                collageView.invalidate();
                currentMask.mEditedMaskUrl = null;
            }
        } else if (v.getId() == R.id.redo) {
            if (maskPainter.redo()) {
                collageView.invalidate();
                currentMask.mEditedMaskUrl = null;
            }
        } else if (v.getId() == R.id.ic_background) {
            // The show-tile flag is kept as the painter's isLocked flag, and selectMask copies it
            // into each newly active painter.
            mInShowTile = !mInShowTile;
            maskPainter.isLocked = mInShowTile;
            collageView.invalidate();
        } else if ((v.getId() == R.id.ic_eraser) || (v.getId() == R.id.ic_brush)) {
            // Tapping either tool, even the active one, flashes the radius preview. When the mode
            // is unchanged, the early return below skips updateToolbarState.
            animatePreview(true);
            collageView.postDelayed(hideRunnable, 300);

            boolean eraser = v.getId() == R.id.ic_eraser;
            if (mInEraseMode == eraser)
                return;
            mInEraseMode = eraser;
            maskPainter.isEraser = eraser;
            // Switching mode loads the other stored radius into both the painter and the slider.
            maskPainter.strokeWidth = getCurrentRadius();
            updateRadiusControls();
        }
        updateToolbarState();
    }

    /**
     * Divides the stored screen radius by the view's zoom scale; for example, 100 px at 2x zoom
     * gives 50.
     */
    public final float getCurrentRadius() {
        return (mInEraseMode ? mEraseRadius : mBrushRadius)
                / collageView.getZoomScale();
    }

    /**
     * Showing is instant and cancels a pending hideRunnable; hiding fades over 700 ms. No
     * animation starts when the view already has the target alpha.
     */
    public final void animatePreview(boolean show) {
        if (UtilsCommon.isDead(this))
            return;

        if (show) {
            collageView.removeCallbacks(hideRunnable);
            updatePreviewSize(getCurrentRadius());
        }
        if (radiusPreview.getAlpha() == (show ? 1.0f : 0.0f))
            return;
        radiusPreview.animate()
                .alpha(show ? 1.0f : 0.0f)
                .setDuration(show ? 0L : 700L)
                .setInterpolator(new DecelerateInterpolator(4f))
                .start();
    }

    /**
     * Holds the fragment through a WeakReference, so a running upload does not keep a closed
     * fragment reachable. error carries a background failure over to onPostExecute.
     */
    public static class SaveMaskTask extends AsyncTask<Void, Void, SparseArray<Uri>> {
        public final WeakReference<EditMaskFragment> fragmentRef;
        public Throwable error;

        public SaveMaskTask(EditMaskFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        public final SparseArray<Uri> doInBackground(Void... params) {
            // Returns null without setting error when the fragment or its context is gone.
            final EditMaskFragment fragment = fragmentRef.get();
            if (fragment == null || UtilsCommon.isDead(fragment))
                return null;
            Context context = fragment.getContext();
            if (context == null)
                return null;
            SparseArray<Uri> result = new SparseArray<>();
            // Any failure ends the whole batch with null, so URIs already uploaded in this run are
            // not stored.
            for (int i = 0; i < fragment.mMaskPainters.size(); i++) {
                try {
                    MaskPainter painter = fragment.mMaskPainters.get(i);
                    EditableMask masked = fragment.mEditableMasks.get(i);
                    // Skips masks without strokes, and masks whose current edits are already
                    // uploaded.
                    if (!painter.hasActions() || !TextUtils.isEmpty(masked.mEditedMaskUrl))
                        continue;

                    // When the preview has not arrived or its bitmap is recycled, the same request
                    // is loaded synchronously, which blocks this worker thread.
                    if (painter.mask == null || painter.mask.isRecycled()) {
                        painter.mask = fragment.buildMaskRequest(masked).submit().get();
                    }

                    CropNRotateBase top = copyWithFullCrop(masked.mCropNRotateModel.cropNRotate);

                    Bitmap mask;
                    // Without a transform, the painter renders on its own. Otherwise the strokes
                    // are drawn onto a black RGB_565 bitmap at the mask's stored size.
                    if (top == null || top.isEmpty()) {
                        mask = painter.renderMask(null, null);
                    } else {
                        Size maskSize = com.norvenia.photolab.utils.glide.GlideUtils.getImageSize(context,
                                Utils.parseUriOrNull(masked.mMask.url));
                        int width = maskSize.getWidth();
                        int height = maskSize.getHeight();
                        mask = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(mask);

                        canvas.drawColor(Color.BLACK);

                        int w, h;
                        canvas.save();
                        w = painter.mask.getWidth();
                        h = painter.mask.getHeight();

                        // Quarter turns swap width and height, and also swap which flip bit
                        // mirrors which axis.
                        boolean flipped = top.rotateDegrees == 90 || top.rotateDegrees == 270;

                        int cw = flipped ? h : w;
                        int ch = flipped ? w : h;

                        // The matrix centres the painter's bitmap at the origin, mirrors it,
                        // rotates it by -rotateDegrees, then moves its centre to the middle of the
                        // rotated size. Example: w 800, h 600 at 90 degrees give cw 600, ch 800,
                        // and corner (0, 0) goes to (-400, -300), then (-300, 400), then (0, 800).
                        // The crop shift adds 0, since copyWithFullCrop put the crop rect at the
                        // origin.
                        Matrix matrix = new Matrix();
                        matrix.preTranslate(-0.5f * w, -0.5f * h);
                        matrix.postScale(
                                (top.flip & (flipped ? 1 : 2)) != 0 ? -1 : 1,
                                (top.flip & (flipped ? 2 : 1)) != 0 ? -1 : 1,
                                0f, 0f);
                        matrix.postRotate(-top.rotateDegrees, 0f, 0f);
                        matrix.postTranslate(0.5f * cw, 0.5f * ch);
                        matrix.postTranslate(top.cropRect.left * width, top.cropRect.top * height);

                        canvas.setMatrix(matrix);

                        painter.renderMask(mask, canvas);

                        canvas.restore();
                    }

                    // Every mask is written to the same cache file, mask.png, and the serial loop
                    // uploads each before the next overwrites it. The bitmap is recycled even when
                    // writing or uploading fails.
                    FileOutputStream fos = null;
                    try {
                        File out = new File(UtilsCommon.getCacheDirectory(context), "mask.png");
                        fos = new FileOutputStream(out);
                        mask.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        // Results are keyed by mask index, so onPostExecute can write each URI
                        // back to the matching EditableMask.
                        result.put(i, CacheAndUpload.uploadToRemote(context,
                                null, Uri.fromFile(out), null, AnalyticsEvent.ProcessingStage.Upload_1).getUri());
                    } finally {
                        UtilsCommon.closeSilently(fos);
                        mask.recycle();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    error = t;
                    return null;
                }
            }
            return result;
        }

        @Override
        public final void onPostExecute(SparseArray<Uri> array) {
            final EditMaskFragment fragment = fragmentRef.get();
            if (fragment == null || UtilsCommon.isDead(fragment))
                return;
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    int index = array.keyAt(i);
                    fragment.mEditableMasks.get(index).mEditedMaskUrl = array.get(index).toString();
                }

                fragment.showNoMatchingImages();
            } else if (error != null) {
                ErrorLocalization.logAndShowError(fragment.requireContext(), TAG, error);
            }
            fragment.lockFrame.setVisibility(View.GONE);
        }
    }

}
