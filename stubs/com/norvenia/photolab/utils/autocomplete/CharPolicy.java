// Stand-in for com.otaliastudios.autocomplete.CharPolicy (otaliastudios Autocomplete, not served by Maven
// Central), in the package where the app keeps its copy of the library; triggered by '#', as the app's
// hashtags are.
package com.norvenia.photolab.utils.autocomplete;

/** Shows the popup while the word at the cursor is a '#' tag; the query is the tag after the '#'. */
public class CharPolicy {
    public static final char TRIGGER = '#';

    /**
     * The text between the '#' that starts the word ending at the cursor and the cursor, or null
     * when that word has no '#' or the '#' is not at the start of the word. "nice #ca|" gives "ca".
     */
    CharSequence getQuery(CharSequence text, int cursor) {
        for (int i = cursor - 1; i >= 0 && !Character.isWhitespace(text.charAt(i)); i--) {
            if (text.charAt(i) == TRIGGER) {
                return i == 0 || Character.isWhitespace(text.charAt(i - 1)) ? text.subSequence(i + 1, cursor) : null;
            }
        }
        return null;
    }
}
