/*
 * Hosts the sticker editor screen: a CollageView holding image and text stickers, a floating plus
 * control, popups, and a bottom panel slot that holds one EditPanel from the child fragment back
 * stack. Taps on the plus control and popup actions go through a debounced click listener into
 * onActionSelected. Sticker focus, tap and change events from the CollageView swap the bottom
 * panel between Sticker, TextEditPanel and an empty root panel. Back stack changes refresh the
 * toolbar and the plus control icon, and detect a cancelled text add. The shared PlusEditor is
 * wired in onViewCreated and must be set up before any listener or panel switch uses it.
 */
package com.norvenia.stickers.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.snackbar.Snackbar;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.stickers.R;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.CroppedImageStickerDrawable;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.controls.UndoPopup;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.EditorAction;
import com.norvenia.stickers.editor.EmptyRootPanel;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.editor.RootPanel;
import com.norvenia.stickers.editor.Sticker;
import com.norvenia.stickers.editor.TextEditPanel;
import com.norvenia.stickers.models.EditorMode;
import com.norvenia.stickers.models.Retake;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

public abstract class AbsEditorFragment extends ToolbarFragment implements PlusEditor.PlusEditorProvider, PlusControl.FabIconProvider {
    public CollageView collageView;
    /**
     * Number of stickers on the collage just before a placeholder text sticker is added; the back
     * stack listener compares against it to detect a cancelled add.
     */
    public int stickersCountBeforeAdd = 0;
    /**
     * True from an add_text action until the next back stack change that finds no focused sticker
     * while the editor is in TEXT mode.
     */
    public boolean textAddPending = false;
    // set when a focus change replaces the bottom panel, so the next back stack change is skipped
    public boolean panelSwitchPending = false;

    @Override
    public final PlusEditor getEditor() {
        return editor;
    }

    /**
     * Loads sticker images with Glide bound to this fragment's lifecycle; subclasses can return
     * another loader.
     */
    public IAsyncImageLoader createImageLoader() {
        return new AsyncImageLoader(Glide.with(this));
    }

    /**
     * Inner class so its callbacks can reach the fragment's collage view and context; load results
     * are dropped when UtilsCommon.isDead reports the fragment gone.
     */
    public class AsyncImageLoader extends SimpleAsyncImageLoader {
        public AsyncImageLoader(RequestManager requestManager) {
            super(requestManager);
        }

        @Override
        public final CollageView getCollageView() {
            return AbsEditorFragment.this.collageView;
        }

        @Override
        public final Context getLoaderContext() {
            return AbsEditorFragment.this.getContext();
        }

        @Override
        public final int getMaxDimension() {
            // Fixed load limit of 200 handed to the loader.
            return 200;
        }

        @Override
        public final void onBeforeDraw() {
        }

        @Override
        public final void onLoadPrepared() {
        }

        @Override
        public final void onLoadFailed(Uri uri, StickerDrawable drawable, Exception e) {
            if (!UtilsCommon.isDead(AbsEditorFragment.this)) {
                AbsEditorFragment.this.onImageLoadFailed(drawable);
            }
        }

        @Override
        public final void onLoadSucceeded(Uri uri, StickerDrawable drawable) {
            if (!UtilsCommon.isDead(AbsEditorFragment.this)) {
                AbsEditorFragment.this.onImageLoaded(drawable);
            }
        }
    }

    /**
     * Hook for subclasses, called only while the fragment is not dead; empty by default.
     */
    public void onImageLoadFailed(StickerDrawable drawable) {

    }

    public void onImageLoaded(StickerDrawable drawable) {

    }

