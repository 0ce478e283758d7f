/*
 * Shows the result of a chain of photo effect steps. It manages a collage view with the selected
 * step's image, a bottom list of steps, a progress and error overlay, and a contextual toolbar for
 * hiding, replacing or deleting a step. The model comes from the hosting ConstructorActivity.
 * Processing, deleting, moving steps and applying text are delegated to that activity, which hands
 * a model back through setModel. selectStep is the central routine: it clamps the index, syncs the
 * list highlight, commits text edits, picks the result to show, and refreshes the image, title,
 * error overlay and menu. An index equal to the step count is the text slot after the last effect,
 * which mInEditTexts marks.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.evernote.android.state.State;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.snackbar.Snackbar;
import com.informe.barbify.R;
import com.norvenia.photo.opeapi.exceptions.AnotherPhoto;
import com.norvenia.photo.opeapi.exceptions.MouthClosed;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.ConstructorStepsAdapter;
import com.norvenia.photolab.adapters.DragNDropListener;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.ToolbarActionMode;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.ConstructorStep;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.glide.GetRequestTarget;
import com.norvenia.photolab.utils.lifecycle.FragmentOfBaseActivity;
import com.norvenia.photolab.utils.web.WebComboBuilderUtils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.UndoPopup;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.EmptyRootPanel;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.view.ResultFloatingActionButtonBehavior;

import java.util.HashMap;
import java.util.TreeSet;

public class ConstructorResultFragment extends ResultFragment {

    public static final String TAG = UtilsCommon.createTag("ConstructorResultFragment");

    /**
     * Selected list position. It can equal model.getStepsSize() when the text slot is selected,
     * which is why model lookups go through getSafeActiveIndex.
     */
    @State
    protected int mActiveIndex;

    /**
     * -1 means no result has been reported yet. selectStep logs a result-shown event only when
     * this index or the image URI changes.
     */
    @State
    protected int mAnalyticsLastResultShownIndex = -1;

    /**
     * Replaced by the activity's active model in onViewCreated and again whenever setModel is
     * called.
     */
    public ConstructorModel model = new ConstructorModel(0);
    public ConstructorStepsAdapter stepsAdapter;
    /**
     * Sent with analytics events. setModel compares it to the incoming variant, and a different
     * variant ends text editing.
     */
    @State
    protected int mVariantIndex;
    /**
     * True when the steps list has a text slot. selectStep then allows one index past the last
     * effect.
     */
    @State
    protected boolean mHasTexts;
    /**
     * True while the text slot, index model.getStepsSize(), is selected rather than an effect
     * step.
     */
    @State
    protected boolean mInEditTexts;
    /**
     * Set while a new text is being added. It stops the editor toolbar from opening an action mode
     * and hides the menu.
     */
    @State
    protected boolean mInAddText;
    /**
     * Records an add-text request made while the last step had no result. selectStep replays it
     * once that result is shown.
     */
    @State
    protected boolean mPendingAddText;
    public View progressContainer;
    public ProgressBar progressBar;
    public TextView progressText;
    public View retryButton;
    public StepsRootPanel stepsPanel;
    public EditPanel.EditorToolbar constructorEditorToolbar;
    /**
     * Non-null while a contextual toolbar is shown. Each destroy callback sets it back to null.
     */
    public ToolbarActionMode actionMode;
    public ImageView imageOverlay;
    /**
     * True while the uncropped original is faded in over the collage. updateTitle reads it.
     */
    public boolean showingOriginal;

    /**
     * Called with true on long press and with false when the touch ends. Hiding when nothing is
     * shown returns at once, so every finger lift outside the press costs nothing.
     */
    public static void toggleOriginal(final ConstructorResultFragment f, boolean show) {
        if (!show && !f.showingOriginal) return;

        final RequestManager glide = Glide.with(f);

        // An unfinished load is cancelled on release. Otherwise it could complete after the finger
        // lifts and fade the original in anyway.
        if (!show) {
            Request request = new GetRequestTarget(f.imageOverlay).getRequest();

            if (request != null && !request.isComplete()) {
                glide.clear(f.imageOverlay);
            }
        }

        // When the original is empty, even a show request takes the else branch, which only makes
        // sure the collage is fully visible.
        if (show && !f.model.isOriginalEmpty()) {
            f.showingOriginal = true;
            f.model.getOriginalModel();
            Context context = f.getContext();

            // The overlay starts transparent, so it only appears through the fade that begins once
            // the bitmap is ready.
            f.imageOverlay.setAlpha(0f);
            f.imageOverlay.setVisibility(View.VISIBLE);

            Uri croppedOriginalUri = f.model.getCroppedOriginalUri();
            int size = SimpleAsyncImageLoader.getImageSize(context);

            ObjectKey signature = GlideUtils.createCacheKey(croppedOriginalUri);
            RequestBuilder<Bitmap> requestBuilder = GlideUtils.createBitmapRequest(glide, croppedOriginalUri)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(size)
                    .disallowHardwareConfig()
                    .addListener(new RequestListener<Bitmap>() {

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide. The overlay stays
                            // transparent, so the collage remains what the user sees.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning true stops Glide from setting the resource itself. The
                            // listener sets the bitmap, aligns the overlay to the collage's image
                            // placement, then crossfades the two views.
                            f.imageOverlay.setImageBitmap(resource);
                            f.collageView.alignImageView(f.imageOverlay);
                            fadeView(f, f.collageView, 0f);
                            fadeView(f, f.imageOverlay, 1f);
                            return true;
                        }

                    });
            requestBuilder.signature(signature);
            // Loading into the overlay makes it the request's target, which lets GetRequestTarget
            // find and cancel the request on release.
            requestBuilder.into(f.imageOverlay);
        } else {
            f.showingOriginal = false;
            fadeView(f, f.collageView, 1f);
            fadeView(f, f.imageOverlay, 0f);
        }

        f.updateTitle();
    }

    public static void fadeView(ConstructorResultFragment f, View view, float alpha) {
        f.animateAlpha(alpha, view);
    }

    /**
     * Fades the view over 400 ms. Only a fade of the overlay to 0 gets a listener, which sets the
     * overlay GONE at the end if the fragment is still valid. Every other fade passes null, which
     * replaces any listener left on that view's animator by an earlier fade.
     */
    private void animateAlpha(float alpha, final View view) {
        SimpleAnimatorListener listener = null;
        if (imageOverlay == view && alpha == 0f) {
            listener = new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!UtilsCommon.isFragmentInvalid(ConstructorResultFragment.this)) {
                        imageOverlay.setVisibility(View.GONE);
                    }
                }
            };
        }
        view.animate()
                .alpha(alpha)
                .setDuration(400)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(listener)
                .start();
    }

    @Override
    public final Postprocessing.Kind getDefaultPostprocessingKind() {
        // CONSTRUCTOR_ALL is used only when the activity carries deeplink data with allowAll set.
        // Any other case, including a non-constructor activity, falls back to CONSTRUCTOR_EFFECTS.
        FragmentActivity activity = getActivity();
        boolean allEffects = false;

        if (activity instanceof ConstructorActivity) {
            ConstructorActivity constructorActivity = ((ConstructorActivity) activity);
            WebComboBuilderUtils.Data deeplinkData = constructorActivity.getDeeplinkData();
            allEffects = deeplinkData != null && deeplinkData.allowAll;
        }

        return allEffects ?
                Postprocessing.Kind.CONSTRUCTOR_ALL :
                Postprocessing.Kind.CONSTRUCTOR_EFFECTS;
    }

    @Override
    public final void initPostprocessingMap(HashMap<Postprocessing.Kind, Boolean> postprocessingMap) {
        // Registers just the default kind, marked FALSE.
        postprocessingMap.put(getDefaultPostprocessingKind(), Boolean.FALSE);
    }

    /**
     * An empty override, so the parent's automatic panel showing never runs from its own callers.
     * resetPanel calls the parent version explicitly.
     */
    @Override
    public final void scheduleAutoShow() {
    }

    @Override
    public final boolean isGifAvailable() {
        return false;
    }

    /**
     * Any deeplink data turns text off, whether or not it has allowAll. Without deeplink data the
     * inherited allowAddText flag decides.
     */
    @Override
    public final boolean canAddText() {
        boolean allowAddText = this.allowAddText;
        FragmentActivity activity = getActivity();

        if (activity instanceof ConstructorActivity) {
            ConstructorActivity constructorActivity = ((ConstructorActivity) activity);
            WebComboBuilderUtils.Data deeplinkData = constructorActivity.getDeeplinkData();
            boolean allEffects = deeplinkData != null;
            if (allEffects) {
                allowAddText = false;
            }
        }

        return allowAddText;
    }

    @Override
    public final void updateMenuVisibility(boolean visible) {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (!(activity instanceof ConstructorActivity)) {
            return;
        }

        // The menu is only considered visible when the collage exists and has no focused sticker,
        // no text is being added, at least one step is visible, and nothing is processing.
        visible = visible && collageView != null && collageView.getFocusedSticker() == null
                && !mInAddText && model.getVisibleStepsCount() != 0 && !model.isCurrentlyProcessing();

        boolean sharePanelVisible = false;

        if (visible) {
            ConstructorStep step = model.getStepIfExists(mActiveIndex);
            // Share and done appear when the selected index has no step, as in the text slot, or
            // its step is active. In both cases a previous result must exist at the safe index.
            sharePanelVisible = (step == null || step.isActive()) && model.getPreviousResultEvent(getSafeActiveIndex()) != null;
        }

        ConstructorActivity concreteActivity = (ConstructorActivity) activity;

        Menu menu = concreteActivity.getToolbarMenu();

        // The menu is inflated lazily and only when something should be shown. A hidden state with
        // no menu needs no work. The web menu is chosen when deeplink data is present.
        if (menu == null || menu.size() <= 0) {
            if (!visible) {
                return;
            }

            WebComboBuilderUtils.Data deeplinkData = concreteActivity.getDeeplinkData();
            concreteActivity.inflateToolbarMenu(deeplinkData != null ?
                    R.menu.constructor_web : R.menu.constructor);

            menu = concreteActivity.getToolbarMenu();

            if (menu == null || menu.size() <= 0) {
                return;
            }
        }

        MenuItem item;

        item = menu.findItem(R.id.menu_share);
        if (item != null) {
            item.setVisible(sharePanelVisible);
        }

        item = menu.findItem(R.id.menu_done);
        if (item != null) {
            item.setVisible(sharePanelVisible);
        }

        item = menu.findItem(R.id.edit_mask);
        if (item != null) {
            // Mask editing shows only when the current result has at least one editable body mask.
            item.setVisible(visible && !UtilsCommon.isEmptyList(editableMasks));
        }
    }

    @Override
    public final void openPostprocessing(Postprocessing.Kind kind) {
        Context context = getActivity();

        // A limit of 0 or less means no limit. For example, with a limit of 5 and 5 visible steps,
        // the toast is shown and no editor opens.
        int maxStepsCount = Settings.getConstructorMaxStepsCount(context);
        if (maxStepsCount > 0 && model != null && model.getVisibleStepsCount() >= maxStepsCount) {
            Utils.showToastText(context, context.getString(R.string.constructor_steps_limit_alert, maxStepsCount),
                    ToastType.TIP);
            return;
        }

        // Leaving the text slot first commits pending text through finishTextEdit and moves the
        // active index back onto the last effect step before the editor opens.
        if (mInEditTexts) {
            selectStep(model.getStepsSize() - 1);
        }

        if (context instanceof ConstructorActivity) {
            ((ConstructorActivity) context).editResult(getSafeActiveIndex(), collageView);
        }
    }

    @Override
    public final void updateBottomMargin() {
    }

    @Override
    public final void updateToolbarState() {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }
        // A collage without an image hides the menu. A null collage still asks for visible, but
        // updateMenuVisibility then hides it because the collage is null.
        if (collageView != null && collageView.getImageDrawable() == null) {
            updateMenuVisibility(false);
        } else {
            updateMenuVisibility(true);
        }
    }

    /**
     * Returns whether an action mode was open. The steps-list click uses this so that tapping the
     * active step again closes the toolbar instead of reopening it.
     */
    public final boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    /**
     * Goes back to the root panel when an edit panel is open. True when one was closed.
     */
    public final boolean closeOpenedPanel() {
        if (!isEditPanelShown()) {
            return false;
        }
        showRootPanel();
        return true;
    }

    public final int getActiveIndex() {
        return mActiveIndex;
    }

    /**
     * Clamps the text-slot index onto the last real step. For example, with 3 steps and
     * mActiveIndex 3, it returns 2. With no steps it returns -1.
     */
    public final int getSafeActiveIndex() {
        return Math.min(mActiveIndex, model.getStepsSize() - 1);
    }

    public final boolean isInAddText() {
        return mInAddText;
    }

    /**
     * Does nothing unless the text slot is active. It ends sticker editing, saves the collage into
     * a bundle and sends the extracted sticker list to the activity. Without a collage the bundle
     * is null. Editor actions are hidden in every case.
     */
    public final void finishTextEdit() {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }

        if (mInEditTexts) {
            ConstructorActivity activity = (ConstructorActivity) getActivity();
            Bundle bundle;
            if (collageView == null) {
                bundle = null;
            } else {
                bundle = new Bundle();
                collageView.finishEditing();
                collageView.saveState(bundle);
            }
            activity.applyTextModels(CollageView.getStickersList(bundle));
            mInAddText = false;
            if (stepsAdapter != null) {
                // The add-text item follows the model's text after it is applied, not the live
                // sticker count.
                stepsAdapter.showAddItem = model.hasTextModels();
                stepsAdapter.notifyDataSetChanged();
            }
        }
        hideEditorActions();
    }

    public final void selectStep(int index) {
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }

        // The upper bound is the step count when a text slot exists, otherwise the last step. For
        // example, 3 steps without text allows 0..2, and with text allows 0..3, where 3 is the
        // text slot. With no steps and no text, the bound of -1 is lifted to 0.
        int count = model.getStepsSize() - (mHasTexts ? 0 : 1);
        index = Math.max(0, Math.min(index, count));

        // Reselecting a text slot that already shows an image is skipped, so stickers being edited
        // are not reloaded over themselves.
        if (mActiveIndex == index && mInEditTexts && !UtilsCommon.isEmptyUri(collageView.getImageUri())) {
            return;
        }

        mActiveIndex = index;
        if (stepsAdapter != null) {
            // Only the old and new rows are redrawn, and only when the adapter is attached to a
            // list. A negative old position means nothing was highlighted.
            long selectedId = stepsAdapter.selectedPosition;
            if (selectedId != index) {
                int oldPosition = (int) selectedId;
                stepsAdapter.selectedPosition = index;
                if (stepsAdapter.recyclerView != null) {
                    if (oldPosition >= 0) {
                        stepsAdapter.notifyItemChanged(oldPosition);
                    }
                    if (index >= 0) {
                        stepsAdapter.notifyItemChanged(index);
                    }
                }
            }
            StepsRootPanel panel = stepsPanel;
            if (!UtilsCommon.isFragmentInvalid(panel)) {
                RecyclerView stepsList = panel.stepsList;
                if (stepsList != null) {
                    stepsList.smoothScrollToPosition(index);
                }
            }
        }
        // Runs before mInEditTexts is recomputed, so moving away from the text slot still commits
        // its stickers.
        finishTextEdit();

        // The text slot has no result of its own. It shows the last active effect's result
        // underneath the stickers, and the index is raised to at least 0.
        mInEditTexts = mHasTexts && index >= model.getStepsSize();
        int resultIndex = Math.max(0, mInEditTexts ? model.getLastActiveIndex() : index);

        collageView.resetZoom();
        updateTitle();

        // The text slot uses getSkippableActiveResult for the last active index, while an effect
        // step uses its own getResult.
        ProcessingResultEvent event = mInEditTexts
                ? model.getSkippableActiveResult(resultIndex)
                : model.getResult(resultIndex);

        // With no result yet and no stored error, the activity is asked to process that step.
        // Clearing the image makes the progress overlay appear, and updateErrorState then shows
        // either the spinner or the error.
        if (event == null) {
            mInEditTexts = false;
            mInAddText = false;

            Throwable error = model.getError(resultIndex);
            if (error == null) {
                ((ConstructorActivity) getActivity()).processNextStep(resultIndex);
            }
            mInEditTexts = false;
            mInAddText = false;
            updateImage(null, null, null, null);
            updateErrorState();
        } else {
            // For the text slot, the saved text models are turned into a sticker bundle for the
            // collage to load.
            Bundle bundle = mInEditTexts ? CollageView.createStickersBundle(model.getTextModels()) : null;

            Uri oldUri = collageView.getImageUri();
            Uri newUri = event.uri;
            boolean sameUri = UtilsCommon.isSameUri(oldUri, newUri);
            // The event is logged only when the URI or the shown index differs from the last
            // report, so reselecting the same result does not count twice.
            boolean diff = !sameUri || mAnalyticsLastResultShownIndex != index;
            if(diff) {
                mAnalyticsLastResultShownIndex = index;
                String templateId = mInEditTexts ? "text" : model.getStepLegacyId(resultIndex);
                int maxStepsIndex = model.getAnalyticsMaxStepsIndex();
                AnalyticsEvent.constResultShown(getContext(), templateId, index, mVariantIndex, maxStepsIndex);
            }

            // The text slot always releases the current result before loading. An effect step
            // releases it only when the URI is unchanged but the tracking name differs from the
            // event's name.
            if(mInEditTexts || (sameUri && !TextUtils.equals(getTrackingInfo(), event.name))) {
                releaseResult();
            }

            updateImage(newUri, bundle, event.name, EditableMask.getBodyMasks(event));
            updateErrorState();

            // Cleared before the call, because onActionSelected can call selectStep again and must
            // not replay the request a second time.
            if (mPendingAddText) {
                mPendingAddText = false;
                onActionSelected(R.id.add_text);
            }
        }

        ((ConstructorActivity) getActivity()).setHelpIconVisible(event != null);
        updateToolbarState();
    }

    public final void setModel(ConstructorModel model, int selectIndex, int variantIndex) {
        // Compares by reference. Any new instance counts as a different model, even with equal
        // contents.
        boolean same = this.model == model;
        if (collageView != null && mInEditTexts && !same) {
            collageView.clearStickers();
        }
        // The text slot survives only if the variant is unchanged, and a pending add-text request
        // survives only for the same model instance.
        this.mInEditTexts = mInEditTexts && this.mVariantIndex == variantIndex;
        this.mVariantIndex = variantIndex;
        mPendingAddText = mPendingAddText && same;
        this.model = model;
        if (stepsAdapter != null) {
            // The adapter gets its own ConstructorModel constructed from the new one rather than
            // this reference.
            stepsAdapter.model = new ConstructorModel(model);
            stepsAdapter.notifyDataSetChanged();
        }

        if (!UtilsCommon.isFragmentInvalid(this) && collageView != null) {
            if (this.model.isCurrentlyProcessing()) {
                finishActionMode();
            }
            // A different model dismisses the undo snackbar and clears its action, which was set
            // up before the swap.
            if (!same) {
                Popups popups = editor.popups;
                if (popups != null) {
                    UndoPopup undoPopup = popups.undoPopup;
                    if (undoPopup != null) {
                        undoPopup.undoAction = null;
                        Snackbar snackbar = undoPopup.snackbar;
                        if (snackbar != null) {
                            snackbar.dismiss();
                        }
                    }
                }
            }
            onPanelStackChanged();
            // A selectIndex of -1 keeps the current active index, which selectStep clamps to the
            // new model's size.
            selectStep(selectIndex == -1 ? mActiveIndex : selectIndex);
        }
    }

    public final void resetPanel() {
        // Runs the parent's automatic panel showing, which the empty override in this class
        // otherwise suppresses.
        super.scheduleAutoShow();
    }

    public final void updateErrorState() {
        boolean isEmpty = UtilsCommon.isEmptyUri(collageView.getImageUri());
        Throwable throwable = null;
        // An error is looked up only when no image is shown and nothing is processing. During
        // processing the overlay keeps its spinner.
        if (isEmpty && !model.isCurrentlyProcessing()) {
            throwable = model.getError(getSafeActiveIndex());
        }

        // errors caused by the photo itself are not retryable
        boolean isUserErrors = false;
        if (throwable != null) {
            isUserErrors = throwable instanceof NoFace || throwable instanceof MouthClosed
                    || throwable instanceof AnotherPhoto;
        }

        // The steps UI shows only with an image, while nothing is processing, and when no action
        // mode is open unless a sticker is focused.
        boolean shouldShowSteps = (!isEmpty && (actionMode == null || collageView.getFocusedSticker() != null))
                && !model.isCurrentlyProcessing();
        PlusEditor plusEditor = this.editor;
        final PlusControl plusControl = plusEditor.plusControl;

        // A GONE plus control is left GONE. Otherwise it switches between visible and invisible,
        // keeping its place in the layout.
        if (plusControl != null && plusControl.getVisibility() != View.GONE) {
            plusControl.setVisibility(shouldShowSteps ? View.VISIBLE : View.INVISIBLE);
        }
        if (shouldShowSteps) {
            if (plusControl != null && plusControl.getAlpha() < 1f) {
                plusEditor.animatePlusControl(true);
            }
        } else {
            hideEditorActions();
        }

        // With an error the overlay shows the localized message, an error icon and, for non-photo
        // errors, a retry button. Without one it shows the unknown-progress text and a spinner.
        // For example, a NoFace error gives the message and icon with no retry and no spinner.
        progressText.setText(throwable != null ? ErrorLocalization.getErrorMessage(getContext(), throwable)
                : getString(R.string.progress_unknown));
        progressText.setCompoundDrawablesWithIntrinsicBounds(0,
                throwable != null ? R.drawable.ic_error_gray_large : 0, 0, 0);
        retryButton.setVisibility(throwable != null && !isUserErrors ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(throwable == null ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    public final void updateTitle() {
        Context c = getContext();
        String title;
        if (showingOriginal) {
            title = c.getString(R.string.constructor_original_photo);
        } else if (mInEditTexts) {
            // The text slot is labelled with the last active step's position plus 1, or 1 when
            // that step has no position.
            Integer position = model.getActivePosition(model.getLastActiveIndex());
            position = position == null ? 1 : position + 1;
            title = c.getString(R.string.constructor_title, position, getString(R.string.edit_panel_text));
        } else {
            TemplateModel templateModel = model.getStepIfExists(mActiveIndex);
            if (templateModel != null) {
                String titles = templateModel.title;
                Integer activePosition = model.getActivePosition(mActiveIndex);
                String tm = LocalizedString.getLocalized(c, titles);
                // A step with no active position, such as a hidden one, gets the invisible-step
                // title, which has no number.
                title = activePosition == null ? c.getString(R.string.constructor_title_invisible, tm)
                        : c.getString(R.string.constructor_title, activePosition, tm);
            } else {
                title = "";
            }

        }
        ((ToolbarActivity) getActivity()).setTitleText(0, title);
    }

    @Override
    public final EditPanel.EditorToolbar getEditorToolbar() {
        // Created once and reused. setTitle opens a titled contextual toolbar for editing.
        // setPanel records the steps panel and closes that toolbar.
        if (constructorEditorToolbar == null) {
            constructorEditorToolbar = new EditPanel.EditorToolbar() {

                @Override
                public void setTitle(int resId) {
                    // The resource id is ignored. While a text is being added, no toolbar is
                    // opened at all.
                    if (mInAddText) {
                        return;
                    }

                    final ConstructorResultFragment fragment = ConstructorResultFragment.this;
                    if (UtilsCommon.isFragmentInvalid(fragment)) return;

                    FragmentActivity activity = fragment.getActivity();
                    if (!(activity instanceof ConstructorActivity)) return;
                    final ConstructorActivity constructorActivity = (ConstructorActivity) activity;
                    fragment.actionMode = new ToolbarActionMode(
                            activity, constructorActivity.actionToolbar,
                            new ActionMode.Callback() {
                                @Override
                                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                    constructorActivity.applyStatusBarColor(
                                            MaterialColors.getColor(constructorActivity, R.attr.colorPrimaryContainer, Color.WHITE));
                                    menu.clear();
                                    return true;
                                }

                                @Override
                                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                    return false;
                                }

                                @Override
                                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                    return false;
                                }

                                @Override
                                public void onDestroyActionMode(ActionMode mode) {
                                    fragment.actionMode = null;
                                    if (UtilsCommon.isFragmentInvalid(fragment)) {
                                        return;
                                    }
                                    constructorActivity.applyStatusBarTheme(constructorActivity.toolbarTheme);
                                    // Closing the toolbar drops the sticker focus.
                                    // updateErrorState then shows the steps and plus control
                                    // again.
                                    fragment.collageView.clearFocusedSticker();
                                    fragment.updateErrorState();
                                }
                            });

                    ConstructorModel model = fragment.model;
                    Integer position = model.getActivePosition(model.getLastActiveIndex());
                    position = position == null ? 1 : position + 1;

                    fragment.actionMode.setTitle(fragment.getString(R.string.constructor_edit_title, position));
                    fragment.updateToolbarState();
                }

                @Override
                public void setPanel(EditPanel panel) {
                    ConstructorResultFragment fragment = ConstructorResultFragment.this;
                    if (UtilsCommon.isFragmentInvalid(fragment)) return;
                    fragment.mInAddText = false;
                    // A newly shown steps panel gets the existing adapter, because a panel
                    // recreated by the editor starts without one.
                    if (panel instanceof StepsRootPanel) {
                        fragment.stepsPanel = (StepsRootPanel) panel;
                        ConstructorStepsAdapter adapter = fragment.stepsAdapter;
                        if (adapter != null) {
                            fragment.stepsPanel.stepsAdapter = adapter;
                            fragment.stepsPanel.attachAdapter();
                        }
                    }
                    fragment.finishActionMode();
                    fragment.updateToolbarState();
                }

                @Override
                public void refresh() {
                }
            };
        }

        return constructorEditorToolbar;
    }

    @Override
    public final EmptyRootPanel createEmptyRootPanel() {
        // The steps panel serves as the editor's root panel, so the bottom area falls back to the
        // steps list. A plain empty panel is used only before it exists.
        return stepsPanel == null ? new EmptyRootPanel() : stepsPanel;
    }

    @Override
    public final void onPanelStackChanged() {
        if (collageView == null) {
            return;
        }

        // Stickers on the collage outside the text slot mean text was just added on an effect
        // step, so the fragment moves into text editing.
        boolean hasAddedText = !mInEditTexts && collageView.getStickersCount() > 0;
        if (hasAddedText) {
            mInEditTexts = true;
        }

        // In the text slot, the live sticker count decides whether text exists. Otherwise the
        // model's saved text models decide.
        boolean hasTexts = mInEditTexts ? collageView.getStickersCount() > 0 : model.hasTextModels();

        if (mHasTexts != hasTexts) {
            mHasTexts = hasTexts;
            mInAddText = false;
            if (stepsAdapter != null) {
                stepsAdapter.showAddItem = hasTexts;
                stepsAdapter.notifyDataSetChanged();
            }
            // Removing all stickers in the text slot falls back to the last effect step. Newly
            // added stickers select the text slot instead. For example, with 3 steps, adding a
            // first sticker selects index 3.
            if (mInEditTexts && !hasTexts) {
                selectStep(model.getStepsSize() - 1);
            } else if (hasAddedText) {
                selectStep(model.getStepsSize());
            }
        }
    }

    @Override
    public final void onActionSelected(int actionId) {
        // Any open contextual toolbar is closed before an action runs.
        finishActionMode();

        if (actionId == R.id.add_text || actionId == R.id.add_neuro) {
            AnalyticsEvent.constructorEvent(getActivity(), "construct_add_effect",
                    actionId == R.id.add_neuro ? "fx" : "text", null, Integer.toString(mVariantIndex),
                    Integer.toString(model.getAnalyticsMaxStepsIndex()), null);
        }

        if (actionId == R.id.add_text) {
            // If the last step has no usable result yet, the request is parked and that step is
            // selected so processing starts. selectStep replays the request once the image
            // arrives.
            int index = model.getStepsSize() - 1;
            if (model.getSkippableActiveResult(index) == null) {
                mPendingAddText = true;
                selectStep(index);
                return;
            }

            // Otherwise the text slot is created and selected at index model.getStepsSize(),
            // before the parent handles the same action.
            mInAddText = true;
            mHasTexts = true;
            if (stepsAdapter != null) {
                stepsAdapter.showAddItem = true;
                stepsAdapter.notifyDataSetChanged();
            }
            selectStep(model.getStepsSize());
            updateToolbarState();
        }

        super.onActionSelected(actionId);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent runs for its side effects, but its view is discarded in favour of this
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_constructor_result, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();

        updateErrorState();
    }

    @TargetApi(23)
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The model is always taken from the activity. The arguments' index is used only on a
        // first creation, since a restored state already holds mActiveIndex.
        model = ((ConstructorActivity) requireActivity()).getActiveModel();

        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args == null) {
                // Without arguments on first creation, every view setup below is skipped.
                return;
            }
            this.mActiveIndex = args.getInt("active_index");
        }

        final ConstructorActivity constructorActivity = (ConstructorActivity) getActivity();
        Context context = getContext();

        Resources resources = context.getResources();
        View plusControl = editor.plusControl;
        int minMargin = resources.getDimensionPixelSize(R.dimen.constructor_fab_margin);
        // The plus control sits above the steps list by its height plus the standard margin. Its
        // floating-button behavior is turned off so the behavior does not reposition it.
        int bottomMargin = resources.getDimensionPixelSize(R.dimen.constructor_effect_list_height) + minMargin;
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) plusControl.getLayoutParams();
        params.setMargins(0, 0, minMargin, bottomMargin);
        plusControl.setLayoutParams(params);
        ((ResultFloatingActionButtonBehavior) params.getBehavior()).enabled = false;

        progressContainer = view.findViewById(R.id.progressbar_container);
        progressBar = (ProgressBar) progressContainer.findViewById(R.id.progressBar);
        Utils.tintProgressBar(context, progressBar);

        progressText = (TextView) progressContainer.findViewById(R.id.progress_text);

        retryButton = progressContainer.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConstructorResultFragment fragment = ConstructorResultFragment.this;
                if (UtilsCommon.isFragmentInvalid(fragment)) return;
                ((ConstructorActivity) fragment.getActivity()).processNextStep(fragment.getSafeActiveIndex());
            }
        });

        imageOverlay = (ImageView) view.findViewById(R.id.image_overlay);
        collageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press shows the original unless the view is disabled or a sticker has
                // focus.
                if (!UtilsCommon.isViewDisabled(v) && collageView.getFocusedSticker() == null) {
                    toggleOriginal(ConstructorResultFragment.this, true);
                    return true;
                }
                return false;
            }
        });
        collageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (UtilsCommon.isViewDisabled(v)) return false;

                int action = event.getAction();
                // Lifting, cancelling or leaving the touch hides the original. Returning false
                // keeps the event flowing, so long press and the collage's own handling still
                // work.
                if (action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_CANCEL ||
                        action == MotionEvent.ACTION_OUTSIDE) {
                    toggleOriginal(ConstructorResultFragment.this, false);
                }
                return false;
            }
        });

        // After recreation, the steps panel already in the child fragment manager is reused
        // instead of adding a second one.
        Fragment fragment = UtilsCommon.isFragmentInvalid(this) ? null
                : getChildFragmentManager().findFragmentById(com.norvenia.stickers.R.id.bottom_panel);
        this.stepsPanel = fragment instanceof StepsRootPanel
                ? (StepsRootPanel) fragment
                : new StepsRootPanel();

        stepsAdapter = new ConstructorStepsAdapter(new FragmentOfBaseActivity(this), model, mHasTexts, new OnItemClickListener() {
            @Override
            public void onItemClick(final RecyclerView.ViewHolder holder, View v) {
                final ConstructorResultFragment fragment = ConstructorResultFragment.this;
                if (UtilsCommon.isFragmentInvalid(fragment)) {
                    return;
                }

                // A row that is being removed or rebound reports NO_POSITION and is ignored.
                final int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }

                // Any direct tap cancels a parked add-text request.
                fragment.mPendingAddText = false;

                boolean hidden = fragment.finishActionMode();

                // Only taps on the already-selected row are logged here. Other rows are reported
                // through selectStep's result-shown event.
                if (index == fragment.mActiveIndex) {
                    String templateId = fragment.mInEditTexts ? "text" : fragment.model.getStepLegacyId(index);
                    String variantIndex = Integer.toString(fragment.mVariantIndex);
                    String maxtepsIndex = Integer.toString(fragment.model.getAnalyticsMaxStepsIndex());
                    AnalyticsEvent.constructorEvent(fragment.getActivity(), "construct_effect_list",
                            Integer.toString(index), templateId, variantIndex, maxtepsIndex,
                            fragment.mInEditTexts ? "text_add" : null);
                }

                // Tapping another row selects it. Tapping the selected effect step opens the step
                // toolbar, unless the tap just closed one or processing is running. Tapping the
                // text slot falls to the last branch.
                if (index != fragment.mActiveIndex) {
                    fragment.selectStep(index);
                } else if (!fragment.mInEditTexts && index != fragment.model.getStepsSize()) {
                    if (!hidden && !fragment.model.isCurrentlyProcessing()) {
                        final int safeIndex = fragment.getSafeActiveIndex();
                        final ConstructorStep step = fragment.model.getStepIfExists(fragment.mActiveIndex);

                        fragment.actionMode = new ToolbarActionMode(
                                constructorActivity, constructorActivity.actionToolbar,
                                new ActionMode.Callback() {

                                    // True when the captured step is active and no more than one
                                    // step is visible. Hiding or deleting it would leave no
                                    // visible effect, so both are refused.
                                    private boolean isLastActive() {
                                        return step != null &&
                                                fragment.model.getVisibleStepsCount() <= 1
                                                && step.isActive();
                                    }

                                    @Override
                                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                        constructorActivity.applyStatusBarColor(
                                                MaterialColors.getColor(constructorActivity, R.attr.colorPrimaryContainer, Color.WHITE));
                                        MenuInflater inflater = mode.getMenuInflater();
                                        menu.clear();
                                        inflater.inflate(R.menu.constructor_effect_contextual, menu);

                                        // Replace is hidden in the text slot and when the step
                                        // before has no result to build on.
                                        if (fragment.mInEditTexts || (index > 0
                                                && fragment.model.getSkippableActiveResult(index - 1) == null)) {
                                            MenuItem item = menu.findItem(R.id.replace);
                                            if (item != null) {
                                                item.setVisible(false);
                                            }
                                        }

                                        MenuItem item = menu.findItem(R.id.visibility);
                                        if (item != null) {
                                            // An alpha of 90 dims items whose action would be
                                            // refused. They stay clickable and explain the refusal
                                            // with a toast.
                                            int alpha = 255;
                                            if (!fragment.mInEditTexts && step != null) {
                                                item.setIcon(step.isActive()
                                                        ? R.drawable.ic_visibility_off
                                                        : R.drawable.ic_visibility_on);
                                                alpha = step.isActive() && isLastActive() ? 90 : 255;
                                                Drawable icon = item.getIcon();
                                                if (icon != null) {
                                                    icon.setAlpha(alpha);
                                                }
                                                item.setTitle(step.isActive() ?
                                                        R.string.constructor_hide_effect_hint :
                                                        R.string.constructor_show_effect_hint);
                                            } else {
                                                item.setVisible(false);
                                            }
                                        }

                                        item = menu.findItem(R.id.delete);
                                        if (item != null) {
                                            int alpha = fragment.mInEditTexts || !isLastActive() ? 255 : 90;
                                            Drawable icon = item.getIcon();
                                            if (icon != null) {
                                                icon.setAlpha(alpha);
                                            }
                                        }

                                        return true;
                                    }

                                    @Override
                                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                        if (UtilsCommon.isFragmentInvalid(fragment)) {
                                            return false;
                                        }

                                        int itemId = item.getItemId();

                                        // Each of the three step actions is logged before it runs,
                                        // even if it is then refused.
                                        if (itemId == R.id.delete
                                                || itemId == R.id.replace
                                                || itemId == R.id.visibility) {
                                            String action = itemId == R.id.delete
                                                    ? "construct_effect_delete"
                                                    : (itemId == R.id.replace
                                                    ? "construct_effect_replace"
                                                    : "construct_effect_visibility");
                                            String maxStepsIndex = Integer.toString(fragment.model.getAnalyticsMaxStepsIndex());
                                            AnalyticsEvent.constructorEvent(fragment.getActivity(), action,
                                                    Integer.toString(index), fragment.model.getStepLegacyId(index),
                                                    Integer.toString(fragment.mVariantIndex), maxStepsIndex, null);
                                        }

                                        if (itemId == R.id.delete) {
                                            // Deleting in the text slot clears all stickers.
                                            // onPanelStackChanged then sees no text and moves back
                                            // to the last effect step.
                                            if (fragment.mInEditTexts) {
                                                fragment.collageView.clearStickers();
                                                fragment.onPanelStackChanged();
                                                fragment.collageView.invalidate();
                                            } else if (isLastActive()) {
                                                Utils.showToast(fragment.getContext(),
                                                        R.string.constructor_cant_delete_last_active,
                                                        ToastType.TIP);
                                            } else {
                                                fragment.finishActionMode();
                                                AskDialogFragment.show(constructorActivity, AskDialogFragment.Type.CONSTRUCTOR_STEP
                                                        , new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The deletion runs only on the positive button, and
                                                                // only if the fragment is still valid when the
                                                                // dialog answers.
                                                                if (which == DialogInterface.BUTTON_POSITIVE
                                                                        && !UtilsCommon.isFragmentInvalid(fragment)) {
                                                                    constructorActivity.deleteEffect(safeIndex);
                                                                }
                                                            }
                                                        });
                                            }
                                        } else if (itemId == R.id.replace) {
                                            fragment.finishActionMode();
                                            constructorActivity.editStep(safeIndex);
                                        } else if (itemId == R.id.visibility) {
                                            if (step != null) {
                                                // Showing a hidden step respects the step limit.
                                                // Returning false leaves the toolbar open after the
                                                // toast.
                                                if (!step.isActive()) {
                                                    int maxStepsCount = Settings.getConstructorMaxStepsCount(fragment.getContext());
                                                    if (maxStepsCount > 0) {
                                                        ConstructorModel model = fragment.model;
                                                        if (model != null && model.getVisibleStepsCount() >= maxStepsCount) {
                                                            Utils.showToastText(constructorActivity,
                                                                    constructorActivity.getString(R.string.constructor_steps_limit_alert, maxStepsCount),
                                                                    ToastType.TIP);
                                                            return false;
                                                        }
                                                    }
                                                }

                                                if (isLastActive()) {
                                                    Utils.showToast(fragment.getContext(),
                                                            R.string.constructor_cant_hide_last_active,
                                                            ToastType.TIP);
                                                } else {
                                                    fragment.finishActionMode();
                                                    // The step object was captured when the toolbar
                                                    // opened, and it is finished before the activity
                                                    // flips its visibility.
                                                    constructorActivity.setStepVisibility(safeIndex, !step.isActive());
                                                }
                                            } else {
                                                fragment.finishActionMode();
                                                return false;
                                            }
                                        } else {
                                            // Any other item ends the toolbar without handling.
                                            fragment.finishActionMode();
                                            return false;
                                        }

                                        return true;
                                    }

                                    @Override
                                    public void onDestroyActionMode(ActionMode mode) {
                                        fragment.actionMode = null;
                                        if (UtilsCommon.isFragmentInvalid(fragment)) {
                                            return;
                                        }
                                        constructorActivity.applyStatusBarTheme(constructorActivity.toolbarTheme);
                                        fragment.updateErrorState();
                                    }
                                }
                        );

                        // A step with no active position, such as a hidden one, gets the
                        // hidden-step title instead of a numbered one.
                        Integer position = fragment.model.getActivePosition(index);
                        fragment.actionMode.setTitle(position == null
                                ? fragment.getString(R.string.constructor_edit_hidden_title)
                                : fragment.getString(R.string.constructor_edit_title, position));
                        fragment.updateErrorState();
                    }
                } else {
                    // Tapping the selected text slot focuses the first sticker in the collage's
                    // sorted set, if any exists.
                    CollageView collageView = fragment.collageView;
                    TreeSet<StickerDrawable> stickers = collageView.stickers;

                    if (!stickers.isEmpty()) {
                        StickerDrawable stickerDrawable = stickers.first();
                        collageView.setFocusedSticker(stickerDrawable, false);
                        collageView.invalidate();
                    }
                }
            }
        });
        stepsAdapter.dragListener = new DragNDropListener() {
            @Override
            public void onItemMoved(int oldPosition, int newPosition) {
                ConstructorResultFragment f = ConstructorResultFragment.this;
                if (UtilsCommon.isFragmentInvalid(f)) {
                    return;
                }
                // The activity reorders the steps first, then the moved row is selected so the
                // highlight follows it.
                constructorActivity.moveStep(oldPosition, newPosition);
                f.selectStep(newPosition);
            }

            @Override
            public void onDragMoveStarted() {
            }
        };

        // Matches the adapter's highlight to the restored or argument index, the same way
        // selectStep does.
        long selectedId = stepsAdapter.selectedPosition;
        if (selectedId != mActiveIndex) {
            int oldPosition = (int) selectedId;
            stepsAdapter.selectedPosition = mActiveIndex;
            if (stepsAdapter.recyclerView != null) {
                if (oldPosition >= 0) {
                    stepsAdapter.notifyItemChanged(oldPosition);
                }
                if (mActiveIndex >= 0) {
                    stepsAdapter.notifyItemChanged(mActiveIndex);
                }
            }
        }
        stepsPanel.stepsAdapter = stepsAdapter;
        stepsPanel.attachAdapter();
        updateTitle();
        // Posted to the collage's queue so it runs after this setup returns. Text state is settled
        // before the first selectStep loads the image or starts processing.
        collageView.post(new Runnable() {
            @Override
            public void run() {
                ConstructorResultFragment f = ConstructorResultFragment.this;
                if (UtilsCommon.isFragmentInvalid(f)) {
                    return;
                }
                f.onPanelStackChanged();
                f.selectStep(f.mActiveIndex);
            }
        });
    }

    /**
     * Root bottom panel that holds the steps list. It adds nothing to the transaction and captures
     * no state, so its contents come back from the fragment's own fields.
     */
    public static class StepsRootPanel extends EmptyRootPanel {
        public RecyclerView stepsList;
        public ConstructorStepsAdapter stepsAdapter;

        @Override
        public final FragmentTransaction addToTransaction(FragmentTransaction transaction) {
            return transaction;
        }

        @Override
        public final int getLayoutId() {
            return R.layout.constructor_steps_panel;
        }

        @Override
        public final int getTitleResId() {
            return R.string.empty_string;
        }

        @Override
        public final Bundle captureState() {
            return null;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            BaseActivity activity = (ToolbarActivity) requireActivity();
            stepsList = (RecyclerView) view.findViewById(R.id.steps_panel);
            stepsList.setRecycledViewPool(activity.getRecycledViewPool());
            stepsList.setItemAnimator(null);
            // The background is an elevation-tinted shape raised by 3 dp.
            MaterialShapeDrawable background = MaterialShapeDrawable.createWithElevationOverlay(requireContext(), UtilsCommon.dpToPx(3));
            stepsList.setBackground(background);
            attachAdapter();
            return view;
        }

        /**
         * Called both from the fragment and from onCreateView, since either the list or the
         * adapter may be ready first. The identity check stops the same adapter from getting a
         * second drag helper.
         */
        public final void attachAdapter() {
            if (stepsList != null && stepsAdapter != null
                    && stepsList.getAdapter() != stepsAdapter
                    && !UtilsCommon.isFragmentInvalid(this)) {
                new ItemTouchHelper(stepsAdapter.dragCallback).attachToRecyclerView(stepsList);
                stepsList.setAdapter(stepsAdapter);
            }
        }
    }
}
