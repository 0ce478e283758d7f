/*
 * Defines text sticker styles that decorate text with shadows, outlines, background boxes,
 * gradients and underlines, and keeps a static registry of preset styles keyed by id.
 * drawBackground paints any box and builds the gradient shader that later text passes pick up, so
 * it has to run first; drawPreview calls it itself, drawTextOnPath does not. Each text pass goes
 * through a Drawer, which holds the target canvas and text: setFields fills it before a pass and
 * release clears it after. Subclasses override draw to stack layers such as blur, stroke and
 * spread, using paints derived from the caller's paint, and most subclass constructors add their
 * drawn extents to the correction fields that correctBounds applies. Drawing mutates per-instance
 * scratch objects and a static PointF, so both public draw entry points lock on the TextStyle
 * class.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;

import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.CameraPreviewHelper;

/**
 * Declared abstract but with no abstract members, so every instance belongs to a subclass such as
 * the nested ones below; draw, drawBackground, getDrawTextStepsCount, forceDrawFromBitmap and
 * getLineSpacingMultiplier are the hooks they override.
 */
public abstract class TextStyle implements Parcelable {

    /**
     * Color-role bits: getAdjustableColor returns mTextColor when COLOR_FLAG_TEXT is set, else
     * mInColor when COLOR_FLAG_IN is set, else mOutColor. ShadowOutline also uses COLOR_FLAG_TEXT
     * to decide whether the fill keeps the caller's paint color.
     */
    protected static final int COLOR_FLAG_TEXT = 0x1;
    protected static final int COLOR_FLAG_IN = 0x2;
    protected static final int COLOR_FLAG_OUT = 0x4;

    /**
     * Drawing-behavior bits combined into mFlag; hasFlag requires every bit of its argument, so
     * each of these single-bit values is tested on its own.
     */
    protected static final int FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW = 0x10;
    protected static final int FLAG_DRAW_FORCE_STROKE = 0x20;
    protected static final int FLAG_UNDERLINED = 0x40;
    protected static final int FLAG_BACKGROUND_SEPARATE = 0x80;
    protected static final int FLAG_DRAW_OUTLINE_ON_OFFSET = 0x100;
    protected static final int FLAG_DRAW_OUTLINE_ONLY = 0x200;
    protected static final int FLAG_DRAW_XFERMODE = 0x400;

    /**
     * When set, the matching layer takes its RGB from the caller's paint, so the user-chosen color
     * recolors that layer, while its alpha stays capped; when clear, the style's own RGB is kept
     * through getOpacityColorByPaint.
     */
    protected static final int FLAG_SHADOW_COLOR_FROM_PAINT = 0x1000;
    protected static final int FLAG_OUT_COLOR_FROM_PAINT = 0x2000;
    protected static final int FLAG_TEXT_COLOR_FROM_PAINT = 0x4000;

    private static final String UNDERLINE_SYMBOL = "_";
    /**
     * UNDERLINE_PREVIEW is four underscores and UNDERLINE is twenty-five of those, 100 characters,
     * the most an underline along a path can draw.
     */
    private static final String UNDERLINE_PREVIEW = UNDERLINE_SYMBOL + UNDERLINE_SYMBOL + UNDERLINE_SYMBOL + UNDERLINE_SYMBOL;
    private static final String UNDERLINE = UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW
            + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW
            + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW
            + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW
            + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW + UNDERLINE_PREVIEW;
    /**
     * Colors cycled per character when isDrawPalette matches the paint color; see
     * PreviewDrawer.draw.
     */
    public static final int[] palettePreviewColors = new int[]{-881912, -3400426, -16731989};
    /**
     * Near-zero value used as a shadow radius in the preset table and as the threshold below which
     * drawBackground treats a rotation angle as none.
     */
    private static final float ZERO_RADIUS = 0.00001f;

    /**
     * True only on API levels 26 and 27, where drawBackground builds gradient endpoints from font
     * metrics and leaves them unrotated.
     */
    private static boolean IS_OREO = Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    /**
     * Fixed once at class load: ROUND when UtilsCommon.isRoundStrokeJoinSupported() reports
     * support, BEVEL otherwise; applied through roundStrokeJoin.
     */
    private static final Paint.Join STROKE_JOIN = !UtilsCommon.isRoundStrokeJoinSupported() ? Paint.Join.BEVEL : Paint.Join.ROUND;

    /**
     * Scratch objects reused by draw calls to avoid allocation; because the registry hands out the
     * same preset instance to every caller, code that touches them runs under the TextStyle.class
     * lock taken in drawTextOnPath and drawPreview.
     */
    protected final RectF reusedRectF = new RectF();
    protected final TextPaint reusedPaint = new TextPaint();
    private final PreviewDrawer previewDrawer = new PreviewDrawer();
    private final MainDrawer mainDrawer = new MainDrawer();
    protected final Matrix reusedMatrix = new Matrix();
    private final Paint.FontMetrics reusedFontMetrics = new Paint.FontMetrics();
    /**
     * An alias of reusedPaint, not a separate paint, so the Back box, the Background box and the
     * Shadow, Outline and KbdLayout15Style passes all overwrite one object and must each configure
     * it fully before drawing.
     */
    private final TextPaint backgroundPaint = reusedPaint;
    protected final PointF reusedPointF = new PointF();

    protected final int mId;
    protected final int mInColor;
    protected final int mOutColor;
    protected final float mShadowRadius;
    protected final float mShadowDx;
    protected final float mShadowDy;
    protected final float mOutlineRadius;

    protected final String mTextFont;
    protected final int mTextColor;

    protected final int mFlag;
    protected final Gradient mGradient;
    protected final Back mBack;
    protected final Bundle mOptions;

    /**
     * Extra extent in pixels that the style draws beyond the text bounds. Constructors push left
     * and top toward negative and right and bottom toward positive, and correctBounds applies them
     * after scaleValue.
     */
    protected float correctionLeft;
    protected float correctionTop;
    protected float correctionRight;
    protected float correctionBottom;

    /**
     * Shader built by drawBackground from mGradient and the text rectangle, then read by
     * getGradient; it stays null until drawBackground has run, so a gradient style draws without
     * its shader before that.
     */
    private LinearGradient linearGradient;
    /**
     * Cached copy of the caller's paint carrying linearGradient; created on first use and refilled
     * with set on each getGradient call.
     */
    private TextPaint linearGradientPaint;

    public TextStyle(int id, int inColor, int outColor, float shadowRadius, float shadowDx, float shadowDy, float outlineRadius,
                     String textFont, int textColor, int flag, Gradient gradient, Back back) {

        this(id, inColor, outColor, shadowRadius, shadowDx, shadowDy, outlineRadius,
                textFont, textColor, flag, gradient, back, null);
    }

    /**
     * Stores the values as given, with no unit conversion; subclasses convert dp to px before
     * calling. With a Back, each correction starts at the back padding, negated on left and top,
     * and subclass constructors then add their own extents to these starting values.
     */
    public TextStyle(int id, int inColor, int outColor, float shadowRadius, float shadowDx, float shadowDy, float outlineRadius,
                     String textFont, int textColor, int flag, Gradient gradient, Back back, Bundle options) {

        mId = id;
        mInColor = inColor;
        mOutColor = outColor;

        mShadowRadius = shadowRadius;
        mShadowDx = shadowDx;
        mShadowDy = shadowDy;

        mOutlineRadius = outlineRadius;

        mTextFont = textFont;
        mTextColor = textColor;

        mFlag = flag;
        mGradient = gradient;
        mBack = back;
        mOptions = options;

        if (mBack != null) {
            correctionLeft = -Back.getPadding(mBack);
            correctionTop = -Back.getPadding(mBack);
            correctionRight = Back.getPadding(mBack);
            correctionBottom = Back.getPadding(mBack);
        }
    }

    /**
     * Rotates point in place about the origin by degrees; a public wrapper over rotate.
     */
    public static void rotatePoint(int degrees, PointF point) {
        rotate(point, degrees);
    }

    public static void adoptFontToPreview(TextView view, TextStyle textStyle) {
        adoptFontToPreview(view, textStyle.mTextFont);
    }

