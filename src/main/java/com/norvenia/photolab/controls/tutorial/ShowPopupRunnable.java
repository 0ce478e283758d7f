package com.norvenia.photolab.controls.tutorial;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Shows a tutorial overlay popup over the bottom of its anchor's window, once the activity is
 * attached. A given key is marked shown in the first-run preferences. An important tutorial is
 * closed by a tap on the overlay, unless its view already has a click listener of its own; the
 * others are closed by their own code.
 */
public class ShowPopupRunnable<T extends View> implements Runnable {

    public final PopupWindow popup;
    public final T tutorialView;
    public final View anchor;
    public final String key;
    public final boolean important;

    public ShowPopupRunnable(PopupWindow popup, T tutorialView, View anchor, String key, boolean important) {
        this.popup = popup;
        this.tutorialView = tutorialView;
        this.anchor = anchor;
        this.key = key;
        this.important = important;
    }

    @Override
    public void run() {
        // Without a window token the anchor's window is gone, and showing would throw.
        if (anchor.getWindowToken() == null || popup.isShowing()) {
            return;
        }
        if (important && !tutorialView.hasOnClickListeners()) {
            tutorialView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
        }
        try {
            popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        } catch (RuntimeException e) {
            // The window can go away between the token check and the show.
            e.printStackTrace();
            return;
        }
        if (key != null) {
            DisposablePrefs.markShown(tutorialView.getContext(), key);
        }
    }
}
