/*
 * Draws a multi-line text sticker in one of two ways: straight onto the canvas along one path per
 * line, or into a cached ARGB bitmap that is then stretched onto the sticker rect. drawContent
 * drives each frame. It picks the mode, using the bitmap when the style forces it or the canvas is
 * hardware accelerated, and compares the sprite matrix with the one it last used. From that it
 * decides which of updateTextSize, layoutLines, renderBitmap and updateBitmapMatrix to run again.
 * setText, setTextColor and setTypefaceId only change fields and set the needsTextLayout or
 * needsRedraw flags, which the next drawContent reads. saveState writes the text settings to a
 * Bundle, and the Bundle constructor reads them back with the same keys.
 */
package com.norvenia.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

public class TextStickerDrawable extends StickerDrawable {
    public static final String TAG = UtilsCommon.getTag("TextStickerDrawable");
    public static final StickerKind KIND = StickerKind.Text;
    /**
     * Palette used by drawText when the RGB part of textColor is the 0x012345 marker; one entry is
     * taken per non-space character, in turn, with the text color's alpha bits masked in.
     */
    public static final int[] COLORS = {-1, -6842473, -16777216, -267590, -343204, -881912, -3400426, -5492686, -444072,
            -1616500, -280157, -1256260, -2579598, -11851238, -7648683, -10868908, -6529893, -9747798, -16566940,
            -15575416, -12684094, -2954758, -12034716, -6374990, -10435651, -16731989, -14967675, -15092853, -9457024,
            -12869547, -5581701, -2168902};

    public TextPaint textPaint;
    /**
     * Starts as a placeholder, so any real id passed to setTypefaceId differs from it and is
     * stored.
     */
    public String typefaceId = "INVALID_TYPEFACE_ID";
    public String[] lines;
    /**
     * Captured once by updateTextSize when flag 4 is fixed; while it is set, drawContent
     * re-applies it on relayout and both min size ratios drop to almost zero.
     */
    public Float fixedTextSize;
    /**
     * Sprite matrix from the last layout; it stays null until the first drawContent, which sends
     * that call down the full-layout branch.
     */
    public Matrix lastMatrix;
    public Path[] linePaths;
    /**
     * Start offset along each line path, so that the line's ink begins right at the left padding.
     */
    public float[] lineOffsets;
    /**
     * Advance width of each character per line, which per-character drawing needs to place each
     * glyph.
     */
    public float[][] charWidths;
    public TextStyle textStyle = TextStyle.getDefaultTextStyle();
    public int textColor = Color.WHITE;
    public final RectF padding = new RectF();
    public final Path tmpPath = new Path();
    /**
     * Scratch arrays that receive the old and new matrix values in drawContent, so no array is
     * allocated per frame.
     */
    public final float[] valuesA = new float[9];
    public final float[] valuesB = new float[9];
    /**
     * The rect mapped by the sprite matrix, shrunk by clampBounds when a max size applies; direct
     * drawing uses it as its origin.
     */
    public final RectF transformedBounds = new RectF();

    public Bitmap bitmap;
    /**
     * Width of the text area in the bitmap, without the extra columns added for a negative
     * first-line offset; updateBitmapMatrix clips to it.
     */
    public int bitmapWidth;
    /**
     * Maps the padded inner part of the bitmap onto this.rect when the bitmap is drawn.
     */
    public final Matrix shaderMatrix = new Matrix();
    public final RectF clipRect = new RectF(0, 0, 0, 0);
    /**
     * needsTextLayout sends drawContent into the full relayout branch; needsRedraw makes the
     * bitmap path render again.
     */
    public boolean needsTextLayout = false, needsRedraw = false;
    public final Paint.Align alignment = Paint.Align.CENTER;
    /**
     * Set by renderBitmap to sqrt(min(1, maxArea / text area)), which keeps the bitmap's pixel
     * count within maxArea. Example: text 2000x500 with maxArea 250000 gives sqrt(0.25) = 0.5, so
     * the text area is 1000x250.
     */
    public float scale = 1f;
    public final Matrix rotateMatrix = new Matrix();
    public final RectF backgroundRect = new RectF();
    /**
     * Set only by the Bundle constructor; the first full layout then resizes the text to fill the
     * stored rect width.
     */
    public boolean pendingFit = false;
    public RectF[] lineBounds;
    /**
     * Passed through unchanged from the restore extras to saveState.
     */
    public String originalProps;

