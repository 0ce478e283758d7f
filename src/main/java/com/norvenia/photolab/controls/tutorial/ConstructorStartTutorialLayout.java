/*
 * Builds the first-run overlay for the constructor screen. The constructor inflates the hint
 * layout, then collects circular holes: three fixed ones, plus one each for the share and mask
 * hints when those are enabled. onDraw paints a translucent black rectangle with those holes cut
 * out. shouldShow reads the first-run flag, and showAsPopup wraps the view in a focusable popup as
 * tall as the anchor. It shows the popup at once, or queues it until the activity is attached.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;

import java.util.ArrayList;

public class ConstructorStartTutorialLayout extends FrameLayout {

    public final ArrayList<Entry> entries;
    public final Path path = new Path();
    public final Paint paint = new Paint();

    public ConstructorStartTutorialLayout(Context context, boolean shareEnabled, boolean maskEnabled) {
        super(context);

        Resources res = context.getResources();
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The extra toolbar height beyond 56dp, in pixels. For example, a 64dp toolbar at density
        // 2 gives 128 - 112 = 16px. This amount is added to the vertical offsets of top-anchored
        // holes so they follow a taller toolbar.
        final float oldActionBarHeight = res.getDimensionPixelOffset(R.dimen.toolbar_height) - Entry.dpToPx(displayMetrics, 56);
        inflate(getContext(), R.layout.constructor_start_tutorial, this);
        setId(R.id.tutorial_root);

        // The initial capacity is 3, but up to five entries can be added; the list grows as
        // needed.
        entries = new ArrayList<>(3);
        // The center of this hole is 28dp from the left edge, 84dp plus oldActionBarHeight from
        // the top.
        entries.add(new CircleEntry(
                Entry.dpToPx(displayMetrics, 23),
                Entry.dpToPx(displayMetrics, 5),
                Entry.dpToPx(displayMetrics, 61) + oldActionBarHeight,
                Gravity.LEFT | Gravity.TOP)
        );
        // Uses the dp constructor, so this 28dp hole is anchored LEFT|BOTTOM, 12dp from both of
        // those edges.
        entries.add(new CircleEntry(displayMetrics, 28, 12, 12));
        entries.add(new FabEntry(
                Entry.dpToPx(displayMetrics, 56),
                Entry.dpToPx(displayMetrics, 16),
                Entry.dpToPx(displayMetrics, 24),
                Entry.dpToPx(displayMetrics, 104),
                Gravity.RIGHT | Gravity.BOTTOM)
        );

        // When share is disabled, both the hint view and its hole are left out.
        findViewById(R.id.share).setVisibility(shareEnabled ? VISIBLE : GONE);
        if (shareEnabled) {
            entries.add(new CircleEntry(Entry.dpToPx(displayMetrics, 21),
                    Entry.dpToPx(displayMetrics, 2 + (res.getBoolean(R.bool.tablet) ? 6 : 0)),
                    Entry.dpToPx(displayMetrics, 8) + oldActionBarHeight / 2f,
                    Gravity.TOP | Gravity.RIGHT)
            );
        }
        if (maskEnabled) {
            for (View view : new View[] { findViewById(R.id.mask_arrow), findViewById(R.id.mask_text) }) {
                view.setVisibility(VISIBLE);
                if (!shareEnabled) {
                    // share button is hidden: reduce the right margin
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    // Only margin-aware layout params are adjusted; any other kind is left
                    // unchanged. setLayoutParams re-applies the params so the new margin takes
                    // effect.
                    if (lp instanceof MarginLayoutParams) {
                        MarginLayoutParams mlp = ((MarginLayoutParams) lp);
                        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin - (int) Entry.dpToPx(displayMetrics, 50), mlp.bottomMargin);
                        view.setLayoutParams(mlp);
                    }
                }
            }
            entries.add(new CircleEntry(Entry.dpToPx(displayMetrics, 21),
                    Entry.dpToPx(displayMetrics, (shareEnabled ? 50 : 1) + (res.getBoolean(R.bool.tablet) ? 8 : 2)),
                    Entry.dpToPx(displayMetrics, 8) + oldActionBarHeight / 2f,
                    Gravity.TOP | Gravity.RIGHT)
            );
        }

        // FrameLayout skips onDraw by default, so without this call the dimming would never be
        // painted.
        setWillNotDraw(false);

        // Alpha 0x66 is about 40% opaque black.
        paint.setColor(0x66000000);
    }

    public static boolean shouldShow(Context context) {
        // Returns true until DisposablePrefs.markShown has stored false for this same key.
        return DisposablePrefs.isFirstRun(context, "constructor_start_tutorial");
    }

    public static PopupWindow showAsPopup(
            BaseActivity activity,
            ConstructorStartTutorialLayout tutorialView,
            View anchorView) {
        final PopupWindow popupWindow = new PopupWindow(tutorialView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                anchorView.getHeight(),
                true); // focusable
        popupWindow.setBackgroundDrawable(new BitmapDrawable()); // appears popup exits on touch outside
        popupWindow.setAnimationStyle(R.style.help_right_animation);
        // The popup, the overlay view, the anchor, this tutorial's preference key and a true flag
        // are handed to ShowPopupRunnable.
        ShowPopupRunnable showPopup = new ShowPopupRunnable<>(popupWindow, tutorialView, anchorView, "constructor_start_tutorial", true);
        // If the activity is not attached yet, runWhenAttached queues the runnable. The popup
        // object is returned either way.
        if(activity.attached) {
            showPopup.run();
        } else {
            activity.runWhenAttached(showPopup);
        }
        return popupWindow;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ArrayList<Entry> entries = this.entries;
        if(entries == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        Path p = this.path;
        // The shared path is cleared on every draw, so the holes do not pile up across frames.
        p.reset();
        p.addRect(0, 0, w, h, Path.Direction.CW);
        // With even-odd filling, the view rectangle is filled, each hole inside it is left clear,
        // and an area where two holes overlap is filled again.
        p.setFillType(Path.FillType.EVEN_ODD);
        for (Entry entry : entries) {
            entry.addShape(w, h, p);
        }
        canvas.drawPath(p, paint);
    }

}
