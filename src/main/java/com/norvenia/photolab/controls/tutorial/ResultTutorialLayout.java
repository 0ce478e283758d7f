/*
 * Builds the result screen's tutorial overlay. Depending on the flags it shows hint texts and up
 * to three holes: a circle for the mask menu item, a circle for the constructor item, and a
 * FabEntry around the plus control. Circle positions come from MenuCircleEntryFactory, scaled by a
 * row count. The plus-control hole is computed on screen and then made relative to the fab view.
 * createPopup shows the layout in a popup as tall as the fab and, once shown, marks the related
 * DisposablePrefs keys. isTutorialShown combines first-run checks on those keys.
 */
package com.norvenia.photolab.controls.tutorial;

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
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ResultTutorialLayout extends FrameLayout {

    public final Path path = new Path();
    public final Paint paint = new Paint();
    /**
     * Filled in the order mask, constructor, plus control, each only when its condition holds; it
     * can stay empty.
     */
    public final ArrayList<Entry> entries;

    public ResultTutorialLayout(ResultActivity activity, boolean showMask, boolean showEdit, boolean addTextEnabled,
                                boolean effectsEnabled, boolean showAnimation, boolean isCombo,
                                boolean showConstructor, PlusControl plusControl, View fab) {
        super(activity);

        final Resources res = activity.getResources();
        final DisplayMetrics displayMetrics = res.getDisplayMetrics();

        inflate(getContext(), R.layout.result_tutorial, this);
        setId(R.id.tutorial_root);

        if (showEdit) {
            findViewById(R.id.tap_text_to_edit).setVisibility(View.VISIBLE);
        }

        // Provides topOffset, diameter, ringWidth and margin from resources, so every menu circle
        // shares one geometry.
        final Entry.MenuCircleEntryFactory menuCircleEntryFactory = new Entry.MenuCircleEntryFactory(res);

        entries = new ArrayList<>(3);

        // mask
        if (showMask) {
            TextView mask = (TextView) findViewById(R.id.mask_text);

            mask.setVisibility(View.VISIBLE);
            findViewById(R.id.mask_arrow).setVisibility(View.VISIBLE);

            mask.setText(isCombo ? R.string.result_tutorial_mask_combo : R.string.result_tutorial_mask_template);

            // Row 2 makes the second CircleEntry argument diameter * 2 + ringWidth.
            int row = 2;

            entries.add(new CircleEntry(menuCircleEntryFactory.topOffset,
                    menuCircleEntryFactory.diameter * row + menuCircleEntryFactory.ringWidth,
                    menuCircleEntryFactory.margin,
                    Gravity.TOP | Gravity.RIGHT));
        }

        if (showConstructor) {
            TextView constructorText = (TextView) findViewById(R.id.constructor_text);
            constructorText.setText(isCombo ? R.string.combo_builder_edit_combo : R.string.combo_builder_go_to);

            final View[] constructorViews = new View[]{findViewById(R.id.constructor_arrow), constructorText};
            // Applies to both the arrow and the text. With the mask shown, each right margin grows
            // by one diameter plus ringWidth, moving both one menu slot to the left, next to the
            // constructor circle.
            for (int i = 0; i < 2; i++) {
                int column = 1;
                View control = constructorViews[i];
                control.setVisibility(VISIBLE);
                // The margin only changes when the params are MarginLayoutParams; otherwise the
                // view keeps its position.
                if (showMask) {
                    // shift this control to the left on the mask
                    ViewGroup.LayoutParams layoutParams = control.getLayoutParams();
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin,
                                marginParams.rightMargin + (int) (menuCircleEntryFactory.diameter * column + menuCircleEntryFactory.ringWidth),
                                marginParams.bottomMargin);

                        control.setLayoutParams(marginParams);
                    }
                }
            }

            // The constructor circle moves one slot further when the mask circle occupies row 2.
            // With diameter 48 and ring 4, the mask gets 100 and the constructor gets 148 instead
            // of 100.
            int row = showMask ? 3 : 2;

            entries.add(new CircleEntry(menuCircleEntryFactory.topOffset,
                    menuCircleEntryFactory.diameter * row + menuCircleEntryFactory.ringWidth,
                    menuCircleEntryFactory.margin,
                    Gravity.TOP | Gravity.RIGHT));
        }

        // adding text
        // adding effects
        // adding animations
        if (plusControl != null && fab != null) {
            TextView addTextView = (TextView) findViewById(R.id.add_text);
            View addArrow = findViewById(R.id.add_arrow);

            final int stringRes;
            // Text together with effects or animation uses the generic add string. Effects with
            // animation, effects alone, animation alone and text alone each get their own string.
            // When none are enabled, it falls back to the generic add string.
            if (addTextEnabled && (effectsEnabled || showAnimation)) { // text together with effects or/and animations
                stringRes = R.string.result_tutorial_add;
            } else if (effectsEnabled && showAnimation) {
                stringRes = R.string.result_tutorial_animate_add_effects;
            } else if (effectsEnabled) {
                stringRes = R.string.result_tutorial_effects;
            } else if (showAnimation) {
                stringRes = R.string.result_tutorial_animate;
            } else if (addTextEnabled) {
                stringRes = R.string.result_tutorial_add_text;
            } else {
                stringRes = R.string.result_tutorial_add;
            }

            addTextView.setText(stringRes);

            int size = (int) Entry.dpToPx(displayMetrics, 28);

            final int[] wposition = new int[2];
            plusControl.getLocationOnScreen(wposition);

            // Skipped when the plus control has no positive screen position or width yet. Then
            // there is no plus hole, and the text and arrow keep their layout positions but are
            // still shown below.
            if (wposition[0] > 0 && wposition[1] > 0 && plusControl.getWidth() > 0) {
                // Top-left of a 2 * size square centred on the plus control. For example, a
                // control at screen (900, 1600), 120 px square, with size 84 gives (876, 1576).
                int x = wposition[0] + plusControl.getWidth() / 2 - size;
                int y = wposition[1] + plusControl.getHeight() / 2 - size;

                // The fab's screen origin is subtracted, turning the point into fab-relative
                // coordinates; the popup is sized from the fab. With the fab at (0, 200), the
                // example above becomes (876, 1376).
                fab.getLocationOnScreen(wposition);
                x -= wposition[0];
                y -= wposition[1];

                entries.add(new FabEntry(
                        size * 2,
                        Entry.dpToPx(displayMetrics, 16),
                        x, y,
                        Gravity.TOP | Gravity.LEFT));

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) addTextView.getLayoutParams();
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // The text is centred horizontally, with its top 36dp above the hole's top.
                lp.setMargins(0, y - UtilsCommon.dpToPixels(36), 0, 0);
                addTextView.setLayoutParams(lp);

                lp = (FrameLayout.LayoutParams) addArrow.getLayoutParams();
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                // The arrow is placed 40dp left of and 14dp above the hole's top-left corner.
                lp.setMargins(x - UtilsCommon.dpToPixels(40), y - UtilsCommon.dpToPixels(14), 0, 0);
                addArrow.setLayoutParams(lp);
            }

            addTextView.setVisibility(View.VISIBLE);
            addArrow.setVisibility(View.VISIBLE);
        }

        // Enables onDraw, which FrameLayout skips by default, so the dim fill is painted.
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
        // Clockwise outer rectangle with EVEN_ODD: every entry shape is painted twice and so stays
        // clear.
        path.addRect(0, 0, w, h, Path.Direction.CW);

        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addShape(w, h, path);
        }

        canvas.drawPath(path, paint);
    }

    @NonNull
    public static PopupWindow createPopup(ResultActivity activity, ResultTutorialLayout tutorialLayout, View fab, boolean showConstructor, boolean isEdit) {
        // The popup is as tall as the fab, matching the fab-relative coordinates used for the plus
        // hole.
        final PopupWindow popup = new PopupWindow(tutorialLayout, ViewGroup.LayoutParams.MATCH_PARENT, fab.getHeight(), true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(R.style.help_left_animation);

        // Runs the base show, then marks the constructor key if showConstructor and the edit-mask
        // key if isEdit. The result_tutorial key is marked in every case.
        Runnable showPopup = new ShowPopupRunnable<ResultTutorialLayout>(popup, tutorialLayout, fab, "result_tutorial", true) {
            @Override
            public void run() {
                super.run();
                if (showConstructor) {
                    DisposablePrefs.markShown(tutorialLayout.getContext(), "go_to_constructor_tutorial");
                }
                if (isEdit) {
                    DisposablePrefs.markShown(tutorialLayout.getContext(), "edit_mask_tutorial");
                }
                DisposablePrefs.markShown(tutorialLayout.getContext(), "result_tutorial");
            }
        };

        if (activity.attached) {
            showPopup.run();
        } else {
            activity.runWhenAttached(showPopup);
        }

        return popup;
    }

    /**
     * True when showConstructor holds and the constructor key reports first run, or when the
     * edit-mask key (for isEdit) or the result key (otherwise) reports first run.
     */
    public static boolean isTutorialShown(BaseActivity activity, boolean showConstructor, boolean isEdit) {
        return (showConstructor && DisposablePrefs.isFirstRun(activity, "go_to_constructor_tutorial")) ||
                DisposablePrefs.isFirstRun(activity, isEdit ? "edit_mask_tutorial" : "result_tutorial");
    }
}
