/*
 * A floating add button whose icon and content description are changed through its single
 * ResSetter. When an icon provider is set, Popups.applySingleAction hands it that setter, so the
 * provider picks the icon for single-action mode.
 */
package com.norvenia.stickers.editor;

import android.content.Context;
import android.util.AttributeSet;

import com.norvenia.stickers.view.HintedFAB;

/**
 * A floating button for adding items to the collage.
 */
public class PlusControl extends HintedFAB {
    public interface FabIconProvider {
        void applyIcon(ResSetter setter);
    }

    /**
     * An inner class, so that it can reach the button it belongs to. resId remembers the last icon
     * it applied and starts at 0.
     */
    public class ResSetter {
        public int resId;

        /**
         * Sets the icon and its content description, unless the icon is already set.
         */
        public final void setIconAndDescription(int iconResId, int descResId) {
            // Asking for the same icon again returns early, so the description is not updated
            // either, even if descResId differs.
            if (resId == iconResId) {
                return;
            }

            resId = iconResId;
            final PlusControl control = PlusControl.this;
            control.setImageResource(iconResId);
            control.setContentDescription(control.getResources().getString(descResId));
        }
    }

    public final ResSetter resSetter = new ResSetter();
    /**
     * When this is null, applySingleAction leaves the icon unchanged.
     */
    public FabIconProvider iconProvider;

    public PlusControl(Context context) {
        super(context);
    }

    public void setIconResProvider(FabIconProvider iconProvider) {
        this.iconProvider = iconProvider;
    }

    public PlusControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
