/*
 * Gives the tabs of a TabLayout inflated custom views. Tabs listed in tabIndices that lack one get
 * an album layout with an arrow icon tinted like the tab text, and every tab still without a
 * custom view then gets the default text layout. The arrows are kept in a sparse array keyed by
 * tab index: selectTab shows only the selected tab's arrow by scaling, and rotateArrow turns it to
 * mark an expanded state. initTabs returns early when the layout has no tabs, so it must run after
 * they are added; the arrow methods ignore indices that have no stored arrow.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.informe.barbify.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class TabWithArrow {

    static { UtilsCommon.getTag("TabWithArrow"); }

    public final Context context;
    public final LayoutInflater inflater;
    public final TabLayout tabLayout;
    public final int defaultTabLayout;
    public final int albumTabLayout;
    /**
     * Indices of the tabs that get the arrow layout; the two-argument constructor uses tab 0 only.
     */
    public final int[] tabIndices;
    /**
     * Null keeps the text color from the inflated layout.
     */
    public final Integer textColor;
    /**
     * Holds arrows only for tabs inflated here; a tab that already had a custom view gets no
     * entry.
     */
    public final SparseArray<ImageView> iconViews = new SparseArray<>();

    public TabWithArrow(TabLayout tabLayout, Integer textColor) {
        this(tabLayout, new int[]{0}, textColor);
    }

    public TabWithArrow(TabLayout tabLayout, int[] tabIndices, Integer textColor) {
        this.tabIndices = tabIndices;
        this.tabLayout = tabLayout;
        defaultTabLayout = R.layout.photo_chooser_tab_default;
        albumTabLayout = R.layout.photo_chooser_tab_album;
        this.textColor = textColor;
        context = tabLayout.getContext();
        inflater = LayoutInflater.from(context);
    }

    public final void initTabs() {
        if (UtilsCommon.isContextInvalid(context)) return;

        int tabCount = tabLayout.getTabCount();
        if (tabCount <= 0) return;

        for (int tabIndex : tabIndices) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            if (tab == null) continue;

            View customView = tab.getCustomView();
            // An existing custom view is kept and only gets its text recolored and set to shrink,
            // with no arrow registered.
            boolean shouldInflateCustomTab = customView == null;
            if (shouldInflateCustomTab) {
                customView = inflater.inflate(albumTabLayout, tabLayout, false);
            }
            TextView tabText = customView.findViewById(android.R.id.text1);
            if (textColor != null) {
                tabText.setTextColor(textColor);
            }
            Utils.shrinkTextOnOverflow(tabText);
            if (shouldInflateCustomTab) {
                ImageView arrow = customView.findViewById(android.R.id.icon1);
                // Tinting with the text's color state list makes the arrow follow the text color
                // across tab states.
                arrow.setImageTintList(tabText.getTextColors());
                iconViews.append(tabIndex, arrow);
                tab.setCustomView(customView);
                // Sets the initial scale without animation, so the arrow shows only if this tab is
                // already selected.
                setArrowScale(tabIndex, tabLayout.getSelectedTabPosition() == tabIndex, false);
            }
        }

        // Give the remaining tabs without a custom view the default one
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && tab.getCustomView() == null) {
                View defaultCustomView = inflater.inflate(defaultTabLayout, tabLayout, false);
                TextView tabText = defaultCustomView.findViewById(android.R.id.text1);
                if (textColor != null) {
                    tabText.setTextColor(textColor);
                }
                Utils.shrinkTextOnOverflow(tabText);
                tab.setCustomView(defaultCustomView);
            }
        }
    }

    public final void rotateArrow(int position, boolean expand) {
        ImageView arrowInitial = iconViews.get(position);
        if (arrowInitial != null) {
            // Rotates to 180 degrees when expanded and back to 0 over 200 ms.
            arrowInitial.animate().rotation(expand ? 180f : 0f).setDuration(200).start();
        }
    }

    public final void selectTab(int position, boolean animated) {
        // Every arrow tab is updated, so only the one at position stays visible and the others
        // scale to zero.
        for (int tabIndex : tabIndices) {
            setArrowScale(tabIndex, tabIndex == position, animated);
        }
    }

    public final void setArrowScale(int index, boolean selected, boolean animated) {
        ImageView arrowInitial = iconViews.get(index);
        if (arrowInitial != null) {
            // A scale of 0 hides the arrow but keeps its space in the layout.
            float scale = selected ? 1f : 0f;
            if (animated) {
                arrowInitial.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
            } else {
                arrowInitial.setScaleX(scale);
                arrowInitial.setScaleY(scale);
            }
        }
    }
}
