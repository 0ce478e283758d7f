/*
 * Builds an overlay for the photo chooser that dims everything except one circular hole in the
 * top-right toolbar area, and positions a star icon beside it. The constructor computes the star
 * icon's margin and the circle's position from density-based values, and onDraw subtracts the
 * circle from the dim fill. createPopup hosts the layout in a focusable PopupWindow with the
 * help_left_animation style. shouldShow requires both the profile check and the DisposablePrefs
 * first-run check to pass.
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

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class PhotoChooserStarTutorialLayout extends FrameLayout {

    public final ArrayList<Entry> entries;

    public final Path path = new Path();
    public final Paint paint = new Paint();

    public PhotoChooserStarTutorialLayout(NewPhotoChooserActivity activity) {
        super(activity);

        inflate(getContext(), R.layout.photo_chooser_star_tutorial, this);

        final Resources res = activity.getResources();
        final DisplayMetrics displayMetrics = res.getDisplayMetrics();

        // Two 50dp units, plus 6dp on tablets. At 3x density that is 300 px on a phone and 318 px
        // on a tablet. The value feeds both the icon's right margin and the CircleEntry, so the
        // icon and the hole shift together.
        int starWidth = (int) (Entry.dpToPx(displayMetrics, 50) * 2 + ((res.getBoolean(R.bool.tablet)) ? Entry.dpToPx(displayMetrics, 6) : 0));
        // The toolbar height's excess over 56dp; it is 0 when the toolbar is exactly 56dp tall.
        int actionBarSize = res.getDimensionPixelOffset(R.dimen.toolbar_height) - (int) Entry.dpToPx(displayMetrics, 56);

        View star = findViewById(R.id.star_icon);
        FrameLayout.LayoutParams lp =  (FrameLayout.LayoutParams) star.getLayoutParams();
        // The star icon's right margin is 50dp beyond starWidth; at 3x density on a phone that is
        // 150 + 300 = 450 px.
        lp.rightMargin = (int) Entry.dpToPx(displayMetrics, 50) + starWidth;
        star.setLayoutParams(lp);

        entries = new ArrayList<>(1);
        // Single hole, top-right anchored. The vertical argument is half the toolbar excess plus
        // 8dp.
        entries.add(new CircleEntry(Entry.dpToPx(displayMetrics, 21),
                starWidth, (actionBarSize / 2) + Entry.dpToPx(displayMetrics, 8), Gravity.TOP | Gravity.RIGHT));

        // Turns on onDraw, which FrameLayout skips by default, so the dim path gets painted.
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
        // The outer rectangle plus the entry shapes under EVEN_ODD leaves doubly covered areas
        // unpainted, which forms the hole.
        path.addRect(0, 0, w, h, Path.Direction.CW);

        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addShape(w, h, path);
        }

        canvas.drawPath(path, paint);
    }

    public static boolean shouldShow(Context context) {
        return Utils.isProfileAllowed(context) && DisposablePrefs.isFirstRun(context, "photo_chooser_star_tutorial");
    }

    @NonNull
    public static PopupWindow createPopup(NewPhotoChooserActivity activity, PhotoChooserStarTutorialLayout tutorialLayout, CoordinatorLayout coordinatorLayout) {
        // The popup is full width and as tall as the coordinator.
        final PopupWindow popup = new PopupWindow(tutorialLayout, ViewGroup.LayoutParams.MATCH_PARENT, coordinatorLayout.getHeight(), true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(R.style.help_left_animation);

        Runnable showPopup = new ShowPopupRunnable<>(popup,
                tutorialLayout,
                coordinatorLayout,
                "photo_chooser_star_tutorial", true);

        // Shows now if the activity is attached; otherwise the show is queued with
        // runWhenAttached.
        if (activity.attached) {
            showPopup.run();
        } else {
            activity.runWhenAttached(showPopup);
        }
        return popup;
    }
}
