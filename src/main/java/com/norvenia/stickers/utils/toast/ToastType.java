/*
 * Each type fixes a toast's layout and whether it counts as short, which sets both its display
 * length and its repeat-suppression window.
 */
package com.norvenia.stickers.utils.toast;

import com.norvenia.stickers.R;

public enum ToastType {

    MESSAGE(false, R.layout.toast_message),
    ERROR(false, R.layout.toast_error),
    TIP(true, R.layout.toast_tip);

    public final boolean isShort;
    final int layoutResId;

    ToastType(boolean isShort, int layoutResId) {
        this.layoutResId = layoutResId;
        this.isShort = isShort;
    }
}