    /**
     * The empty fallback means that text with no non-blank line throws here. textPaint does not
     * exist yet when updateBounds runs, so the padding is computed with a text size of 0;
     * loadResources builds the paint last, from the color and typeface fields.
     */
    public TextStickerDrawable(FragmentActivity activity, String defaultText,
                               TextStyle textStyle) {
        super(activity);

        setText(defaultText, "");
        this.textStyle = textStyle;
        textStyle.stylize(this);
        updateBounds();
        needsRedraw = true;
        loadResources();
    }

    /**
     * Turns off scaling and rotation until drawSticker picks the render mode. It builds textPaint
     * as a copy of the base paint at 14dp and applies the current color and typeface.
     */
    public final void loadResources() {
        scalable = false;
        rotatable = false;

        Context ctx = this.context;
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();

        this.textPaint = new TextPaint(paint);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, metrics);
        this.textPaint.setTextSize(textSize);

        textPaint.setColor(this.textColor);

        if (textPaint != null) {
            Typeface typeface = AssetTypefaceManager.getTypeface(ctx, typefaceId);
            textPaint.setTypeface(typeface);
        }
    }

    /**
     * Padding depends on content size, so it is recomputed after the base class updates that size.
     */
    @Override
    public final PointF updateContentSize(Matrix currentTransform, Matrix currentSurfaceTransform) {
        PointF pointF = super.updateContentSize(currentTransform, currentSurfaceTransform);
        updateBounds();
        return pointF;
    }

    /**
     * Maps rect into transformedBounds. If maxArea is positive and the larger side exceeds it,
     * both sides shrink about the center by the same factor until the larger side equals maxArea.
     * Example: 800x400 with maxArea 400 gives s = 0.5, dx = 200 and dy = 100, so the result is
     * 400x200.
     */
    public final void clampBounds(float maxArea, Matrix matrix) {
        RectF targetRect = this.rect;
        final RectF bounds = transformedBounds;
        matrix.mapRect(bounds, targetRect);
        if (maxArea > 0.0f) {
            float width = bounds.width();
            float height = bounds.height();
            float diag = Math.max(width, height);
            if (diag > maxArea) {
                double s = maxArea / diag;
                float dx = (float) ((width - width * s) / 2.0);
                float dy = (float) ((height - height * s) / 2.0);
                bounds.left += dx;
                bounds.right -= dx;
                bounds.top += dy;
                bounds.bottom -= dy;
            }
        }
    }

    /**
     * Builds one straight path per line in transformedBounds coordinates and fills lineBounds,
     * charWidths and lineOffsets for drawText. It needs setText to have sized the per-line arrays
     * and textPaint to hold the final size.
     */
    public final void layoutLines(float maxArea, Matrix matrix) {
        clampBounds(maxArea, matrix);
        final float[] mapedPoints = new float[4];
        final RectF rect = this.rect;
        mapedPoints[0] = rect.centerX();
        mapedPoints[1] = rect.centerY();
        mapedPoints[2] = 0;
        mapedPoints[3] = 0;
        final RectF bounds = this.transformedBounds;
        matrix.mapPoints(mapedPoints, 0, mapedPoints, 0, 2);

        // x is the rect center measured from the bounds' left edge; it serves as the rotation
        // pivot.
        final PointF offset = new PointF(mapedPoints[0] - bounds.left, 0.0f);

        Matrix rotator = null;
        // Rotation goes into the path points only when the sticker is not rotatable, which
        // drawSticker sets for direct canvas drawing.
        if (!rotatable && rotation != 0) {
            rotator = rotateMatrix;
            rotator.reset();
            rotator.postRotate(rotation, offset.x, mapedPoints[1] - bounds.top);
        }

        // TextPaint.FontMetrics trick: we need a single line height for all lines
        final Paint.FontMetrics fm = new Paint.FontMetrics();
        // All lines share one line height taken from the font metrics, so the line gap does not
        // change with each line's ink.
        textPaint.getFontMetrics(fm);
        final float maxHeight = fm.descent - fm.ascent;

        final int N = lines.length;
        final float spacingMultiplier = textStyle.getLineSpacingMultiplier();
        // Float.MIN_VALUE marks that no line has been measured yet.
        float minLeft = Float.MIN_VALUE;
        float maxRight = Float.MIN_VALUE;
        for (int i = 0; i < N; i++) {
            if (lineBounds[i] == null)
                lineBounds[i] = new RectF();
            measureText(lines[i], lineBounds[i]);

            // Each later line is shifted so its left ink edge lines up with the first line's, and
            // maxRight keeps the rightmost of those shifted edges; maxRight - minLeft is then the
            // widest line's width.
            if (minLeft != Float.MIN_VALUE && maxRight != Float.MIN_VALUE) {
                float left = lineBounds[i].left - minLeft;
                maxRight = Math.max(maxRight, lineBounds[i].right - left);
            } else {
                minLeft = lineBounds[i].left;
                maxRight = lineBounds[i].right;
            }

            // The width buffer is reallocated only when it is too short for the line, so longer
            // buffers are reused.
            if (charWidths[i] == null || charWidths[i].length < lines[i].length()) {
                charWidths[i] = new float[lines[i].length()];
            }
            textPaint.getTextWidths(lines[i], charWidths[i]);
        }
        RectF p = this.padding;
        for (int i = 0; i < N; i++) {
            RectF lineBound = lineBounds[i];
            final float lineWidth = lineBound.width();
            final float lineHeight = lineBound.height();

            // getTextPath measures from x = 0, so lineBound.left is the side bearing; subtracting
            // it puts the ink at the padding edge.
            lineOffsets[i] = -lineBound.left + p.left;

            // The first line moves down by -top, the ink height above the baseline, so its ink
            // starts at y = 0; each later line then moves by one line height times the spacing.
            // Example: top -30 gives a baseline at 30; with a line height of 40 and spacing 1.2,
            // the next baseline is at 78.
            offset.y += (i > 0) ? maxHeight * spacingMultiplier
                    : (lineHeight - lineBound.bottom);
            mapedPoints[1] = mapedPoints[3] = offset.y;
            float w = lineWidth + p.left + p.right;
            switch (alignment) {
                case LEFT:
                    mapedPoints[0] = 0f;
                    mapedPoints[2] = 0f + lineWidth;
                    break;
                case RIGHT:
                    mapedPoints[2] = maxRight - p.right;
                    mapedPoints[0] = mapedPoints[2] - w;
                    break;
                case CENTER:
                default:
                    float leftDelta = Math.max(0, (maxRight - minLeft - lineWidth) / 2.0f);
                    mapedPoints[0] = leftDelta - p.left;
                    mapedPoints[2] = mapedPoints[0] + w;
                    break;
            }
            if (rotator != null) {
                rotator.mapPoints(mapedPoints);
                // otherwise the new line path is empty and nothing will be drawn along it
                if (mapedPoints[0] == mapedPoints[2]) mapedPoints[2] += 0.0001f;
                // A zero run would divide by zero in the slope step below, and a zero-length path
                // would draw nothing.
                if (mapedPoints[1] == mapedPoints[3]) mapedPoints[3] += 0.0001f;

                // horizontal run of the rotated line, used for its slope
                float run = mapedPoints[2] - mapedPoints[0];
                // extend the line to the padded text width
                mapedPoints[2] = (run > 0) ?
                        w + mapedPoints[0] : mapedPoints[0] - w;
                // extend y as well, keeping the same slope
                mapedPoints[3] = (mapedPoints[2] - mapedPoints[0]) * (mapedPoints[3] - mapedPoints[1]) / run
                        + mapedPoints[1];
                // other checks to avoid an empty line
                if (mapedPoints[0] == mapedPoints[2]) mapedPoints[2] += 0.0001f;
                // Same nudge after the extension, in case it collapsed an endpoint.
                if (mapedPoints[1] == mapedPoints[3]) mapedPoints[3] += 0.0001f;
            }

            // create a line path sized with the text width on the left and right
            Path path = linePaths[i];
            // The path is reused in place, so the per-line Path objects are never reallocated
            // here.
            path.reset();
            path.moveTo(mapedPoints[0], mapedPoints[1]);
            path.lineTo(mapedPoints[2], mapedPoints[3]);
        }
    }

    /**
     * Scales the text size so the measured text width fills the mapped rect width, capped at ten
     * times the display size. Example: rect mapped to 600px and text measuring 300px at size 20
     * give 600 * 20 / 300 = 40. Nothing changes if the text or the mapped rect has zero size.
     */
    public final void updateTextSize(float maxArea, Matrix matrix) {
        RectF bounds = new RectF();
        measureAllLines(bounds);
        float textWidth = bounds.width();
        float textHeight = bounds.height();
        if (textWidth <= 0 || textHeight <= 0) {
            return;
        }
        // sizedRect is the same object as bounds; textWidth and textHeight were read before it is
        // overwritten.
        RectF sizedRect = bounds;
        matrix.mapRect(sizedRect, this.rect);
        float width = sizedRect.width();
        float height = sizedRect.height();
        if (width <= 0 || height <= 0) {
            return;
        }

        // A positive maxArea caps the larger mapped side; the width shrinks by the same factor, so
        // the text shrinks with it.
        if (maxArea > 0 && (width > maxArea || height > maxArea)) {
            float length2 = Math.max(width, height);
            final float s3 = maxArea / length2;
            width = (float) ((double) width * s3);
        }

        float fs = Math.min(width * (textPaint.getTextSize() / textWidth), DisplayDimension.displaySize * 10);

        // Only the first size computed while flag 4 is fixed is kept.
        if (isFixed(4) && fixedTextSize == null) {
            fixedTextSize = fs;
        }

        textPaint.setTextSize(fs);

        updateShadow();
    }

    public final void drawText(final Canvas canvas, int platformNum) {
        // Realizamos o desenho linha por linha e usando textOnPath em virtude do Path transformado
        final int N = lines.length;

        // The style may draw the same text in several passes, such as an outline and then a fill,
        // each tagged with its step index.
        int steps = textStyle.getDrawTextStepsCount();
        for (int step = 0; step < steps; step++) {
            // The marker RGB 0x012345 turns on per-character palette colors; the text color's
            // alpha byte, with all RGB bits set, serves as a mask on each palette entry.
            boolean randomColors = (textColor & 0x00FFFFFF) == 0x00012345;
            int alpha = textColor | 0x00FFFFFF;
            int charIndex = 0;
            for (int i = 0; i < N; i++) {
                if (randomColors) {
                    final int color = textPaint.getColor();
                    float offset = 0f;
                    for (int j = 0; j < lines[i].length(); j++) {
                        // Each character is placed at the sum of the widths of the characters
                        // before it on the line, added to the line's offset.
                        offset += (j == 0) ? 0.0f : charWidths[i][j - 1];
                        String c = lines[i].substring(j, j + 1);
                        textPaint.setColor(alpha & COLORS[charIndex % COLORS.length]);
                        textStyle.drawTextOnPath(canvas, c,
                                linePaths[i], lineOffsets[i] + offset, 0,
                                textPaint, contentSize, typefaceId, platformNum, step);
                        // Spaces do not use up a palette color. The index runs across lines but
                        // restarts with every step, so each pass uses the same colors.
                        charIndex += " ".equals(c) ? 0 : 1;
                    }
                    // Restores the paint color that the per-character loop changed, so later
                    // drawing uses the normal color.
                    textPaint.setColor(color);
                } else {
                    textStyle.drawTextOnPath(canvas, lines[i], linePaths[i], lineOffsets[i], 0,
                            textPaint, contentSize, typefaceId, platformNum, step);
                }
            }
        }
    }

    /**
     * Rebuilds the sticker from extras written by saveState. Each missing or mistyped key throws
     * IllegalArgumentException naming that key, and text with no non-blank line throws as well.
     */
    public TextStickerDrawable(Context context, Bundle extras) {
        super(context, extras);

        Object o;

        o = extras.get(StickerKind.EXTRA);
        if (!(o instanceof StickerKind)) throw new IllegalArgumentException(StickerKind.EXTRA);
        if (!KIND.equals(o)) throw new IllegalArgumentException("Illegal sticker kind!");

        o = extras.get("text");
        if (!(o instanceof String)) throw new IllegalArgumentException("text");
        setText((String) o, "");

        o = extras.get("text_color");
        if (!(o instanceof Integer)) throw new IllegalArgumentException("text_color");
        setTextColor((Integer) o);

        o = extras.get("assets_typeface_id");
        if (!(o instanceof String)) throw new IllegalArgumentException("assets_typeface_id");
        // textPaint is still null here, so only the id is stored; loadResources applies the
        // typeface. An unknown id is reported and replaced with the fallback font.
        setTypefaceId((String) o);

        o = extras.get("text_style");
        if (!(o instanceof TextStyle)) throw new IllegalArgumentException("text_style");
        this.textStyle = (TextStyle) o;

        this.originalProps = extras.getString("original_props");

        // Restored text is fitted to the restored rect width on the first full layout.
        this.pendingFit = true;

        loadResources();
    }

    @Override
    public final StickerKind getKind() {
        return KIND;
    }

    /**
     * Writes the same keys that the Bundle constructor reads. The text comes from getText, so it
     * is already trimmed and has no blank lines.
     */
    @Override
    public final Bundle saveState() {
        final Bundle extras = super.saveState();
        extras.putString("text", getText());
        extras.putInt("text_color", this.textColor);
        extras.putString("assets_typeface_id", this.typefaceId);
        extras.putParcelable("text_style", this.textStyle);
        extras.putString("original_props", this.originalProps);
        return extras;
    }

    /**
     * With a fixed text size the sticker may shrink almost to nothing; otherwise the floor is 2%.
     */
    @Override
    public final float getMinWidthRatio() {
        return fixedTextSize != null ? 0.000001f : 0.02f;
    }

    @Override
    public final float getMinHeightRatio() {
        return fixedTextSize != null ? 0.000001f : 0.02f;
    }

    /**
     * Trims each line and drops the empty ones, returning null when none are left. Example: "
     * a\n\n b " gives ["a", "b"]. The split array is reused when no line was dropped.
     */
    public static String[] splitLines(String text) {
        String[] res = UtilsCommon.nullToEmpty(text).split("\n");
        int i = 0, j = 0, len = res.length;
        while (i < len) {
            res[i] = res[i].trim();
            if (res[i].length() > 0) j++;
            i++;
        }
        if (j <= 0) {
            return null;
        }
        String[] trimmed = (j == len) ? res : new String[j];
        i = 0;
        j = 0;
        while (i < len) {
            if (res[i].length() > 0)
                trimmed[j++] = res[i];
            i++;
        }
        return trimmed;
    }

    /**
     * Joins the lines with "\n". One line is returned as it is, and several lines whose total
     * length is zero throw.
     */
    public final String getText() {
        final int N = lines.length;
        if (N == 1)
            return lines[0];
        int len = 0;
        for (int i = 0; i < N; i++) {
            len += lines[i].length();
        }
        if (len <= 0) {
            throw new IllegalStateException("Invalid text string!");
        }
        final int size = N - 1;
        StringBuilder sb = new StringBuilder(len + size);
        for (int i = 0; i < size; i++) {
            sb.append(lines[i]).append("\n");
        }
        sb.append(this.lines[size]);
        return sb.toString();
    }

    /**
     * Falls back to defaultText when text has no non-blank line, and throws if that is empty too.
     * The per-line arrays are reallocated only when the line count changes; lineBounds and
     * charWidths entries are filled later by layoutLines.
     */
    public final void setText(String text, String defaultText) {
        String[] parts = splitLines(text);
        if (parts == null) {
            parts = splitLines(defaultText);
            if (parts == null) throw new IllegalArgumentException("Empty text!");
        }
        this.lines = parts;

        if (linePaths == null || linePaths.length != parts.length) {
            this.linePaths = new Path[parts.length];
            for (int i = 0; i < parts.length; i++) {
                linePaths[i] = new Path();
            }
        }

        if (lineOffsets == null || lineOffsets.length != parts.length) {
            lineOffsets = new float[parts.length];
        }

        if (lineBounds == null || lineBounds.length != parts.length) {
            lineBounds = new RectF[parts.length];
        }

        if (charWidths == null || charWidths.length != parts.length) {
            charWidths = new float[parts.length][];
        }

        this.needsTextLayout = true;
    }

    /**
     * Measures ink bounds from the glyph outline with the baseline at y = 0, so top is usually
     * negative. A zero-width or zero-height outline is replaced with a 10x10 box, so later
     * divisions by width stay finite.
     */
    public final void measureText(String text, RectF bounds) {
        final Path p = tmpPath;
        p.reset();
        textPaint.getTextPath(text, 0, text.length(), 0.0f, 0.0f, p);
        p.computeBounds(bounds, true);
        if (bounds.width() == 0 || bounds.height() == 0) {
            bounds.set(0.0f, 0.0f, 10f, 10f);
        }
    }

    /**
     * Width is taken from the widest line. Height is one font line height plus N - 1 line steps of
     * the spacing multiplier, minus the gap between the first line's ink top and the ascent, and
     * the gap below the last line's ink.
     */
    public final void measureAllLines(RectF textBounds) {
        // Measure text using a path object
        measureText(lines[0], textBounds);

        // With one line the raw ink bounds are kept. For several lines: with ascent -40, descent
        // 10, first top -30 and last bottom 8, topOffset is 10 and bottomOffset 12; at spacing 1,
        // two lines give a height of 50 + 50 - 12 = 88.
        final int N = lines.length;
        if (N > 1) {
            final Paint.FontMetrics fm = new Paint.FontMetrics();
            textPaint.getFontMetrics(fm);
            float maxHeight = fm.descent - fm.ascent;

            float topOffset = -fm.ascent + textBounds.top;

            float longestTextLeft = textBounds.left;
            float longestTextRight = textBounds.right;
            float longestTextWidth = textBounds.width();

            for (int i = 1; i < N; i++) {
                measureText(lines[i], textBounds);
                float width = textBounds.width();
                if (width > longestTextWidth) {
                    longestTextWidth = width;
                    longestTextLeft = textBounds.left;
                    longestTextRight = textBounds.right;
                }
            }

            // textBounds still holds the last measured line here, so its bottom gives the gap
            // below the last line's ink.
            float bottomOffset = fm.descent - textBounds.bottom + topOffset;
            textBounds.left = longestTextLeft;
            textBounds.right = longestTextRight;
            textBounds.top = 0;
            textBounds.bottom = maxHeight * textStyle.getLineSpacingMultiplier() * (N - 1) + maxHeight - bottomOffset;
        }
    }

    /**
     * Can run before textPaint exists; in that case loadResources applies textColor later.
     */
    public final void setTextColor(int color) {
        textColor = color;
        this.needsRedraw = true;
        if (textPaint != null) {
            textPaint.setColor(color);
        }
    }

    /**
     * Does nothing when the id is unchanged. An id missing from the typeface map is reported, then
     * swapped for the fallback font and stored.
     */
    public final void setTypefaceId(String id) {
        if (!TextUtils.equals(this.typefaceId, id)) {
            final Context ctx = this.context;
            if (!AssetTypefaceManager.getTypefaces(ctx).containsKey(id)) {
                Throwable e = new IllegalArgumentException("Invalid typeface id=" + id + "!");
                AnalyticsHelper.reportError(e);
                e.printStackTrace();
                id = "Caviar Dreams";
            }
            this.typefaceId = id;
            if (textPaint != null) {
                final Typeface typeface = AssetTypefaceManager.getTypeface(ctx, id);
                textPaint.setTypeface(typeface);
            }
            this.needsTextLayout = true;
        }
    }

    /**
     * Clears any shadow layer left on textPaint; it runs before the text is rendered again.
     */
    public final void updateShadow() {
        textPaint.clearShadowLayer();
        if (!textDrawShadow)
            return;
    }

    /**
     * Renders the background and text into a bitmap, reusing the old bitmap when its size matches
     * and erasing it first.
     */
    public final void renderBitmap() {
        final RectF textBounds = new RectF();
        measureAllLines(textBounds);

        scale = (float) Math.sqrt(Math.min(1.0f, maxArea / (textBounds.width() * textBounds.height())));
        // updateBounds resets the padding from scratch before it is scaled, so repeated calls do
        // not compound the scale.
        updateBounds();

        RectF pad = this.padding;
        pad.left *= scale;
        pad.top *= scale;
        pad.right *= scale;
        pad.bottom *= scale;

        final int bmpWidth = (int) Math.ceil((textBounds.width() * scale) + pad.left + pad.right);
        final int bmpHeight = (int) Math.ceil((textBounds.height() * scale) + pad.top + pad.bottom);
        // The actual bitmap is wider than bitmapWidth by any negative first-line offset, so glyphs
        // that reach left of zero still fit.
        this.bitmapWidth = bmpWidth;

        // recria o bitmap se este não estiver no tamanho certo
        final int width = bmpWidth + (int) Math.max(0, -lineOffsets[0]);
        final int height = bmpHeight;
        Bitmap bitmap = this.bitmap;
        if (bitmap != null && !bitmap.isRecycled() && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            bitmap.recycle();
            bitmap = null;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Log.i(TAG, "Text Bitmap created in size " + width + " x " + height);
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        this.bitmap = bitmap;

        final Canvas c = new Canvas(this.bitmap);
        c.scale(scale, scale);
        c.translate(pad.left, pad.top);

        // Divides by scale to convert pixel sizes back to unscaled text units, matching the canvas
        // scale set above.
        float clipWidth = bitmapWidth / scale;
        float clipHeight = this.bitmap.getHeight() / scale;
        float w = clipWidth - pad.left - pad.right;
        float h = clipHeight - pad.top - pad.bottom;
        final RectF bounds = backgroundRect;
        bounds.set(0, 0, w, h);
        textStyle.drawBackground(c, bounds, 0, textPaint, contentSize);

        drawText(c, 0);
        this.needsRedraw = false;
    }

    /**
     * Maps the padded inner area of the bitmap onto this.rect; it needs renderBitmap to have
     * created the bitmap and scaled the padding.
     */
    public final void updateBitmapMatrix() {
        clipRect.set(
                this.padding.left,
                this.padding.top,
                bitmapWidth - this.padding.right,
                (bitmap.getHeight()) - this.padding.bottom
        );

        RectF src = clipRect;
        RectF dst = this.rect;
        shaderMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
    }

    /**
     * The style computes the padding from the content size and current text size; the text size is
     * 0 before textPaint exists.
     */
    public final void updateBounds() {
        RectF padding = this.padding;
        padding.setEmpty();
        textStyle.correctBounds(padding, contentSize, textPaint != null ? textPaint.getTextSize() : 0.0f);
    }

    /**
     * Turns on scaling and rotation only in bitmap mode, before the base class draws; in direct
     * mode layoutLines bakes the rotation into the paths.
     */
    @Override
    @TargetApi(11)
    public final void drawSticker(Canvas canvas, Matrix clipTransform, Matrix spriteMatrix) {
        boolean drawAsBitmap = textStyle.forceDrawFromBitmap() || canvas.isHardwareAccelerated();
        scalable = rotatable = drawAsBitmap;
        super.drawSticker(canvas, clipTransform, spriteMatrix);
    }

    /**
     * The mode has changed when bitmap mode has no bitmap, or direct mode still holds one; every
     * dirty flag is then set.
     */
    @Override
    @TargetApi(11)
    public final void drawContent(final Canvas canvas, Matrix spriteMatrix, Matrix clipTransform, PointF surfaceSize) {
        boolean drawBitmap = textStyle.forceDrawFromBitmap() || canvas.isHardwareAccelerated();

        // se mudou o tipo de render
        if (drawBitmap == (bitmap == null)) {
            markDirty(Integer.MAX_VALUE);
            updateShadow();
        }

        // the max area of the text is the minimum of the canvas width and height
        float maxArea = drawBitmap ? Math.min(canvas.getWidth(), canvas.getHeight()) : 0.0f;

        // In bitmap mode the cap is the smaller canvas side; 0 in direct mode switches the cap
        // off.
        if (!needsTextLayout && lastMatrix != null) {
            boolean matrixChanged = hasDirtyFlag(2);
            if (!matrixChanged && !lastMatrix.equals(spriteMatrix) && spriteMatrix != null) {
                float[] MA = valuesA;
                lastMatrix.getValues(MA);
                float[] MB = valuesB;
                spriteMatrix.getValues(MB);

                // Relative change of the x scale. For example, going from 1.0 to 2.0 gives
                // 1.0, which is above 0.7, so the bitmap is re-rendered; going from 1.0 to 1.5
                // gives 0.5, so the old bitmap is stretched.
                final float scaleA = (float) Math.hypot(MA[0], MA[3]);
                // The scale is the length of the matrix's x-axis column, so a rotation alone
                // leaves it unchanged.
                final float scaleB = (float) Math.hypot(MB[0], MB[3]);
                final float scaleXError = Math.abs(scaleA - scaleB) / Math.min(scaleA, scaleB);

                if (drawBitmap) {
                    // redraw the pixels only if the size changes considerably between the previous
                    // and the current sprite matrix
                    matrixChanged = scaleXError > 0.7f;
                } else {
                    // Direct paths are in canvas coordinates, so any translation or scale change
                    // at all requires a new layout.
                    float dtx = Math.abs(MA[2] - MB[2]);
                    float dty = Math.abs(MA[5] - MB[5]);
                    matrixChanged = dty + dtx + scaleXError > 0.0001;
                }
            }
            if (!matrixChanged) {
                if (drawBitmap) {
                    if (needsRedraw || hasDirtyFlag(4)) {
                        updateShadow();
                        renderBitmap();
                        updateBitmapMatrix();
                    }
                    if (hasDirtyFlag(5)) {
                        updateBitmapMatrix();
                    }
                } else if (hasDirtyFlag(4)) {
                    // Without a matrix change, flag 4 rebuilds the line paths and flag 1 only
                    // remaps the bounds.
                    layoutLines(0, spriteMatrix);
                } else if (hasDirtyFlag(1)) {
                    clampBounds(0, spriteMatrix);
                }
            } else {
                if (drawBitmap) {
                    updateTextSize(maxArea, spriteMatrix);
                    layoutLines(maxArea, spriteMatrix);
                    renderBitmap();
                    updateBitmapMatrix();
                } else {
                    updateTextSize(0.0f, spriteMatrix);
                    layoutLines(0.0f, spriteMatrix);
                }
                lastMatrix.set(spriteMatrix);
            }
        } else { // first matrix update or the text layout changed
            // The first call creates lastMatrix and computes a text size before measuring.
            if (lastMatrix == null) {
                lastMatrix = new Matrix(spriteMatrix);
                updateTextSize(0.0f, spriteMatrix);
            } else {
                lastMatrix.set(spriteMatrix);
                if (hasDirtyFlag(2)) {
                    updateTextSize(0.0f, spriteMatrix);
                }
            }
            // A fixed size overrides the computed one before measuring, so the bounds follow it.
            if (fixedTextSize != null) {
                textPaint.setTextSize(fixedTextSize);
            }
            final RectF mBounds = new RectF();
            measureAllLines(mBounds);
            clipTransform.mapRect(mBounds);

            // For a pending fit, the ratio stretches the measured width to the rect width.
            // Example: rect width 300 and text 150x40 give ratio 2, so the new rect is 300x80
            // about the same center.
            float ratio = 1.0f;
            if (pendingFit) {
                ratio = this.rect.width() / mBounds.width();
                pendingFit = false;
            }

            float dx = ratio * mBounds.width() / 2.0f;
            float dy = ratio * mBounds.height() / 2.0f;
            float cx = rect.centerX();
            float cy = rect.centerY();
            mBounds.left = cx - dx;
            mBounds.top = cy - dy;
            mBounds.right = cx + dx;
            mBounds.bottom = cy + dy;
            this.needsTextLayout = false;
            // Stores the new rect without the usual change handling, then sizes and lays out the
            // text against it.
            setRectQuiet(mBounds);

            updateTextSize(maxArea, spriteMatrix);
            layoutLines(maxArea, spriteMatrix);
            if (drawBitmap) {
                renderBitmap();
                updateBitmapMatrix();
            }
        }
        // All dirty flags are cleared here, after every branch has used them.
        super.dirtyFlags = 0;

        if (drawBitmap) {
            canvas.drawBitmap(this.bitmap, shaderMatrix, paint);
        } else {
            // Recycling in direct mode also leaves bitmap null, so a later switch to bitmap mode
            // is detected as a mode change.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            canvas.save();
            RectF bounds = this.transformedBounds;
            canvas.translate(bounds.left, bounds.top);
            final RectF tmpRect = backgroundRect;
            tmpRect.set(bounds);
            tmpRect.offsetTo(0, 0);
            textStyle.drawBackground(canvas, tmpRect, rotation, textPaint, contentSize);
            drawText(canvas, (int) rotation);
            canvas.restore();
        }
    }
}
