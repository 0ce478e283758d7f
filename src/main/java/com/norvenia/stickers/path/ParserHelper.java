package com.norvenia.stickers.path;

/**
 * Reads an SVG path string: position is the index being read and current the character there
 * ('\0' past the end). Numbers may be separated by whitespace or commas, or run together as in
 * "1-2" or "0.5.5".
 */
public class ParserHelper {
    public final String s;
    public final int n;
    public int position;
    public char current;

    public ParserHelper(String s) {
        this.s = s;
        this.n = s.length();
        this.position = 0;
        this.current = n > 0 ? s.charAt(0) : '\0';
    }

    /**
     * Moves to the next character and returns it.
     */
    public char read() {
        if (position < n) {
            position++;
        }
        return position >= n ? '\0' : s.charAt(position);
    }

    public void skipWhitespace() {
        while (position < n && Character.isWhitespace(s.charAt(position))) {
            position++;
        }
        current = position < n ? s.charAt(position) : '\0';
    }

    /**
     * Skips whitespace and one comma around a separator.
     */
    public void skipNumberSeparator() {
        skipWhitespace();
        if (current == ',') {
            current = read();
            skipWhitespace();
        }
    }

    /**
     * Parses the number at the position and moves past it and the separator after it. Gives 0 when
     * no number is there.
     */
    public float nextFloat() {
        skipNumberSeparator();
        final int start = position;
        int i = position;
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            i++;
        }
        boolean dot = false;
        boolean digits = false;
        while (i < n) {
            final char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits = true;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                break;
            }
            i++;
        }
        if (digits && i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (s.charAt(j) == '-' || s.charAt(j) == '+')) {
                j++;
            }
            if (j < n && Character.isDigit(s.charAt(j))) {
                while (j < n && Character.isDigit(s.charAt(j))) {
                    j++;
                }
                i = j;
            }
        }
        float value = 0f;
        if (digits) {
            try {
                value = Float.parseFloat(s.substring(start, i));
            } catch (NumberFormatException e) {
                value = 0f;
            }
        }
        position = i;
        current = position < n ? s.charAt(position) : '\0';
        skipNumberSeparator();
        return value;
    }
}