    /**
     * Sets a per-font preview size in dp, 26 for any font not listed. textFont must not be null,
     * since a switch on a null String throws NullPointerException.
     */
    public static void adoptFontToPreview(TextView view, String textFont) {
        final int size;
        switch (textFont) {
            case "Linoleo Script":
                size = 40;
                break;
            case "Decoder":
                size = 30;
                break;
            case "Xiomara":
            case "Happy":
            case "Gogono Cocoa Mochi":
                size = 23;
                break;
            case "TeddyBear":
            case "JMH CRYPT":
                size = 21;
                break;
            case "Channel Slanted 1":
                size = 13;
                break;
            case "Magnolia Sky":
                size = 15;
                break;
            default:
                size = 26;
                break;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    /**
     * Sets STROKE_JOIN on paint, which is BEVEL where round joins are reported as unsupported.
     */
    public static void roundStrokeJoin(TextPaint paint) {
        setStrokeJoinRound(paint);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Target of one drawing pass: draw renders the text the drawer holds with the given paint, and
     * release drops the canvas and text references. Styles call draw once per layer and release
     * after their last layer.
     */
    public interface Drawer {
        void draw(TextPaint paint);

        void release();
    }

    /**
     * Drawer for real rendering along a path. setFields must run before each draw because release
     * nulls canvas, text and path, and a draw after release throws NullPointerException.
     */
    public class MainDrawer implements Drawer {
        private Canvas canvas;
        private String text;
        private Path path;
        private float hOffset;
        private float vOffset;

        private MainDrawer() {
        }

        private void setFields(Canvas canvas, String text, Path path, float hOffset, float vOffset) {
            this.canvas = canvas;
            this.text = text;
            this.path = path;
            this.hOffset = hOffset;
            this.vOffset = vOffset;
        }

        @Override
        public void draw(TextPaint paint) {
            // hOffset is the distance along the path and vOffset the distance from it, positive
            // below the path.
            canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
        }

        @Override
        public void release() {
            canvas = null;
            text = null;
            path = null;
        }
    }

    /**
     * Drawer for style previews: draws text on a straight baseline at the bottom-left corner of
     * rectF and uses no path.
     */
    public class PreviewDrawer implements Drawer {
        private Canvas canvas;
        private String text;
        private RectF rectF;
        /**
         * Per-character advance widths; the array is grown only when the text is longer than it,
         * so tail entries left by earlier, longer text stay in place and are never read.
         */
        private float[] mTextWidths;

        private PreviewDrawer() {
        }

        private void setFields(Canvas canvas, String text, RectF rectF) {
            this.canvas = canvas;
            this.text = text;
            this.rectF = rectF;
        }

        @Override
        public void draw(TextPaint paint) {
            // Palette mode draws each character separately with the next color from
            // palettePreviewColors, moving x by the summed widths of the earlier characters. For
            // "abcd" the characters get colors 0, 1, 2, 0, and 'c' starts at width(a) plus
            // width(b).
            if (isDrawPalette(paint)) {
                if (mTextWidths == null || mTextWidths.length < text.length()) {
                    mTextWidths = new float[text.length()];
                }
                paint.getTextWidths(text, mTextWidths);
                // Saved and restored because setColor changes the caller's paint for every
                // character.
                final int savedColor = paint.getColor();
                float start = 0;
                for (int i = 0, color = 0; i < text.length(); i++, color++) {
                    if (i != 0) {
                        start += mTextWidths[i - 1];
                    }
                    String part = text.substring(i, i + 1);
                    paint.setColor(palettePreviewColors[color % palettePreviewColors.length]);
                    canvas.drawText(part, rectF.left + start, rectF.bottom, paint);
                }
                paint.setColor(savedColor);
            } else {
                canvas.drawText(text, rectF.left, rectF.bottom, paint);
            }
        }

        public void release() {
            canvas = null;
            text = null;
            rectF = null;
        }
    }

    /**
     * Number of text passes drawPreview makes, passing the index as step; KbdLayout15Style returns
     * 2.
     */
    public int getDrawTextStepsCount() {
        return 1;
    }

    //not null
    public TextPaint getGradient(TextPaint paint) {
        // Returns paint itself unless mGradient is set and a shader has already been built; then
        // it returns the cached linearGradientPaint, refreshed from paint and given the shader, so
        // the caller's paint never receives a shader.
        if (mGradient != null && linearGradient != null) {
            if (linearGradientPaint == null) {
                linearGradientPaint = new TextPaint(paint);
            } else {
                linearGradientPaint.set(paint);
            }
            linearGradientPaint.setShader(linearGradient);

            paint = linearGradientPaint;
        }

        return paint;
    }

    /**
     * Default single pass: draws with the gradient paint when one applies, then releases the
     * drawer; canvas, displayPixelSize, rotationAngle and step are unused here.
     */
    public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF displayPixelSize, int rotationAngle, int step) {
        drawer.draw(getGradient(paint));
        drawer.release();
    }

    /**
     * Main-drawer overload; the drawer type affects shadow scaling and, on API 26 and 27, the
     * gradient geometry.
     */
    public void drawBackground(Canvas canvas, RectF rectF, float rotationAngle, TextPaint paint, PointF displayPixelSize) {
        drawBackground(canvas, rectF, rotationAngle, paint, displayPixelSize, mainDrawer);
    }

    /**
     * Does two jobs in order: paints the Back box, if any, then rebuilds linearGradient, if the
     * style has a gradient. It must run before the text passes so that getGradient can apply the
     * new shader.
     */
    public void drawBackground(Canvas canvas, RectF rectF, float rotationAngle, TextPaint paint, PointF displayPixelSize,
                               Drawer drawer) {

        if (mBack != null) {
            backgroundPaint.setFlags(paint.getFlags());
            // A Back with a positive stroke draws outlined boxes; with stroke 0 both rectangles
            // below are filled.
            backgroundPaint.setStyle(Back.getStroke(mBack) > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
            final float backStroke = scaleValue(Back.getStroke(mBack), displayPixelSize);
            // When stroked, the first rectangle uses the outline width plus the back stroke and
            // the second uses the back stroke alone, so the first shows as a wider band behind the
            // border.
            float strokeWidth = scaleValue(mOutlineRadius, displayPixelSize) + backStroke;
            backgroundPaint.setStrokeWidth(strokeWidth);
            // The text color, capped to the paint's alpha, colors the border rectangle drawn
            // second.
            final int textColor = getOpacityColorByPaint(paint, getPaintColor(paint, mTextColor));

            int inColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? getPaintColor(paint, mInColor)
                    : getOpacityColorByPaint(paint, mInColor);

            backgroundPaint.setColor(inColor);
            reusedRectF.set(rectF);
            // A negative inset grows the box: each side moves outward by the scaled padding minus
            // the outline radius. For example, padding 10 and outline 2 at scale 0.5 give 4.
            final float inset = scaleValue(Back.getPadding(mBack) - mOutlineRadius, displayPixelSize);
            reusedRectF.inset(-inset, -inset);

            // Only ShadowOutline styles cast a shadow from the box. It uses half the shadow
            // radius, limited to 1..25, and an unrotated offset, because the canvas itself is
            // rotated below.
            if (this instanceof ShadowOutline) {
                inColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? getPaintColor(paint, mInColor)
                        : getOpacityColorByPaint(paint, mInColor);
                backgroundPaint.setShadowLayer(
                        limitRadius(scaleValue(mShadowRadius / 2, displayPixelSize)),
                        scaleValue(mShadowDx, displayPixelSize, paint, drawer),
                        scaleValue(mShadowDy, displayPixelSize, paint, drawer),
                        inColor);
            }

            final float radius = scaleValue(Back.getRadius(mBack), displayPixelSize);

            int saved = -1;
            // Angles within ZERO_RADIUS of zero skip the save and the matrix; any other angle
            // rotates the box about its own center.
            final boolean hasRotation = Math.abs(rotationAngle) > ZERO_RADIUS;
            if (hasRotation) {
                saved = canvas.save();
                final Matrix matrix = reusedMatrix;
                matrix.setRotate(rotationAngle, reusedRectF.centerX(), reusedRectF.centerY());
                canvas.concat(matrix);
            }

            canvas.drawRoundRect(reusedRectF, radius, radius, backgroundPaint);

            // Second rectangle: the shadow is cleared so it is cast only once, the stroke narrows
            // to the back stroke and the color switches to the text color for the border.
            backgroundPaint.clearShadowLayer();
            backgroundPaint.setStrokeWidth(backStroke);
            backgroundPaint.setColor(textColor);
            canvas.drawRoundRect(reusedRectF, radius, radius, backgroundPaint);

            // Restores only a save index that this call took and that is still on the stack; saved
            // stays -1 when there is no rotation.
            if (hasRotation && saved >= 1 && saved <= canvas.getSaveCount()) {
                canvas.restoreToCount(saved);
            }
        }

        if (mGradient != null) {
            reusedRectF.set(rectF);
            // On API 26 and 27 with MainDrawer, the gradient box is rebuilt from font metrics: x
            // from 0 to rectF.right and y from ascent to descent, which are coordinates around the
            // text baseline instead of rectF.
            if (IS_OREO && drawer instanceof MainDrawer) {
                paint.getFontMetrics(reusedFontMetrics);
                reusedRectF.set(0, reusedFontMetrics.ascent, rectF.right, reusedFontMetrics.descent);
            }

            // Horizontal gradients run left to right through the vertical center, vertical ones
            // top to bottom through the horizontal center. For a box 0..100 by 0..40, horizontal
            // gives (0,20) to (100,20).
            float sx = mGradient.horizontal ? reusedRectF.left : reusedRectF.centerX();
            float sy = mGradient.horizontal ? reusedRectF.centerY() : reusedRectF.top;
            float ex = mGradient.horizontal ? reusedRectF.right : reusedRectF.centerX();
            float ey = mGradient.horizontal ? reusedRectF.centerY() : reusedRectF.bottom;

            // The endpoints rotate about the box center by the sticker angle, except on API 26 and
            // 27, where the raw endpoints are kept.
            if (rotationAngle != 0 && !IS_OREO) {
                final Matrix matrix = reusedMatrix;
                matrix.setRotate(rotationAngle, reusedRectF.centerX(), reusedRectF.centerY());
                final float[] points = new float[]{sx, sy, ex, ey};
                matrix.mapPoints(points);
                sx = points[0];
                sy = points[1];
                ex = points[2];
                ey = points[3];
            }

            // Editable stops take the paint's RGB, so the user color recolors them, with alpha
            // capped to the lower of the two. Other stops, and every stop in palette mode, keep
            // their own RGB. A missing or shorter editable array counts as false.
            boolean drawPalette = isDrawPalette(paint);
            int[] colors = new int[mGradient.colors.length];
            for (int i = 0; i < colors.length; i++) {
                final boolean active = !drawPalette && mGradient.editable != null && mGradient.editable.length > i
                        && mGradient.editable[i];
                final int paintColor = active ? getPaintColor(paint, mGradient.colors[i])
                        : getOpacityColorByPaint(paint, mGradient.colors[i]);

                colors[i] = paintColor;
            }

            // CLAMP extends the end colors beyond the endpoints. positions may be null, in which
            // case LinearGradient spaces the colors evenly.
            linearGradient = new LinearGradient(sx, sy, ex, ey,
                    colors,
                    mGradient.positions, Shader.TileMode.CLAMP);
        }
    }

    /**
     * Overload without text-size damping.
     */
    public static float scaleValue(float value, PointF displayPixelSize) {
        return scaleValue(value, displayPixelSize, null, null);
    }

    /**
     * Multiplies value by (1.5 on displays over 6.5 inches, else 1) divided by
     * max(displayPixelSize.x, displayPixelSize.y) times DisplayDimension.displayWidth. A null
     * displayPixelSize, or one with a zero component, returns value unchanged. With displayWidth
     * 1080 and the preview size 2/1080 by 2/1920, the divisor is 2, so 10 becomes 5 on a small
     * display.
     */
    public static float scaleValue(float value, PointF displayPixelSize, TextPaint paint, Drawer drawer) {
        if (displayPixelSize != null && displayPixelSize.x != 0 && displayPixelSize.y != 0) {
            float scale = (DisplayDimension.diagonalInches > 6.5f ? 1.5f : 1)
                    / (Math.max(displayPixelSize.x, displayPixelSize.y) * DisplayDimension.displayWidth);

            // With both a paint and a drawer, the scale is further multiplied by text size times
            // the larger component times 3 (6 for previews), clamped to 0.05..1. In the example
            // above, text size 40 in a preview gives 40 × 0.00185 × 6 ≈ 0.44, so 10 becomes about
            // 2.2.
            if (paint != null && drawer != null && paint.getTextSize() > 0) {
                float multi = 3;
                if (drawer instanceof PreviewDrawer) {
                    multi = 6;
                }
                scale *= Math.max(0.05f, Math.min(1, paint.getTextSize() * (Math.max(displayPixelSize.x, displayPixelSize.y) * multi)));
            }
            value *= scale;
        }

        return value;
    }

    /**
     * Moves each side of rect by its scaled correction: left minus correctionLeft, top minus
     * correctionTop, right plus correctionRight, bottom plus correctionBottom. With
     * FLAG_BACKGROUND_SEPARATE, top and bottom both move down by realHeight / 6 instead, for
     * example 10 px for a height of 60, and the vertical corrections are not used.
     */
    public void correctBounds(RectF rect, PointF displayPixelSize, float realHeight) {
        if (hasFlag(FLAG_BACKGROUND_SEPARATE)) {
            final float delta = realHeight / 6;
            rect.set(rect.left - scaleValue(correctionLeft, displayPixelSize),
                    rect.top + delta,
                    rect.right + scaleValue(correctionRight, displayPixelSize),
                    rect.bottom + delta);
        } else {
            rect.set(rect.left - scaleValue(correctionLeft, displayPixelSize),
                    rect.top - scaleValue(correctionTop, displayPixelSize),
                    rect.right + scaleValue(correctionRight, displayPixelSize),
                    rect.bottom + scaleValue(correctionBottom, displayPixelSize));
        }
    }

    /**
     * Draws one pass stack along path: an optional SRC_OUT layer, an optional separate band
     * background, the style's draw for the given step, then an optional underline. drawBackground
     * must already have run for a gradient to apply.
     */
    public void drawTextOnPath(Canvas canvas, String text, Path path,
                               float hOffset, float vOffset, TextPaint paint, PointF displayPixelSize,
                               String textFont, int rotationAngle, int step) {

        // Class-wide lock, because the scratch objects, mainDrawer and the shared preset instances
        // are all mutated while drawing.
        synchronized (TextStyle.class) {
            final boolean xfermode = hasFlag(FLAG_DRAW_XFERMODE);
            // Sets or clears the transfer mode on the caller's paint on every call, so a paint
            // reused after an xfermode style does not carry SRC_OUT into the next style.
            paint.setXfermode(xfermode ? new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT) : null);

            // SRC_OUT inside an offscreen layer: each later pass keeps its pixels only where the
            // layer is still transparent and clears whatever it overlaps, and the layer keeps this
            // from erasing the canvas beneath. The layer bounds are the path bounds widened by the
            // font metrics.
            if (xfermode) {
                path.computeBounds(reusedRectF, true);
                paint.getFontMetrics(reusedFontMetrics);

                reusedRectF.left += reusedFontMetrics.ascent;
                reusedRectF.right += reusedFontMetrics.descent;

                reusedRectF.top += reusedFontMetrics.top;
                reusedRectF.bottom += reusedFontMetrics.bottom;

                canvas.saveLayerAlpha(reusedRectF, 255, Canvas.ALL_SAVE_FLAG);
            }

            // Separate background: a band drawn along the path with a stroke width equal to the
            // text size, shifted so that it centers on the glyphs. With ascent -40 and descent 10,
            // centerOffset is -15, so the band moves up 15 px before the shift is rotated by the
            // sticker angle.
            if (hasFlag(FLAG_BACKGROUND_SEPARATE)) {
                paint.getFontMetrics(reusedFontMetrics);

                final float centerOffset = (reusedFontMetrics.ascent + reusedFontMetrics.descent) / 2.f;

                reusedPointF.set(0, centerOffset);
                rotatePoint(rotationAngle, reusedPointF);

                canvas.save();

                canvas.translate(reusedPointF.x, reusedPointF.y);

                // reusedPaint is reset here in full because it also serves as the background and
                // outline paint of other passes.
                reusedPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                reusedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                reusedPaint.setStrokeWidth(paint.getTextSize());

                final int bgColor = hasFlag(FLAG_OUT_COLOR_FROM_PAINT) ? getPaintColor(paint, mOutColor)
                        : getOpacityColorByPaint(paint, mOutColor);

                reusedPaint.setColor(bgColor);

                canvas.drawPath(path, reusedPaint);

                canvas.restore();
            }

            // Main text pass; draw releases the drawer, so the fields are set again before the
            // underline pass.
            mainDrawer.setFields(canvas, text, path, hOffset, vOffset);
            draw(canvas, mainDrawer, paint, displayPixelSize, rotationAngle, step);

            // No underline is drawn for the "MPF Kidnapped" font. The underline length is the text
            // width over one underscore's width, rounded and capped at 100, so 300 px over 20 px
            // gives 15. It sits (200 - textSize) / 30 further from the path: 5 px at size 50, and
            // a negative value above size 200.
            if (hasFlag(FLAG_UNDERLINED)
                    && !TextUtils.equals(textFont, "MPF Kidnapped")) {

                int count = UNDERLINE.length();
                final int length = Math.min(count, Math.round(paint.measureText(text) / paint.measureText(UNDERLINE_SYMBOL)));
                text = UNDERLINE.substring(0, length);
                float offset = (200f - paint.getTextSize()) / 30f;
                mainDrawer.setFields(canvas, text, path, hOffset, vOffset + offset);
                draw(canvas, mainDrawer, paint, displayPixelSize, rotationAngle, step);
            }

            if (xfermode) {
                canvas.restore();
            }
        }
    }

    /**
     * Draws a static preview in rectF: background and gradient first with angle 0, then every draw
     * step, then a four-underscore underline when the style is underlined, with no exception for
     * any font.
     */
    public void drawPreview(Context context, Canvas canvas, String text, RectF rectF, TextPaint paint) {
        synchronized (TextStyle.class) {
            // Clears any transfer mode left on the paint by drawTextOnPath, because previews never
            // use SRC_OUT layers.
            paint.setXfermode(null);

            // A shared static PointF, mutated only under the lock held here. Setting it to 2/width
            // by 2/height makes scaleValue's base divisor exactly 2 whenever width is not greater
            // than height.
            final PointF displayPixelSize = drawPreviewDisplayPixelSize;
            displayPixelSize.x = 2f / DisplayDimension.displayWidth;
            displayPixelSize.y = 2f / DisplayDimension.displayHeight;

            drawBackground(canvas, rectF, 0, paint, displayPixelSize, previewDrawer);
            for (int step = 0; step < getDrawTextStepsCount(); step++) {
                previewDrawer.setFields(canvas, text, rectF);
                draw(canvas, previewDrawer, paint, displayPixelSize, 0, step);
            }

            if (hasFlag(FLAG_UNDERLINED)) {
                previewDrawer.setFields(canvas, UNDERLINE_PREVIEW, rectF);
                draw(canvas, previewDrawer, paint, displayPixelSize, 0, 0);
            }
        }
    }

    /**
     * Clamps a blur radius into 1..25, so 0.3 becomes 1 and 40 becomes 25.
     */
    public static float limitRadius(float radius) {
        return Math.max(1f, Math.min(25f, radius));
    }

    /**
     * Standard 2D rotation about the origin, with positive degrees turning x toward y; zero
     * degrees, or a point at the origin, returns without any trigonometry. (10, 0) at 90 degrees
     * becomes about (0, 10).
     */
    private static void rotate(PointF pointF, int degrees) {
        if (degrees != 0 && (pointF.x != 0 || pointF.y != 0)) {
            float x = pointF.x;
            float y = pointF.y;

            double radians = Math.toRadians(degrees);

            pointF.x = (float) (x * Math.cos(radians) - y * Math.sin(radians));
            pointF.y = (float) (x * Math.sin(radians) + y * Math.cos(radians));
        }
    }

    /**
     * True only when every bit of flag is set in mFlag; hasFlag(0) is always true.
     */
    public boolean hasFlag(int flag) {
        return (mFlag & flag) == flag;
    }

    /**
     * @return the given color with alpha set to min(paint alpha, color alpha)
     */
    public static int getOpacityColorByPaint(TextPaint paint, int color) {
        // Alphas are read unsigned through >>> 24. Paint 0x80FFFFFF with color 0xFF112233 gives
        // 0x80112233.
        int alphaResult = Math.min(paint.getColor() >>> 24, color >>> 24) << 24;
        return (alphaResult | 0x00ffffff) & color;
    }

    /**
     * @return the paint RGB color with alpha set to min(paint alpha, color alpha)
     */
    public static int getPaintColor(TextPaint paint, int color) {
        int alphaResult = Math.min(paint.getColor() >>> 24, color >>> 24) << 24;
        // Paint 0x80AABBCC with color 0xFF000000 gives alpha 0x80 and RGB AABBCC, that is
        // 0x80AABBCC; color contributes only its alpha cap.
        return (paint.getColor() | 0xff000000) & (alphaResult | 0x00ffffff);
    }

    /**
     * Returns false here; KbdLayout15Style returns true.
     */
    public boolean forceDrawFromBitmap() {
        return false;
    }

    /**
     * Compares only the RGB bits, so any alpha with that RGB turns on per-character palette
     * drawing in PreviewDrawer and switches off editable gradient stops.
     */
    public static boolean isDrawPalette(TextPaint textPaint) {
        return (textPaint.getColor() & 0x00ffffff) == 0x12345;
    }

    public float getLineSpacingMultiplier() {
        return 1;
    }

    /**
     * Checks the registry for id without falling back to the default style.
     */
    public static boolean hasTextStyle(int id) {
        return list.get(id) != null;
    }

    /**
     * Preset registry keyed by id and filled once in the static block; put replaces an earlier
     * entry with the same id, so ids must stay unique.
     */
    private static final SparseArray<TextStyle> list = new SparseArray<>(45);

    /**
     * Id used by getDefaultTextStyle and as the fallback of getTextStyleById; setDefaultTextStyle
     * only ever sets it to a registered id.
     */
    private static int lastDefaultTextStyleId = 1;
    private static final PointF drawPreviewDisplayPixelSize = new PointF();

    static {
        // Preset table. Shadow, outline and offset arguments are in dp and converted by the
        // subclass constructors; colors are packed ARGB ints.
        TextStyle[] textStyles = new TextStyle[]{
                new TextStyle.Original(1, "Caviar Dreams", -1),
                new TextStyle.Background(2, 1711276032, "Dalle", -1256260),
                new TextStyle.Shadow(3, ZERO_RADIUS, 18, 0, 1291845631, "BebasNeueBook", -1, 4097),
                new TextStyle.Shadow(4, ZERO_RADIUS, -8, 4, 1711276032, "London", -1),
                new TextStyle.Outline(5, -2579598, 2, "Grand Hotel", -9747798),
                new TextStyle.Background(6, 1717882312, "frenchy", -1),
                new TextStyle.Shadow(7, 2, 0, 6, 1711276032, "Vast Shadow", -3400426),
                new TextStyle.Background(8, 1728053247, "HVD Bodedo", -16777216),
                new TextStyle.ShadowOutline(9, -16777216, 2, -16777216, ZERO_RADIUS, 8, 8, "Lobster", -1616500),
                new TextStyle.Shadow(10, ZERO_RADIUS, 7, 9, -1303880348, "AA Haymaker", -6374990),
                new TextStyle.Shadow(11, ZERO_RADIUS, 4, 0, -1073741825, "Snell Roundhand", -16777216),
                new TextStyle.ShadowOutline(12, -444072, 1, -1292289704, 6, 0, 0,
                        "Veronica script One", 0, 12324),
                new TextStyle.ShadowOutline(13, -11851238, 1.5f, -13954025, ZERO_RADIUS, 0, 0,
                        "Margot", 860563994, 24612),
                new TextStyle.Original(14, "Carolina", -1291845633, 1,
                        new Gradient(true,
                                new int[]{-1291845633, -1291845633, 16777215},
                                new float[]{0f, 0.7f, 1f},
                                new boolean[]{true, true, false})),
                new TextStyle.Shadow(15, ZERO_RADIUS, 9, 0, 2132515973, "Brusher", -1714676458),
                new TextStyle.Shadow(16, 6, 0, 0, -5492686, "KB ChopinScript", -343204),
                new TextStyle.Outline(17, -1, 2, "Sprite Graffiti", -16777216),
                new TextStyle.Original(18, "MPF Kidnapped", -16702651),
                new TextStyle.Background(19, -439608042, "Stereovolna", -1),
                new TextStyle.ShadowOutline(20, -16777216, 0.5f, -14967675, ZERO_RADIUS, -6, 3,
                        "Xiomara", -16566940),
                new TextStyle.Shadow(21, 4, 0, 0, -1090519040, "Bradobrei", -14967675),
                new TextStyle.ShadowOutline(22, -16777216, 1.5f, -5492686, 0, 6, 0,
                        "Foo", -343204, 273),
                new TextStyle.Outline(23, -16777216, 2, "Certa Sans", 0, 516, null),
                new TextStyle.Background(24, -5581701, 4, "Open Sans", -5581701, 8193),
                new TextStyle.ShadowOutline(25, -5492686, 3, -973522600, ZERO_RADIUS, 6, 9, "RumRaisin-Regular", -267590),
                new TextStyle.Original(26, "Soul Mission Pro", -1, 65, null),
                new TextStyle.ShadowOutline(27, -13954025, 1.5f, -13954025, ZERO_RADIUS, 6, 8,
                        "Adigiana 2", -280157),
                new TextStyle.Shadow(28, ZERO_RADIUS, -12, 0, 2146601736, "Cinzel Decorative", -1297427333),
                new TextStyle.ShadowOutline(29, -2057527, 2, -6600571, 0, 2, 2,
                        "TeddyBear", -1, 17),
                new TextStyle.Shadow(30, 0, 9, 0, -1726337793, "Atlantis the lost City", -1725956097),
                new TextStyle.ShadowOutline(31, -16777216, 1.5f, -72700, 0, 6, 0,
                        "Happy", 0, 4114),
                new TextStyle.ShadowOutline(32, -9753851, 0.5f, -1227012, 0, -6, 0,
                        "Magnolia Sky", -14680065, 273),
                new TextStyle.ShadowOutline(33, -2621185, 1, -3930629, 12, 0, 0,
                        "Linoleo Script", -1),
                new TextStyle.ShadowOutline(34, -3400426, 0.5f, -3400426, 6, 0, 0,
                        "Clip", -1, 1,
                        new TextStyle.Back(TextStyle.Back.DEFAULT_PADDING, -1, 4, 6)),
                new TextStyle.Original(35, "Decoder", -3400426, 1,
                        new Gradient(false,
                                new int[]{-3400426, -3400426, -881912, -881912},
                                new float[]{0f, 0.6f, 0.6001f, 1f},
                                new boolean[]{true, true, false, false})),
                new TextStyle.Outline(36, -14680065, 0.7f, "Vast Shadow", -14680065, 516,
                        new Gradient(false,
                                new int[]{-14680065, -72700},
                                null,
                                new boolean[]{true, false})),
                new TextStyle.ShadowOutline(37, -72700, 0.7f, -444072, 0, -12, 0,
                        "Channel Slanted 1", 16704516, 24612),
                new TextStyle.Shadow(38, ZERO_RADIUS, 12, 0, -3400426, "Lovely Home", -1),
                new TextStyle.Outline(39, -16777216, 1.5f, "JMH CRYPT", -72700, 1,
                        new Gradient(false,
                                new int[]{-14680065, -72700, -1571588},
                                null,
                                new boolean[]{false, true, false})),
                new TextStyle.ShadowOutline(40, -7648683, 2.5f, 1284196949, 7, 4, 4,
                        "Gogono Cocoa Mochi", 16777215, 13332),
                new TextStyle.ShadowOutline(41, -11851238, 1.5f, -12684094, ZERO_RADIUS, 4, 5,
                        "Mushy Love", -881912, 273),
                new KbdLayout15Style(1001, -1, 20, -12434878, 1, 0, 0, "Roboto-Black",
                        -16777216, 32),
                new TextStyle.Outline(1002, -16777216, 0.8f, "Inkfree", 0, 516, null),
                new TextStyle.Background(1003, -15658735, 0, "PFDinCondensedMedium", -1, FLAG_BACKGROUND_SEPARATE),
                new TextStyle.Outline(1004, -1, 8, "Lunchbox", -16777216),
        };

        // Registers each preset under its id; SparseArray keeps its keys sorted for indexOfKey
        // lookups.
        for (TextStyle textStyle : textStyles) {
            list.put(textStyle.mId, textStyle);
        }

        // Style 1 is the default after loading.
        lastDefaultTextStyleId = 1;
    }

    public static TextStyle getDefaultTextStyle() {
        // Returns the registered instance itself, not a copy, so its scratch state is shared with
        // every other user of that preset.
        return list.get(lastDefaultTextStyleId);
    }

    public static void setDefaultTextStyle(int id) {
        // Unknown ids leave the current default unchanged.
        lastDefaultTextStyleId = list.indexOfKey(id) < 0 ? lastDefaultTextStyleId : id;
    }

    public static TextStyle getTextStyleById(int id) {
        // Unknown ids fall back to the current default style instead of returning null.
        return list.get(id, list.get(lastDefaultTextStyleId));
    }

    public static int getId(TextStyle textStyle) {
        // Null maps to 1, the id of the default preset.
        return textStyle != null ? textStyle.mId : 1;
    }

    public int getAdjustableColor() {
        // Priority is text, then in, then out color: a style with both COLOR_FLAG_TEXT and
        // COLOR_FLAG_IN still reports mTextColor, and a style with neither bit reports mOutColor.
        return hasFlag(COLOR_FLAG_TEXT) ? mTextColor : hasFlag(COLOR_FLAG_IN) ? mInColor : mOutColor;
    }

    public void stylize(TextStickerDrawable drawable) {
        final String textFont = mTextFont;
        // Compared before setTypefaceId is called, so pendingFit reflects whether the font
        // actually changes.
        drawable.pendingFit = !TextUtils.equals(drawable.typefaceId, textFont);
        drawable.setTypefaceId(textFont);
        drawable.setTextColor(getAdjustableColor());
    }

    public void stylize(TextView view) {
        // Loads the typeface by font name through AssetTypefaceManager and applies the adjustable
        // color to both the view and its paint.
        final Typeface tf = AssetTypefaceManager.getTypeface(view.getContext(), mTextFont);
        view.setTypeface(tf);
        view.setTextColor(getAdjustableColor());
        view.getPaint().setColor(getAdjustableColor());
    }

    public boolean isPaletteColorEnabled() {
        // Palette colors are off for gradient styles and for the exact instance registered under
        // id 40; the comparison is by reference.
        return mGradient == null && this != list.get(40);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TextStyle)) {
            return false;
        }
        if (o.getClass() != getClass()) {
            return false;
        }

        TextStyle textStyle = (TextStyle) o;

        if (mId != textStyle.mId) {
            return false;
        }
        if (mInColor != textStyle.mInColor) {
            return false;
        }
        if (mOutColor != textStyle.mOutColor) {
            return false;
        }
        if (!TextUtils.equals(mTextFont, textStyle.mTextFont)) {
            return false;
        }
        if (mTextColor != textStyle.mTextColor) {
            return false;
        }
        if (mFlag != textStyle.mFlag) {
            return false;
        }
        if (mGradient != null ? !mGradient.equals(textStyle.mGradient) : textStyle.mGradient != null) {
            return false;
        }
        if (Float.compare(textStyle.mShadowRadius, mShadowRadius) != 0) {
            return false;
        }
        if (Float.compare(textStyle.mShadowDx, mShadowDx) != 0) {
            return false;
        }
        if (Float.compare(textStyle.mShadowDy, mShadowDy) != 0) {
            return false;
        }
        return Float.compare(textStyle.mOutlineRadius, mOutlineRadius) == 0;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, with a multiplier of 31. The font enters
        // through CameraPreviewHelper.hashOffset, and a zero float contributes 0 instead of its
        // bits.
        int result = mGradient != null ? mGradient.hashCode() : 0;
        result = result * 31 + mId;
        result = result * 31 + mInColor;
        result = result * 31 + mOutColor;
        result = (CameraPreviewHelper.hashOffset(mTextFont, result * 31, 31) + mTextColor) * 31 + mFlag;
        result = result * 31 + (mShadowRadius != 0 ? Float.floatToIntBits(mShadowRadius) : 0);
        result = result * 31 + (mShadowDx != 0 ? Float.floatToIntBits(mShadowDx) : 0);
        result = result * 31 + (mShadowDy != 0 ? Float.floatToIntBits(mShadowDy) : 0);
        result = result * 31 + (mOutlineRadius != 0 ? Float.floatToIntBits(mOutlineRadius) : 0);
        return result;
    }