    public final PlusEditor editor = new PlusEditor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stckr_fragment_abs_editor, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores editor state from the saved bundle; on a fresh start the bundle is null and the
        // call gets null.
        editor.restoreState(savedInstanceState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes built in onActionSelected come back here and are handed to the editor as
        // they are.
        editor.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dismisses any undo snackbar still on screen so it does not outlive the fragment; each
        // link in the chain may be null.
        final Popups popups = editor.popups;
        if (popups != null) {
            final UndoPopup undoPopup = popups.undoPopup;
            if (undoPopup != null) {
                final Snackbar snackbar = undoPopup.snackbar;
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        }
    }

    @Override
    public final void onDestroyView() {
        // Removes the listener before the view goes away, matching the add in onViewCreated, so no
        // back stack event reaches a torn down view.
        final FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            fm.removeOnBackStackChangedListener(backStackListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no panel sits in the bottom slot, the empty root panel is installed; otherwise only
        // the toolbar is refreshed for the panel already shown.
        Fragment bottomPanel = getChildFragmentManager().findFragmentById(R.id.bottom_panel);
        if (null == bottomPanel) {
            showPanel(createEmptyRootPanel());
        } else {
            EditPanel.updateToolbar(getEditorToolbar(), bottomPanel);
        }
        final PlusControl plusControl = editor.plusControl;
        // Reapplies the plus control icon, since the shown panel may have changed while paused.
        final PlusControl.FabIconProvider iconProvider = plusControl.iconProvider;
        if (iconProvider != null) {
            iconProvider.applyIcon(plusControl.resSetter);
        }
        // A plus control left partly transparent is faded back in.
        if(editor.plusControl != null && editor.plusControl.getAlpha() < 1f ) {
            editor.animatePlusControl(true);
        }
    }

    public EmptyRootPanel createEmptyRootPanel() {
        return new EmptyRootPanel();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final PlusEditor editor= this.editor;
        // Saves a clone of the editor mode, so later changes to the live mode do not alter the
        // saved value.
        outState.putParcelable("EXTRA_EDITOR_MODE", editor.editorMode.clone());
        if (null != editor.pendingBundle) {
            outState.putBundle("EXTRA_REPLACE_BUNDLE", editor.pendingBundle);
        }
        if (null != editor.popups) {
            // The undo action is saved only if its popup was shown less than 4000 ms ago: shown
            // 3000 ms earlier it is kept, shown 5000 ms earlier it is dropped.
            if (null != editor.popups.undoPopup && null != editor.popups.undoPopup.undoAction
                    && null != editor.popups.undoPopup.undoAction.extras
                    && (System.currentTimeMillis() - editor.popups.undoPopup.shownAtMillis) < 4000L) {
                outState.putBundle("UndoSavedState", editor.popups.undoPopup.undoAction.extras);
            }
            // EXTRA_ADD_POPUP is written only when areActionsVisible() reports true while the
            // actionsVisible field is false.
            if (editor.popups.areActionsVisible() && !editor.popups.actionsVisible) {
                outState.putBoolean("EXTRA_ADD_POPUP", true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The collage is configured and given its loader before restoreImage runs, so the image
        // and stickers load with these settings.
        collageView = (CollageView) view.findViewById(R.id.collageView);
        collageView.setActiveCornerEnable(true);
        collageView.setStickersInteractive(true);
        collageView.setSupportZoom(false);
        collageView.setClipImageBounds(false);
        collageView.setImageLoader(createImageLoader());
        // Arguments are applied only on a fresh start; after recreation the collage restores from
        // its own saved state.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                final Uri uri = bundle.getParcelable("EXTRA_IMAGE_URI");
                final Bundle collage = bundle.getBundle("EXTRA_COLLAGE");
                restoreImage(uri, collage);
            }
        }
        final PlusEditor editor = this.editor;
        final CollageView collageView = this.collageView;
        final View.OnClickListener clickListener = this.clickListener;
        // Editor fields are filled in before Popups is built from them and before any click can
        // reach the editor.
        editor.activity = getActivity();
        editor.clickListener = clickListener;
        editor.collageView = collageView;
        editor.popups = new Popups(editor.activity, view, clickListener);
        editor.plusControl = (PlusControl) view.findViewById(R.id.add);
        editor.plusControl.setOnClickListener(editor.clickListener);
        final EditorMode editorMode = editor.editorMode;
        // Reopens the opacity or perspective popup if the editor mode says one was open.
        if (editorMode.isInOpacityMode()) {
            editor.popups.showOpacityPopup();
        } else if (editorMode.isInPerspectiveMode()) {
            editor.popups.showPerspectivePopup();
        }

        // The plus control is animated in only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            editor.animatePlusControl(true);
        }
        if (editor.plusControl != null) {
            editor.plusControl.setIconResProvider(this);
        }

        final FragmentManager manager = getChildFragmentManager();
        if (manager != null) {
            manager.addOnBackStackChangedListener(backStackListener);
        }

        // The sticker state listener is attached in a posted runnable, so it is in place only
        // after this setup has returned and the view's queue runs it.
        collageView.post(new Runnable() {
            @Override
            public void run() {
                AbsEditorFragment.this.collageView.setOnStickerStateChangeListener(stickerStateListener);
            }
        });
    }

    /**
     * Writes the uri and collage into the arguments first, so a recreated fragment reloads the
     * same content even when the view does not exist yet.
     */
    public final void restoreImage(Uri uri, Bundle collage) {
        final Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putParcelable("EXTRA_IMAGE_URI", uri);
            bundle.putBundle("EXTRA_COLLAGE", collage);
        }
        if (collageView == null) {
            return;
        }
        // With a collage bundle the uri is put into it under image_uri and the whole collage is
        // restored; without one the stickers are cleared and only the base image is set.
        if(collage != null) {
            if (uri != null) {
                collage.putParcelable("image_uri", uri);
            }
            collageView.restoreState(collage);
        } else {
            collageView.clearStickers();
            collageView.setImageUri(uri);
        }
        collageView.invalidate();
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Repeats the popup reopening from onViewCreated after view state restore.
        final EditorMode editorMode = editor.editorMode;
        if (editorMode.isInOpacityMode()) {
            editor.popups.showOpacityPopup();
        } else if (editorMode.isInPerspectiveMode()) {
            editor.popups.showPerspectivePopup();
        }
    }

    /**
     * True only when the bottom slot holds an EditPanel that is not an EmptyRootPanel; a null
     * manager yields false.
     */
    public final boolean isEditPanelShown() {
        final FragmentManager fm = getChildFragmentManager();
        return !(fm == null || !(fm.findFragmentById(R.id.bottom_panel) instanceof EditPanel))
                && !(fm.findFragmentById(R.id.bottom_panel) instanceof EmptyRootPanel);
    }

    /**
     * Dispatches a plus control or popup action by view id; the listed ids are add, add_text and
     * add_sticker, and any other id does nothing past the first two checks.
     */
    public void onActionSelected(int viewId) {
        final StickerDrawable stickerDrawable = collageView.getFocusedSticker();
        // While the focused sticker is a text sticker still showing the add_text placeholder
        // string, every action is ignored.
        if (stickerDrawable instanceof TextStickerDrawable
                && getString(R.string.add_text).equals(((TextStickerDrawable) stickerDrawable).getText())) {
            // the placeholder text sticker is still focused
            return;
        }
        // With an edit panel open, any action just returns to the root panel, matching the done
        // icon that applyIcon shows in that state.
        if (isEditPanelShown()) {
            showRootPanel();
            return;
        }
        final PlusEditor editor = this.editor;
        if (viewId == R.id.add) {
            if (getView() != null) {
                View view = getView().findViewById(viewId);
                if (view != null) {
                    // Fades the add control to full opacity over 100 ms before toggling the
                    // actions popup.
                    view.animate().alpha(1f).setDuration(100).start();
                }
            }
            if (editor.popups.areActionsVisible()) {
                editor.popups.hideActions();
            } else {
                editor.popups.showActions(false);
            }
        } else if (viewId == R.id.add_text) {
            // Records the count before the placeholder is added: with 2 stickers, 2 is stored and
            // the collage then holds 3.
            this.stickersCountBeforeAdd = editor.collageView.getStickersCount();
            this.textAddPending = true;
            if (editor.collageView != null) {
                final TextStickerDrawable textStickerDrawable
                        = new TextStickerDrawable(editor.activity, editor.activity.getString(R.string.add_text), TextStyle.getDefaultTextStyle());
                // The placeholder is placed clear of overlapping stickers, added, focused and
                // redrawn; focusing it raises onStickerFocused, which opens the text panel.
                editor.collageView.alignOverlapping(textStickerDrawable);
                editor.collageView.addSticker(textStickerDrawable, false);
                editor.collageView.setFocusedSticker(textStickerDrawable, false);
                editor.collageView.invalidate();

                final EditorMode.Mode mode = EditorMode.Mode.TEXT;
                // The mode switches to TEXT with flags cleared only when the mode or the flags
                // differ from that.
                if (mode != editor.editorMode.getMode()
                        || !editor.editorMode.flagsEquals(0)) {
                    if (mode != null) {
                        editor.editorMode.setMode(mode);
                    }
                    editor.editorMode.setFlags(0);

                    switch (editor.editorMode.getMode()) {
                        default:
                            if (!editor.editorMode.isInPerspectiveMode() && !editor.editorMode.isInOpacityMode()) {
                                editor.popups.hideModePopups();
                            }
                            break;
                    }
                }
            }
        } else if (viewId == R.id.add_sticker) {
            final PlusEditor editor2 = this.editor;
            final CollageView collageView = editor2.collageView;
            boolean max = false;
            // The image sticker limit is Utils.getBlurRadius(activity) plus one; at or above it a
            // toast is shown and no picker is opened.
            if (collageView != null && collageView.getImageStickersCount() >= Utils.getBlurRadius(editor2.activity) + 1) {
                Utils.showToast(editor2.activity, R.string.error_max_stickers_reached, ToastType.MESSAGE);
                max = true;
            }
            if (!max) {
                // Tells the collection screen how many image stickers are already on the collage.
                final Intent intent = new Intent(editor2.activity, SticksCollection.class)
                        .putExtra("EXTRA_OCCUPIED_COUNT",
                                editor2.collageView != null ? editor2.collageView.getImageStickersCount() : 0);
                // The request code is the bitwise OR of three flags, so onActivityResult can tell
                // this request from others.
                startActivityForResult(intent, Retake.ResultType.STICKER.getFlag() | Retake.TargetType.STICKER.getFlag() | Retake.ActionType.ADD_NEW.getFlag());

                // A pending undo is discarded and its snackbar dismissed once the sticker picker
                // opens.
                final UndoPopup undoPopup = editor2.popups.undoPopup;
                if (null != undoPopup) {
                    undoPopup.undoAction = null;
                    final Snackbar snackbar = undoPopup.snackbar;
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Uptime of the last handled non-add click, used for the 500 ms debounce.
     */
    private long lastClickMillis;
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isDead(AbsEditorFragment.this)) {
                return;
            }
            // A click within 500 ms of the last recorded one is ignored: a click at 1300 after one
            // at 1000 is dropped.
            if (SystemClock.uptimeMillis() - lastClickMillis < 500) {
                return;
            }
            int viewId = v.getId();
            // When the popups report a single action, its item id is dispatched in place of the
            // clicked view's id.
            EditorAction editorAction = getEditor().popups.singleAction();
            AbsEditorFragment.this.onActionSelected(editorAction != null ? editorAction.itemId :
                    viewId);
            // Clicks on add do not restart the debounce window, so toggling the popup never blocks
            // the next action click.
            if (viewId != R.id.add){
                lastClickMillis = SystemClock.uptimeMillis();
            }
        }
    };

    public void onPanelStackChanged() {
    }

    /**
     * Refreshes the screen after each child back stack change, except one raised by a panel swap
     * from a focus change.
     */
    public final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (UtilsCommon.isDead(AbsEditorFragment.this)) {
                return;
            }
            // The subclass hook runs on every change, before the skip check.
            AbsEditorFragment.this.onPanelStackChanged();
            // Consumes the flag set by onStickerFocused, so the swap it caused does not clear
            // focus or hide the actions.
            if (panelSwitchPending) {
                panelSwitchPending = false;
                return;
            }
            final FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager == null) {
                panelSwitchPending = false;
                return;
            }

            UtilsCommon.hideSoftKeyboard((collageView));
            final Fragment bottomPanel = fragmentManager.findFragmentById(R.id.bottom_panel);

            // Returning to the empty root panel drops the sticker focus.
            if (bottomPanel instanceof EmptyRootPanel) {
                collageView.clearFocusedSticker();
                collageView.invalidate();
            }

            EditPanel.updateToolbar(getEditorToolbar(), bottomPanel);

            if (null == collageView.getFocusedSticker()) {
                if (editor.editorMode.getMode() == EditorMode.Mode.TEXT) {
                    // A cancelled text add is reported when the count is back to its value before
                    // the add: stored 2, placeholder made it 3, now 2 again.
                    if (editor.collageView.getStickersCount() == stickersCountBeforeAdd && textAddPending) {
                        // intent to add but canceled
                        onTextAddCancelled();
                    }
                    textAddPending = false;
                }
                // The icon refresh is delayed 50 ms and runs on the collage's queue after the
                // panel change settles.
                collageView.postDelayed(refreshFabIconRunnable, 50);
                hideEditorActions();
            }
        }

