package com.norvenia.stickers.editor;

import com.norvenia.stickers.R;

/**
 * The panel shown while an image sticker has the focus. It has no tools of its own: the sticker
 * is moved, scaled, rotated, deleted or sent back through its frame, the plus button applies the
 * changes and back (or the toolbar's close icon) undoes those made since the panel opened.
 */
public class Sticker extends EditPanel {

    @Override
    public int getTitleResId() {
        return R.string.stickers_title;
    }

    @Override
    public int getLayoutId() {
        return R.layout.stckr_edit_panel_empty;
    }
}
