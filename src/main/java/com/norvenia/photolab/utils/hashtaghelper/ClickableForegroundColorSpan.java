/*
 * Colors its text range and, when tapped, passes that range's text minus its first character to a
 * listener that must be given.
 */
package com.norvenia.photolab.utils.hashtaghelper;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/*
 * A regular span which applies a given foreground color
 * and handles click callbacks
 */
public class ClickableForegroundColorSpan extends ClickableSpan {

    public interface OnSpanClickListener {

        void onSpanClick(String spanText);

    }

    public final OnSpanClickListener mListener;

    public final int mColor;

    public ClickableForegroundColorSpan(int color, OnSpanClickListener listener) {
        mColor = color;
        mListener = listener;
        // A null listener is rejected up front because onClick calls it without a check.
        if (mListener == null) {
            throw new RuntimeException(
                    "constructor, click listener not specified. Are you sure you need to use this class?");
        }
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // Only the color is set and super is not called, so the text is drawn without the
        // underline ClickableSpan adds by default.
        ds.setColor(mColor);
    }

    @Override
    public void onClick(@NonNull View view) {
        final TextView tv = ((TextView) view);
        final Spanned spanned = (Spanned) tv.getText();
        // The +1 drops the leading '#' or '@', so a span over "#sunset" reports "sunset".
        final CharSequence spanText = spanned.subSequence(spanned.getSpanStart(this) + 1,
                spanned.getSpanEnd(this));
        mListener.onSpanClick(spanText.toString());
    }
}
