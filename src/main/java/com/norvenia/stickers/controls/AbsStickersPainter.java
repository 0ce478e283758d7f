/*
 * Records finger strokes as timed polylines and replays them onto a canvas, with undo, redo and
 * parceling. onDown, onMove and onRelease must come in that order: they fill the shared
 * currentPath, currentPoints and currentTimes buffers, and onRelease packs them into an Action on
 * actions and clears redoActions. reset drops an unfinished stroke, while undo and redo move the
 * last Action between actions and redoActions. Each Action's drawUpTo draws its polyline, or one
 * SVG shape per point, optionally stopping at a time limit so playback can be animated.
 * writeToParcel writes actions then redoActions, the order restoreFromParcel reads them in.
 */
package com.norvenia.stickers.controls;

import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.Nullable;

import com.norvenia.stickers.path.RoundedCornersPath;
import com.norvenia.stickers.path.SVGPathParser;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbsStickersPainter implements StickersPainter, Parcelable {

    // Sample stroke used instead of the recorded actions while showDefault is set
    public static final Action defaultAction;
    /**
     * A one-element list, so getTotalDuration can iterate the sample exactly like the recorded
     * actions.
     */
    public static final List<Action> defaultActions;

    static {
        final float r = 21f * 3f;
        // The sample stroke width is converted from density-independent units to pixels with the
        // system display density.
        final float r2 = r * Resources.getSystem().getDisplayMetrics().density;

        // Flattened x, y pairs; drawUpTo pairs the i-th pair with the i-th entry of times.
        List<Float> points = Arrays.asList(0.3417f, 0.1559f, 0.3693f, 0.1622f, 0.3969f, 0.1688f, 0.4243f, 0.1755f, 0.4517f, 0.1825f, 0.4789f, 0.1898f, 0.506f, 0.1973f, 0.533f, 0.2052f, 0.5597f, 0.2135f, 0.5863f, 0.2222f, 0.6125f, 0.2314f, 0.6384f, 0.2411f, 0.6638f, 0.2516f, 0.6885f, 0.2629f, 0.7125f, 0.2753f, 0.7352f, 0.289f, 0.7559f, 0.3043f, 0.7736f, 0.3218f, 0.7861f, 0.3417f, 0.7903f, 0.3635f, 0.7851f, 0.3852f, 0.7714f, 0.4046f, 0.749f, 0.4183f, 0.7215f, 0.4245f, 0.6927f, 0.4252f, 0.6641f, 0.4227f, 0.6358f, 0.4183f, 0.608f, 0.4126f, 0.5804f, 0.4062f, 0.553f, 0.3992f, 0.5257f, 0.3921f, 0.4985f, 0.3848f, 0.4712f, 0.3777f, 0.4438f, 0.3708f, 0.4161f, 0.3645f, 0.3882f, 0.3591f, 0.3599f, 0.3549f, 0.3312f, 0.3526f, 0.3025f, 0.3536f, 0.2749f, 0.3598f, 0.2518f, 0.3728f, 0.2368f, 0.3916f, 0.2297f, 0.413f, 0.2332f, 0.4348f, 0.2475f, 0.454f, 0.2682f, 0.4693f, 0.292f, 0.4818f, 0.3175f, 0.4921f, 0.3438f, 0.5012f, 0.3707f, 0.5092f, 0.3979f, 0.5165f, 0.4253f, 0.5234f, 0.4528f, 0.5299f, 0.4805f, 0.5362f, 0.5082f, 0.5424f, 0.5358f, 0.5487f, 0.5635f, 0.555f, 0.591f, 0.5615f, 0.6184f, 0.5684f, 0.6456f, 0.5757f, 0.6725f, 0.5837f, 0.6989f, 0.5926f, 0.7245f, 0.6027f, 0.7488f, 0.6147f, 0.7706f, 0.6291f, 0.7876f, 0.6469f, 0.7961f, 0.668f, 0.7942f, 0.69f, 0.7844f, 0.7107f, 0.7656f, 0.7274f, 0.7397f, 0.7367f, 0.7112f, 0.7395f, 0.6824f, 0.7382f, 0.654f, 0.7345f, 0.626f, 0.7293f, 0.5983f, 0.723f, 0.5709f, 0.7161f, 0.5437f, 0.7087f, 0.5167f, 0.7011f, 0.4896f, 0.6934f, 0.4626f, 0.6857f, 0.4355f, 0.6782f, 0.4082f, 0.671f, 0.3807f, 0.6644f, 0.3529f, 0.6586f, 0.3246f, 0.6541f, 0.296f, 0.6517f, 0.2672f, 0.6526f, 0.2399f, 0.6593f, 0.2183f, 0.6737f, 0.2061f, 0.6936f, 0.203f, 0.7155f, 0.2098f, 0.737f, 0.224f, 0.7562f, 0.2428f, 0.773f, 0.2642f, 0.7878f, 0.2874f, 0.801f, 0.3116f, 0.8131f, 0.3365f, 0.8241f, 0.362f, 0.8344f, 0.388f, 0.8441f);

        // Milliseconds from stroke start, 15 ms apart; the last entry, 1500, is what getDuration
        // returns for the sample.
        List<Integer> times = Arrays.asList(0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180, 195, 210, 225, 240, 255, 270, 285, 300, 315, 330, 345, 360, 375, 390, 405, 420, 435, 450, 465, 480, 495, 510, 525, 540, 555, 570, 585, 600, 615, 630, 645, 660, 675, 690, 705, 720, 735, 750, 765, 780, 795, 810, 825, 840, 855, 870, 885, 900, 915, 930, 945, 960, 975, 990, 1005, 1020, 1035, 1050, 1065, 1080, 1095, 1110, 1125, 1140, 1155, 1170, 1185, 1200, 1215, 1230, 1245, 1260, 1275, 1290, 1305, 1320, 1335, 1350, 1365, 1380, 1395, 1410, 1425, 1440, 1455, 1470, 1485, 1500);

        // No Path is given, so drawUpTo builds it from the points on the first full draw.
        defaultAction = new Action(false, r2, points, times, null);
        defaultActions = Collections.singletonList(defaultAction);
    }

    public final Path path = new Path();
    public final float[] matrixValues = new float[9];
    public final Rect tmpRect = new Rect();
    public final RectF tmpRectF = new RectF();
    public float scale = -1f;
    public BlurMaskFilter blurMaskFilter;
    public boolean isEnabled = true;
    public boolean isLocked;
    /**
     * Copied into each new Action as its baseSize when a stroke is released.
     */
    public float strokeWidth = UtilsCommon.dpToPx(50);
    public boolean isEraser;

    public final Path currentPath = new Path();
    /**
     * Holds two floats (x, y) for every entry in currentTimes.
     */
    public final ArrayList<Float> currentPoints = new ArrayList<>(1024);
    /**
     * The first entry is the pause before the stroke; later entries are milliseconds since
     * strokeStartTime.
     */
    public final ArrayList<Integer> currentTimes = new ArrayList<>(512);
    public final ArrayList<Action> actions = new ArrayList<>();
    public final ArrayList<Action> redoActions = new ArrayList<>();

    public StickersPainter.Callback callback;

    /**
     * Moved back by the pause in onDown, so the times onMove records continue on from that pause.
     */
    public long strokeStartTime;
    /**
     * Stays 0 until the first onRelease.
     */
    public long lastStrokeEndTime;

    /**
     * Set by onDown and required by onMove; only reset clears it, onRelease does not.
     */
    public boolean isDrawing;
    public boolean showDefault;

    @Override
    public final void onDown(PointF point) {
        if (!isEnabled) {
            return;
        }

        isDrawing = true;
        currentPath.moveTo(point.x, point.y);
        currentPoints.add(point.x);
        currentPoints.add(point.y);

        final ArrayList<Integer> times = currentTimes;
        final long stamp = SystemClock.uptimeMillis();

        // Pause since the previous stroke, capped at 750 ms
        final long strokePause;
        // A pause is counted only after an earlier release with at least one saved action.
        // Example: release at 10000 and down at 10300 give a pause of 300; down at 12000 is capped
        // to 750.
        if (lastStrokeEndTime != 0L && !actions.isEmpty()) {
            strokePause = Math.min(stamp - lastStrokeEndTime, 750L);
        } else {
            strokePause = 0L;
        }

        // With a 300 ms pause and a stamp of 10300, the start becomes 10000, so a move at 10315
        // records 315 and playback keeps the gap between strokes.
        strokeStartTime = stamp - strokePause;
        times.add((int) strokePause);

        if (callback != null) {
            callback.onPainterUpdate();
        }
    }

    public final void addAction(Action action) {
        actions.add(action);
    }

    @Override
    public final void onRelease() {
        if (!isEnabled) {
            return;
        }

        final Path path = currentPath;
        final ArrayList<Float> points = currentPoints;
        final ArrayList<Integer> times = currentTimes;

        // A release without a preceding down, or with an empty stroke, saves nothing and only
        // clears the buffers below.
        if (isDrawing && !path.isEmpty() && !points.isEmpty()) {

            // A tap leaves a single point. Repeating it through onMove adds a zero-length segment
            // and a second time, so the Action has a drawable dot.
            if (points.size() == 2) {
                onMove(new PointF(points.get(0), points.get(1)));
            }

            // The Action unboxes points and times into its own arrays and gets a copy of the path,
            // so clearing the buffers below leaves it intact.
            actions.add(new Action(isEraser, strokeWidth, points, times, new Path(path)));
            // A new stroke invalidates the redo history.
            redoActions.clear();

            if (callback != null) {
                callback.onPainterStop();
                callback.onPainterStart();
            }
        }

        // Stamped even when no action was saved, so the next pause is measured from this release.
        lastStrokeEndTime = SystemClock.uptimeMillis();

        path.rewind();
        points.clear();
        times.clear();
    }

    @Override
    public final void onMove(PointF point) {
        if (!isEnabled || !isDrawing) {
            return;
        }
        currentPath.lineTo(point.x, point.y);

        final ArrayList<Float> points = currentPoints;
        final ArrayList<Integer> times = currentTimes;
        points.add(point.x);
        points.add(point.y);

        final long stamp = SystemClock.uptimeMillis();
        // Used only if no start time is set yet; the first sample then records 0.
        if (strokeStartTime == 0L) {
            strokeStartTime = stamp;
        }
        // Elapsed time is narrowed to int.
        times.add((int) (stamp - strokeStartTime));
    }

    @Override
    public final void reset() {
        // Discards the stroke in progress without saving it; actions and redoActions are
        // untouched.
        isDrawing = false;
        currentPath.rewind();
        currentPoints.clear();
        currentTimes.clear();
        if (callback != null) {
            callback.onPainterStart();
        }
    }

    public final void clearActions() {
        // redoActions is kept, so redo can still restore cleared strokes one by one.
        actions.clear();
    }

    public final void restoreFromParcel(Parcel parcel, ClassLoader loader) {
        // Lists are read in the order writeToParcel wrote them and appended to any actions already
        // present, not replacing them.
        final ArrayList<Action> actions = UtilsCommon.readParcelableList(parcel, loader);
        if (!UtilsCommon.isEmpty(actions)) {
            this.actions.addAll(actions);
        }

        final ArrayList<Action> undoActions = UtilsCommon.readParcelableList(parcel, loader);
        if (!UtilsCommon.isEmpty(undoActions)) {
            this.redoActions.addAll(undoActions);
        }
    }

    public final int getTotalDuration() {
        // While showDefault is set, the sample stroke replaces the recorded actions.
        final List<Action> actions = (showDefault) ? defaultActions : this.actions;
        if (UtilsCommon.isEmpty(actions)) {
            return 0;
        }
        int res = 0;
        // Each action contributes its last timestamp, which already includes its leading pause.
        // Example: strokes ending at 400 and 900 give 1300.
        for (Action action : actions) {
            res += action.getDuration();
        }

        return res;
    }

    public final float getScale(Matrix matrix) {
        final float[] mv = matrixValues;
        matrix.getValues(mv);
        // The smaller axis scale, in density-independent units. A matrix scale of 3 on a density-3
        // screen gives 1, and identity on density 2 gives 0.5.
        return Math.min(mv[Matrix.MSCALE_X], mv[Matrix.MSCALE_Y]) / DisplayDimension.density;
    }

    /**
     * One recorded stroke. path and cachedPath are lazy caches: they are not parceled and are
     * rebuilt on draw.
     */
    public static class Action implements Parcelable {

        /**
         * Both overloads ignore the class loader; an Action holds only primitives, arrays and a
         * string.
         */
        public static final ClassLoaderCreator<Action> CREATOR = new ClassLoaderCreator<Action>() {
            public Action createFromParcel(Parcel source, ClassLoader loader) {
                return new Action(source);
            }

            public Action createFromParcel(Parcel source) {
                return new Action(source);
            }

            public Action[] newArray(int size) {
                return new Action[size];
            }
        };
        public final AccelerateInterpolator interpolator;
        public final int type;
        public final boolean isEraser;
        public final float baseSize;
        public final float offset;
        public final int[] times;
        @Nullable
        public final String svgPath;
        public final boolean isSmooth;
        public final float smoothness;
        public final float[] points;
        /**
         * Optional per-point values; drawUpTo falls back to 0.1 for offsets and 1 for alphas when
         * they are null.
         */
        public final float[] offsets;
        public final float[] alphas;
        public Path path;
        public RoundedCornersPath cachedPath;

        public Action(boolean isEraser, float baseSize, List<Float> points, List<Integer> times, Path path) {
            // A plain stroke with zero offset and type 0.
            this(isEraser, baseSize, 0f, points, times, path, 0);
        }

        public Action(boolean isEraser, float baseSize, float offset, List<Float> points, List<Integer> times, Path path, int type) {
            // No smoothing (smoothness 1), no SVG shape and no per-point offsets or alphas.
            this(isEraser, baseSize, offset, points, times, path, false, 1f, null, null, null, type);
        }

        public Action(boolean isEraser, float baseSize, float offset, List<Float> points, List<Integer> times, Path path,
                      boolean isSmooth, float smoothness,
                      @Nullable String svgPath,
                      @Nullable float[] offsets, @Nullable float[] alphas,
                      int type) {
            interpolator = new AccelerateInterpolator();
            this.isEraser = isEraser;
            this.baseSize = baseSize;
            this.offset = offset;
            // The lists are unboxed into arrays, so later changes to the caller's lists don't
            // reach this Action; a null element throws on unboxing.
            this.points = new float[points.size()];

            for (int i = 0; i < this.points.length; i++) {
                this.points[i] = points.get(i);
            }

            this.times = new int[times.size()];

            for (int i = 0; i < this.times.length; i++) {
                this.times[i] = times.get(i);
            }

            // Stored as given and may be null; drawUpTo builds it when needed.
            this.path = path;
            this.isSmooth = isSmooth;
            this.smoothness = smoothness;
            this.svgPath = svgPath;
            this.offsets = offsets;
            this.alphas = alphas;
            this.type = type;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; path stays null until
         * the first draw.
         */
        public Action(Parcel parcel) {
            interpolator = new AccelerateInterpolator();
            isEraser = parcel.readInt() != 0;
            baseSize = parcel.readFloat();
            offset = parcel.readFloat();
            points = parcel.createFloatArray();
            times = parcel.createIntArray();
            isSmooth = UtilsCommon.readBoolean(parcel);
            smoothness = parcel.readFloat();
            svgPath = parcel.readString();
            offsets = parcel.createFloatArray();
            alphas = parcel.createFloatArray();
            type = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(isEraser ? 1 : 0);
            dest.writeFloat(baseSize);
            dest.writeFloat(offset);
            dest.writeFloatArray(points);
            dest.writeIntArray(times);
            UtilsCommon.writeBoolean(dest, isSmooth);
            dest.writeFloat(smoothness);
            dest.writeString(svgPath);
            dest.writeFloatArray(offsets);
            dest.writeFloatArray(alphas);
            dest.writeInt(type);
        }

        public final int getDuration() {
            // Needs at least one time; an empty array throws.
            return times[times.length - 1];
        }

        /**
         * Returns the index of the first point whose time passes maxTime, or times.length - 1 when
         * all points were drawn (always the case when maxTime is null). out and dsMatrix are
         * scratch objects that get overwritten.
         */
        public final Integer drawUpTo(Canvas canvas, Matrix matrix, Paint brush, Path out,
                               Matrix dsMatrix, float scale, float progress,
                               @Nullable Integer maxTime) {
            Integer res = null;
            int[] times = this.times;
            float[] points = this.points;
            String svgPath = this.svgPath;
            if (svgPath != null) {
                if (points.length >= 2) {
                    for (int i = 0; i < points.length / 2 && i < times.length; i++) {
                        // Stops early, so stamps after the limit are not drawn.
                        if (maxTime != null && times[i] > maxTime) {
                            return i;
                        }

                        brush.setAlpha((int) (255 * ((alphas != null) ? alphas[i] : 1f)));

                        // With progress 1 the size factor is 1 * 0.05 + 0.1 = 0.15; with progress
                        // 0.5 the default accelerate curve gives 0.25, so 0.0125 + 0.1 = 0.1125.
                        final float offsetPercent = interpolator.getInterpolation(progress) * 0.05f
                                + ((offsets != null) ? offsets[i] : 0.1f);

                        float scaleX = offsetPercent;
                        float scaleY = offsetPercent;

                        // A scale below 1 widens x and a scale above 1 stretches y. Example: scale
                        // 0.5 and factor 0.15 give scaleX 0.3 and scaleY 0.15.
                        if (scale < 1f) {
                            scaleX /= scale;
                        }

                        if (scale > 1f) {
                            scaleY *= scale;
                        }

                        final Matrix matrix2 = dsMatrix;
                        matrix2.reset();
                        // Scaling about (0.5, 0.5) and then translating by the point minus 0.5
                        // puts the shape's (0.5, 0.5) on the point before the caller's matrix is
                        // applied.
                        matrix2.setScale(scaleX, scaleY, 0.5f, 0.5f);
                        matrix2.postTranslate(points[i * 2] - 0.5f, points[i * 2 + 1] - 0.5f);
                        matrix2.postConcat(matrix);

                        // The SVG data is parsed once and reused for every point and every later
                        // call.
                        if(cachedPath == null) {
                            cachedPath = new RoundedCornersPath(null);
                            SVGPathParser.parsePathData(svgPath, 0.004f, cachedPath);
                        }
                        cachedPath.transform(matrix2, out);
                        canvas.drawPath(out, brush);
                    }
                }
                // Also reached when there are fewer than two points, in which case nothing was
                // drawn.
                res = times.length - 1;
            } else {
                // A full draw caches the untransformed path and transforms a copy into out, so the
                // cache is never altered.
                if (maxTime == null) {
                    if (path == null) {
                        path = new Path();

                        if (points.length >= 2) {
                            path.moveTo(points[0], points[1]);
                            for (int i = 1; i < points.length / 2; i++) {
                                path.lineTo(points[i * 2], points[i * 2 + 1]);
                            }
                        }
                    }

                    path.transform(matrix, out);
                } else {
                    // A partial draw rebuilds the polyline in out on every call, up to the time
                    // limit.
                    out.rewind();

                    boolean breaked = false;

                    if (points.length >= 2) {
                        out.moveTo(points[0], points[1]);
                        // Point 0 is the moveTo and its time is not checked. Example: times {0,
                        // 15, 30} with maxTime 20 draw points 0 and 1 and return 2.
                        for (int i = 1; i < points.length / 2 && i < times.length; i++) {
                            if (times[i] > maxTime) {
                                breaked = true;
                                res = i;
                                break;
                            }
                            out.lineTo(points[i * 2], points[i * 2 + 1]);
                        }
                    }

                    if (!breaked) {
                        res = times.length - 1;
                    }

                    // Points are added in their own coordinates and transformed in place once the
                    // polyline is built.
                    out.transform(matrix);
                }
                canvas.drawPath(out, brush);
            }

            return res;
        }
    }

    public final boolean hasActions() {
        return !UtilsCommon.isEmpty(actions);
    }

    public final boolean redo() {
        final ArrayList<Action> redoActions = this.redoActions;
        if (!UtilsCommon.isEmpty(redoActions)) {
            // Returns true after moving the newest redo action back; an empty redo list gives
            // false.
            return actions.add(redoActions.remove(redoActions.size() - 1));
        }

        return false;
    }

    public final boolean undo() {
        final ArrayList<Action> actions = this.actions;
        if (!UtilsCommon.isEmpty(actions)) {
            // The newest action moves onto redoActions, so redo restores actions in reverse order
            // of undoing.
            return redoActions.add(actions.remove(actions.size() - 1));
        }

        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the two action lists are written; the brush settings and the stroke in progress are
        // not.
        UtilsCommon.writeParcelableList(dest, actions, flags);
        UtilsCommon.writeParcelableList(dest, redoActions, flags);
    }

}
