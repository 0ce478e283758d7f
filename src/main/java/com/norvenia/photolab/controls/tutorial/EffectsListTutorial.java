/*
 * Dims the whole window area behind a RecyclerView tutorial, leaving a transparent rectangle over
 * the list. showTutorial measures templateItem's window y and passes it as the toolbar height. It
 * builds the overlay inside a focusable PopupWindow as tall as templateItem, then shows it at once
 * or defers it until the activity is attached. onDraw cuts the highlight out of a full-size path
 * on every draw.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.PostprocessingActivity;

public class EffectsListTutorial extends FrameLayout {
    public final Path path = new Path();
    public final Paint paint = new Paint();
    public final RectEntry highlight;

    public EffectsListTutorial(Context context, RecyclerView target, int toolbarHeight) {
        super(context);

        View root = View.inflate(context, R.layout.effects_list_tutorial, this);

        setId(R.id.tutorial_root);

        // target location
        int[] location = new int[2];
        target.getLocationInWindow(location);
        // Makes the highlight's y relative to templateItem's window top, which showTutorial passes
        // in as toolbarHeight.
        location[1] -= toolbarHeight;

        View text = root.findViewById(com.applovin.sdk.R.id.text);

        ViewGroup.LayoutParams params = text.getLayoutParams();
        if (params != null) {
            // The text view is stretched to fill exactly the space above the list.
            params.height = location[1];
            text.setLayoutParams(params);
        }

        highlight = new RectEntry(target.getWidth(), target.getHeight(), location[0], location[1], Gravity.LEFT | Gravity.TOP);

        setWillNotDraw(false);
        // Black at alpha 0x66, which is about 40% opacity.
        paint.setColor(0x66000000);
    }

    /**
     * Returns the first-run check for the same key that showTutorial passes to ShowPopupRunnable.
     */
    public static boolean isTutorialShown(PostprocessingActivity activity, String prefsSuffix) {
        return DisposablePrefs.isFirstRun(activity, "effects_list_start_tutorial_" + prefsSuffix);
    }

    public static PopupWindow showTutorial(BaseActivity activity, View templateItem, RecyclerView target, String prefsSuffix) {
        // With no list to highlight, no popup is built and callers get null.
        if (target == null) {
            return null;
        }

        // target location
        int[] location = new int[2];
        templateItem.getLocationInWindow(location);
        int toolbarHeight = location[1];

        final EffectsListTutorial tutorialView = new EffectsListTutorial(target.getContext(), target, toolbarHeight);

        final PopupWindow popup = new PopupWindow(tutorialView, ViewGroup.LayoutParams.MATCH_PARENT, templateItem.getHeight(), true);

        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(R.style.help_right_animation);

        boolean important = true;
        String key = "effects_list_start_tutorial_" + prefsSuffix;
        ShowPopupRunnable showRunnable = new ShowPopupRunnable<>(popup, tutorialView, templateItem, key, important);
        // If the activity is not attached yet, showing is handed to the activity to run later,
        // while the popup is still returned now.
        if (activity.attached) {
            showRunnable.run();
        } else {
            activity.runWhenAttached(showRunnable);
        }

        return popup;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (highlight == null) {
            return;
        }

        int w = getWidth();
        int h = getHeight();

        path.reset();
        path.addRect(0, 0, w, h, Path.Direction.CW);
        // With even-odd fill, the highlight shape added inside the full rectangle becomes a hole,
        // so the dimming paint leaves the list uncovered.
        path.setFillType(Path.FillType.EVEN_ODD);

        highlight.addShape(w, h, path);

        canvas.drawPath(path, paint);
    }
}
