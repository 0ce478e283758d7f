/*
 * A Checkable contract for the stated widgets, plus a callback with no arguments that they fire on
 * each checked change.
 */
package com.norvenia.photolab.controls.statedview;

import android.widget.Checkable;

public interface StatedView extends Checkable {
    interface OnCheckedChangeListener {
        void onCheckedChanged();
    }
}
