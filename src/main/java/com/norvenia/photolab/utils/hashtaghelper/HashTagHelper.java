/*
 * Colors hashtags, one named mention and an optional leading prefix in a single TextView, and
 * makes them clickable. The handle method binds the view once, installs a TextWatcher and runs
 * highlightTokens; on each non-empty text change the watcher strips every character-style span and
 * highlightTokens rebuilds them. When a click listener is set, taps go through three inner span
 * listeners to OnClickListener, carrying the hashtag text, mentionedUser or currentUser.
 * mentionName, mentionedUser, currentUser and boldPrefixLength are read at highlight or click
 * time, so changes to them only show on the next pass or tap.
 */
package com.norvenia.photolab.utils.hashtaghelper;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.method.LinkMovementMethodCompat;

import com.applovin.sdk.R;
import com.google.android.material.color.MaterialColors;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public final class HashTagHelper {

    static {
        UtilsCommon.getTag("HashTagHelper");
    }

    public interface OnClickListener {
        void onHashTagClick(HashTagHelper helper, String hashTag);
        void onUserClick(HashTagHelper helper, CompositionAPI.User user);
    }

    /**
     * Passed straight to the spans; Creator gives both the same theme color.
     */
    public final int hashTagColor;
    public final int mentionColor;

    /**
     * Word that must follow '@' for a mention to be highlighted; null turns mention matching off.
     */
    public String mentionName;
    public String mentionHint;

    /**
     * mentionedUser is reported when a mention span is tapped and currentUser when the prefix is
     * tapped; if either is null, that tap does nothing.
     */
    public CompositionAPI.User mentionedUser;
    public CompositionAPI.User currentUser;

    /**
     * Number of leading characters set in medium type and made tappable; used only when above zero
     * and below the text length.
     */
    public int boldPrefixLength;

    public TextView textView;

    public final OnClickListener clickListener;

    /**
     * Characters that end a hashtag besides whitespace; '_' and '`' are absent, so "#my_tag" stays
     * one token.
     */
    public static final ArrayList<Character> separators = new ArrayList<Character>();

    static {
        char[] separatorChars = new char[] { '!', '\"', '#', '$', '%', '&', '\'', '(', ')', '*',
                '+', ',', '\\', '-', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', ']', '^',
                '{', '|', '}', '~' };
        for (char ch : separatorChars) {
            separators.add(ch);
        }
    }

    public HashTagHelper(
            int hashTagColor,
            int mentionColor,
            OnClickListener listener
    ) {
        this.hashTagColor = hashTagColor;
        this.mentionColor = mentionColor;
        this.clickListener = listener;
    }

    /**
     * Use this class to enable hashtag highlighting for a {@link TextView}
     */
    public static final class Creator {

        public static HashTagHelper create(
                View any,
                OnClickListener listener
        ) {
            // Both colors come from the colorPrimary theme attribute resolved against the given
            // view.
            final int mentionColor = MaterialColors.getColor(any, R.attr.colorPrimary);
            return new HashTagHelper(mentionColor, mentionColor, listener);
        }
    }

    /**
     * Handle a {@link TextView} for hash tags.
     *
     * @param textView target textView to handle
     */
    public void handle(TextView textView) {
        // The spans and the watcher both work on this.textView, so one helper can serve only one
        // view.
        if (this.textView != null) {
            throw new RuntimeException(
                    "TextView is not null. You need to create a unique HashTagHelper for every TextView");
        }

        final boolean isEditable = this.textView instanceof EditText;
        this.textView = textView;
        this.textView.addTextChangedListener(textWatcher);
        // Setting the text with a SPANNABLE or EDITABLE buffer type makes getText return a
        // Spannable, which highlightTokens casts to.
        this.textView.setText(this.textView.getText(),
                isEditable ? TextView.BufferType.EDITABLE : TextView.BufferType.SPANNABLE);

        // The link movement method is what delivers taps to ClickableSpan.onClick, and the
        // transparent highlight hides the tap background over a span.
        if (clickListener != null) {
            this.textView.setMovementMethod(LinkMovementMethodCompat.getInstance());
            this.textView.setHighlightColor(Color.TRANSPARENT);
        }

        // check existing tokens when handling starts
        highlightTokens(this.textView.getText());
    }

    /**
     * Finds the end position of a token with the given start position
     *
     * @param start start position for searching
     * @param input input string used for search
     * @return the position of the end of a token starting from the start position
     */
    public static int findTokenEnd(int start, CharSequence input) {
        // Scanning starts at start + 1, so the '#' at start never ends the token: for "#sun set"
        // and start 0 it returns 4, and for "#sun" it returns the length, 4.
        int end = start;
        while (end + 1 < input.length()) {
            end++;
            char next = input.charAt(end);
            if (!isSeparator(next)) {
                continue;
            }
            return end;
        }
        return input.length();
    }

    public static boolean isSeparator(char ch) {
        return Character.isWhitespace(ch) || separators.contains(ch);
    }

    public final void highlightTokens(CharSequence input) {
        int i = 0;
        // The prefix gets a medium typeface and, with a listener, a tappable span over characters
        // 0 to boldPrefixLength.
        if (boldPrefixLength > 0 && boldPrefixLength < input.length()) {
            int boldStart = 0;
            int boldEnd = boldPrefixLength;
            Spannable spannable = (Spannable) textView.getText();
            spannable.setSpan(new TypefaceSpan("sans-serif-medium"), boldStart, boldEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (clickListener != null) {
                // The empty updateDrawState keeps the prefix from taking a link color or
                // underline, and a tap reports currentUser through userClickListener.
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public final void updateDrawState(@NonNull TextPaint ds) {
                    }
                    @Override
                    public void onClick(@NonNull View widget) {
                        HashTagHelper.this.userClickListener.onSpanClick("");
                    }

                }, boldStart, boldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Scanning resumes after the prefix, so a '#' or '@' inside it is not highlighted.
            i += boldPrefixLength;
        }

        // The last character is never taken as a token start, since a tag needs at least one more
        // character.
        while (i < input.length() - 1) {
            char ch = input.charAt(i);
            int tokenStart = i;
            i++;
            // A '#' starts a hashtag only if the next character is not a separator, so "# x" is
            // skipped.
            if (ch == '#' && input.length() > i && !isSeparator(input.charAt(i))) {
                //handle hashtags
                int end = findTokenEnd(tokenStart, input);
                Spannable spannable = (Spannable) textView.getText();
                spannable.setSpan(
                        clickListener != null ?
                                new ClickableForegroundColorSpan(hashTagColor, hashTagClickListener)
                                :
                                new ForegroundColorSpan(hashTagColor),
                        tokenStart,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumping to the token end keeps the tag's characters from being scanned again.
                i = end;
            } else if (mentionName != null && ch == '@' && input.length() > tokenStart + mentionName.length()) {
                String possibleMention = input.subSequence(i, i + mentionName.length()).toString();
                if (mentionName.equals(possibleMention)) {
                    int end = i + mentionName.length();
                    Spannable spannable = (Spannable) textView.getText();
                    spannable.setSpan(
                            clickListener != null ?
                                    new ClickableForegroundColorSpan(mentionColor, mentionClickListener)
                            :
                                    new ForegroundColorSpan(mentionColor),
                            tokenStart,
                            end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Receives the tag text without its leading '#' from ClickableForegroundColorSpan.
     */
    public final ClickableForegroundColorSpan.OnSpanClickListener hashTagClickListener = new ClickableForegroundColorSpan.OnSpanClickListener() {

        @Override
        public final void onSpanClick(String spanText) {
            if (clickListener != null) {
                clickListener.onHashTagClick(HashTagHelper.this, spanText);
            }
        }
    };

    /**
     * Ignores the clicked text and reports mentionedUser, so every mention span leads to the same
     * user.
     */
    public final ClickableForegroundColorSpan.OnSpanClickListener mentionClickListener = new ClickableForegroundColorSpan.OnSpanClickListener() {

        @Override
        public final void onSpanClick(String spanText) {
            if (clickListener != null && mentionedUser != null) {
                clickListener.onUserClick(HashTagHelper.this, mentionedUser);
            }
        }
    };

    public final ClickableForegroundColorSpan.OnSpanClickListener userClickListener = new ClickableForegroundColorSpan.OnSpanClickListener() {

        @Override
        public final void onSpanClick(String spanText) {
            if (clickListener != null && currentUser != null) {
                clickListener.onUserClick(HashTagHelper.this, currentUser);
            }
        }
    };

    public final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Spans are removed over the whole text, not only the changed range; every
            // CharacterStyle is taken, which covers the typeface, color and clickable spans set
            // here as well as any others on the text.
            if (s.length() > 0) {
                // determine existing style spans
                Spannable spannable = (Spannable) textView.getText();
                CharacterStyle[] characterStyles =
                        spannable.getSpans(0, s.length(), CharacterStyle.class);
                // and then remove them
                for (CharacterStyle characterStyle : characterStyles) {
                    spannable.removeSpan(characterStyle);
                }
                //highlight the string again
                highlightTokens(s);
            }
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };
}
