package com.norvenia.stickers.editor;

/**
 * A panel at the root of the editor's panel stack. The toolbar gets the panel itself rather than a
 * title (see {@link EditPanel#updateToolbar}), and AbsEditorFragment pops back to it instead of
 * adding a new transaction.
 */
public abstract class RootPanel extends EditPanel {
}
