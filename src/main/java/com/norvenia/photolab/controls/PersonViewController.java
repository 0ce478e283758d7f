package com.norvenia.photolab.controls;

import android.view.View;

/**
 * The row of people found in the gallery above the faces page. It is hidden while nobody has been
 * found, and fades in when the first person appears.
 */
public class PersonViewController {

    private static final long FADE_DURATION = 200L;

    public final View container;
    public boolean hidden;

    public PersonViewController(View container) {
        this.container = container;
        this.hidden = container.getVisibility() != View.VISIBLE;
    }

    public void onHiddenChanged(boolean hidden) {
        container.animate().cancel();
        if (!hidden) {
            container.setAlpha(0f);
            container.animate().alpha(1f).setDuration(FADE_DURATION).start();
        }
    }
}
