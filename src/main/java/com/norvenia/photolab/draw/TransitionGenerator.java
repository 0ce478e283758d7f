package com.norvenia.photolab.draw;

import android.util.SparseArray;

import com.norvenia.stickers.controls.AbsStickersPainter;
import com.norvenia.stickers.controls.ClipPainter;
import com.norvenia.stickers.models.Size;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Builds the brush strokes that the share-draw transition plays over the result. Generators are
 * looked up by index; one in overrides takes precedence over the default at the same index.
 */
public final class TransitionGenerator {

    public static final SparseArray<TransitionGenerator> defaults = new SparseArray<>();
    public static final SparseArray<TransitionGenerator> overrides = new SparseArray<>();

    static {
        defaults.put(0, new TransitionGenerator(new Function2<ClipPainter, Size, Unit>() {
            @Override
            public Unit invoke(ClipPainter painter, Size size) {
                painter.addAction(sweep(size));
                return Unit.INSTANCE;
            }
        }, null));
    }

    /**
     * Fills an empty painter with the strokes for a result of the given size.
     */
    public final Function2<ClipPainter, Size, Unit> initializer;
    /**
     * Drawable shown where the strokes reveal, or null to keep the painter's own.
     */
    public final Integer backgroundRes;

    public TransitionGenerator(Function2<ClipPainter, Size, Unit> initializer, Integer backgroundRes) {
        this.initializer = initializer;
        this.backgroundRes = backgroundRes;
    }

    /**
     * One back-and-forth stroke over the whole image, in the painter's 0..1 image space, with the
     * brush of the painter's sample stroke. Taller images get more rows, so the rows stay as close
     * together on screen as on a square one. Points are 15 ms apart, like the sample.
     */
    public static AbsStickersPainter.Action sweep(Size size) {
        float aspect = size != null && size.getWidth() > 0 ? (float) size.getHeight() / size.getWidth() : 1f;
        int rows = Math.max(4, Math.round(8 * aspect));
        int pointsPerRow = 12;
        List<Float> points = new ArrayList<>(rows * pointsPerRow * 2);
        List<Integer> times = new ArrayList<>(rows * pointsPerRow);
        int time = 0;
        for (int row = 0; row < rows; row++) {
            float y = (row + 0.5f) / rows;
            for (int i = 0; i < pointsPerRow; i++) {
                float t = (float) i / (pointsPerRow - 1);
                // Even rows go left to right, odd rows come back.
                float x = 0.05f + 0.9f * (row % 2 == 0 ? t : 1f - t);
                points.add(x);
                points.add(y);
                times.add(time);
                time += 15;
            }
        }
        return new AbsStickersPainter.Action(false, AbsStickersPainter.defaultAction.baseSize, points, times, null);
    }
}
