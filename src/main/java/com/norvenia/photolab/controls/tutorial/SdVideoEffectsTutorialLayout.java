/*
 * Draws a dim overlay with one rounded rectangular hole centred near the bottom of the view, sized
 * to a given number of 64dp effect items. The constructor records the single RectEntry, and onDraw
 * subtracts it from a full-view dim fill.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class SdVideoEffectsTutorialLayout extends FrameLayout {

    public static boolean enabled = true;
    public final ArrayList<Entry> entries;

    public final Path path = new Path();
    public final Paint paint = new Paint();

    public SdVideoEffectsTutorialLayout(Context context, int effects) {
        super(context);

        inflate(getContext(), R.layout.sd_video_effects_tutorial, this);
        setId(R.id.tutorial_root);

        entries = new ArrayList<>();
        // 64dp per effect: three effects at 3x density give 576 px wide and 192 px tall. The hole
        // is centred horizontally, its bottom edge is 92dp above the view's bottom, and the
        // corners use a 24dp radius. With zero effects the width is 0.
        entries.add(new RectEntry(
                UtilsCommon.dpToPixels(64) * effects,
                UtilsCommon.dpToPixels(64),
                0,
                UtilsCommon.dpToPixels(92), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                UtilsCommon.dpToPixels(24)));

        // FrameLayout skips onDraw unless this is cleared; the paint is black at alpha 0x66, about
        // 40%.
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
        // The clockwise outer rectangle, the entry's shape and EVEN_ODD together leave the hole
        // unpainted.
        path.addRect(0, 0, w, h, Path.Direction.CW);

        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addShape(w, h, path);
        }

        canvas.drawPath(path, paint);
    }
}
