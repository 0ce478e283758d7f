/*
 * Drops a typed newline when its line holds only whitespace before the cursor and is not the first
 * line, keeping any text that follows the newline.
 */
package com.norvenia.photolab.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class TrimFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                     int dstart, int dend) {
        // do nothing if we deleting something
        if (source.length() <= start || end <= start) return null;

        if (source.charAt(start) != '\n') return null;

        // Example: pressing Enter after "a\n  " scans past two spaces and meets the newline, so
        // the new one is dropped; on the first line the newline is kept.
        for (int index = dstart; index > 0; index--) {
            final char c = dest.charAt(index - 1);
            if (c == '\n') {
                return source.subSequence(start + 1, end);
            } else if (!Character.isWhitespace(c)) {
                return null;
            }
        }
        // if line start on the 0 position
        return null;
    }
}
