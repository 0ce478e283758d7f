/*
 * Blends a row of three labelled actions and a media image between two looks as progress runs from
 * 0 to 1. At 0 the panel has a translucent black background with white text and icons; at 1 it has
 * a transparent background with the theme's colours. The constructor resolves sizes and colours,
 * places each icon left of its label and re-applies the current state whenever the panel's width
 * changes. setProgress stores its three inputs, and applyProgress rebuilds every visual property
 * from those fields alone, so it can be called again at any time.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.photolab.controls.CheckableImageView;

public class ComboActionPanelTransformer {

    /**
     * Shared by all instances; evaluate returns a boxed Integer, hence the casts in applyProgress.
     */
    public static final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    /**
     * 36dp and 48dp converted to pixels and truncated; the panel keeps the smaller height until
     * progress is complete.
     */
    public final int collapsedHeight;
    public final int expandedHeight;
    public final int onBackgroundColor;
    public final int onSurfaceVariantColor;

    public final View panel;
    public final TextView repostText;
    public final TextView commentText;
    public final CheckedTextView likeText;
    public final CheckableImageView mediaImage;

    public final Drawable repostIcon;
    public final Drawable commentIcon;
    public final Drawable likeIcon;

    public final DecelerateInterpolator interpolator = new DecelerateInterpolator(2f);

    /**
     * Starts below zero until setProgress is called; applyProgress clamps it, so an early layout
     * pass draws the progress-0 look.
     */
    public float progress = -1f;
    public float translationRange = 0;
    public boolean imageFixed;
    public int count;

    public ComboActionPanelTransformer(View panel, AppCompatTextView repostText, AppCompatTextView commentText, AppCompatCheckedTextView likeText, CheckableImageView mediaImage) {
        Context context = panel.getContext();
        Resources.Theme theme = context.getTheme();
        Resources res = panel.getResources();
        collapsedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, res.getDisplayMetrics());
        expandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, res.getDisplayMetrics());
        onBackgroundColor = MaterialColors.getColor(panel, R.attr.colorOnBackground);
        onSurfaceVariantColor = MaterialColors.getColor(panel, R.attr.colorOnSurfaceVariant);

        this.panel = panel;
        this.repostText = repostText;
        this.commentText = commentText;
        this.likeText = likeText;
        this.mediaImage = mediaImage;

        repostIcon = res.getDrawable(R.drawable.ic_repost, theme);
        commentIcon = res.getDrawable(R.drawable.ic_comment, theme);
        likeIcon = res.getDrawable(R.drawable.ic_like, theme);

        repostText.setCompoundDrawablesWithIntrinsicBounds(repostIcon, null, null, null);
        commentText.setCompoundDrawablesWithIntrinsicBounds(commentIcon, null, null, null);
        likeText.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null);

        ViewTreeObserver observer = panel.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                private int lastWidth = -1;

                @Override
                public void onGlobalLayout() {
                    try {
                        int width = panel.getWidth();
                        // lastWidth starts at -1, so the first non-zero width always triggers;
                        // later passes re-apply only when the width changes, because the
                        // horizontal cap in applyProgress depends on the panel's width.
                        if (width > 0 && lastWidth != width) {
                            lastWidth = width;
                            applyProgress();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sets the progress, the horizontal shift at progress 0 and whether the image keeps its place,
     * then applies them.
     */
    public final void setProgress(float progress, float translationRange, boolean imageFixed) {
        this.progress = progress;
        this.translationRange = translationRange;
        this.imageFixed = imageFixed;
        applyProgress();
    }

    /**
     * Fades the panel and the media image together.
     */
    public final void setAlpha(float alpha) {
        panel.setAlpha(alpha);
        mediaImage.setAlpha(alpha);
    }

    public final void applyProgress() {
        // Clamps progress to 0..1, then DecelerateInterpolator with factor 2 gives 1 - (1 - t)^4;
        // for example 0.5 becomes 0.9375, so most of the change happens early.
        final float interpolatedProgress = interpolator.getInterpolation(progress < 0f ? 0f : progress > 1f ? 1f : progress);

        // panel bg color
        int panelBgColor = (Integer) argbEvaluator.evaluate(interpolatedProgress, 0x66000000, 0x00000000);
        panel.setBackgroundColor(panelBgColor);

        // control height
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        // Only an eased value of exactly 1 picks the expanded height; every lower value keeps the
        // collapsed one.
        lp.height = interpolatedProgress == 1f ? expandedHeight : collapsedHeight;
        panel.setLayoutParams(lp);

        lp = mediaImage.getLayoutParams();
        // Keeps the image exactly as tall as the panel, and only requests a new layout when the
        // heights differ.
        if (lp.height != panel.getLayoutParams().height) {
            lp.height = panel.getLayoutParams().height;
            mediaImage.setLayoutParams(lp);
        }

        // controls translationY
        float translationY = interpolatedProgress == 1f ? 0f : (collapsedHeight - expandedHeight) * interpolatedProgress / 2;
        // The offset is half the height difference scaled by progress, reaching about -6dp just
        // below 1, and drops back to 0 at exactly 1, when the height switches to expanded.
        panel.setTranslationY(translationY);
        mediaImage.setTranslationY(translationY);

        // controls translationX
        float translationX = translationRange * (1f - interpolatedProgress);
        // Integer.MAX_VALUE means no cap when the parent is not a View or has no width yet.
        int containerWidth = Integer.MAX_VALUE;
        ViewParent parent = panel.getParent();
        if (parent instanceof View) {
            containerWidth = ((View) parent).getWidth();
            // The cap is the parent's width minus the panel's width: parent 1080px, panel 600px
            // and a shift of 800px gives min(480, 800) = 480.
            containerWidth = containerWidth > 0 ? containerWidth - panel.getWidth() : Integer.MAX_VALUE;
        }
        translationX = Math.min(containerWidth, translationX);
        panel.setTranslationX(translationX);
        if (!imageFixed) {
            // Moves the image by the opposite amount; with imageFixed the image keeps whatever
            // translation it already had.
            mediaImage.setTranslationX(-translationX);
        }

        // text color
        int textColor = (Integer) argbEvaluator.evaluate(interpolatedProgress, 0xffffffff, onBackgroundColor);
        // icon color
        int iconColor = (Integer) argbEvaluator.evaluate(interpolatedProgress, 0xffffffff, onSurfaceVariantColor);
        // primary icon color
        int primaryIconColor = !likeText.isChecked() ? iconColor : (Integer) argbEvaluator.evaluate(interpolatedProgress, 0xffffffff, 0xfffc4700);

        // apply text
        repostText.setTextColor(textColor);
        // The colours computed above run from opaque white at progress 0 to the theme's
        // on-background colour for text and on-surface-variant colour for icons; when the like
        // view is checked, its icon runs to a fixed colour instead.
        commentText.setTextColor(textColor);
        likeText.setTextColor(textColor);
        // apply icons
        DrawableCompat.setTint(repostIcon, iconColor);
        DrawableCompat.setTint(commentIcon, iconColor);
        DrawableCompat.setTint(likeIcon, primaryIconColor);

        // apply image
        if (interpolatedProgress == 0f) {
            // At exactly 0 the image's tint list is cleared; any other value tints its drawable,
            // which must then be non-null.
            ImageViewCompat.setImageTintList(mediaImage, null);
        } else {
            DrawableCompat.setTint(mediaImage.getDrawable(), iconColor);
        }
    }
}
