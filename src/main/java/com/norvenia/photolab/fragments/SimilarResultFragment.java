/*
 * Shows the first chosen photo, cropped, as a preview card above a staggered grid of similar
 * compositions, and starts processing when a composition is tapped. onViewCreated reads the
 * template and crop models from the arguments, builds the grid and adapter, and loads the preview
 * through Glide with this fragment as listener. refreshContent shows a progress view until the
 * public event field holds results, then fills the adapter. The preview moves between a corner
 * card (progress 0) and a full-width image (progress 1) through previewListener, driven by the
 * animator in setPreviewCollapsed.
 */
package com.norvenia.photolab.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.controls.tutorial.FeedStartTutorialLayout;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Alert;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.glide.Crop;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

public class SimilarResultFragment extends ToolbarFragment
        implements RequestListener, TypedContentAdapter.OnImageLoadedCallback {

    public static final String TAG = UtilsCommon.createTag("SimilarResultFragment");
    @State
    protected AdType mAdType;
    @State
    protected boolean mAnimated;
    @State
    protected boolean mPreviewCollapsed;
    /**
     * A fresh random id is drawn on first creation and again each time openResult starts
     * processing; it is kept across recreation through the saved state.
     */
    @State
    protected double mSessionId;
    @State
    protected TemplateModel mTemplate;
    /**
     * Item taps go ahead only when this blocker's isAllowed returns true.
     */
    public final UltrafastActionBlocker actionBlocker;
    public boolean analyticsLogged;
    public TypedContentAdapter adapter;
    /**
     * Null means similar results have not arrived; refreshContent, setPreviewCollapsed and the
     * back handler all treat null as "still loading" and do nothing to the preview.
     */
    public ProcessingSimilarResultEvent event;
    public CropNRotateModel[] models;
    public String localIdentifier;
    public EmptyRecyclerView recyclerView;
    public View overlayView;
    public View progressView;
    public View emptyView;
    public boolean transitionPostponed;
    public FloatAnimatorUpdateListener previewListener;
    public PopupWindow tutorialWindow;
    /**
     * Armed by refreshContent and consumed by the next onImageLoaded, which resets it to 0 so the
     * highlight pass runs once.
     */
    public int showOriginalsSeconds;
    /**
     * Created on the first setPreviewCollapsed call and reused afterwards, so the update listener
     * is attached only once.
     */
    public ValueAnimator animator;

    public SimilarResultFragment() {
        actionBlocker = new UltrafastActionBlocker();
        transitionPostponed = false;
    }

    /**
     * After showOriginalsSeconds, collects the attached doc cells and rebinds them one by one, 70
     * ms apart, each with a scale animation, then shows the tutorial. Example: 3 seconds and four
     * visible cells give a first step at 3000 ms and rebinds at 70, 140, 210 and 280 ms after it.
     */
    @Override // OnImageLoadedCallback
    public void onImageLoaded(TypedContentAdapter.FxDocItemHolder holder, long total, boolean aborted) {
        if (UtilsCommon.isFinished(this)) return;

        if (showOriginalsSeconds <= 0) return;
        recyclerView.postDelayed(new Runnable() {
            List<TypedContentAdapter.FxDocItemHolder> holders;
            private int index = 0;

            @Override
            public void run() {
                if (UtilsCommon.isFinished(SimilarResultFragment.this)) return;
                if (adapter.highlighted) {
                    adapter.highlighted = false;
                }
                // Only children attached to the RecyclerView at this moment are collected, so
                // cells scrolled off screen are not rebound.
                holders = new ArrayList<>();

                int childCount = recyclerView.getChildCount();
                RecyclerView.ViewHolder holder;
                for (int i = 0; i < childCount; i++) {
                    holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                    if (holder instanceof TypedContentAdapter.FxDocItemHolder) {
                        holders.add((TypedContentAdapter.FxDocItemHolder) holder);
                    }
                }
                // index lives in the outer runnable, so it keeps its value while this inner
                // runnable reposts itself; the chain stops once index passes the last holder.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsCommon.isFinished(SimilarResultFragment.this)) return;
                        if (Utils.isValidIndex(index, holders)) {
                            try {
                                TypedContentAdapter.FxDocItemHolder holder = holders.get(index++);
                                holder.bindImage(false);
                                holder.itemView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_animation_cycled_scale));
                                if (Utils.isValidIndex(index, holders)) {
                                    recyclerView.postDelayed(this, 70);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }, 70);
                // Runs right after the first rebind step is scheduled, not after the whole chain
                // has finished.
                showTutorial(SimilarResultFragment.this);
            }
        }, showOriginalsSeconds * 1000);
        showOriginalsSeconds = 0;
    }

    /**
     * Returns false so Glide still sets the bitmap into the preview ImageView; the posted work
     * runs after that, so previewListener can read the drawable's real intrinsic size.
     */
    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource,
                                   boolean isFirstResource) {
        if (UtilsCommon.isFinished(this)) return false;
        recyclerView.post(() -> {
            if (UtilsCommon.isFinished(this)) return;
            refreshContent();
            previewListener.onFloatUpdate(mPreviewCollapsed ? 0.0f : 1.0f);
            resumePostponedTransition();
        });
        return false;
    }

    /**
     * Returning true tells Glide the failure is handled. The postponed transition is released
     * before finishing, so the activity does not stay waiting on a preview that will never load.
     */
    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        if (UtilsCommon.isFinished(this)) return true;
        final Activity activity = requireActivity();
        resumePostponedTransition();
        Utils.showToast(activity, R.string.error_no_image, ToastType.ERROR);
        activity.finish();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases a still-postponed enter transition when the fragment goes away before the
        // preview image ever loaded or failed.
        resumePostponedTransition();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.adapter != null) {
            // The fetcher comes from AdCellFetcher.getInstance and outlives this view, so the
            // adapter is removed from its listeners here to stop callbacks into a dead view.
            AdCellFetcher adFetcher = this.adapter.adFetcher;
            if (adFetcher != null) {
                adFetcher.listeners.remove(this.adapter);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_similar_result, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final Bundle bundle = getArguments();
        // Without arguments, or below with no crop models, nothing is bound; progressView then
        // stays null, and refreshContent returns early because of it.
        if (bundle == null) return;

        final Context context = requireContext();

        mSessionId = savedInstanceState == null ? BaseEvent.nextRandom() : mSessionId;

        mTemplate = bundle.getParcelable(TemplateModel.EXTRA);
        models = (CropNRotateModel[]) Utils.getCropModelArray(bundle, CropNRotateModel.TAG);
        // Ad type is kept only for unpaid users; paid users get null.
        mAdType = Utils.isNotPaidUser(context) ? bundle.getParcelable(AdType.EXTRA) : null;

        if (UtilsCommon.isEmpty(models)) return;

        // The first model's identifier is reused in every analytics call and in each
        // CompositionModel.
        localIdentifier = models[0].uriPair.getLocalIdentifier(context);

        overlayView = v.findViewById(R.id.clickableOverlay);
        emptyView = v.findViewById(R.id.empty);
        progressView = v.findViewById(android.R.id.progress);
        final ToolbarActivity activity = (ToolbarActivity) requireActivity();
        Context Context = requireContext();
        Resources resources = Context.getResources();
        recyclerView = v.findViewById(android.R.id.list);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;
        final int spacing = resources.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        final int colNum = resources.getInteger(R.integer.mix_col_num);
        // Column width with its spacing folded in. Example: width 1080, spacing 8, two columns
        // gives ceil((1080 + 16) / 2) = 548.
        final int cellWidth = (int) Math.ceil((screenWidth + 2f * spacing) / colNum);

        FrameLayout mWidgetFrame = v.findViewById(android.R.id.widget_frame);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mWidgetFrame.getLayoutParams();

        // Negative margins widen the frame past the screen edges. With the example above, the
        // right margin is -(548 * 2 - 1080) = -16 and the left margin is -8.
        lp.setMargins(-spacing, 0, -(cellWidth * colNum - screenWidth), 0);

        mWidgetFrame.setLayoutParams(lp);

        recyclerView.setLayoutManager(new FixStaggeredGridLayoutManager(colNum));
        // The grid draws its view holders from the activity's shared pool rather than keeping its
        // own.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                // Every item gets spacing on all four sides, so neighbouring cells sit 2 * spacing
                // apart.
                outRect.set(spacing, spacing, spacing, spacing);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Collapses the preview as soon as the user starts dragging the grid;
                // setPreviewCollapsed itself does nothing while results are still loading.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (UtilsCommon.isFinished(SimilarResultFragment.this)) return;
                    setPreviewCollapsed(true);
                }
            }
        });

        // Cell aspect is column width over screen height minus 82 dp. Example: 548 / (1920 - 246)
        // at 3x density is about 0.33.
        final float itemAspect = cellWidth / (float) (screenHeight - UtilsCommon.dpToPx(82));

        FeedFragment.FeedType feedType = FeedFragment.FeedType.SIMILAR;
        AdCellFetcher adFetcher = AdCellFetcher.getInstance(Context);
        adFetcher.adapterId = feedType.getAdapterId();
        adapter = new TypedContentAdapter(
                this,
                cellWidth,
                adFetcher,
                feedType.getAdapterId(),
                itemAspect,
                AdCellHolder.Layout.COMBO,
                false,
                this,
                (holder, v1) -> {
                    if (UtilsCommon.isFinished(SimilarResultFragment.this)) return;
                    if (adapter == null) return;
                    final int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    if (!actionBlocker.isAllowed() || isLockedStartNextActivity())
                        return;

                    // When the preview is expanded, the first tap only collapses it, because
                    // setPreviewCollapsed returns true only when it changes state.
                    if (setPreviewCollapsed(true)) return;

                    final FragmentActivity activity1 = requireActivity();
                    // Ad cells never open a result; they only run the placement check and refresh
                    // the lock time.
                    if (holder instanceof TypedContentAdapter.AdItemHolder ||
                            holder instanceof TypedContentAdapter.AdScrollItemHolder) {
                        if (activity1 instanceof BaseActivity) {
                            String name = "native_cell";
                            ((BaseActivity) activity1).isPlacementBlocked(name);
                            updateLockTime();
                        }
                        return;
                    }

                    final TypedContent item = adapter.getItem(pos);

                    if (item instanceof LinkModel) {
                        if (activity1 instanceof BaseActivity) {
                            LinkModel link = (LinkModel) item;
                            link.onClick((BaseActivity) activity1, this);
                        }
                        return;
                    }

                    // Only DocModel items go on to processing; any other content type is ignored.
                    if (!(item instanceof DocModel)) return;

                    CompositionAPI.Doc doc = ((DocModel) item).doc;
                    // Deleted docs, cells whose holder is not enabled and docs with invalid
                    // template models are skipped without feedback.
                    if (doc.markDeleted ||
                            !((TypedContentAdapter.FxDocItemHolder) holder).enabled ||
                            doc.isInvalidTemplateModels())
                        return;

                    // The adapter position is mapped through getContentIndex, and the mapped value
                    // is what goes into the composition and the analytics event.
                    final int analyticsPos = adapter.getContentIndex(pos);
                    final CompositionModel composition = new CompositionModel(
                            activity1,
                            doc,
                            "similar", localIdentifier, analyticsPos);

                    AnalyticsEvent.logCompositionTemplateSelected(
                            activity1, composition.getAnalyticId(), analyticsPos, "similar", localIdentifier);

                    // If the nations dialog is shown, the result opens only after the positive
                    // button. If showNationsWarning returns false, flow falls through to open
                    // directly, and the age check below is skipped for this tap.
                    if (composition.hasNationsWarning()) {
                        NationsWarningDialogFragment.Callback callback =
                                new NationsWarningDialogFragment.Callback() {
                                    @Override
                                    public void onButtonClicked(int which) {
                                        if (UtilsCommon.isFinished(SimilarResultFragment.this))
                                            return;
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            openResult(SimilarResultFragment.this, composition);
                                            updateLockTime();
                                            fetchAdCells(SimilarResultFragment.this, context);
                                        }
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }
                                };
                        boolean showing = NationsWarningDialogFragment.showNationsWarning(
                                activity1, composition.id, true, callback);
                        if (showing) return;
                    } else if (composition.has18ageWarning() && ConfigAlertDialogFragment.sEnabled) {
                        final Alert alert = Settings.getAlert(activity1, "aa");
                        if (alert != null) {
                            ConfigAlertDialogFragment.showWithCallback(activity1, alert, new NationsWarningDialogFragment.Callback() {
                                @Override
                                public void onButtonClicked(int which) {
                                    if (UtilsCommon.isFinished(SimilarResultFragment.this))
                                        return;
                                    final String answer =
                                            which == DialogInterface.BUTTON_POSITIVE
                                                    ? "confirm"
                                                    : "go_back";
                                    // The analytics answer is "confirm" for the positive button
                                    // and "go_back" for any other button.
                                    AnalyticsEvent.logWarningDialogDone(
                                            activity1, "aa", Long.toString(composition.id), answer);

                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Clearing the static flag means later taps anywhere in
                                        // the process skip this dialog until something sets it
                                        // again.
                                        ConfigAlertDialogFragment.sEnabled = false;
                                        openResult(SimilarResultFragment.this, composition);
                                        updateLockTime();
                                        fetchAdCells(SimilarResultFragment.this, context);
                                    }
                                }

                                @Override
                                public void onCancelled() {
                                }
                            });
                            return;
                        }
                    }
                    // Direct path when no warning dialog took over; openResult itself returns
                    // early unless the fragment is resumed.
                    openResult(this, composition);
                    updateLockTime();
                    fetchAdCells(this, context);
                });
        recyclerView.setAdapter(adapter);


        ImageUriPair pair = models[0].uriPair;
        CropNRotateBase cropNRotate = models[0].cropNRotate;

        Resources res = context.getResources();
        final int progressViewHeight = res.getDimensionPixelOffset(R.dimen.similar_result_progress_height);
        final DisplayMetrics dm = res.getDisplayMetrics();
        final int screenWidth$ = dm.widthPixels;
        final int toolbar_margin = res.getDimensionPixelOffset(R.dimen.status_bar_height) + res.getDimensionPixelOffset(R.dimen.toolbar_height);
        // Height left for the preview once the status bar, toolbar and progress strip are taken
        // off the screen.
        final int screenHeight$ = dm.heightPixels - toolbar_margin - progressViewHeight;

        final float aspect = cropNRotate != null ? cropNRotate.aspect : 1.0f;

        ProgressBar progressBar = v.findViewById(R.id.progressBar);
        Utils.tintProgressBar(context, progressBar);

        // Example: width 1080 and crop aspect 0.75 give 1440, capped by the available height. The
        // progress and empty views are pushed down by half the crop height, here 720 if the cap
        // did not apply.
        final int cropHeight = (int) Math.min(screenHeight$, screenWidth$ / aspect);
        final int margin = cropHeight / 2;

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) progressView.getLayoutParams();
        marginLayoutParams.topMargin = margin;
        progressView.setLayoutParams(marginLayoutParams);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) emptyView.getLayoutParams();
        marginLayoutParams.topMargin = margin;
        emptyView.setLayoutParams(marginLayoutParams);

        CardView previewButton = v.findViewById(R.id.preview_overlay_button);
        final ImageView previewImage = v.findViewById(android.R.id.primary);

        Crop crop = new Crop(cropNRotate, true);
        // Loads the first photo's source through the crop transform; this fragment's
        // onResourceReady and onLoadFailed receive the outcome.
        GlideUtils.applyDefaultOptions(context, Glide.with(this)
                .asBitmap()
                .load(pair.source.getUri()))
                .transform(crop)
                .listener(this)
                .into(previewImage);


        // Forces the preview card to a square of the chooser cell size; its layout params are
        // replaced only when a side differs.
        final int size = PhotoChooserImageFragment.getCellSize(previewButton);
        ViewGroup.LayoutParams buttonLp = previewButton.getLayoutParams();
        if (buttonLp != null &&
                ((size > 0 && buttonLp.width != size) ||
                        (buttonLp.height != size))) {
            buttonLp.height = size;
            buttonLp.width = size;
            previewButton.setLayoutParams(buttonLp);
        }

        // Maps progress in 0..1 onto card corner radius, alpha, position, scale and image matrix,
        // plus grid alpha. At 0 the card sits as a size x size square in the top-right corner; at
        // 1 it covers the full-width crop rectangle.
        previewListener = new FloatAnimatorUpdateListener() {
            private final RectF cropRect = new RectF();
            private final RectF cardRect = new RectF(-1, -1, -1, -1);
            private final int cornerRadius = UtilsCommon.dpToPx(8);
            private final int shadowSize = UtilsCommon.dpToPx(8);
            private final int borderWidth = UtilsCommon.dpToPx(1);
            private final Matrix matrix = new Matrix();

            @Override
            public void onFloatUpdate(float progress) {
                if (UtilsCommon.isFinished(SimilarResultFragment.this)) return;
                final Drawable drawable = previewImage.getDrawable();
                // Before the bitmap arrives, the crop aspect stands in for the drawable's
                // intrinsic ratio.
                final float aspectDstRect = drawable != null ?
                        drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight() : aspect;

                // The progress strip height is added to the available height only once results
                // exist.
                float previewProgressHeight = event == null ? 0 : progressViewHeight;

                // Example: width 1080 and image aspect 0.5 give 2160, capped at the available
                // height, say 1500. Offset is then (1080 - 750) / 2 = 165 on each side, and
                // cropRect grows by borderWidth on every edge.
                final float height = Math.min(screenHeight$ + previewProgressHeight, screenWidth$ / aspectDstRect);
                final float offset = (screenWidth$ - height * aspectDstRect) / 2.0f;
                cropRect.set(offset - borderWidth, -borderWidth,
                        screenWidth$ - offset + borderWidth, height + borderWidth);

                cardRect.set(
                        screenWidth$ - size, 0,
                        screenWidth$, size);
                final float finalCardRectTop = cardRect.top;
                final float pivotX = size / 2.0f;
                final float pivotY = size / 2.0f;

                //animate rounding
                final float cardRadius = Math.max(1, (int) (cornerRadius * Math.max(0.0f, 1.0f - 5.0f * progress)));
                // Card alpha rises from 0.8 at progress 0 to 1.0 from progress 0.2 onward.
                final float cardAlpha = 0.8f + Math.min(0.2f, progress * 5.0f);

                if (recyclerView != null) {
                    // The grid is fully opaque when collapsed (0.3 + 0.7) and fades to 0.3 as the
                    // card expands.
                    recyclerView.setAlpha(0.3f + Math.min(0.7f, 1.0f - progress));
                }

                //animate position
                float scaleFrom = 1 - 2 * (1 - progress) * shadowSize / size;
                // At progress 1 the card is scaled by the crop-to-card ratio on each axis, so it
                // exactly covers cropRect.
                final float cardScaleX = scaleFrom + progress * (cropRect.width() / cardRect.width() - 1.0f);
                final float cardScaleY = scaleFrom + progress * (cropRect.height() / cardRect.height() - 1.0f);

                // The card centre moves toward the crop centre; with the pivot at the card's own
                // centre, scaling stays centred on that point.
                final float cardTranslationX = progress * (cropRect.centerX() - cardRect.centerX());
                final float cardTranslationY = progress * (cropRect.centerY() - cardRect.centerY());

                previewButton.setRadius(cardRadius);
                previewButton.setAlpha(cardAlpha);
                previewButton.setTranslationX(cardTranslationX);
                previewButton.setTranslationY(finalCardRectTop + cardTranslationY);
                previewButton.setPivotX(pivotX);
                previewButton.setPivotY(pivotY);
                previewButton.setScaleX(cardScaleX);
                previewButton.setScaleY(cardScaleY);

                //animate crop
                final Drawable imageDrawable = previewImage.getDrawable();
                if (imageDrawable != null) {
                    final int imageWidth = imageDrawable.getIntrinsicWidth();
                    final int imageHeight = imageDrawable.getIntrinsicHeight();
                    // Guards the divisions below; until a real bitmap is present, the image matrix
                    // is left as it is.
                    if (imageWidth == 0 || imageHeight == 0 || size == 0)
                        return;

                    float scaleX;
                    float scaleY;
                    float dx = 0;
                    float dy = 0;
                    final float progressInv = 1.0f - progress;
                    final float size1 = size;

                    // With size above zero this is simply width > height. Example: a 400x200 image
                    // with size 100 gives scaleY 0.5. At progress 0, scaleX is 0.5 and dx is -50,
                    // a centre crop; at 1, scaleX is 0.25 and dx is 0, so the whole image is
                    // squeezed into the card that the card scale then stretches.
                    if (imageWidth * size > size * imageHeight) {
                        // image is wide: scale to match container height
                        scaleY = size1 / imageHeight;
                        // now we scale on progress
                        scaleX = scaleY - (scaleY - size1 / imageWidth) * progress;

                        dx = (size1 - imageWidth * scaleY) * 0.5f * progressInv;
                    } else {
                        // image is tall: scale to match the container width
                        scaleX = size1 / imageWidth;

                        dy = (size1 - imageHeight * scaleX) * 0.5f * progressInv;
                        // now we scale on progress
                        scaleY = scaleX - (scaleX - size1 / imageHeight) * progress;
                    }

                    // Translation is applied after scaling, so dx and dy are in card pixels.
                    matrix.setScale(scaleX, scaleY);
                    matrix.postTranslate(dx, dy);
                    previewImage.setScaleType(ImageView.ScaleType.MATRIX);
                    previewImage.setImageMatrix(matrix);
                }
            }
        };
        // Applies the current state at once without animating, so a restored collapsed or expanded
        // state shows immediately.
        previewListener.onFloatUpdate(mPreviewCollapsed ? 0.0f : 1.0f);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                if (UtilsCommon.isFinished(SimilarResultFragment.this)) return;
                setPreviewCollapsed(!mPreviewCollapsed);

            }
        };
        previewButton.setOnClickListener(clickListener);
        overlayView.setOnClickListener(clickListener);

        refreshContent();

        // While results exist and the preview is expanded, a back press with notifyLevel false
        // collapses the preview and is consumed; in every other case it is passed on.
        final OnBackPressedListener onBackPressedListener = notifyLevel -> {
            if (!notifyLevel && !mPreviewCollapsed && event != null && !UtilsCommon.isFinished(SimilarResultFragment.this)) {
                setPreviewCollapsed(true);
                return true;
            }
            return false;
        };
        activity.backPressedOwner.addListener(onBackPressedListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume advances the preload manager's processing step and requests processing and
        // interstitial ads ahead of opening a result.
        final Context context = requireContext();
        WebSpinnerPreloadManager preloadManager = (WebSpinnerPreloadManager) AdHelper.getPreloadManager(context);
        preloadManager.advanceProcessing();
        preloadManager.preloadProcessingAds();
        preloadManager.preloadPostdownloadAd("interstitial");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentActivity activity = requireActivity();
        // The enter transition is held back only on first creation and while online; the flag lets
        // resumePostponedTransition release it exactly once.
        if (savedInstanceState == null && Utils.isOnline(activity)) {
            transitionPostponed = true;
            activity.supportPostponeEnterTransition();
        }
    }

    /**
     * Returns true only when the state actually changes; it does nothing while event is null. A
     * reversal mid-run starts from the current animated value, so reversing at 0.6 runs from 0.6
     * to 0 over the full 600 ms.
     */
    public boolean setPreviewCollapsed(boolean previewCollapsed) {
        if (mPreviewCollapsed == previewCollapsed || event == null)
            return false;
        mPreviewCollapsed = previewCollapsed;
        if (overlayView != null) {
            overlayView.setVisibility(previewCollapsed ? View.GONE : View.VISIBLE);
        }
        float fromValue = previewCollapsed ? 1.0f : 0.0f;
        float toValue = previewCollapsed ? 0.0f : 1.0f;
        if (animator == null) {
            animator = ValueAnimator.ofFloat(fromValue, toValue);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.setDuration(600);
            animator.addUpdateListener(previewListener);
        } else {
            if (animator.isRunning() || animator.isStarted()) {
                fromValue = (float) animator.getAnimatedValue();
                animator.cancel();
            }
            animator.setFloatValues(fromValue, toValue);
        }
        animator.start();
        return true;
    }

    /**
     * The flag is cleared after the first release, so later calls from load, failure or destroy do
     * nothing.
     */
    public void resumePostponedTransition() {
        if (UtilsCommon.isFinished(SimilarResultFragment.this)) return;
        if (transitionPostponed) {
            requireActivity().supportStartPostponedEnterTransition();
            transitionPostponed = false;
        }
    }

    public void refreshContent() {
        // Called from different place, so we need to handle null-s widgets
        if (UtilsCommon.isFinished(SimilarResultFragment.this) || progressView == null)
            return;
        final ToolbarActivity activity = (ToolbarActivity) requireActivity();
        final Context context = requireContext();

        // The progress view shows, and the help icon and title click stay off, until results
        // arrive.
        progressView.setVisibility(event == null ? View.VISIBLE : View.GONE);
        activity.setHelpIconVisible(event != null);
        activity.setTitleClickListener(event != null ? titleClickListener : null);

        if (event != null) {
            final List<TypedContent> items = event.items;

            if (!UtilsCommon.isEmpty(items)) {
                // analyticsLogged is not saved state, so a recreated fragment logs the shown event
                // again.
                if (!analyticsLogged) {
                    analyticsLogged = true;

                    AnalyticsEvent.similarPhotosShown(context, localIdentifier);
                }

                // mAnimated is saved state, so the fall-down layout animation and the automatic
                // collapse happen once, even across recreation.
                if (!mAnimated) {
                    LayoutAnimationController anim = AnimationUtils.loadLayoutAnimation(getContext(),
                            R.anim.layout_animation_fall_down);
                    recyclerView.setLayoutAnimation(anim);
                    recyclerView.scheduleLayoutAnimation();
                    mAnimated = true;
                    setPreviewCollapsed(true);
                }

                // A positive configured value arms the one-shot highlight pass that onImageLoaded
                // runs.
                int seconds = Settings.getSimilarShowOriginalsSeconds(context);
                if (seconds > 0) {
                    if (!adapter.highlighted) {
                        adapter.highlighted = true;
                    }
                    showOriginalsSeconds = seconds;
                }
                adapter.setItems(0.0f, items);
            } else {
                // An empty result list hands display over to the empty view instead of the grid.
                recyclerView.setEmptyView(emptyView);
            }
        }
    }

    public final View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isFinished(SimilarResultFragment.this)) return;
            setPreviewCollapsed(true);
            showTutorial(SimilarResultFragment.this);
        }
    };

    /**
     * At most one tutorial popup exists at a time; tutorialWindow is cleared on dismiss, and the
     * help icon is hidden while the popup is up and shown again afterwards.
     */
    public static void showTutorial(SimilarResultFragment fragment) {
        if (UtilsCommon.isFinished(fragment) || fragment.tutorialWindow != null) return;
        final ToolbarActivity activity = (ToolbarActivity) fragment.requireActivity();
        activity.setHelpIconVisible(false);
        FeedStartTutorialLayout tutorial = new FeedStartTutorialLayout(activity);
        fragment.tutorialWindow = FeedStartTutorialLayout.showPopup(tutorial,
                activity.findViewById(R.id.base_content_parent));
        if (fragment.tutorialWindow != null) {
            fragment.tutorialWindow.setOnDismissListener(() -> {
                fragment.tutorialWindow = null;
                if (UtilsCommon.isFinished(fragment)) return;
                activity.setHelpIconVisible(true);
            });
        }
    }

    /**
     * Does nothing unless the fragment is resumed. It draws a new session id, starts processing
     * with it before launching the result screen, and skips the launch animation when an
     * interstitial is ready for processing.
     */
    public static void openResult(SimilarResultFragment fragment, CompositionModel composition) {
        if (UtilsCommon.isFinished(fragment) || !fragment.isResumed()) return;
        Context context = fragment.requireContext();
        fragment.mSessionId = BaseEvent.nextRandom();
        OpeProcessor.processTemplate(context, fragment.mSessionId, composition, fragment.models);

        final WebSpinnerPreloadManager manager =
                (WebSpinnerPreloadManager) AdHelper.getPreloadManager(context);
        final AdType adType = manager.getAdType();

        final Intent intent = ResultActivity.createIntent(
                context, fragment.mSessionId, composition, fragment.models, adType, true, null);
        fragment.withExtraTheme(intent);
        if (adType == AdType.INTERSTITIAL && manager.isProcessingInterstitialAdReady()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        fragment.startActivityForResult(intent, 2001);
    }

    /**
     * Only unpaid users trigger a refresh, and only if the static fetcher instance already exists.
     */
    public static void fetchAdCells(SimilarResultFragment fragment, Context context) {
        if (Utils.isNotPaidUser(context)) {
            AdCellFetcher adCellFetcherFeed = AdCellFetcher.instance;
            if (adCellFetcherFeed != null) {
                adCellFetcherFeed.refreshExpired();
            }
        }
    }

    /**
     * Unwraps the animated value as a float, so it must be attached to a float animator; any other
     * value type would fail the cast.
     */
    public abstract static class FloatAnimatorUpdateListener
            implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public final void onAnimationUpdate(@NonNull ValueAnimator animation) {
            float float_animated_value = (float) animation.getAnimatedValue();
            onFloatUpdate(float_animated_value);
        }

        public abstract void onFloatUpdate(float value);
    }
}
