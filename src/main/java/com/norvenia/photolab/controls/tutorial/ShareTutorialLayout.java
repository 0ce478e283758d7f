package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Share screen tutorial: the screen is dimmed except over the watermark and the first share
 * targets, and a hint bubble next to each says what to do there. The share screen places the
 * holes through placeHint whenever its layout changes.
 */
public class ShareTutorialLayout extends FrameLayout {

    public static final String KEY = "share_tutorial";

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final TextView watermarkHintView;
    public final TextView shareHintView;
    public final int[] tmpLocation = new int[2];
    public final int[] ownLocation = new int[2];
    public final float holeRadius;
    public final float hintMargin;

    /**
     * Holes in this view's coordinates; null while there is nothing to show there.
     */
    public RectF watermarkHintBounds;
    public RectF shareHintBounds;
    /**
     * Right edge, in the share list's coordinates, of the part of the list that the hole shows.
     */
    public float shareListRight;

    public ShareTutorialLayout(Context context) {
        super(context);
        setId(R.id.tutorial_root);
        setWillNotDraw(false);
        paint.setColor(0x99000000);
        holeRadius = UtilsCommon.dpToPx(8);
        hintMargin = UtilsCommon.dpToPx(8);

        watermarkHintView = createHint(context, context.getString(R.string.watermark_tap_to_remove));
        shareHintView = createHint(context, Utils.getStringWithAppName(context.getResources(), R.string.mixes_tutorial_share));
    }

    public TextView createHint(Context context, CharSequence text) {
        TextView hint = new TextView(context);
        hint.setText(text);
        hint.setTextColor(0xFFFFFFFF);
        hint.setBackgroundColor(0xFF1E88E5);
        int padding = UtilsCommon.dpToPx(6);
        hint.setPadding(padding, padding, padding, padding);
        hint.setVisibility(View.INVISIBLE);
        addView(hint, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        return hint;
    }

    /**
     * True while the tutorial has not been shown yet.
     */
    public static boolean isTutorialShown(Context context) {
        return DisposablePrefs.isFirstRun(context, KEY);
    }

    /**
     * Shows the tutorial over the whole window once the activity is attached; a tap closes it.
     */
    public static PopupWindow showTutorial(BaseActivity activity, ShareTutorialLayout tutorialLayout, View shareList) {
        tutorialLayout.shareListRight = shareList.getWidth();
        PopupWindow popup = new PopupWindow(tutorialLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(R.style.fade_animation);
        ShowPopupRunnable<ShareTutorialLayout> showPopup = new ShowPopupRunnable<>(popup, tutorialLayout, shareList, KEY, true);
        if (activity.attached) {
            showPopup.run();
        } else {
            activity.runWhenAttached(showPopup);
        }
        return popup;
    }

    /**
     * Puts a hole over rect, given in target's coordinates, and the hint above it, or below when
     * there is no room above. Without a target or rect the hint is hidden. Returns the hole in
     * this view's coordinates; the view is redrawn when it moved.
     */
    public RectF placeHint(View target, View hintView, RectF rect, RectF oldBounds) {
        if (target == null || rect == null) {
            hintView.setVisibility(View.INVISIBLE);
            if (oldBounds != null) {
                invalidate();
            }
            return null;
        }
        target.getLocationOnScreen(tmpLocation);
        getLocationOnScreen(ownLocation);
        RectF bounds = new RectF(rect);
        bounds.offset(tmpLocation[0] - ownLocation[0], tmpLocation[1] - ownLocation[1]);

        int hintWidth = hintView.getWidth();
        int hintHeight = hintView.getHeight();
        float x = Math.max(0f, Math.min(bounds.centerX() - hintWidth / 2f, getWidth() - hintWidth));
        float y = bounds.top - hintMargin - hintHeight;
        if (y < 0f) {
            y = bounds.bottom + hintMargin;
        }
        hintView.setTranslationX(x);
        hintView.setTranslationY(y);
        hintView.setVisibility(View.VISIBLE);

        if (!bounds.equals(oldBounds)) {
            invalidate();
        }
        return bounds;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path p = path;
        p.reset();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (watermarkHintBounds != null) {
            p.addRoundRect(watermarkHintBounds, holeRadius, holeRadius, Path.Direction.CW);
        }
        if (shareHintBounds != null) {
            p.addRoundRect(shareHintBounds, holeRadius, holeRadius, Path.Direction.CW);
        }
        canvas.drawPath(p, paint);
    }
}
