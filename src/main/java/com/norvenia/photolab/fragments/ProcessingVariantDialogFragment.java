/*
 * A dialog in which the user picks among alternative result variants, over one or several
 * selection steps. show puts ProcessorStateData in the arguments and keeps a Callback in a plain
 * field; onCreateView reads that data and, on first creation, builds variant steps from the last
 * processor step's output options. It then wires a ProcessingVariantAdapter whose press handler
 * toggles picks, moves to the next step when a step's limit is met, and shows an enlarged preview
 * while an item is long-pressed. navigateStep, updateStepLabels and getCurrentStep all share
 * stepIndex and mVariantSteps, so onCreateView must have set both before any of them runs.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.evernote.android.state.State;
import com.google.android.material.elevation.SurfaceColors;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.ProcessingVariantAdapter;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.ProcessingVariantSelection;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.services.processing.ProcessorStep;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.NavigationClickListener;
import unnamed.ProcessingVariantMenuListener;

public class ProcessingVariantDialogFragment extends BaseDialogFragment {

    /**
     * Tag under which the dialog is added, and by which show and attachCallback look up an
     * existing instance.
     */
    public static final String TAG = UtilsCommon.getTag("ProcessingVariantDialogFragment");

    /**
     * Argument key: show stores the ProcessorStateData under it, and onCreateView reads it back.
     */
    private static final String ARG_STATE_DATA = "ProcessorStateData";

    /**
     * Steps built from the alternative results. Each step's checked list holds the adapter
     * positions picked on that step. The list is restored across recreation, so onCreateView
     * rebuilds it only when it is empty.
     */
    @State
    protected ArrayList<ResultVariant.Step> mVariantSteps;

    /**
     * Set from ResultVariant.Step.isMulti. When true, updateStepLabels shows a per-step title, a
     * counter and the back button; when false, the navigation row shows processor progress
     * instead.
     */
    @State
    protected boolean mIsMulti;

    /**
     * Masks taken from the last step's output options. When this list is non-empty, the toolbar
     * gets the mask edit menu.
     */
    @Nullable
    @State
    protected ArrayList<Mask> mMasks;

    /**
     * Not part of the saved state; onCreateView re-reads it from the arguments each time the view
     * is created.
     */
    public ProcessorStateData stateData;

    public RecyclerView recyclerView;

    public TextView stepCounterText;
    public TextView titleText;

    public View stepBackButton;

    public ProcessingVariantAdapter adapter;
    /**
     * Index into mVariantSteps of the step on screen. It is not saved; onCreateView recomputes it
     * from the steps' checked state.
     */
    public int stepIndex = 0;

    /**
     * Not saved with the state, so after recreation it stays null until attachCallback sets it
     * again. The calls made in this class check it for null first.
     */
    public Callback callback;

    /**
     * Returns early for a dead activity, and casts to AppCompatActivity. Any dialog already under
     * TAG is removed with a commit that tolerates state loss, so the new instance replaces it
     * instead of stacking on top.
     */
    public static void show(Activity activity, ProcessorStateData data, Callback callback) {
        if (UtilsCommon.isActivityDead(activity)) return;

        FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        Fragment dialog = fragmentManager.findFragmentByTag(TAG);
        if (dialog != null) {
            FragmentTransaction tx = fragmentManager.beginTransaction();
            tx.remove(dialog);
            tx.commitAllowingStateLoss();
        }

        dialog = new ProcessingVariantDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STATE_DATA, data);
        dialog.setArguments(args);

        ((ProcessingVariantDialogFragment) dialog).callback = callback;

        Utils.showDialogFragment(fragmentManager, (ProcessingVariantDialogFragment) dialog, TAG);
    }

    /**
     * Stores selection as the chosen variant of the last processor step, then drops that step and
     * points stateData.stepIndex at its old index. Example: with 3 processor steps, index 2 gets
     * the selection, the list shrinks to 2 entries, and stepIndex becomes 2. Does nothing when the
     * step list is empty.
     */
    public static void applyLastStepSelection(@NonNull ProcessorStateData stateData, @NonNull ProcessingVariantSelection selection) {
        ArrayList<ProcessorStep> processorSteps = stateData.processorSteps;
        if (UtilsCommon.isEmpty(processorSteps)) return;

        int lastIndex = processorSteps.size() - 1;
        stateData.template.setSelectedVariant(lastIndex, selection);

        processorSteps.remove(lastIndex);
        stateData.stepIndex = lastIndex;
    }

    /**
     * Re-links a callback to a dialog that is already in the fragment manager. This is needed
     * because the callback field is lost when the dialog is recreated.
     */
    public static void attachCallback(AppCompatActivity activity, Callback callback) {
        if (UtilsCommon.isActivityDead(activity)) return;

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment instanceof ProcessingVariantDialogFragment) {
            ((ProcessingVariantDialogFragment) fragment).callback = callback;
        }
    }

    /**
     * Indexes without a bounds check, so it relies on onCreateView having built mVariantSteps and
     * kept stepIndex within range.
     */
    public ResultVariant.Step getCurrentStep() {
        return mVariantSteps.get(this.stepIndex);
    }

    /**
     * Returns false, changing nothing, when already on the first step (going back) or the last
     * step (going forward). For the back key this result is what consumeKey returns.
     */
    public boolean navigateStep(boolean backward) {
        int newStepIndex = this.stepIndex;
        if (backward) {
            if (newStepIndex <= 0) return false;
        } else {
            if (newStepIndex >= mVariantSteps.size() - 1) return false;
        }

        // Going back clears the picks on both the step being left and the step returned to, so the
        // earlier step has to be chosen again from nothing.
        if (backward) {
            getCurrentStep().checked.clear();
            this.stepIndex--;
            getCurrentStep().checked.clear();
        } else {
            this.stepIndex++;
        }

        // The list slides 300dp right when going back and 300dp left when going forward. The
        // adapter switches to the new step only when that slide ends or is cancelled, and the list
        // then slides back in.
        final int translation = UtilsCommon.dpToPx(backward ? 300 : -300);
        this.recyclerView
                .animate()
                .translationX(translation)
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator(3f))
                .setListener(new SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                    @Override
                    public void onEndOrCancel(boolean isEnd) {
                        // The animation can finish after the fragment is gone, in which case its
                        // views must not be touched.
                        if (UtilsCommon.isFragmentDead(ProcessingVariantDialogFragment.this)) {
                            return;
                        }

                        UtilsCommon.beginDelayedTransition((View) ProcessingVariantDialogFragment.this.recyclerView.getParent());
                        ProcessingVariantAdapter adapter = ProcessingVariantDialogFragment.this.adapter;
                        ResultVariant.Step step = getCurrentStep();
                        // The count is read before adapter.step changes, so refreshFromCount
                        // receives the old step's item count.
                        int itemCount = adapter.getItemCount();
                        adapter.step = step;
                        adapter.refreshFromCount(itemCount);
                        updateStepLabels();

                        // Starts at the mirrored offset, so the new step enters from the side
                        // opposite the one the old step left by.
                        ProcessingVariantDialogFragment.this.recyclerView.setTranslationX(-translation);
                        ProcessingVariantDialogFragment.this.recyclerView.animate()
                                .translationX(0).alpha(1f)
                                .setListener(null)
                                .setInterpolator(new DecelerateInterpolator(3f))
                                .setDuration(200).start();
                    }
                }).setDuration(350).start();
        return true;
    }

    public void updateStepLabels() {
        // In single-step mode these labels keep the text onCreateView set.
        if (!mIsMulti) return;

        ResultVariant.Step step = getCurrentStep();
        // The plural form and the number both come from step.limit; for example, a limit of 2
        // selects the plural form and inserts 2.
        this.titleText.setText(getResources().getQuantityString(R.plurals.processing_variant_step_title, step.limit, step.limit));

        // The counter is 1-based: stepIndex 0 with 3 steps shows 1 and 3.
        this.stepCounterText.setText(getString(R.string.processing_variant_step_counter, stepIndex + 1, mVariantSteps.size()));

        // INVISIBLE rather than GONE, so the button keeps its layout space on the first step.
        stepBackButton.setVisibility(stepIndex <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code is handled. A RESULT_OK reply carrying a ResultInfo extra passes
        // its last result event to the callback and closes the dialog; any other reply leaves the
        // dialog open.
        if (requestCode == 7126) {
            if (resultCode == Activity.RESULT_OK && data != null
                    && data.hasExtra(ResultInfo.EXTRA)) {
                ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.EXTRA);
                ProcessingResultEvent resultEvent = resultInfo.getLastResultEvent();
                if (callback != null) {
                    callback.onResult(resultEvent);
                }
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The callback hears of the cancel before the base class handles it.
        if (callback != null) {
            callback.cancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Photo_Styled_ProcessingVariantDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        Window w = d.getWindow();

        Context context = requireContext();
        // On API 27 and above, the navigation bar takes the elevated surface colour, so it matches
        // the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && context != null) {
            int color = SurfaceColors.SURFACE_2.getColor(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && w != null) {
                w.setNavigationBarColor(color);
            }
        }

        // The back key first steps back through the selection steps. navigateStep returns false on
        // the first step, and that result is what consumeKey reports.
        d.setOnKeyListener(new OnAnalyticsBackKeyListener(this) {
            @Override
            public boolean consumeKey() {
                return ProcessingVariantDialogFragment.this.navigateStep(true);
            }
        });

        // Touches outside the dialog do not cancel it, so onCancel is not reached that way.
        d.setCanceledOnTouchOutside(false);

        return d;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.dialog_processing_variant, container, false);
        ToolbarActivity activity = (ToolbarActivity) requireActivity();

        Context context = requireContext();
        Bundle args = getArguments();
        // Without arguments or state data, the inflated layout is returned with no fields, adapter
        // or listeners wired.
        if (args == null || !args.containsKey(ARG_STATE_DATA)) return mainView;
        this.stateData = args.getParcelable(ARG_STATE_DATA);
        if (this.stateData == null) return mainView;

        // Steps are built only when none were restored, so picks made before recreation are kept.
        if (UtilsCommon.isEmpty(mVariantSteps)) {
            ArrayList<ProcessorStep> processorSteps = this.stateData.processorSteps;
            // The last processor step's output options carry the alternative results. lastOptions
            // is null when there are no processor steps.
            Bundle lastOptions = UtilsCommon.isEmpty(processorSteps) ? null : processorSteps.get(processorSteps.size() - 1)
                    .compositionStep.outOptions;
            ArrayList<ResultVariant> variants = ResultVariant.getAltResults(lastOptions);
            // With no alternatives, the layout is returned unwired.
            if (variants == null) return mainView;

            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.builder();
            // Reports that the chooser was shown, with the variants joined by commas as the
            // template_name parameter.
            AnalyticsEvent.putChunksCountParam(builder, "template_name", 6, TextUtils.join(",", variants));
            manager.sendEvent("smart_effects_chooser_shown", builder.build(), false);

            mVariantSteps = ResultVariant.Step.createSteps(variants);
            mIsMulti = ResultVariant.Step.isMulti(mVariantSteps);
            mMasks = lastOptions.getParcelableArrayList(Mask.EXTRA);
        }

        Toolbar toolbar = mainView.findViewById(R.id.toolbar);
        // Clears the toolbar's own icon, title, subtitle and logo, so only the custom back button
        // and title view inside it show.
        toolbar.setNavigationIcon(null);
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
        toolbar.setLogo(null);

        int tint = activity.getTintColor();

        activity.setBackgroundLikeToolbar(mainView.findViewById(R.id.app_bar_layout));

        ImageView navigationBtn = toolbar.findViewById(android.R.id.button1);
        navigationBtn.setImageResource(R.drawable.ic_back);
        CompatibilityHelper.tintImageView(navigationBtn, tint);
        navigationBtn.setOnClickListener(new NavigationClickListener(this, 1));

        TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setTextColor(tint);
            titleView.setText(R.string.processing_title);
        }

        // The mask edit menu is offered only when the last step produced masks.
        if (!UtilsCommon.isEmpty(mMasks)) {
            toolbar.inflateMenu(R.menu.mask_edit_only);
            activity.applyMenuTint(toolbar.getMenu());

            toolbar.setOnMenuItemClickListener(new ProcessingVariantMenuListener(this, activity));
        }

        this.titleText = mainView.findViewById(R.id.titleText);
        this.stepCounterText = mainView.findViewById(R.id.step_counter_text);
        this.stepBackButton = mainView.findViewById(R.id.step_back);
        // There are three layouts. Multi-step mode wires the back button. Otherwise, fewer than 2
        // processor steps hides the navigation row. Any other case shows processor progress, e.g.
        // stateData.stepIndex 1 with stepCount 3 reads 2 of 3.
        if (mIsMulti) {
            stepBackButton.setOnClickListener(new NavigationClickListener(this, 0));
        } else if (this.stateData.stepCount < 2) {
            mainView.findViewById(R.id.step_navigation).setVisibility(View.GONE);
        } else {
            stepCounterText.setText(getString(R.string.processing_variant_combo_step_index,
                    this.stateData.stepIndex + 1, this.stateData.stepCount));
        }

        final View previewContainer = mainView.findViewById(R.id.previewLargeContainer);
        final View previewCardView = mainView.findViewById(R.id.previewLargeCardView);
        final ImageView previewLargeImageView = mainView.findViewById(R.id.previewLargeImageView);

        this.recyclerView = mainView.findViewById(R.id.recyclerView);

        // Shares the activity's view pool, so item views can be reused across lists.
        this.recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        {
            int padding = UtilsCommon.dpToPx(2);
            this.recyclerView.addItemDecoration(new ListSpacingItemDecoration(padding));
        }

        // Skip past steps whose selection limit is already reached
        this.stepIndex = 0;
        // Adds one for each step whose pick limit is already met, but never goes past the last
        // index. Example: with 3 steps of which the first two are full, the index becomes 2; if
        // all three are full, it still stops at 2.
        for (ResultVariant.Step step : mVariantSteps) {
            if (step.isLimitCountChecked() && (this.stepIndex < mVariantSteps.size() - 1)) {
                this.stepIndex++;
            }
        }

        this.adapter = new ProcessingVariantAdapter(this, getCurrentStep(),
                new ProcessingVariantPressHandler(this) {

                    // Set once the last step is full. It blocks further clicks and long presses
                    // until the delayed dispatch runs.
                    public boolean dismissPending;
                    // The item view of the current long press. On release, the preview shrinks
                    // back toward it, and the field is then cleared.
                    public View pressedView;

                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
                        ResultVariant variant = getVariant(holder);
                        if (callback == null || variant == null || dismissPending) {
                            return;
                        }

                        int position = holder.getAdapterPosition();
                        ResultVariant.Step step = getCurrentStep();

                        // Toggles this position in the step's picks. The cast makes remove delete
                        // the value rather than the element at that index.
                        if (step.checked.contains(position)) {
                            step.checked.remove((Integer) position);
                        } else {
                            step.checked.add(position);
                        }

                        adapter.refreshItem(position);

                        // When picks reach the limit on the last step, clicks are frozen and a
                        // dispatch is posted after 700 ms. On any earlier step, the dialog moves
                        // forward instead. Below the limit, only the labels refresh.
                        if (step.isLimitCountChecked()) {
                            if ((stepIndex >= ProcessingVariantDialogFragment.this.mVariantSteps.size() - 1)) {
                                dismissPending = true;
                                recyclerView.postDelayed(new DispatchingRunnable(this, 1), 700);
                            } else {
                                ProcessingVariantDialogFragment.this.navigateStep(false);
                            }
                        } else {
                            updateStepLabels();
                        }
                    }

                    @Override
                    public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
                        ResultVariant variant = getVariant(holder);
                        if (variant == null || dismissPending) {
                            return true;
                        }

                        this.pressedView = view;

                        // The long-pressed variant loads into the large preview image.
                        adapter.loadImage(variant, previewLargeImageView);

                        UtilsCommon.prepareForShow(previewContainer);

                        // Transforms are reset before measuring, so getGlobalVisibleRect reports
                        // the card's resting bounds.
                        previewCardView.clearAnimation();
                        previewCardView.setTranslationX(0f);
                        previewCardView.setTranslationY(0f);
                        previewCardView.setScaleX(1f);
                        previewCardView.setScaleY(1f);

                        previewCardView.clearAnimation();
                        final Rect from = new Rect();
                        final Rect to = new Rect();
                        final Point globalFrom = new Point();

                        view.getGlobalVisibleRect(from);
                        previewCardView.getGlobalVisibleRect(to, globalFrom);
                        // If either rect has zero width or height, the card skips the zoom and
                        // simply appears at full size; this also avoids dividing by zero.
                        if (to.width() != 0 && to.height() != 0 &&
                                from.width() != 0 && from.height() != 0) {
                            // The scale fits the card's width to the item's width: a 100px item
                            // and a 500px card give 0.2. The card starts centred on the item and
                            // grows to its full size there.
                            final float scale = (float) from.width() / to.width();
                            float cx = from.centerX() - to.centerX();
                            float cy = from.centerY() - to.centerY();

                            previewCardView.setTranslationX(cx);
                            previewCardView.setTranslationY(cy);
                            previewCardView.setScaleX(scale);
                            previewCardView.setScaleY(scale);

                            previewCardView.animate()
                                    .translationX(0)
                                    .translationY(0)
                                    .scaleX(1)
                                    .scaleY(1)
                                    .setDuration(300)
                                    .setListener(null)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .start();
                        }

                        previewContainer.setAlpha(1f);
                        previewContainer.setVisibility(View.VISIBLE);

                        return true;
                    }

                    @Override
                    public void onItemLongUnpressed() {
                        // Nothing to undo if the fragment is gone, a dismiss is pending, or no
                        // long press was recorded.
                        if (UtilsCommon.isFragmentDead(ProcessingVariantDialogFragment.this) || dismissPending || pressedView == null) {
                            return;
                        }

                        previewContainer.animate().alpha(0f).setDuration(200).start();

                        View from = pressedView;
                        View to = previewCardView;

                        to.clearAnimation();
                        final Rect fromRect = new Rect();
                        final Rect toRect = new Rect();
                        final Point globalFrom = new Point();

                        from.getGlobalVisibleRect(fromRect);
                        to.getGlobalVisibleRect(toRect, globalFrom);
                        if (toRect.width() != 0 && toRect.height() != 0 &&
                                fromRect.width() != 0 && fromRect.height() != 0) {
                            // This is the zoom in reverse: the card shrinks back onto the pressed
                            // item while the container fades out over 200 ms.
                            final float scale = (float) fromRect.width() / toRect.width();

                            float cx = fromRect.centerX() - toRect.centerX();
                            float cy = fromRect.centerY() - toRect.centerY();

                            to.animate()
                                    .translationX(cx)
                                    .translationY(cy)
                                    .scaleX(scale)
                                    .scaleY(scale)
                                    .setDuration(200)
                                    .setListener(new SimpleAnimatorListener() {
                                        // Whether the animation ends or is cancelled, the
                                        // container is hidden and the card's transforms are reset,
                                        // so the next long press starts from the card's resting
                                        // size and place.
                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            if (UtilsCommon.isFragmentDead(ProcessingVariantDialogFragment.this)) return;
                                            previewContainer.setVisibility(View.INVISIBLE);
                                            previewCardView.clearAnimation();
                                            previewCardView.setTranslationX(0f);
                                            previewCardView.setTranslationY(0f);
                                            previewCardView.setScaleX(1f);
                                            previewCardView.setScaleY(1f);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            if (UtilsCommon.isFragmentDead(ProcessingVariantDialogFragment.this)) return;
                                            previewContainer.setVisibility(View.INVISIBLE);
                                            previewCardView.clearAnimation();
                                            previewCardView.setTranslationX(0f);
                                            previewCardView.setTranslationY(0f);
                                            previewCardView.setScaleX(1f);
                                            previewCardView.setScaleY(1f);
                                        }
                                    })
                                    .setInterpolator(new DecelerateInterpolator())
                                    .start();
                        }

                        this.pressedView = null;
                    }

                    // Returns null when the fragment is dead, the adapter is not yet set, or the
                    // holder no longer has an adapter position.
                    public ResultVariant getVariant(RecyclerView.ViewHolder holder) {
                        if (!UtilsCommon.isFragmentDead(ProcessingVariantDialogFragment.this) && adapter != null) {
                            int position = holder.getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) return null;
                            return ProcessingVariantDialogFragment.this.adapter.getItem(position);
                        }

                        return null;
                    }
                });

        // The variant adapter is wrapped as the only group of a GroupRecyclerViewAdapter.
        recyclerView.setAdapter(new GroupRecyclerViewAdapter(TAG, Collections.singletonList(this.adapter)));

        updateStepLabels();

        return mainView;
    }

    /**
     * The dialog reports its outcome through this interface: onResult after a successful activity
     * result, and cancel when the dialog is cancelled.
     */
    public interface Callback {
        void onVariantSelected(@NonNull ProcessorStateData stateData, @NonNull ProcessingVariantSelection selection);

        void onResult(@NonNull ProcessingResultEvent event);

        void cancel();
    }

    /**
     * Blocks the calling thread on each load through get(). It fetches at most the first 9
     * variants, each fitted within 512x512 with the memory cache left enabled. A failed load is
     * printed and the loop moves on to the next variant.
     */
    public static void preloadVariantImages(Context context, @NonNull ArrayList<ResultVariant> variants) {
        for (int i = 0; i < variants.size() && i < 9; i++) {
            ResultVariant variant = variants.get(i);
            try {
                Glide.get(context).getRequestManagerRetriever()
                        .get(context)
                        .load(variant.url)
                        .skipMemoryCache(false)
                        .downsample(DownsampleStrategy.CENTER_INSIDE)
                        .dontTransform()
                        .submit(512, 512)
                        .get();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
