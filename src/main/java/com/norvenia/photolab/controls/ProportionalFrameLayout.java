/*
 * A frame layout that forces its measured size to a width-to-height ratio. It either shrinks one
 * side or, with rect padding on, pads the content evenly so the inner area has that ratio. The
 * ratio, the side to adjust and an extra height below the proportional part come from XML
 * attributes or setters, and each setter triggers a relayout only when the value changes.
 * onMeasure measures once with the given specs and measures again only when the result misses the
 * ratio by more than 0.01 pixels.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Px;

import com.norvenia.photolab.R;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.stickers.utils.UtilsCommon;

public class ProportionalFrameLayout extends StatedFrameLayout {
    private static final String TAG = UtilsCommon.getTag("ProportionalFrameLayout");
    /**
     * Zero turns the aspect rule off, and onMeasure keeps the parent's measurement.
     */
    public float ratio = 0;
    /**
     * One of the Constants codes: which side is kept while the other is derived from it.
     */
    public int basicSide = Constants.NONE_SIDE;
    /**
     * Pixels added to the height beyond the proportional part; with ratio 2, width 400 and
     * WIDTH_SIDE, the height becomes 200 plus this value.
     */
    public int extraHeight;
    /**
     * Computed by onMeasure in rect-padding mode and reapplied at the start of each measure, so
     * padding set from elsewhere is overwritten.
     */
    public final Rect paddingRect = new Rect();
    public boolean useRectPadding = false;

    public ProportionalFrameLayout(Context context) {
        super(context);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0, 0);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void loadAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // A view created in code without attributes keeps the field defaults.
        if (attrs == null) return;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProportionalFrameLayout, defStyle, defStyleRes);
        // Attributes are read by styleable index, and the setters validate the values and request
        // layout only on change.
        setBasicSide(ta.getInt(0, Constants.NONE_SIDE));
        setRatio(ta.getFloat(3, 0));
        boolean useRectPadding = ta.getBoolean(2, false);
        if(this.useRectPadding != useRectPadding) {
            this.useRectPadding = useRectPadding;
            requestLayout();
            invalidate();
        }
        this.extraHeight = ta.getDimensionPixelOffset(1, 0);
        // The TypedArray must be recycled once read.
        ta.recycle();
    }

    public float getBasicSide() {
        return basicSide;
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    public float getRatio() {
        return ratio;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (useRectPadding) {
            if (getPaddingLeft() != this.paddingRect.left
                    || getPaddingTop() != this.paddingRect.top
                    || getPaddingRight() != this.paddingRect.right
                    || getPaddingBottom() != this.paddingRect.bottom) {
                setPadding(this.paddingRect.left, this.paddingRect.top, this.paddingRect.right, this.paddingRect.bottom);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratio == 0) {
            return;
        }
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // When both sides are zero or less there is nothing to proportion.
        if (w <= 0 && h <= 0) return;

        int side;
        if (useRectPadding) {
            // Checks whether the inner area (size minus current padding) already matches the
            // ratio, so later passes settle instead of padding again.
            if (Math.abs(w - paddingRect.left - paddingRect.right - (h - paddingRect.top - paddingRect.bottom) * ratio) > 0.01) {
                // Wider than the ratio, so pad left and right; w 1000, h 500, ratio 1 gives 500 of
                // padding, 250 on each side.
                if ((float) w / h > ratio) {
                    float paddings = w - h * ratio;
                    paddingRect.left = Math.round(paddings / 2);
                    // Rounding one half and giving the remainder to the other keeps the sum exact:
                    // 301 splits into 151 and 150.
                    paddingRect.right = Math.round(paddings - paddingRect.left);
                    paddingRect.top = paddingRect.bottom = 0;
                } else {
                    paddingRect.left = paddingRect.right = 0;
                    // Taller than the ratio, so pad top and bottom; w 500, h 900, ratio 1 gives
                    // 400, 200 on each side.
                    float paddings = h - w / ratio;
                    paddingRect.top = Math.round(paddings / 2);
                    paddingRect.bottom = Math.round(paddings - paddingRect.top);
                }
                setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);

                // Measures again so the children see the new padding within the same specs.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }

        // The height minus extraHeight is compared against the width, so the extra strip does not
        // count toward the ratio.
        if(Math.abs(w - (h - extraHeight) * ratio) > 0.01) {
            side = this.basicSide;

            // SMALLEST keeps the shorter side and BIGGEST the longer; on 800 by 600, SMALLEST
            // resolves to HEIGHT_SIDE and the width is derived from 600.
            if (side == Constants.SMALLEST) {
                side = w >= h ? Constants.HEIGHT_SIDE : Constants.WIDTH_SIDE;
            } else if (side == Constants.BIGGEST) {
                side = w <= h ? Constants.HEIGHT_SIDE : Constants.WIDTH_SIDE;
            }

            switch (side) {
                // NONE_SIDE lands here and shrinks whichever side is too long, so the result fits
                // the measured box; 800 by 600 with ratio 1 becomes 600 by 600.
                default:
                    if ((float) w / h > ratio) {
                        w = Math.round((h - extraHeight) * ratio);
                    } else {
                        h = Math.round(w / ratio) + extraHeight;
                    }
                    break;
                case Constants.HEIGHT_SIDE:
                    // Keeps the height and truncates the derived width, which may exceed the
                    // measured width.
                    w = (int) ((float) (h - extraHeight) * ratio);
                    break;
                case Constants.WIDTH_SIDE:
                    h = extraHeight + (int) ((float) w / ratio);
                    break;
            }

            // EXACTLY specs make the children lay out in the proportional size whatever the parent
            // allowed.
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    public void setBasicSide(int side) {
        if (side != Constants.WIDTH_SIDE
                && side != Constants.HEIGHT_SIDE
                && side != Constants.NONE_SIDE
                && side != Constants.SMALLEST
                && side != Constants.BIGGEST) {
            // Unknown codes fall back to NONE_SIDE.
            side = Constants.NONE_SIDE;
        }

        if (basicSide == side) {
            return;
        }

        basicSide = side;

        requestLayout();
        invalidate();

    }

    public void setExtraHeight(@Px int extraHeight) {
        if(this.extraHeight == extraHeight) return;

        this.extraHeight = extraHeight;

        requestLayout();
        invalidate();
    }

    public void setRatio(float ratio) {
        if(this.ratio == ratio) return;

        this.ratio = ratio;

        requestLayout();
        invalidate();
    }

    /**
     * Integer codes for basicSide, as read from the attribute at index 0.
     */
    private static final class Constants {
        static final int NONE_SIDE = 0;
        static final int WIDTH_SIDE = 1;
        static final int HEIGHT_SIDE = 2;
        static final int SMALLEST = 3;
        static final int BIGGEST = 4;
    }
}
