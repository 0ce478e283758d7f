/*
 * Draws a dim overlay with a single CircleEntry hole built from the display metrics and fixed
 * values. The constructor records the entry, and onDraw fills the whole view and subtracts the
 * entry's shape using even-odd filling.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.informe.barbify.R;

import java.util.ArrayList;

public class SdVideoFramesTutorialLayout extends FrameLayout {

    public static boolean enabled = true;
    public final ArrayList<Entry> entries;

    public final Path path = new Path();
    public final Paint paint = new Paint();

    public SdVideoFramesTutorialLayout(Context context) {
        super(context);

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        inflate(getContext(), R.layout.sd_video_frames_tutorial, this);
        setId(R.id.tutorial_root);

        entries = new ArrayList<>();
        // The sole hole; its geometry is whatever CircleEntry derives from the display metrics and
        // these three values.
        entries.add(new CircleEntry(displayMetrics,
                62, 38,
                92));

        // Needed so FrameLayout calls onDraw; the paint is black at alpha 0x66, about 40%.
        setWillNotDraw(false);
        paint.setColor(0x66000000);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final ArrayList<Entry> entries = this.entries;
        if (entries == null) return;

        final int w = getWidth();
        final int h = getHeight();

        path.reset();
        // Clockwise outer rectangle plus the entry's shape under EVEN_ODD: the overlap is left
        // unpainted, forming the hole.
        path.addRect(0, 0, w, h, Path.Direction.CW);

        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addShape(w, h, path);
        }

        canvas.drawPath(path, paint);
    }
}
