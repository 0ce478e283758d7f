/*
 * An EditorToolbar that ignores every call; it backs EditorToolbar.NO_OP.
 */
package com.norvenia.stickers.editor;

class NoOpEditorToolbar implements EditPanel.EditorToolbar {
    @Override
    public void refresh() {

    }

    @Override
    public void setTitle(int resId) {

    }

    @Override
    public void setPanel(EditPanel panel) {

    }
}
