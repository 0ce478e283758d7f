/*
 * Shows a long-lasting snackbar on a sticker image view that offers to undo the most recent
 * action. The action waits in undoAction, and the one click handler built in the constructor runs
 * it at most once. Each call to show replaces the previous snackbar and its pending action.
 */
package com.norvenia.stickers.controls;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.UtilsCommon;

public final class UndoPopup {

    public final View container;
    public final UndoHandler undoHandler;

    public Snackbar snackbar;
    public Undoable undoAction;
    public long shownAtMillis;

    /**
     * Rejects a null view at once, because the snackbar needs a view to attach to.
     */
    public UndoPopup(final StickersImageView stickersImageView) {
        if (stickersImageView == null) {
            throw new IllegalArgumentException("container must not be null.");
        }

        undoHandler = new UndoHandler();
        container = stickersImageView;
    }

    public final void show(final String message, final Undoable action) {
        // The pending action is cleared before the old snackbar is dismissed, so nothing can be
        // undone while the popup is being replaced.
        undoAction = null;
        if (snackbar != null) {
            snackbar.dismiss();
        }

        // The message is inserted into the undo_cap string.
        snackbar =
                Snackbar.make(container, container.getResources().getString(R.string.undo_cap, message), Snackbar.LENGTH_LONG)
                        .addCallback(new Snackbar.Callback() {
                                    @Override
                                    public final void onShown(Snackbar snackbar) {
                                    }

                                    @Override
                                    public final void onDismissed(Snackbar snackbar,
                                                                  int dismissedBySystem) {
                                    }

                                }
                        )
                        .setAction(R.string.undo, undoHandler);
        // The new action is stored only after the snackbar and its action button are built.
        undoAction = action;
        // Records the wall-clock time, in milliseconds, at which this popup was shown.
        shownAtMillis = System.currentTimeMillis();
        snackbar.show();
    }

    /**
     * An undoable step, together with an optional Bundle of data its undo implementation can read.
     */
    public static abstract class Undoable {

        public final Bundle extras;

        public Undoable(Bundle bundle) {
            extras = bundle;
        }

        public abstract void undo();
    }

    public class UndoHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps that UtilsCommon.isFastClick reports as too rapid are ignored.
            if (UtilsCommon.isFastClick(v)) return;
            if (undoAction != null) {
                undoAction.undo();
                // Clearing the action after it runs stops a second tap from undoing the same step
                // twice.
                undoAction = null;
            }
        }
    }
}
