/*
 * Builds the draw-screen crop tutorial overlay. It dims the view except for one circle centered
 * 24dp in from the bottom-right corner. The circle's radius starts at the display diagonal, so the
 * circle covers the whole view. An animator runs from that radius down to 36dp, with updates going
 * to a LayoutUpdateListener. showAsPopup shows the overlay without a first-run key and starts the
 * animator.
 */
package com.norvenia.photolab.controls.tutorial;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.informe.barbify.R;
import com.norvenia.photolab.draw.ResultDrawActivity;
import com.norvenia.stickers.utils.DisplayDimension;

import unnamed.LayoutUpdateListener;

public class DrawCropTutorialLayout extends FrameLayout {

    public static final int INITIAL_STEP = 0;

    public final CircleFixCenterEntry centerEntry;

    public final ValueAnimator animator;

    public final Paint paint = new Paint();
    public final Path path = new Path();

    public DrawCropTutorialLayout(Context context) {
        super(context);

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        inflate(getContext(), R.layout.result_draw_crop_tutorial, this);
        setId(R.id.tutorial_root);

        // The diagonal is at least the distance from any on-screen center to any corner: at
        // 1080x1920 it is about 2203px, so no dimming shows at first.
        float startRadius = (float) Math.hypot(DisplayDimension.width, DisplayDimension.height);
        float finalRadius = Entry.dpToPx(displayMetrics, 36);

        centerEntry = new CircleFixCenterEntry(displayMetrics);
        // This overrides the entry's 42dp default, so the first frame starts fully undimmed.
        centerEntry.radius = startRadius;

        // The animation runs for 1.5s after a 0.5s start delay. A decelerate factor of 4 makes the
        // early frames change quickly and the last ones slowly.
        this.animator = ValueAnimator.ofFloat(startRadius, finalRadius).setDuration(1500);
        animator.setStartDelay(500);
        animator.setInterpolator(new DecelerateInterpolator(4));
        animator.addUpdateListener(new LayoutUpdateListener(this, 1));

        setWillNotDraw(false);

        paint.setColor(0x66000000);
    }

    public static PopupWindow showAsPopup(ResultDrawActivity drawActivity, DrawCropTutorialLayout tutorialView, View anchorView) {
        final PopupWindow popupWindow = new PopupWindow(tutorialView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                anchorView.getHeight(),
                true); // focusable
        popupWindow.setBackgroundDrawable(new BitmapDrawable()); // appears popup exits on touch outside
        popupWindow.setAnimationStyle(R.style.fade_animation);
        // No preference key and false are passed, so this popup is not tied to a first-run flag
        // here.
        ShowPopupRunnable showPopup = new ShowPopupRunnable<>(popupWindow, tutorialView, anchorView, null, false);
        if(drawActivity.attached) {
            showPopup.run();
        } else {
            drawActivity.runWhenAttached(showPopup);
        }
        // The animator starts immediately, even when the popup is only queued; the 500ms start
        // delay still applies.
        tutorialView.animator.start();
        return popupWindow;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        Path p = this.path;
        p.reset();
        p.addRect(0, 0, w, h, Path.Direction.CW);
        p.setFillType(Path.FillType.EVEN_ODD);
        // Only the single center entry is cut out of the dimmed rectangle.
        centerEntry.addShape(w, h, p);
        canvas.drawPath(p, paint);
    }

}
