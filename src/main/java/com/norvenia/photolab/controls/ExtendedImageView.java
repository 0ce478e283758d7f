/*
 * An image view that scales its picture to cover the padded content area, with a fraction that
 * picks which part of the overflowing side stays visible. It caches the content size (view size
 * minus padding) and the drawable's intrinsic size. These are refreshed when the size, padding or
 * image changes, and the image matrix is rebuilt from the four numbers and the shift.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.norvenia.photolab.R;

public class ExtendedImageView extends AppCompatImageView {
    // [0,1], 0 shows top part of image, 0.5 shows middle, and 1 shows bottom part of image;
    public float relativeImageShift;
    /**
     * Width and height inside the padding, updated by onSizeChanged and the padding setters.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Intrinsic size of the drawable, 0 when there is no drawable.
     */
    public int drawableWidth;
    public int drawableHeight;

    public ExtendedImageView(Context context) {
        super(context);
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedImageView, 0, 0);
            // Reads the first attribute of the ExtendedImageView styleable, defaulting to 0 (the
            // top or left edge).
            setRelativeImageShift(a.getFloat(0, 0f));
            a.recycle();
        }
    }

    public ExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedImageView, defStyle, 0);
            setRelativeImageShift(a.getFloat(0, 0f));
            a.recycle();
        }
    }

    public final void updateImageMatrix() {
        // The matrix is left as it is until all sizes are known, for example before layout or for
        // a drawable with no intrinsic size (-1).
        if (contentWidth <= 0 || contentHeight <= 0
                || drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }

        float scale;
        float vShift;
        float hShift;

        // Cross-multiplied aspect comparison: true when the drawable is relatively wider than the
        // content, so the height is matched and the width overflows.
        if (drawableWidth * contentHeight > contentWidth * drawableHeight) {
            scale = (float) contentHeight / drawableHeight;
            vShift = 0f;
            // Example: content 100x100, drawable 200x100, shift 0.5 gives scale 1 and hShift (100
            // - 200) * 0.5 = -50, so the middle half is shown.
            hShift = (contentWidth - drawableWidth * scale) * relativeImageShift;
        } else {
            scale = (float) contentWidth / drawableWidth;
            vShift = (contentHeight - drawableHeight * scale) * relativeImageShift;
            hShift = 0f;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Scales first, then translates in view pixels, rounded to whole pixels.
        matrix.postTranslate(Math.round(hShift), Math.round(vShift));
        setImageMatrix(matrix);
    }

    public final void updateContentSize(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        boolean update = false;

        // Works from the padding passed in rather than the getters, since it runs right after the
        // padding is set; only a real change rebuilds the matrix.
        if (getWidth() - paddingLeft - paddingRight != contentWidth) {
            contentWidth = getWidth() - paddingLeft - paddingRight;
            update = true;
        }

        if (getHeight() - paddingTop - paddingBottom != contentHeight) {
            contentHeight = getHeight() - paddingTop - paddingBottom;
            update = true;
        }

        if (update) {
            updateImageMatrix();
        }
    }

    public final void updateDrawableSize() {
        Drawable d = getDrawable();
        if (d == null) {
            drawableWidth = 0;
            drawableHeight = 0;
        } else {
            drawableWidth = d.getIntrinsicWidth();
            drawableHeight = d.getIntrinsicHeight();
        }
    }

    public float getRelativeImageShift() {
        return relativeImageShift;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        boolean update = false;
        // Only the axis that changed is recomputed, then the matrix is rebuilt once for both.
        if (w != oldw) {
            contentWidth = w - getPaddingLeft() - getPaddingRight();
            update = true;
        }

        if (h != oldh) {
            contentHeight = h - getPaddingTop() - getPaddingBottom();
            update = true;
        }

        if (update) {
            updateImageMatrix();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // The drawable size must be refreshed before the matrix, because updateImageMatrix reads
        // the cached values.
        updateDrawableSize();
        updateImageMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateDrawableSize();
        updateImageMatrix();
    }

    @Override
    public void setImageIcon(Icon icon) {
        super.setImageIcon(icon);
        updateDrawableSize();
        updateImageMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateDrawableSize();
        updateImageMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateDrawableSize();
        updateImageMatrix();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        updateContentSize(left, top, right, bottom);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        // Start and end are used as left and right; only their sum matters for the width.
        updateContentSize(start, top, end, bottom);
    }

    /**
     * Sets the relative shift of the image along the axis on which it overflows the content area.
     *
     * @param relativeImageShift from [0, 1], 0 shows top part of image, 0.5 shows middle,
     *                           and 1 shows bottom part of image;
     */
    public void setRelativeImageShift(float relativeImageShift) {
        // The matrix is rebuilt at once; values outside [0, 1] aren't clamped and move the image
        // past the content edge.
        this.relativeImageShift = relativeImageShift;
        updateImageMatrix();
    }
}