        @Override
        public void onBackStackChangeCancelled() {}

        @Override
        public void onBackStackChangeCommitted(Fragment fragment, boolean pop) {}
    };

    public abstract EditPanel.EditorToolbar getEditorToolbar();

    /**
     * Reapplies the plus control icon; skipped once the fragment is dead, since it runs delayed.
     */
    public final Runnable refreshFabIconRunnable = new Runnable() {
        @Override
        public void run() {
            if (UtilsCommon.isDead(AbsEditorFragment.this)) {
                return;
            }
            final PlusControl plusControl = editor.plusControl;
            if (plusControl != null) {
                final PlusControl.FabIconProvider iconProvider = plusControl.iconProvider;
                if (iconProvider != null) {
                    iconProvider.applyIcon(plusControl.resSetter);
                }
            }
        }
    };

    public final void hideEditorActions() {
        final PlusEditor editor = this.editor;
        if (editor.popups.areActionsVisible()) {
            editor.popups.hideActions();
        }
    }

    /**
     * Three icon states: done while an edit panel is shown, the single popup action's icon and
     * title when there is one, otherwise add.
     */
    @Override
    public final void applyIcon(PlusControl.ResSetter resSetter) {
        if (isEditPanelShown()) {
            resSetter.setIconAndDescription(R.drawable.stckr_ic_done, R.string.editor_hint_apply);
        } else {
            final EditorAction action = editor.popups.singleAction();
            if (action != null) {
                resSetter.setIconAndDescription(action.icon, action.title);
            } else {
                resSetter.setIconAndDescription(R.drawable.stckr_ic_add_rotate, R.string.add);
            }
        }
    }

    public void onTextStickerSelected() {

    }

    public void onTextLengthChanged(int length) {

    }

    public void onTextStickerRemoving() {
    }

    public void onTextAddCancelled() {
    }

    /**
     * Turns collage sticker events into panel switches, undo popups and subclass hooks; most
     * handlers return early while isPaused is set.
     */
    public final SimpleStickerStateChangeListener stickerStateListener = new SimpleStickerStateChangeListener() {

        @Override
        public void onStickerFocused(StickerDrawable stickerDrawable, boolean isTemp) {
            // Any user zoom is reset when a sticker gains focus.
            if (!collageView.userMatrix.isIdentity()) {
                collageView.resetZoom();
            }
            // The text selection hook runs even while paused, since this check comes before the
            // isPaused return.
            if (stickerDrawable instanceof TextStickerDrawable && !isTemp) {
                onTextStickerSelected();
            }

            if (isPaused) return;

            final FragmentManager fragmentManager = getChildFragmentManager();

            if (fragmentManager == null) {
                return;
            }

            final Fragment bottomPanel = fragmentManager.findFragmentById(R.id.bottom_panel);

            // A plain image sticker (not a cropped one) opens the Sticker panel and a text sticker
            // opens TextEditPanel, unless that panel is already shown; panelSwitchPending makes
            // the back stack listener skip the change this causes.
            if (stickerDrawable instanceof ImageStickerDrawable
                    && !(stickerDrawable instanceof CroppedImageStickerDrawable)
                    && !(bottomPanel instanceof Sticker)) {
                panelSwitchPending = true;
                fragmentManager.popBackStack();
                showPanel(new Sticker());
            } else if (stickerDrawable instanceof TextStickerDrawable && !(bottomPanel instanceof TextEditPanel)) {
                panelSwitchPending = true;
                fragmentManager.popBackStack();
                showPanel(new TextEditPanel());
            } else if (bottomPanel instanceof EditPanel) {
                ((EditPanel) bottomPanel).onPanelHidden();
            }

            collageView.postDelayed(refreshFabIconRunnable, 50);
            hideEditorActions();
        }

        @Override
        public void onStickerUnfocused(StickerDrawable sticker, boolean isTapped) {
            if (isPaused) return;

            final FragmentManager fragmentManager = getChildFragmentManager();

            if (fragmentManager == null) {
                return;
            }

            final Fragment bottomPanel = fragmentManager.findFragmentById(R.id.bottom_panel);

            // Losing focus returns to the root panel only from a sticker or text panel; other
            // panels stay.
            if (bottomPanel instanceof Sticker || bottomPanel instanceof TextEditPanel) {
                showRootPanel();
            }

            collageView.postDelayed(refreshFabIconRunnable, 50);
        }

        @Override
        public void onStickerEditRequested(StickerDrawable focusedSticker) {
            if (isPaused) return;
            if (focusedSticker instanceof TextStickerDrawable) {
                final FragmentManager fragmentManager = getChildFragmentManager();
                final Fragment bottomPanel = fragmentManager.findFragmentById(R.id.bottom_panel);
                if (bottomPanel instanceof TextEditPanel) {
                    ((TextEditPanel) bottomPanel).updateText();
                }
            }
        }

        @Override
        public void onStickerMoveStarted() {

        }

        // A tap on a sticker deletes it; text stickers notify the subclass first.
        @Override
        public void onStickerTapped(StickerDrawable stickerDrawable) {
            if (stickerDrawable instanceof TextStickerDrawable) {
                onTextStickerRemoving();
            }
            collageView.removeSticker(stickerDrawable);
            // The state is set to Visible before it is saved, so undo restores a visible sticker.
            stickerDrawable.setStickerState(StickerState.Visible);

            // undo popup for the deleted sticker
            editor.popups.showUndo(stickerDrawable.saveState());
            editor.collageView.invalidate();

            // sticker_deleted event
            if (stickerDrawable instanceof ImageStickerDrawable) {
                Uri imageUri = ((ImageStickerDrawable) stickerDrawable).imageUri;
                // Deletion is tracked only for image stickers with a remote uri, with the uri's
                // host and last path segment as parameters.
                if (UtilsCommon.isRemoteUri(imageUri)) {
                    IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(editor.activity);
                    EventParams.Builder paramsBuilder = EventParams.builder();
                    paramsBuilder.put("host", imageUri.getHost());
                    paramsBuilder.put("lastPathSegment", imageUri.getLastPathSegment());
                    tracker.trackEvent(editor.activity, "sticker_deleted", paramsBuilder.build());
                }
            }

            if (stickerDrawable instanceof TextStickerDrawable) {
                if (null != editor.textListener) {
                    editor.textListener.onTextRemoved();
                }
            }


        }

        @Override
        public void onStickerChanged(StickerDrawable stickerDrawable, boolean isTemp) {
            if (isPaused) return;
            // Any change to an image sticker turns its free rotation off.
            if (stickerDrawable instanceof ImageStickerDrawable) {
                if (((ImageStickerDrawable) stickerDrawable).freeRotate) {
                    ((ImageStickerDrawable) stickerDrawable).freeRotate = false;
                }
            }
            // Text length is reported only for non-temporary changes.
            if (stickerDrawable instanceof TextStickerDrawable && !isTemp) {
                onTextLengthChanged(((TextStickerDrawable) stickerDrawable).getText().length());
            }
        }

        @Override
        public void onTouchEnded() {

        }

        @Override
        public void onTouchDown() {

        }

        @Override
        public void onStickerMoveFinished() {
        }

        @Override
        public void onDoubleTap(MotionEvent e) {
            // A double tap focuses the sticker under the touch point; on empty space it bounces to
            // the edge only when zoom is supported.
            StickerDrawable stickerDrawable = collageView.findStickerAt(e.getX(), e.getY());

            if (stickerDrawable != null) {
                collageView.setFocusedSticker(stickerDrawable, false);
                collageView.invalidate();
            } else {
                if (collageView.supportZoom) {
                    collageView.bounceToEdge(e);
                }
            }
        }
    };

    /**
     * The current edit panel gets its back callback first; then one back stack entry is popped,
     * or, with none left, the activity handles back.
     */
    public final void onEditorBackPressed() {
        if (isPaused) return;
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.bottom_panel);
            if (fragment instanceof EditPanel) {
                ((EditPanel) fragment).onBackPressed();
            }
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }
    }

    /**
     * Pops the current panel and installs a fresh empty root panel through showPanel.
     */
    public final void showRootPanel() {
        if (isPaused) return;
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
            showPanel(createEmptyRootPanel());
        }
    }

    /**
     * Ignored while paused or with no child manager; a new panel always replaces whatever is in
     * the bottom slot.
     */
    public final void showPanel(EditPanel panel) {
        if (isPaused) return;
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        final EditPanel.EditorToolbar toolbar = getEditorToolbar();
        final boolean backStackExists = fragmentManager.getBackStackEntryCount() > 0;
        // A root panel over an existing back stack is reached by popping alone; no new transaction
        // is made.
        if (backStackExists && panel instanceof RootPanel) {
            fragmentManager.popBackStack();
        } else {
            if (backStackExists) {
                // Pending transactions run at once so the pop finishes before the replace, and a
                // faster exit animation is used.
                fragmentManager.popBackStack();
                fragmentManager.executePendingTransactions();
            }
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.stckr_edit_panel_pop_enter,
                    backStackExists ? R.anim.stckr_edit_panel_exit_fast : R.anim.stckr_edit_panel_exit,
                    R.anim.stckr_edit_panel_enter, R.anim.stckr_edit_panel_pop_exit);

            transaction.replace(R.id.bottom_panel, panel, "EditPanel");
            // Commits allowing state loss, since panels can switch from sticker callbacks after
            // state is saved; the panel adds its own entries through addToTransaction.
            panel.addToTransaction(transaction).commitAllowingStateLoss();
            EditPanel.updateToolbar(toolbar, panel);
        }
    }
}