    /**
     * Rounded box drawn behind the text by TextStyle.drawBackground, defined by padding around the
     * text, border stroke width (0 for a filled box) and corner radius. The getters are static and
     * take the instance, so passing a null Back throws NullPointerException.
     */
    public static class Back implements Parcelable {

        private final float padding;
        private final int color;
        private final float stroke;
        private final float radius;

        /**
         * 10 dp in pixels, computed once at class load.
         */
        public static final float DEFAULT_PADDING = UtilsCommon.intDpToPx(10);

        public Back(float padding, int color, float stroke, float radius) {
            this.padding = padding;
            this.color = color;
            this.stroke = stroke;
            this.radius = radius;
        }

        public static float getPadding(Back back) {
            return back.padding;
        }

        public static float getStroke(Back back) {
            return back.stroke;
        }

        public static float getRadius(Back back) {
            return back.radius;
        }

        public static final Parcelable.Creator<Back> CREATOR = new Parcelable.Creator<Back>() {
            public Back createFromParcel(Parcel parcel) {
                return new Back(parcel);
            }

            public Back[] newArray(int size) {
                return new Back[size];
            }
        };

        /**
         * Reads the fields in the order writeToParcel writes them; changing one side alone
         * corrupts every later field.
         */
        public Back(Parcel in) {
            this.padding = in.readFloat();
            this.color = in.readInt();
            this.stroke = in.readFloat();
            this.radius = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.padding);
            dest.writeInt(this.color);
            dest.writeFloat(this.stroke);
            dest.writeFloat(this.radius);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Gradient definition: direction, stop colors, optional stop positions, and per-stop flags
     * saying which stops follow the user's color. When positions is present it must match colors
     * in length, as LinearGradient requires.
     */
    public static class Gradient implements Parcelable {

