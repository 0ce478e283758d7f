package com.norvenia.stickers.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.norvenia.stickers.models.TextStyle;

/**
 * A text view that draws its text the way a text sticker with the given style would look: the
 * style's font and colour, and its background, outline, shadow or palette through
 * {@link TextStyle#drawPreview}. Without a style it is a plain text view.
 */
public class TextStylePreView extends AppCompatTextView {
    public TextStyle textStyle;
    public final RectF textRect = new RectF();

    public TextStylePreView(Context context) {
        super(context);
    }

    public TextStylePreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextStylePreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
        if (textStyle != null) {
            textStyle.stylize(this);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final TextStyle style = textStyle;
        final CharSequence text = getText();
        if (style == null || text == null || text.length() == 0) {
            super.onDraw(canvas);
            return;
        }
        final String s = text.toString();
        final TextPaint paint = getPaint();
        paint.setTextAlign(Paint.Align.LEFT);
        final float width = paint.measureText(s);
        final Paint.FontMetrics fm = paint.getFontMetrics();
        // Centred in the view: left is where the text starts and bottom is its baseline, as
        // drawPreview draws at (left, bottom).
        final float left = (getWidth() - width) / 2f;
        final float baseline = (getHeight() - (fm.descent - fm.ascent)) / 2f - fm.ascent;
        textRect.set(left, baseline + fm.ascent, left + width, baseline);
        style.drawPreview(getContext(), canvas, s, textRect, paint);
    }
}
