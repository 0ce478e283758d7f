/*
 * Draws the download tile as a tinted oval with a download arrow on top. It uses the colors passed
 * in or, when either is missing, the theme's primary and on-primary colors. The constructor builds
 * the oval drawable and stores the foreground color once, and each bind reuses that same drawable
 * as the icon background and tints the arrow with the foreground color. Recycling resets the
 * image, the tint list and the background, so a reused holder inherits none of them.
 */
package com.norvenia.photolab.adapters.groups;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

import com.applovin.sdk.R;
import com.google.android.material.color.MaterialColors;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.exceptions.NullContextException;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class ShareDownloadStyledAdapter extends ShareDownloadAdapter {

    public static final String TAG = UtilsCommon.getTag("ShareDownloadStyledAdapter");

    public final ShapeDrawable dotDrawable;
    public final int textColor;

    public ShareDownloadStyledAdapter(ActivityOrFragment af, @ColorInt Integer backgroundColor, @ColorInt Integer foregroundColor, OnItemClickListener clickHandler) {
        super(af, clickHandler);
        var context = af.getContext();
        // The context is needed for the theme color lookups, so a missing context makes
        // construction fail with NullContextException.
        if (context == null) {
            throw new NullContextException();
        }
        // Both colors are replaced together when either one is null, so one custom color is never
        // mixed with one theme color. Red and white are the fallbacks when the theme lacks the
        // attributes.
        if (backgroundColor == null || foregroundColor == null) {
            backgroundColor = MaterialColors.getColor(context, R.attr.colorPrimary, Color.RED);
            foregroundColor = MaterialColors.getColor(context, com.informe.barbify.R.attr.colorOnPrimary, Color.WHITE);
        }

        // Despite its name, textColor tints the arrow icon in bindActionView, not the label.
        textColor = foregroundColor;
        dotDrawable = new ShapeDrawable(new OvalShape());
        DrawableCompat.setTint(dotDrawable, backgroundColor);
    }

    @NonNull
    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final void onViewRecycled(ShareItemViewHolder holder) {
        super.onViewRecycled(holder);

        var icon = holder.icon;
        icon.setImageDrawable(null);
        icon.setImageTintList(null);
        icon.setBackground(null);
        holder.label.setText("");
    }

    @Override
    public final void bindActionView(ShareItemViewHolder holder) {
        holder.icon.setImageResource(com.informe.barbify.R.drawable.ic_download_arrow);
        CompatibilityHelper.tintImageView(holder.icon, textColor);
        // The single dotDrawable instance is set as the background of every bound holder.
        holder.icon.setBackground(dotDrawable);
        holder.label.setText(context.getString(com.informe.barbify.R.string.download));
    }
}