        final boolean horizontal;
        final int[] colors;
        final float[] positions;
        final boolean[] editable;

        public Gradient(boolean horizontal, int[] colors, float[] positions,
                        boolean[] editable) {
            this.horizontal = horizontal;
            this.colors = colors;
            this.positions = positions;
            this.editable = editable;
        }

        public static final Parcelable.Creator<Gradient> CREATOR = new Parcelable.Creator<Gradient>() {
            public Gradient createFromParcel(Parcel parcel) {
                return new Gradient(parcel);
            }

            public Gradient[] newArray(int size) {
                return new Gradient[size];
            }
        };

        public Gradient(Parcel in) {
            // Null arrays survive the round trip: Parcel writes a length of -1 for a null array,
            // and the create*Array methods return null for it.
            this.horizontal = in.readInt() == 1;
            this.colors = in.createIntArray();
            this.positions = in.createFloatArray();
            this.editable = in.createBooleanArray();

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.horizontal ? 1 : 0);
            dest.writeIntArray(this.colors);
            dest.writeFloatArray(this.positions);
            dest.writeBooleanArray(this.editable);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Also writes the computed corrections, because the Parcel constructors call no subclass code
     * that would recompute them.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeInt(mInColor);
        out.writeInt(mOutColor);
        out.writeFloat(mShadowRadius);
        out.writeFloat(mShadowDx);
        out.writeFloat(mShadowDy);
        out.writeFloat(mOutlineRadius);
        out.writeString(mTextFont);
        out.writeInt(mTextColor);
        out.writeInt(mFlag);
        out.writeParcelable(mGradient, flags);
        out.writeParcelable(mBack, flags);
        out.writeBundle(mOptions);
        out.writeFloat(correctionLeft);
        out.writeFloat(correctionTop);
        out.writeFloat(correctionRight);
        out.writeFloat(correctionBottom);
    }

