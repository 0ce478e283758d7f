// Stand-in for com.android.mail.ui.TwoPaneLayout (AOSP Email app class; no registry serves it).
package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout with a slide-out drawer pane. The stand-in lays its children out as a FrameLayout and
 * keeps the drawer closed; closing reports a slide progress of 0 to the listener.
 */
public class TwoPaneLayout extends FrameLayout {
    private DrawerListener drawerListener;
    private boolean drawerOpen;

    public TwoPaneLayout(Context context) {
        super(context);
    }

    public TwoPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.drawerListener = listener;
    }

    /** Closes the drawer (animated or not: the stand-in does not animate). */
    public void a(boolean animate) {
        drawerOpen = false;
        if (drawerListener != null) {
            drawerListener.a(0f);
        }
    }

    /** Whether the drawer is open. */
    public boolean c() {
        return drawerOpen;
    }

    public interface DrawerListener {
        /** Slide progress of the drawer, 0 closed to 1 open. */
        void a(float progress);
    }
}
