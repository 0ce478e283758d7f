/*
 * A progress bar holding two runnables that hide it (GONE) or show it (VISIBLE) when run on the
 * view's message queue. Attaching or detaching the view drops any that are still pending, so a
 * stale show or hide doesn't fire later.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ContentLoadingProgressBar extends ProgressBar {

    public final Runnable hideRunnable = new Runnable() {
            @Override
            public final void run() {
                final View view = ContentLoadingProgressBar.this;
                view.setVisibility(GONE);
            }
        },
            showRunnable = new Runnable() {
                @Override
                public final void run() {
                    final View v = ContentLoadingProgressBar.this;
                    System.currentTimeMillis();
                    v.setVisibility(VISIBLE);
                }
            };

    public ContentLoadingProgressBar(Context context) {
        this(context, null);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears anything queued before attach, so the bar starts from its current visibility.
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once the view is detached, a queued runnable would change a view that is no longer on
        // screen.
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
    }
}