    /**
     * Mirrors writeToParcel field for field; the nested Gradient and Back are read with their own
     * class loaders.
     */
    public TextStyle(Parcel in) {
        mId = in.readInt();
        mInColor = in.readInt();
        mOutColor = in.readInt();

        mShadowRadius = in.readFloat();
        mShadowDx = in.readFloat();
        mShadowDy = in.readFloat();

        mOutlineRadius = in.readFloat();

        mTextFont = in.readString();
        mTextColor = in.readInt();

        mFlag = in.readInt();

        mGradient = in.readParcelable(Gradient.class.getClassLoader());
        mBack = in.readParcelable(Back.class.getClassLoader());
        mOptions = in.readBundle(Bundle.class.getClassLoader());

        correctionLeft = in.readFloat();
        correctionTop = in.readFloat();
        correctionRight = in.readFloat();
        correctionBottom = in.readFloat();
    }

    /**
     * Shallow copy: the Gradient, Back and Bundle objects are shared with the source, while the
     * scratch objects and linearGradient start fresh, so the copy needs a drawBackground call
     * before its gradient shows.
     */
    public TextStyle(TextStyle textStyle) {
        mId = textStyle.mId;
        mInColor = textStyle.mInColor;
        mOutColor = textStyle.mOutColor;

        mShadowRadius = textStyle.mShadowRadius;
        mShadowDx = textStyle.mShadowDx;
        mShadowDy = textStyle.mShadowDy;

        mOutlineRadius = textStyle.mOutlineRadius;

        mTextFont = textStyle.mTextFont;
        mTextColor = textStyle.mTextColor;

        mFlag = textStyle.mFlag;

        mGradient = textStyle.mGradient;
        mBack = textStyle.mBack;
        mOptions = textStyle.mOptions;

        correctionLeft = textStyle.correctionLeft;
        correctionTop = textStyle.correctionTop;
        correctionRight = textStyle.correctionRight;
        correctionBottom = textStyle.correctionBottom;
    }

