package com.norvenia.photolab.sdkeyboard.activities.selfies;

import android.view.View;

import com.google.android.material.button.MaterialButton;

/**
 * The edit button of the selected selfie: a tap unfolds the photo, style and delete buttons, and
 * a second tap, or any of their actions, folds them again.
 */
public class KbdExpandFab {

    public final MaterialButton fab;
    public final MaterialButton[] actions;
    private boolean expanded;

    public KbdExpandFab(MaterialButton fab, MaterialButton photoFab, MaterialButton styleFab, MaterialButton deleteFab) {
        this.fab = fab;
        this.actions = new MaterialButton[]{photoFab, styleFab, deleteFab};
        fab.setOnClickListener(v -> setExpanded(!expanded));
        setExpanded(false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        fab.setChecked(expanded);
        for (MaterialButton action : actions) {
            action.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }
}
