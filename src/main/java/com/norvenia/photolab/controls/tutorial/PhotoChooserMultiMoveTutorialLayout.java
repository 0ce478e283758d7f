/*
 * Draws a translucent overlay over the photo chooser that leaves a rectangular hole over the
 * multi-selection content view, and places a text block next to that hole. The constructor reads
 * where the content view sits relative to the coordinator layout. From that it decides whether the
 * text goes below or above the hole, and it records one RectEntry and the vertical centre for the
 * circular reveal. onDraw fills the view and subtracts each entry's shape. createPopup hosts the
 * layout in a focusable PopupWindow; a tap on the overlay plays the reveal backwards, and the
 * popup is dismissed when that animation ends.
 */
package com.norvenia.photolab.controls.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class PhotoChooserMultiMoveTutorialLayout extends FrameLayout {

    /**
     * Every position it is added to or subtracted from stays unchanged, because the value is zero.
     */
    public static final int NO_OFFSET = 0;

    /**
     * Key given to both DisposablePrefs and ShowPopupRunnable, so the check in wasShown and the
     * popup refer to the same tutorial.
     */
    private static final String PREF = "photo_chooser_multi_move_tutorial";

    /**
     * Shapes cut out of the dim fill in onDraw. The list stays empty when the content view is not
     * found, and then the whole view is dimmed.
     */
    public final ArrayList<Entry> entries;

    public final Path path = new Path();
    public final Paint paint = new Paint();
    /**
     * Centre Y for the circular reveal, in coordinator-relative pixels. It stays 0 when the
     * content view is not found.
     */
    public int revealY;

    public PhotoChooserMultiMoveTutorialLayout(NewPhotoChooserActivity activity, CoordinatorLayout coordinatorLayout) {
        super(activity);

        inflate(getContext(), R.layout.photo_chooser_multi_move_tutorial, this);

        View content = activity.findViewById(R.id.new_photo_chooser_multi_content);

        entries = new ArrayList<>(3);

        if (content != null) {
            // Both positions are taken on screen and the coordinator's top is subtracted, so
            // contentTop is measured from the coordinator's top edge. For example, a coordinator
            // at screen y 80 and content at 300 give contentTop 220; a content height of 400 then
            // gives contentBottom 620.
            final int coordinatorLayoutTop;
            {
                final int[] wposition = new int[2];
                coordinatorLayout.getLocationOnScreen(wposition);
                coordinatorLayoutTop = wposition[1];
            }

            final int contentTop, contentBottom;
            final int[] wposition = new int[2];
            content.getLocationOnScreen(wposition);
            contentTop = wposition[1] - coordinatorLayoutTop;
            contentBottom = contentTop + content.getHeight();

            final LayoutParams clp;
            {
                View container = findViewById(R.id.text_container);
                clp = (LayoutParams) container.getLayoutParams();

                // Minimum room, 120dp, that must stay free below the content for the text to go
                // under it.
                final int minBottomRange = UtilsCommon.dpToPixels(120);

                // not enough room below the content: place the text above it
                if ((contentBottom + NO_OFFSET) > (coordinatorLayout.getHeight() - minBottomRange)) {
                    // Example at 3x density, with a coordinator 1800 px tall: the limit is 1800 -
                    // 360 = 1440, so a content bottom of 1500 sends the text above. With BOTTOM
                    // gravity, bottomMargin = 1800 - contentTop + 8dp puts the text's bottom edge
                    // 8dp above the content's top.
                    clp.gravity = Gravity.BOTTOM;
                    clp.topMargin = 0;
                    clp.bottomMargin = coordinatorLayout.getHeight() - contentTop + UtilsCommon.dpToPixels(8 + NO_OFFSET);
                    TextView title = (TextView) findViewById(android.R.id.text1);
                    TextView summary = (TextView) findViewById(android.R.id.text2);
                    // The title's compound drawables are cleared and the summary gets
                    // ic_tooltip_arrow_2 as its bottom drawable, so that drawable sits between the
                    // text and the content below it.
                    title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    summary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                            R.drawable.ic_tooltip_arrow_2);
                } else {
                    // The text starts right at the content's bottom edge; gravity keeps its layout
                    // value.
                    clp.topMargin = contentBottom + NO_OFFSET;
                }

                // Assigning the params back is what makes the changed gravity and margins take
                // effect in the next layout.
                container.setLayoutParams(clp);
            }

            // A width of -1 equals MATCH_PARENT, so RectEntry stretches the hole across the full
            // parent width. TOP gravity with offset y = contentTop lines the hole up with the
            // content's vertical span.
            entries.add(
                    new RectEntry(
                            -1,
                            content.getHeight() + NO_OFFSET,
                            0, contentTop - NO_OFFSET,
                            Gravity.TOP));
            // Vertical midpoint of the content, so the reveal circle grows from the hole's middle
            // row.
            revealY = content.getHeight() / 2 + contentTop;
        }

        // FrameLayout skips onDraw by default; without this call the dim path would never be
        // drawn.
        setWillNotDraw(false);
        // Alpha 0x66 is 102 of 255, roughly 40% opaque black.
        paint.setColor(0x66000000);

        final ViewTreeObserver observer = getViewTreeObserver();
        if (observer != null) {
            // The forward reveal runs on the first global layout, once the view has a size. The
            // listener then removes itself so later layout passes do not replay the animation.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    animateReveal(null, true);
                    CompatibilityHelper.removeLayoutListener(PhotoChooserMultiMoveTutorialLayout.this, observer, this);
                }
            });
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final ArrayList<Entry> entries = this.entries;
        if (entries == null) return;

        final int w = getWidth();
        final int h = getHeight();

        path.reset();
        // The outer rectangle is wound clockwise and RectEntry adds counter-clockwise shapes.
        // Under EVEN_ODD, areas covered twice are left unpainted, which opens the holes.
        path.addRect(0, 0, w, h, Path.Direction.CW);

        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addShape(w, h, path);
        }

        canvas.drawPath(path, paint);
    }

    @NonNull
    public static PopupWindow createPopup(NewPhotoChooserActivity activity, PhotoChooserMultiMoveTutorialLayout tutorialLayout, CoordinatorLayout coordinatorLayout) {
        // Popup height is the coordinator's height, so the overlay spans the same area the
        // constructor measured against.
        final PopupWindow popup = new PopupWindow(tutorialLayout, ViewGroup.LayoutParams.MATCH_PARENT, coordinatorLayout.getHeight(), true);
        popup.setBackgroundDrawable(new BitmapDrawable());

        Runnable showPopup = new ShowPopupRunnable<>(popup,
                tutorialLayout,
                coordinatorLayout,
                PREF, false);

        // If the activity is not attached yet, showing is deferred through runWhenAttached.
        if (activity.attached) {
            showPopup.run();
        } else {
            activity.runWhenAttached(showPopup);
        }

        // A tap runs the reverse reveal with the popup, and its end listener dismisses that popup.
        tutorialLayout.setOnClickListener((view) -> {
            tutorialLayout.animateReveal(popup, false);
        });
        return popup;
    }

    public static boolean wasShown(Context context) {
        return DisposablePrefs.isFirstRun(context, PREF);
    }

    /**
     * isIn grows a circle from 40dp to the larger display dimension; otherwise the circle shrinks
     * back. Nothing happens when hiding a view that is not VISIBLE. popup is only used on the
     * hiding path, so callers pass null when revealing.
     */
    public final void animateReveal(final PopupWindow popup, final boolean isIn) {
        final boolean isVisible = getVisibility() == View.VISIBLE;
        if (isIn || isVisible) {
            try {
                final DisplayMetrics display = getResources().getDisplayMetrics();

                final int maxRad = Math.max(display.widthPixels, display.heightPixels);
                final int minRad = UtilsCommon.dpToPixels(40);

                // The centre X is 124dp in from the right edge of the display; on a 1080 px wide
                // screen at 3x density that gives 1080 - 372 = 708.
                final int X = display.widthPixels - UtilsCommon.dpToPixels(124 + NO_OFFSET);
                final Animator animator;
                if (isIn) {
                    // The view is made visible before the animator starts so the expanding circle
                    // has content to show.
                    setVisibility(View.VISIBLE);
                    animator = ViewAnimationUtils.createCircularReveal(this, X, revealY, minRad, maxRad);
                } else {
                    animator = ViewAnimationUtils.createCircularReveal(this, X, revealY, maxRad, minRad);
                }
                animator.setDuration(500);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // On the hiding path the popup is dismissed only if
                        // UtilsCommon.isDestroyed reports false for this view.
                        if (!isIn && !UtilsCommon.isDestroyed(PhotoChooserMultiMoveTutorialLayout.this)) {
                            popup.dismiss();
                        }
                    }
                });
                animator.start();
            } catch (Throwable e) {
                e.printStackTrace();
                if (getVisibility() != (isIn ? View.VISIBLE : View.GONE)) {
                    setVisibility(isIn ? View.VISIBLE : View.GONE);
                }
            }
        }
    }
}