    private static void setStrokeJoinRound(TextPaint paint) {
        paint.setStrokeJoin(STROKE_JOIN);
    }

    /**
     * Plain text in a single color or a gradient, with no shadow or outline; its flags default to
     * COLOR_FLAG_TEXT.
     */
    public static class Original extends TextStyle {
        public Original(int id, String textFont, int textColor) {
            this(id, textFont, textColor, COLOR_FLAG_TEXT, null);
        }

        public Original(int id, String textFont, int textColor, int flag, Gradient gradient) {
            super(id, 0, 0, 0, 0, 0,
                    0, textFont, textColor, flag, gradient, null);

            // Underlined Original styles reserve 50 at the bottom, a raw value that correctBounds
            // scales like the other corrections.
            if (hasFlag(FLAG_UNDERLINED)) {
                correctionBottom = 50;
            }
        }

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF displayPixelSize, int rotationAngle, int step) {
            // FLAG_DRAW_FORCE_STROKE switches the caller's own paint to STROKE and does not
            // restore it, so the change lasts beyond this pass.
            if (hasFlag(FLAG_DRAW_FORCE_STROKE)) {
                paint.setStyle(Paint.Style.STROKE);
            }

            super.draw(canvas, drawer, paint, displayPixelSize, rotationAngle, step);
        }

        public Original(Parcel in) {
            super(in);
        }

        public Original(TextStyle textStyle) {
            super(textStyle);
        }

        public static final Parcelable.Creator<Original> CREATOR = new Parcelable.Creator<Original>() {
            public Original createFromParcel(Parcel parcel) {
                return new Original(parcel);
            }

            public Original[] newArray(int size) {
                return new Original[size];
            }
        };
    }

    /**
     * Rectangle behind the text in mOutColor, padded by 10 dp; the outline radius decides between
     * an outlined frame and a filled box.
     */
    public static class Background extends TextStyle {
        /**
         * Initialized after the super constructor returns but before the constructor body below
         * uses it.
         */
        private final float padding = UtilsCommon.intDpToPx(10);
        private TextPaint backgroundPaint = reusedPaint;

        public Background(int id, int outColor, String textFont, int textColor) {
            this(id, outColor, 0, textFont, textColor, COLOR_FLAG_TEXT);
        }

        public Background(int id, int outColor, float outlineRadius, String textFont, int textColor,
                          final int flag) {

            super(id,
                    0,
                    outColor,
                    0,
                    0,
                    0,
                    UtilsCommon.dpToPx(outlineRadius),
                    textFont,
                    textColor,
                    flag,
                    null,
                    null);

            // Adds the padding on each side to whatever TextStyle's constructor set. No Back is
            // passed here, so the corrections start at 0 and end at plus or minus the padding.
            correctionLeft += -padding;
            correctionTop += -padding;
            correctionRight += padding;
            correctionBottom += padding;
        }

        public Background(Parcel in) {
            super(in);
        }

        public Background(TextStyle textStyle) {
            super(textStyle);
        }

        private void initBackgroundPaint(TextPaint textPaint, PointF displayPixelSize) {
            backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // A positive outline radius gives an outlined frame of that scaled width; zero gives a
            // solid box.
            backgroundPaint.setStyle(mOutlineRadius > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
            backgroundPaint.setStrokeWidth(scaleValue(mOutlineRadius, displayPixelSize));

            final int outColor = hasFlag(FLAG_OUT_COLOR_FROM_PAINT) ? getPaintColor(textPaint, mOutColor)
                    : getOpacityColorByPaint(textPaint, mOutColor);
            backgroundPaint.setColor(outColor);
        }

        @Override
        public void drawBackground(Canvas canvas, RectF rectF, float rotationAngle, TextPaint paint,
                                   PointF displayPixelSize, Drawer drawer) {

            // With FLAG_BACKGROUND_SEPARATE, drawTextOnPath draws a band instead, and neither a
            // box nor a gradient is built here.
            if (hasFlag(FLAG_BACKGROUND_SEPARATE)) {
                return;
            }

            initBackgroundPaint(paint, displayPixelSize);
            reusedRectF.set(rectF);
            // Grows the box by the scaled padding less the outline radius on every side; a 30 px
            // padding with a 12 px outline at scale 0.5 gives 9 px.
            final float inset = scaleValue(padding - mOutlineRadius, displayPixelSize);
            reusedRectF.inset(-inset, -inset);

            // Only an exact zero skips the canvas save; any other angle rotates the box about its
            // center.
            if (rotationAngle == 0) {
                canvas.drawRect(reusedRectF, backgroundPaint);
            } else {
                canvas.save();
                final Matrix matrix = reusedMatrix;
                matrix.setRotate(rotationAngle, reusedRectF.centerX(), reusedRectF.centerY());
                canvas.concat(matrix);
                canvas.drawRect(reusedRectF, backgroundPaint);
                canvas.restore();
            }
        }

        public static final Parcelable.Creator<Background> CREATOR = new Parcelable.Creator<Background>() {
            public Background createFromParcel(Parcel parcel) {
                return new Background(parcel);
            }

            public Background[] newArray(int size) {
                return new Background[size];
            }
        };
    }

    /**
     * Text with one shadow in mOutColor at an offset; the radius and offsets arrive in dp and are
     * stored in px.
     */
    public static class Shadow extends TextStyle {

