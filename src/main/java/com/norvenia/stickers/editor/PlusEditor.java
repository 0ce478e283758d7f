/*
 * Connects the add button and its popups to the collage. Picker results reach
 * handleActivityResult, which decodes the request code into result, target and action types. A
 * sticker result starts loader 1004 with the picked URIs, and keeps the arguments in pendingBundle
 * so that restoreState can reconnect the loader after recreation. onLoadFinished drops failed
 * pictures, showing an error toast for each, and drops non-sticker URIs. It then posts the adding
 * of the remaining stickers to the collage, gives the last one the focus, and refreshes the open
 * bottom panel's snapshot. The public fields activity, collageView, popups and plusControl are set
 * from outside, and the loader paths need activity and collageView.
 */
package com.norvenia.stickers.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.loaders.PrepareImageLoader;
import com.norvenia.stickers.models.EditorMode;
import com.norvenia.stickers.models.Retake;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A helper class, which handles the {@see #plusControl} button, its popups and the loading of
 * picked stickers into the collage.
 */
public class PlusEditor implements LoaderManager.LoaderCallbacks {
    /**
     * Arguments of the pending picture loader, kept for state restoring.
     */
    public Bundle pendingBundle;

    /**
     * The add button.
     */
    public PlusControl plusControl;

    /**
     * When this is null, restoreState skips the undo popup and the add popup.
     */
    public Popups popups;

    public final EditorMode editorMode = new EditorMode();
    public CollageView collageView;
    public FragmentActivity activity;

    /**
     * One interpolator is shared by every button animation.
     */
    public final AccelerateInterpolator interpolator = new AccelerateInterpolator();

    public OnTextAddRemovedListener textListener = null;
    public View.OnClickListener clickListener;

    /**
     * Start/End animation for add button
     *
     * @param start true to start, false to end.
     */
    public final void animatePlusControl(boolean start) {
        if (plusControl == null) {
            return;
        }
        // Starting takes 600 ms from fully hidden; ending takes 100 ms from the current values.
        final int duration = start ? 600 : 100;
        if (start) {
            // Inside this branch start is true, so shift is 0: the button begins transparent and
            // collapsed to nothing.
            final float shift = start ? 0f : 1f;
            plusControl.setAlpha(shift);
            plusControl.setScaleX(shift);
            plusControl.setScaleY(shift);
        }

        // Ending animates from the current alpha and scale, so hiding during a start animation
        // carries on from where the button is.
        plusControl.animate()
                .alpha(start ? 1f : 0f)
                .scaleX(start ? 1f : 0f)
                .scaleY(start ? 1f : 0f)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .start();
    }

    /**
     * Restores the pending picture loader, the undo popup and the add popup.
     *
     * @param savedInstanceState
     */
    public final void restoreState(Bundle savedInstanceState) {

        // Happens only when a loader was pending at save time. initLoader reconnects to a loader
        // with id 1004 if one survived, or else starts one with the saved arguments, so the picked
        // images are still added.
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_REPLACE_BUNDLE")) {
            LoaderManager loaderManager = activity == null ? null : LoaderManager.getInstance(activity);
            if (loaderManager != null) {
                pendingBundle = savedInstanceState.getBundle("EXTRA_REPLACE_BUNDLE");
                loaderManager.initLoader(1004, pendingBundle, this);
            }
        }

        // Loader restoring above does not depend on popups; only the popup restoring below stops
        // when there are none.
        final Popups popups = this.popups;
        if (popups == null) {
            return;
        }
        final FragmentActivity activity = this.activity;

        // The bundle saved from an undo popup is shown again, so undo stays possible after
        // recreation.
        final Bundle undoState = savedInstanceState != null && savedInstanceState.containsKey("UndoSavedState")
                ? savedInstanceState.getBundle("UndoSavedState") : null;
        if (undoState != null) {
            popups.showUndo(undoState);
        }

        // Restores an open add-action list saved under this key.
        final boolean showPopup = savedInstanceState != null && savedInstanceState.getBoolean("EXTRA_ADD_POPUP");
        if (showPopup) {
            // The 200 ms delay lets the views settle first. A destroyed activity skips the call,
            // and errors while showing are printed and swallowed. Passing false leaves
            // actionsVisible false even though the list shows.
            popups.imageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDestroyed(activity)) {
                        return;
                    }
                    try {
                        popups.showActions(false);
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                }
            }, 200);

        } else if (popups.plusControl != null) {
            // Level 10000 matches the end level of hideActions, so the plus icon shows its closed
            // state.
            popups.plusControl.setImageLevel(10000);
        }
    }

    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are logged and dropped.
        if (resultCode != Activity.RESULT_OK) {
            Log.w("EditorFragment", "onActivityResult request:" + requestCode + " result:" + resultCode);
            return;
        }

        // The request code carries all three types as flags, and each fromFlag decodes its own
        // part.
        final Retake.ResultType resultType = Retake.ResultType.fromFlag(requestCode);
        final Retake.TargetType targetType = Retake.TargetType.fromFlag(requestCode);
        final Retake.ActionType actionType = Retake.ActionType.fromFlag(requestCode);
        // A host may forward results of requests that are not the editor's (their codes carry no types).
        if (resultType == null || targetType == null || actionType == null) return;

        // Only STICKER results are handled; every other result type is ignored.
        switch (resultType) {
            case STICKER: {
                if (data.hasExtra(Intent.EXTRA_STREAM)) {
                    final ArrayList<Uri> selectedUri = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                    LoaderManager loaderManager = activity == null ? null : LoaderManager.getInstance(activity);
                    if (loaderManager != null) {
                        // The arguments are kept in pendingBundle, so they can be saved and passed
                        // to restoreState if the activity is recreated before loading ends.
                        final Bundle args = new Bundle();
                        pendingBundle = args;
                        args.putParcelableArrayList("load_uri", selectedUri);
                        args.putInt("EXTRA_ACTION_TYPE", actionType.getInt());
                        args.putInt("EXTRA_TARGET_TYPE", targetType.getInt());

                        // restartLoader drops any earlier loader with id 1004, so a new pick
                        // replaces one that is still loading.
                        loaderManager.restartLoader(1004, args, this);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public final Loader<ArrayList<PrepareImageLoader.ReplacePicture>> onCreateLoader(final int id, final Bundle args) {
        // There is a single loader type, so the id is not checked.
        return new PrepareImageLoader(activity, args);
    }

    @Override
    public final void onLoadFinished(Loader loader, final Object o) {
        @SuppressWarnings("unchecked")
        final ArrayList<PrepareImageLoader.ReplacePicture> data =
                (ArrayList<PrepareImageLoader.ReplacePicture>) o;
        final CollageView collage = collageView;

        // An early return here keeps pendingBundle and the loader.
        if (activity == null || activity.isFinishing() || data == null) {
            return;
        }

        // Loading is over, so there is nothing left to restore.
        pendingBundle = null;
        // The pictures are added once: a kept loader would deliver them again on every start.
        LoaderManager.getInstance(activity).destroyLoader(1004);

        ArrayList<PrepareImageLoader.ReplacePicture> replacePictures = new ArrayList<>();

        for (PrepareImageLoader.ReplacePicture picture : data) {

            if (picture.error != null) {
                Log.i("EditorFragment", "ReplaceImageLoader.onLoadFinished result.path == null. Show toast");
                // The error message is chosen in order: a NoInternetException gives no_connection;
                // otherwise less than 2,000,000 bytes of free cache gives no_free_space; otherwise
                // error_no_image. For example, a failed download with 1,500,000 bytes free shows
                // no_free_space.
                final boolean noSpace = Storage.getAvailableExternalCacheBytes(activity) < 2000000L;
                @StringRes
                final int errStringId = (picture.error instanceof PrepareImageLoader.NoInternetException) ?
                        R.string.no_connection : noSpace ? R.string.no_free_space : R.string.error_no_image;
                Utils.showToast(activity, errStringId, ToastType.ERROR);
                continue;
            }

            // Pictures whose URI is not a sticker URI are skipped without a message.
            if (!UriHelper.isStickerUri(picture.uri)) {
                continue;
            }

            replacePictures.add(picture);
        }
        if (replacePictures.isEmpty()) {
            return;
        }

        // Posting to the collage runs the adding on its thread after the work already queued
        // there.
        collage.post(new Runnable() {
            @Override
            public void run() {
                final Iterator<PrepareImageLoader.ReplacePicture> iterator = replacePictures.iterator();
                while (iterator.hasNext()) {
                    final PrepareImageLoader.ReplacePicture picture = iterator.next();
                    Bundle args = new Bundle();

                    float relativeWidth = -1;
                    if (picture.size != null) {
                        // relativeWidth is the picture's smaller side divided by the screen size.
                        // For example, a 400×600 picture on a screen size of 1080 gives 400/1080 ≈
                        // 0.37.
                        relativeWidth = (float) Math.min(picture.size.getHeight(), picture.size.getWidth()) / DisplayDimension.screenSize;
                    }

                    // kind is always Image here, so x is 0.5, rotation is 0 and the crop branch is
                    // skipped.
                    final StickerKind kind = StickerKind.Image;
                    final float x = kind == StickerKind.CroppedImage ? 0.3f : 0.5f;
                    final float y = 0.5f;
                    final float minRelativeSize = 0.15f;

                    // relativeWidth becomes a half-extent. In the example, 0.37 gives 0.185, and
                    // the rectangle spans about 0.315 to 0.685 on both axes. An unknown size (-1)
                    // or a picture larger than the screen gives 0.15, a square 0.3 wide.
                    relativeWidth = relativeWidth > 0 && relativeWidth <= 1 ? relativeWidth / 2 : minRelativeSize;

                    // A square in relative coordinates centred on (x, y), whatever the picture's
                    // aspect; an aspect_ratio of -1 is passed with it.
                    final RectF rect = new RectF(x - relativeWidth, y - relativeWidth,
                            x + relativeWidth, y + relativeWidth);
                    final float rotation = kind == StickerKind.CroppedImage ? 10f : 0f;

                    args.putParcelable(StickerKind.EXTRA, kind);
                    args.putParcelable("rectangle", rect);
                    args.putFloat("rotation", rotation);
                    args.putFloat("aspect_ratio", -1);
                    // This is overwritten below once it is known whether this picture is the last
                    // one.
                    args.putParcelable("state", StickerState.Visible);
                    args.putInt("priority", 0);
                    args.putLong("last_action_time", 0L);
                    args.putBoolean("has_focus_border", true);
                    args.putInt("fixed_mask", 0);

                    if (kind == StickerKind.CroppedImage) {
                        args.putParcelable("crop", new RectF(0, 0, 1, 1));
                    }

                    args.putParcelable("image_uri", picture.uri);

                    // the last added sticker gets the focus
                    args.putParcelable("state", iterator.hasNext() ? StickerState.Visible :
                            StickerState.Focused);

                    final StickerDrawable drawable = StickerDrawable.create(collage.context, args,
                            collage.imageLoader);

                    collage.addSticker(drawable, false);
                    collage.alignOverlapping(drawable);
                }

                // The activity field is declared as FragmentActivity, so this check only rules out
                // null.
                if (activity instanceof FragmentActivity) {
                    final Fragment panel = activity
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.bottom_panel);

                    // The bottom panel's snapshot is taken again, so a back press in that panel
                    // restores a collage that includes the new stickers instead of removing them.
                    if (panel instanceof EditPanel) {
                        ((EditPanel) panel).savedChanges = ((EditPanel) panel).captureState();
                    }
                }
            }
        });
    }

    /**
     * Nothing from the loader's data is held, so there is nothing to release.
     */
    @Override
    public final void onLoaderReset(Loader loader) {

    }

    public interface OnTextAddRemovedListener {
        /**
         * A text sticker was deleted from the collage.
         */
        default void onTextRemoved() {
        }
    }

    /**
     * EditPanel.getPlusEditor finds the editor through a fragment that implements this interface.
     */
    public interface PlusEditorProvider {
        PlusEditor getEditor();
    }
}
