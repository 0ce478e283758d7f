/*
 * Paints a sticker's recorded stroke actions into an offscreen layer, then draws the mask bitmap
 * over the image rectangle with an SRC_OUT paint, so the bitmap survives only where the strokes
 * and the optional fade gradient left the layer empty. drawSticker picks defaultActions or actions
 * and the matching matrix. It sets up each action's paint through applyPaint, with a BitmapShader
 * from the shaders map that loadShaders fills, and cuts playback short at visibleLimit.
 * pointIterator steps visibleLimit through the cumulative point times of actions, and getOverflow
 * reports how far the next point lies past it. writeToParcel and CREATOR must keep the same field
 * order.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.animation.AccelerateInterpolator;

import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ClipPainter extends AbsStickersPainter implements Parcelable {
    /**
     * Evaluated once when the class loads, so later changes to DisplayDimension.screenWidth do not
     * reach it; it sets both the gradient's length and how far drawSticker slides it.
     */
    public static final int HALF_WIDTH = DisplayDimension.screenWidth / 2;
    /**
     * Diagonal ramp from opaque black at (-HALF_WIDTH, -HALF_WIDTH) to transparent at the origin;
     * CLAMP keeps points before the start opaque and points past the end transparent, which
     * drawSticker relies on when sliding it with gradientMatrix.
     */
    public final LinearGradient FADE_GRADIENT = new LinearGradient(
            -HALF_WIDTH, -HALF_WIDTH,  0, 0, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
    public final Matrix gradientMatrix = new Matrix();
    /**
     * Factor 2 raises its input to the fourth power, on top of the squaring already applied to
     * tInter in drawSticker.
     */
    public final AccelerateInterpolator INTERPOLATOR = new AccelerateInterpolator(2);
    /**
     * Set by applyPaint on eraser actions, so their strokes clear layer pixels instead of painting
     * them.
     */
    public final PorterDuffXfermode CLEAR_PAINT_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    public final Paint clearPaint;
    /**
     * When set and cropRect is non-null, default actions are drawn with cropImageMatrix instead of
     * imageViewMatrix.
     */
    public boolean useAltMatrix;
    public boolean showGradient;
    /**
     * Chooses SQUARE over ROUND caps on strokePaint, but only takes effect through
     * updateStrokeCap.
     */
    public boolean squareCap;
    /**
     * Drawn at the current point of the last action and rotated to follow its motion; the copy
     * constructor gives each copy its own mutable instance.
     */
    public Drawable newDrawable;

    /**
     * Drawn below the current point of defaultAction, and only while showDefault is set.
     */
    public Drawable lockDrawable;

    public Bitmap bitmap;
    /**
     * Reusable buffer for one point, mapped in place by matrix.mapPoints.
     */
    public final float[] tmpPoint = new float[2];

    public RectF cropRect;
    public final Paint strokePaint, fillPaint;
    public final Matrix shaderMatrix = new Matrix();
    /**
     * BitmapShaders keyed by action type, which loadShaders also uses as a drawable resource id.
     */
    public final HashMap<Integer, BitmapShader> shaders = new HashMap<>();

    public ClipPainter() {
        super();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Called here while squareCap is still false, so caps are ROUND until setSquareCap or
        // unparcelling changes the flag.
        updateStrokeCap();

        // Copies strokePaint's flags, color, join and cap, and differs only in FILL style; smooth
        // actions use it with reduced alpha.
        fillPaint = new Paint(strokePaint);
        fillPaint.setStyle(Paint.Style.FILL);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // SRC_OUT keeps bitmap pixels only where the layer is transparent and turns covered layer
        // pixels transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    }

    /**
     * Position and angle of newDrawable from the previous frame, kept across drawSticker calls so
     * its heading can be derived.
     */
    public Integer lastX;
    public Integer lastY;
    public Float lastRotation;
    @Override
    public final void drawSticker(Canvas canvas, Matrix imageViewMatrix, Matrix cropImageMatrix) {
        // Without a usable mask nothing is drawn, not even the strokes.
        if (bitmap == null || bitmap.isRecycled()) return;

        tmpRectF.set(0, 0, 1, 1);
        // All drawing below goes into this offscreen layer, so CLEAR eraser strokes and the
        // SRC_OUT mask affect only this sticker's pixels and not what the canvas already holds;
        // restoreToCount at the end composites it.
        int layer = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(),
                256, Canvas.ALL_SAVE_FLAG);
        final List<Action> list;
        final Matrix matrix;
        if (showDefault) {
            list = defaultActions;
            if (useAltMatrix && cropRect != null) {
                matrix = cropImageMatrix;
            } else {
                matrix = imageViewMatrix;
            }
        } else {
            list = actions;
            matrix = imageViewMatrix;
        }

        final float scale = getScale(matrix);
        final float ratio = matrixValues[Matrix.MSCALE_X] / matrixValues[Matrix.MSCALE_Y];
        // Playback progress in [0, 1]: with visibleLimit 500 and a total duration of 2000, t is
        // 0.25 and tInter is 0.0625, since the default AccelerateInterpolator squares its input;
        // without a limit both are 1.
        float t = visibleLimit != null ? Math.min(1, (float) visibleLimit / getTotalDuration()) : 1f;
        final float tInter = new AccelerateInterpolator().getInterpolation(t);
        // draw points
        int duration = 0, point = -1;
        for (Action action : list) {
            // Actions that start after the limit are skipped; one starting exactly at it is still
            // drawn, with a limit of zero.
            if (visibleLimit != null && duration > visibleLimit) {
                break;
            }
            Paint paint = strokePaint;
            // Smooth actions are filled with fillPaint at alpha 255 * smoothness, e.g. 0.4 gives
            // 102.
            if (action.isSmooth) {
                paint = fillPaint;
                paint.setAlpha((int) (255 * action.smoothness));
            }
            applyPaint(paint, action.isEraser, action.baseSize, action.offset, scale);
            Shader shader = action.type != 0 ? shaders.get(action.type) : null;
            if (shader != null) {
                // Scales the texture by 1/540 and then by the drawing matrix, so it follows the
                // same transform as the strokes; the else branch clears any shader left on the
                // shared paint by an earlier action.
                shaderMatrix.setScale(1f / 540f, 1f / 540f);
                shaderMatrix.postConcat(matrix);
                shader.setLocalMatrix(shaderMatrix);
                paint.setShader(shader);
            } else {
                paint.setShader(null);
            }
            // Null when there is no limit or the whole action fits, else the remaining budget:
            // visibleLimit 1000, duration 800 and an action lasting 500 give 200.
            Integer limit = visibleLimit != null ? duration + action.getDuration() > visibleLimit
                    ? visibleLimit - duration : null : null;
            Integer p = action.drawUpTo(canvas, matrix, paint, path,
                    shaderMatrix, ratio, tInter,
                    limit);
            if (p != null) {
                // Keeps the last non-null index returned by drawUpTo, which later positions both
                // icons.
                point = p;
            }
            duration += action.getDuration();
        }

        final Paint paint = strokePaint;
        // The in-progress currentPath is drawn after all actions, mapped into the reused path and
        // using this painter's own eraser flag and strokeWidth.
        currentPath.transform(matrix, path);
        applyPaint(strokePaint, this.isEraser, strokeWidth, 0, scale);
        canvas.drawPath(path, paint);

        // Reset to the unit square and mapped by imageViewMatrix whichever matrix drew the
        // strokes; this rectangle bounds both the fade and the mask.
        tmpRectF.set(0, 0, 1, 1);
        imageViewMatrix.mapRect(tmpRectF);
        if (showGradient) {
            fillPaint.setAlpha(255);
            // x is tInter to the fourth power: at t 0.5 it is about 0.0039, so the fade barely
            // moves until late in playback. At x 1 the ramp's start sits on the rectangle's
            // bottom-right corner and the whole rectangle is opaque.
            final float x = INTERPOLATOR.getInterpolation(tInter);
            gradientMatrix.setTranslate((tmpRectF.right + HALF_WIDTH) * x, (tmpRectF.bottom + HALF_WIDTH) * x);
            FADE_GRADIENT.setLocalMatrix(gradientMatrix);
            fillPaint.setShader(FADE_GRADIENT);
            canvas.drawRect(tmpRectF, fillPaint);
        }
        // draw mask
        canvas.drawBitmap(bitmap, null, tmpRectF, clearPaint);

        float[] p = null;
        if (showDefault && lockDrawable != null) {
            Action action = defaultAction;
            // point indexes x at 2*point and y at 2*point+1; this check rejects -1, meaning no
            // point, and any index beyond this action's array.
            if (point >= 0 && point * 2 + 1 < action.points.length) {
                tmpPoint[0] = action.points[point*2];
                tmpPoint[1] = action.points[point*2 + 1];
                p = tmpPoint;
            } else {
                p = null;
            }

            if (p != null) {
                matrix.mapPoints(p);
                int x = (int) p[0];
                // The icon's top-left corner sits at the mapped point, moved down by half the
                // action's baseSize.
                int y = (int) (p[1] + action.baseSize / 2);
                lockDrawable.setBounds(x, y, x + lockDrawable.getIntrinsicWidth(), y + lockDrawable.getIntrinsicHeight());
                lockDrawable.draw(canvas);
            }
        }

        if (newDrawable != null && !UtilsCommon.isEmpty(list)) {
            // Only the last action's points place the icon, using the point index gathered over
            // the whole loop.
            Action action = list.get(list.size() - 1);
            if (point >= 0 && point * 2 + 1 < action.points.length) {
                tmpPoint[0] = action.points[point*2];
                tmpPoint[1] = action.points[point*2 + 1];
                p = tmpPoint;
            } else {
                p = null;
            }

            if (p != null) {
                // Icon height is 0.35 units mapped through matrix, and width follows the intrinsic
                // aspect ratio; both are then halved into half-extents.
                tmpRectF.set(0, 0, 0.35f, 0.35f);
                matrix.mapRect(tmpRectF);
                int height = (int) tmpRectF.height();
                int width = height * newDrawable.getIntrinsicWidth() / newDrawable.getIntrinsicHeight();
                width /= 2;
                height /= 2;

                matrix.mapPoints(p);
                int x = (int) p[0];
                // Shifting y by a quarter of the full height makes the bounds run from a quarter
                // above the point to three quarters below it, and puts the rotation pivot y -
                // height/2 back on the mapped point.
                int y = (int) p[1] + height / 2;
                newDrawable.setBounds(x - width, y - height, x + width, y + height);

                // keep the previous angle while the point stays in place
                Float angle = lastX != null && lastY != null
                        ? ( x == lastX && y == lastY && lastRotation != null
                            ? lastRotation
                            : (float) -Math.toDegrees(Math.atan2(x - lastX, y - lastY))
                          )
                        : null;
                // Heading is -atan2(dx, dy) in degrees: moving right by 10 gives -90 and moving
                // straight down gives 0. The angle is null on the first frame, so the icon appears
                // only once a previous position exists.
                lastRotation = angle;
                lastX = x;
                lastY = y;

                if (angle != null) {
                    int layerNew = canvas.save();
                    canvas.rotate(angle, x, y - height/2f);
                    newDrawable.draw(canvas);
                    canvas.restoreToCount(layerNew);
                }
            }
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field order must match createFromParcel: superclass state, cropRect, useAltMatrix,
        // showGradient, then squareCap.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(cropRect, flags);
        UtilsCommon.writeBoolean(dest, useAltMatrix);
        UtilsCommon.writeBoolean(dest, showGradient);
        UtilsCommon.writeBoolean(dest, squareCap);
    }

    /**
     * The scaled offset becomes the blur radius, e.g. offset 3 at scale 2 gives 6. The filter is
     * rebuilt only when this differs from the radius stored in this.scale, and an offset of 0 or
     * less removes the blur.
     */
    public final void applyPaint(Paint paint, boolean isEraser, float baseSize, float offset, float scale) {
        float strokeWidth = baseSize * scale;
        float shadowWidth = offset * scale;
        if (shadowWidth <= 0) {
            paint.setMaskFilter(null);
        } else if (this.scale == shadowWidth) {
            paint.setMaskFilter(blurMaskFilter);
        } else {
            this.scale = shadowWidth;
            this.blurMaskFilter = new BlurMaskFilter(shadowWidth, BlurMaskFilter.Blur.NORMAL);
            paint.setMaskFilter(blurMaskFilter);
        }
        paint.setStrokeWidth(strokeWidth);
        // The xfermode is also reset for non-erasers because the same paints are reused across
        // actions.
        paint.setXfermode(isEraser ? CLEAR_PAINT_XFERMODE : null);
    }

    /**
     * Playback budget in the units of action times; null draws every action in full, and
     * pointIterator's next overwrites it.
     */
    public Integer visibleLimit;

    /**
     * Returns how far the first point time past visibleLimit lies beyond it: limit 1000, a first
     * action lasting 600 and a second with times 100, 300 and 500 give 1100 - 1000 = 100; returns
     * 0 with no limit or when everything fits.
     */
    public final int getOverflow() {
        if (visibleLimit == null) return 0;
        int duration = 0;
        List<Action> list = showDefault ? defaultActions : actions;

        for (Action action : list) {
            if (duration + action.getDuration() <= visibleLimit) {
                duration += action.getDuration();
                continue;
            }
            for (int j = 0, times = action.times.length; j < times; j++) {
                if (duration + action.times[j] > visibleLimit) {
                    return duration + action.times[j] - visibleLimit;
                }
            }
            duration += action.getDuration();
        }

        return 0;
    }

    /**
     * Walks actions only, never defaultActions, and yields cumulative times: an action with times
     * 0 and 200 lasting 300, followed by one with time 50, yields 0, 200 and 350. Each next also
     * stores its value in visibleLimit, so iterating advances playback.
     */
    public final Iterator<Integer> pointIterator() {
        return new Iterator<Integer>() {
            int actionIndex = 0;
            int pointIndex = 0;
            int elapsed = 0;

            @Override
            public boolean hasNext() {
                // True while a later action exists or the current one still has points left.
                return actions.size() > actionIndex &&
                        (actions.size() > actionIndex + 1
                        || actions.get(actionIndex).times.length > pointIndex);
            }

            @Override
            public Integer next() {
                if (actions.size() > actionIndex && actions.get(actionIndex).times.length > pointIndex) {
                    Action action = actions.get(actionIndex);
                    int v = elapsed + action.times[pointIndex];
                    if (action.times.length > pointIndex + 1) {
                        pointIndex++;
                    } else {
                        actionIndex++;
                        pointIndex = 0;
                        // Moving on adds the action's full duration, not its last point time, to
                        // elapsed.
                        elapsed += action.getDuration();
                    }
                    visibleLimit = v;
                    return v;
                }
                return null;
            }
        };
    }

    public static final Parcelable.ClassLoaderCreator<ClipPainter> CREATOR
                    = new Parcelable.ClassLoaderCreator<ClipPainter>() {
        public ClipPainter createFromParcel(Parcel in) {
            return createFromParcel(in, null);
        }

        // Falls back to this class's loader when none is given. updateStrokeCap reapplies the
        // restored squareCap, because the constructor set the caps before the flag was read.
        public ClipPainter createFromParcel(Parcel in, ClassLoader loader) {
            if (loader == null) {
                loader = ClipPainter.class.getClassLoader();
            }
            ClipPainter painter = new ClipPainter();
            painter.restoreFromParcel(in, loader);
            painter.cropRect = in.readParcelable(loader);
            painter.useAltMatrix = UtilsCommon.readBoolean(in);
            painter.showGradient = UtilsCommon.readBoolean(in);
            painter.squareCap = UtilsCommon.readBoolean(in);
            painter.updateStrokeCap();
            return painter;
        }

        public ClipPainter[] newArray(int size) {
            return new ClipPainter[size];
        }
    };

    /**
     * Rebuilds shaders from actions only. Each positive type is decoded as a resource, copied into
     * an ALPHA_8 bitmap so only its alpha survives, and wrapped in a clamped BitmapShader; a
     * repeated type is decoded again and replaces the earlier entry.
     */
    public final void loadShaders(Context context) {
        shaders.clear();
        for (Action action : actions) {
            if (action.type > 0) {
                Bitmap source = BitmapFactory.decodeResource(context.getResources(), action.type);
                Bitmap mask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ALPHA_8);
                Canvas maskCanvas = new Canvas(mask);
                maskCanvas.drawBitmap(source, 0, 0, null);
                source.recycle();
                shaders.put(action.type, new BitmapShader(mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }
        }
    }

    public final void setShowGradient(boolean showGradient) {
        this.showGradient = showGradient;
    }

    public final void setSquareCap(boolean squareCap) {
        this.squareCap = squareCap;
        updateStrokeCap();
    }

    public final void updateStrokeCap() {
        strokePaint.setStrokeCap(squareCap
                ? Paint.Cap.SQUARE
                : Paint.Cap.ROUND);
    }

    /**
     * Shares bitmap, cropRect and the action objects with source and copies the three flags;
     * lockDrawable and visibleLimit stay null and shaders starts empty.
     */
    public ClipPainter(ClipPainter source) {
        this();
        this.bitmap = source.bitmap;
        this.actions.addAll(source.actions);
        this.cropRect = source.cropRect;
        this.useAltMatrix = source.useAltMatrix;
        this.showGradient = source.showGradient;
        this.squareCap = source.squareCap;
        this.newDrawable = source.newDrawable != null
                ? source.newDrawable.getConstantState().newDrawable().mutate()
                : null;
        updateStrokeCap();
    }
}
