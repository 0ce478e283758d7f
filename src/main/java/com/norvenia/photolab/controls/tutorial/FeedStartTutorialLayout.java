/*
 * Dims the screen during the feed's first tutorial and cuts out each highlighted rectangle in
 * entries. updateTargets highlights the first rectangle relative to the coordinator view's window
 * y and places the caption just below it. When more rectangles are given, it posts a
 * BackgroundTaskRunnable after 2.2 seconds with the list and state. showPopup hosts the layout in
 * a focusable popup at the bottom of the window, and any tap on the overlay dismisses it.
 */
package com.norvenia.photolab.controls.tutorial;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.BackgroundTaskRunnable;

public class FeedStartTutorialLayout extends FrameLayout {

    public static final int NONE;

    static {
        NONE = 0;
    }

    public final ArrayList<Entry> entries = new ArrayList<>(1);
    public final Path path = new Path();
    public final Paint paint = new Paint();
    public final View captionView;

    public FeedStartTutorialLayout(@NonNull ToolbarActivity activity) {
        super(activity);

        inflate(getContext(), R.layout.feed_start_tutorial, this);

        setId(R.id.tutorial_root);

        captionView = findViewById(R.id.tap_caption);

        setWillNotDraw(false);
        paint.setColor(0x66000000);

        // Called with null, this only clears entries, so the overlay starts as a full dim with no
        // cut-out.
        updateTargets(activity, null);
    }

    public static PopupWindow showPopup(FeedStartTutorialLayout tutorialView, @NonNull final View fab) {
        try {
            PopupWindow popup = new PopupWindow(tutorialView, ViewGroup.LayoutParams.MATCH_PARENT, fab.getHeight(), true);

            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setAnimationStyle(R.style.help_left_animation);

            int[] location = new int[2];
            fab.getLocationOnScreen(location);

            // The popup is anchored at bottom gravity; its height is the fab's height.
            popup.showAtLocation(fab, Gravity.BOTTOM, 0, 0);

            final PopupWindow finalPopup = popup;
            tutorialView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalPopup.dismiss();
                }
            });
            return popup;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsHelper.reportError(throwable);
        }

        return null;
    }

    public final RectEntry setHighlight(int toolbarHeight, Rect locationOnScreen) {
        RectEntry entry = new RectEntry(locationOnScreen.width(), locationOnScreen.height(), locationOnScreen.left, locationOnScreen.top - toolbarHeight, Gravity.TOP);
        // Replaces every existing cut-out with this single rectangle.
        entries.clear();
        entries.add(0, entry);

        View captionView = this.captionView;

        UtilsCommon.showView(captionView);

        FrameLayout.LayoutParams params = (LayoutParams) captionView.getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = locationOnScreen.width();
        // The caption spans the rectangle's width, and its top sits 8dp above the rectangle's
        // bottom in overlay coordinates.
        params.topMargin = locationOnScreen.bottom - toolbarHeight - UtilsCommon.dpToPx(8);
        params.leftMargin = locationOnScreen.left;
        captionView.setLayoutParams(params);

        return entry;
    }

    public final void updateTargets(@NonNull final ToolbarActivity activity, @Nullable final ArrayList<Rect> locationsOnScreen) {
        entries.clear();

        // A null or empty list, or a missing coordinator view, leaves entries empty, so the
        // overlay has no cut-out.
        if (!UtilsCommon.isEmpty(locationsOnScreen)) {
            View coordinatorView = activity.getCoordinatorView();
            if (coordinatorView != null) {
                // target location
                int[] coordinatorLocation = new int[2];
                coordinatorView.getLocationInWindow(coordinatorLocation);

                Rect rect = locationsOnScreen.get(0);

                RectEntry entry = setHighlight(coordinatorLocation[1], rect);

                if (locationsOnScreen.size() > 1) {
                    // Only lists with more than one rectangle schedule the delayed runnable. It
                    // receives this layout, the first entry, the full list, the coordinator
                    // location and the value 4.
                    postDelayed(new BackgroundTaskRunnable(FeedStartTutorialLayout.this, entry, locationsOnScreen, coordinatorLocation, 4), 2200L);
                }

                requestLayout();
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        path.reset();
        path.addRect(0, 0, w, h, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);

        // Each entry's shape is added to the path under even-odd fill, so a lone shape is a hole.
        // Where two shapes overlap, the overlap is painted dim again.
        for (Entry entry : entries) {
            entry.addShape(w, h, path);
        }

        canvas.drawPath(path, paint);
    }
}