        public Shadow(int id, float shadowRadius, float shadowDx, float shadowDy, int outColor,
                      String textFont, int textColor) {

            this(id, shadowRadius, shadowDx, shadowDy, outColor,
                    textFont, textColor, COLOR_FLAG_TEXT);
        }

        public Shadow(int id, float shadowRadius, float shadowDx, float shadowDy, int color,
                      String textFont, int textColor, int flag) {

            super(id,
                    0,
                    color,
                    UtilsCommon.dpToPx(shadowRadius),
                    UtilsCommon.dpToPx(shadowDx),
                    UtilsCommon.dpToPx(shadowDy),
                    0,
                    textFont,
                    textColor,
                    flag,
                    null,
                    null);

            // Extends the bounds only on the side the shadow spills over: dx of -8 px with radius
            // 0 adds -8 on the left and nothing on the right.
            correctionLeft += Math.min(0, mShadowDx - mShadowRadius);
            correctionTop += Math.min(0, mShadowDy - mShadowRadius);
            correctionRight += Math.max(0, mShadowDx + mShadowRadius);
            correctionBottom += Math.max(0, mShadowDy + mShadowRadius);
        }

        public Shadow(Parcel in) {
            super(in);
        }

        public Shadow(TextStyle textStyle) {
            super(textStyle);
        }

        private void initPaint(TextPaint paint, PointF displayPixelSize, Drawer drawer, int rotationAngle) {
            // With FLAG_SHADOW_COLOR_FROM_PAINT, the shadow takes the paint's RGB with mOutColor's
            // alpha; that alpha is then capped by the paint's.
            int color = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT)
                    ? (paint.getColor() | 0xff000000) & (mOutColor | 0x00ffffff) : mOutColor;

            // The offset is rotated by the sticker angle before scaling, while the radius is only
            // scaled and limited to 1..25.
            reusedPointF.set(mShadowDx, mShadowDy);
            rotatePoint(rotationAngle, reusedPointF);

            color = Shadow.getOpacityColorByPaint(paint, color);
            paint.setShadowLayer(
                    limitRadius(scaleValue(mShadowRadius, displayPixelSize)),
                    scaleValue(reusedPointF.x, displayPixelSize, paint, drawer),
                    scaleValue(reusedPointF.y, displayPixelSize, paint, drawer),
                    color
            );
        }

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF displayPixelSize, int rotationAngle, int step) {
            // Works on reusedPaint so the shadow layer never lands on the caller's paint; one pass
            // draws both the text and its shadow.
            reusedPaint.set(paint);
            initPaint(reusedPaint, displayPixelSize, drawer, rotationAngle);
            drawer.draw(reusedPaint);
            drawer.release();
        }

        public static final Parcelable.Creator<Shadow> CREATOR = new Parcelable.Creator<Shadow>() {
            public Shadow createFromParcel(Parcel parcel) {
                return new Shadow(parcel);
            }

            public Shadow[] newArray(int size) {
                return new Shadow[size];
            }
        };
    }

    /**
     * Text with a stroked outline of mOutlineRadius under the fill or, with
     * FLAG_DRAW_OUTLINE_ONLY, the outline alone in the text's own color or gradient.
     */
    public static class Outline extends TextStyle {

        private TextPaint outlinePaint = reusedPaint;

        public Outline(int id, int outColor, float outlineRadius, String textFont, int textColor) {
            this(id, outColor, outlineRadius, textFont, textColor, COLOR_FLAG_TEXT, null);
        }

        public Outline(int id, int outColor, float outlineRadius, String textFont, int textColor, int flag,
                       Gradient gradient) {

            super(id,
                    0,
                    outColor,
                    0,
                    0,
                    0,
                    UtilsCommon.dpToPx(outlineRadius),
                    textFont,
                    textColor,
                    flag,
                    gradient,
                    null);

            // The outline extends the bounds by its full radius on every side.
            correctionLeft += -mOutlineRadius;
            correctionTop += -mOutlineRadius;
            correctionRight += mOutlineRadius;
            correctionBottom += mOutlineRadius;
        }

        private void initOutlinePaint(TextPaint textPaint, PointF displayPixelSize) {
            outlinePaint.set(textPaint);
            outlinePaint.setStyle(Paint.Style.STROKE);
            roundStrokeJoin(outlinePaint);
            outlinePaint.setStrokeWidth(scaleValue(mOutlineRadius, displayPixelSize));

            // Outline-only strokes use the text paint's color, plus its gradient shader through
            // the copied paint; otherwise the stroke uses mOutColor capped to the paint's alpha.
            final int outColor = isOutlineOnly()
                    ? textPaint.getColor()
                    : getOpacityColorByPaint(textPaint, mOutColor);
            outlinePaint.setColor(outColor);
        }

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF displayPixelSize, int rotationAngle, int step) {
            final TextPaint textPaint = isOutlineOnly() ? getGradient(paint) : paint;
            initOutlinePaint(textPaint, displayPixelSize);
            // The outline is drawn first so that the fill drawn after it, with any gradient,
            // covers the stroke's inner half.
            drawer.draw(outlinePaint);
            if (!isOutlineOnly()) {
                drawer.draw(getGradient(paint));
            }
            drawer.release();
        }

        public Outline(Parcel in) {
            super(in);
        }

        public Outline(TextStyle textStyle) {
            super(textStyle);
        }

        public boolean isOutlineOnly() {
            return hasFlag(FLAG_DRAW_OUTLINE_ONLY);
        }

        public static final Parcelable.Creator<Outline> CREATOR = new Parcelable.Creator<Outline>() {
            public Outline createFromParcel(Parcel parcel) {
                return new Outline(parcel);
            }

            public Outline[] newArray(int size) {
                return new Outline[size];
            }
        };
    }

    /**
     * Up to three layers per pass: a spread layer in mInColor (blurred shadow, stroked shadow or
     * offset copy), an outline in mOutColor, then the text fill. drawBackground adds a Back box
     * when one is given.
     */
    public static class ShadowOutline extends TextStyle {

        //shadow + outline
        private TextPaint spreadPaint;
        /**
         * spreadPaint is created lazily and owned by this instance; outlinePaint aliases the
         * shared reusedPaint.
         */
        private TextPaint outlinePaint = reusedPaint;

        public ShadowOutline(int id, int outColor, float outlineRadius, int inColor, float shadowRadius,
                             float shadowDx, float shadowDy, String textFont, int textColor) {

            this(id, outColor, outlineRadius, inColor, shadowRadius, shadowDx, shadowDy,
                    textFont, textColor, COLOR_FLAG_TEXT);
        }

        public ShadowOutline(int id, int outColor, float outlineRadius, int inColor, float shadowRadius,
                             float shadowDx, float shadowDy, String textFont, int textColor, int flag) {

            this(id, outColor, outlineRadius, inColor, shadowRadius, shadowDx, shadowDy,
                    textFont, textColor, flag, null);
        }

        public ShadowOutline(int id, int outColor, float outlineRadius, int inColor, float shadowRadius,
                             float shadowDx, float shadowDy, String textFont, int textColor, final int flag, Back back) {

            super(id,
                    inColor,
                    outColor,
                    UtilsCommon.dpToPx(shadowRadius),
                    UtilsCommon.dpToPx(shadowDx),
                    UtilsCommon.dpToPx(shadowDy),
                    UtilsCommon.dpToPx(outlineRadius),
                    textFont,
                    textColor,
                    flag,
                    null,
                    back);

            // Each side takes the larger of the shadow spill and the outline, and with
            // FLAG_DRAW_OUTLINE_ON_OFFSET also the outline of the offset copy. With dx 6 px, dy 0,
            // shadow radius 0 and outline 3 px, left gets -3, right 6, top -3 and bottom 3.
            float extraRadius = hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET) ? mOutlineRadius : 0;
            correctionLeft += Math.min(0, Math.min(mShadowDx - mShadowRadius - extraRadius, -mOutlineRadius));
            correctionTop += Math.min(0, Math.min(mShadowDy - mShadowRadius - extraRadius, -mOutlineRadius));
            correctionRight += Math.max(0, Math.max(mShadowDx + mShadowRadius + extraRadius, mOutlineRadius));
            correctionBottom += Math.max(0, Math.max(mShadowDy + mShadowRadius + extraRadius, mOutlineRadius));

        }

        private void initSecondaryPaint(TextPaint textPaint, PointF displayPixelSize, Drawer drawer, int rotationAngle) {
            float outlineRadius = scaleValue(mOutlineRadius, displayPixelSize);
            float shadowRadius = scaleValue(mShadowRadius, displayPixelSize);

            // Shrinks both radii in proportion when the larger one exceeds half the text size:
            // size 20 with outline 15 and shadow 5 gives scale 0.67, so 10 and about 3.3. If both
            // radii are 0, the float division gives infinity and nothing changes.
            float scale = (textPaint.getTextSize() / 2f) / Math.max(outlineRadius, shadowRadius);
            if (scale < 1f) {
                outlineRadius *= scale;
                shadowRadius *= scale;
            }

            // Also sets the join on the caller's paint, where it stays after this pass.
            roundStrokeJoin(textPaint);
            if (spreadPaint == null) {
                spreadPaint = new TextPaint();
                roundStrokeJoin(spreadPaint);
            }
            final int outColor = hasFlag(FLAG_OUT_COLOR_FROM_PAINT) ? getPaintColor(textPaint, mOutColor)
                    : getOpacityColorByPaint(textPaint, mOutColor);

            outlinePaint.set(textPaint);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(outlineRadius);
            roundStrokeJoin(outlinePaint);
            outlinePaint.setColor(outColor);

            final int shadowColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? getPaintColor(textPaint, mInColor)
                    : getOpacityColorByPaint(textPaint, mInColor);

            // The spread paint starts as a copy of the text paint, so it keeps the typeface and
            // size before its style and color are overridden.
            spreadPaint.set(textPaint);
            spreadPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            spreadPaint.setColor(shadowColor);

            reusedPointF.set(mShadowDx, mShadowDy);
            rotatePoint(rotationAngle, reusedPointF);

            // Three spread modes. Offset-instead-of-shadow fattens the text by shadowRadius with
            // no blur, taking its offset from the canvas translate in draw. Force-stroke strokes
            // at the outline width with a blurred shadow. Otherwise a zero-width fill casts a
            // blurred shadow at the rotated offset.
            if (hasFlag(FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW)) {
                spreadPaint.setStrokeWidth(shadowRadius);
            } else if (hasFlag(FLAG_DRAW_FORCE_STROKE)) {
                spreadPaint.setStyle(Paint.Style.STROKE);
                spreadPaint.setStrokeWidth(outlineRadius);
                spreadPaint.setShadowLayer(limitRadius(shadowRadius), scaleValue(reusedPointF.x, displayPixelSize, textPaint, drawer),
                        scaleValue(reusedPointF.y, displayPixelSize, textPaint, drawer), shadowColor);
            } else {
                spreadPaint.setStrokeWidth(0);
                spreadPaint.setShadowLayer(limitRadius(shadowRadius), scaleValue(reusedPointF.x, displayPixelSize, textPaint, drawer),
                        scaleValue(reusedPointF.y, displayPixelSize, textPaint, drawer), shadowColor);
            }
        }

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF displayPixelSize, int rotationAngle, int step) {
            // The secondary paints are rebuilt on every pass from the current paint, so color and
            // size changes take effect at once.
            initSecondaryPaint(paint, displayPixelSize, drawer, rotationAngle);

            // The save limits the optional translate to the offset layers; the outline and the
            // text drawn after restore stay at the original position.
            canvas.save();

            if (hasFlag(FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW)) {
                reusedPointF.set(mShadowDx, mShadowDy);
                rotatePoint(rotationAngle, reusedPointF);
                // The translate uses scaleValue without text-size damping, unlike the shadow-layer
                // offsets.
                reusedMatrix.setTranslate(scaleValue(reusedPointF.x, displayPixelSize), scaleValue(reusedPointF.y, displayPixelSize));
                canvas.concat(reusedMatrix);
            }

            // FLAG_DRAW_OUTLINE_ON_OFFSET adds an outline around the offset copy, drawn beneath
            // it.
            if (hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET)) {
                drawer.draw(outlinePaint);
            }
            drawer.draw(spreadPaint);

            canvas.restore();

            drawer.draw(outlinePaint);

            // COLOR_FLAG_TEXT keeps the caller's paint color. Otherwise the fill uses mTextColor,
            // or the paint's RGB under FLAG_TEXT_COLOR_FROM_PAINT, capped by the paint's alpha,
            // and the paint color is restored afterward.
            if (hasFlag(COLOR_FLAG_TEXT)) {
                drawer.draw(paint);
            } else {
                int cachedAlpha = paint.getColor();
                int actualColor = hasFlag(FLAG_TEXT_COLOR_FROM_PAINT) ? getPaintColor(paint, mTextColor) : mTextColor;
                actualColor = getOpacityColorByPaint(paint, actualColor);
                paint.setColor(actualColor);

                drawer.draw(paint);

                paint.setColor(cachedAlpha);
            }

            drawer.release();
        }

        public ShadowOutline(Parcel in) {
            super(in);
        }

        public ShadowOutline(TextStyle textStyle) {
            super(textStyle);
        }

        public static final Parcelable.Creator<ShadowOutline> CREATOR = new Parcelable.Creator<ShadowOutline>() {
            public ShadowOutline createFromParcel(Parcel parcel) {
                return new ShadowOutline(parcel);
            }

            public ShadowOutline[] newArray(int size) {
                return new ShadowOutline[size];
            }
        };
    }

    /**
     * Two-step style: step 0 draws an additively blended outline with a shadow, and step 1 draws
     * the fill with any gradient. It returns true from forceDrawFromBitmap and uses a 0.8
     * line-spacing multiplier.
     */
    public static class KbdLayout15Style extends TextStyle {
        private TextPaint outlinePaint = reusedPaint;

        public KbdLayout15Style(int id, int outColor, float outlineRadius, int inColor,
                                float shadowRadius, float shadowDx, float shadowDy, String textFont,
                                int textColor, int flag) {
            super(id,
                    inColor,
                    outColor,
                    UtilsCommon.dpToPx(shadowRadius),
                    UtilsCommon.dpToPx(shadowDx),
                    UtilsCommon.dpToPx(shadowDy),
                    UtilsCommon.dpToPx(outlineRadius),
                    textFont,
                    textColor,
                    flag,
                    null,
                    null);

            float extraRadius = hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET) ? mOutlineRadius : 0;
            correctionLeft += Math.min(0, Math.min(mShadowDx - mShadowRadius - extraRadius, -mOutlineRadius));
            correctionTop += Math.min(0, Math.min(mShadowDy - mShadowRadius - extraRadius, -mOutlineRadius));
            correctionRight += Math.max(0, Math.max(mShadowDx + mShadowRadius + extraRadius, mOutlineRadius));
            correctionBottom += Math.max(0, Math.max(mShadowDy + mShadowRadius + extraRadius, mOutlineRadius));
        }

        private void initOutlinePaint(TextPaint textPaint, PointF displayPixelSize, Drawer drawer) {
            outlinePaint.set(textPaint);
            outlinePaint.setStyle(Paint.Style.STROKE);
            roundStrokeJoin(outlinePaint);
            outlinePaint.setStrokeWidth(scaleValue(mOutlineRadius, displayPixelSize));

            // The outline color is mOutColor capped to the paint's alpha; the shadow color is
            // mInColor, or the paint's RGB under FLAG_SHADOW_COLOR_FROM_PAINT.
            int color = getOpacityColorByPaint(textPaint, mOutColor);
            outlinePaint.setColor(color);

            color = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT)?
                    getPaintColor(textPaint, mInColor) : getOpacityColorByPaint(textPaint, mInColor);

            outlinePaint.setShadowLayer(
                    limitRadius(scaleValue(mShadowRadius, displayPixelSize)),
                    scaleValue(reusedPointF.x, displayPixelSize, textPaint, drawer),
                    scaleValue(reusedPointF.y, displayPixelSize, textPaint, drawer),
                    color);

            // ADD sums the outline and shadow with what is already on the canvas instead of
            // painting over it.
            outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF displayPixelSize, int rotationAngle, int step) {
            // Only step 1 releases the drawer, so after step 0 the drawer still holds its canvas
            // and text.
            if (step == 0) {
                initOutlinePaint(paint, displayPixelSize, drawer);
                drawer.draw(outlinePaint);
            } else {
                //draw inner color
                drawer.draw(getGradient(paint));
                drawer.release();
            }
        }

        @Override
        public boolean forceDrawFromBitmap() {
            return true;
        }

        @Override
        public int getDrawTextStepsCount() {
            // drawPreview loops over both steps; drawTextOnPath draws only the step it is given.
            return 2;
        }

        @Override
        public float getLineSpacingMultiplier() {
            return 0.8f;
        }

        public KbdLayout15Style(Parcel in) {
            super(in);
        }

        public static final Parcelable.Creator<KbdLayout15Style> CREATOR = new Parcelable.Creator<KbdLayout15Style>() {
            public KbdLayout15Style createFromParcel(Parcel parcel) {
                return new KbdLayout15Style(parcel);
            }

            public KbdLayout15Style[] newArray(int size) {
                return new KbdLayout15Style[size];
            }
        };
    }
}
