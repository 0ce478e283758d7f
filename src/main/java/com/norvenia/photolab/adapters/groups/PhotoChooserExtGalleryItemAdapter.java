/*
 * Adds the external gallery item to the photo chooser list by inflating the gallery item layout
 * through LayoutAdapter and optionally recoloring it. The background color and the icon tint are
 * applied once, when each holder is created, so they hold for every bind of that holder. Clicks go
 * to the listener passed to the constructor.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserExtGalleryItemAdapter extends LayoutAdapter {

    private static final String TAG = UtilsCommon.makeLogTag("PhotoChooserExtGalleryItemAdapter");
    public final Integer backgroundColor;
    public final Integer iconTint;

    public PhotoChooserExtGalleryItemAdapter(ActivityOrFragment context, Integer backgroundColor, Integer iconTint, OnItemClickListener clickListener) {
        super(context, R.layout.photo_chooser_gallery_item, clickListener);
        this.backgroundColor = backgroundColor;
        this.iconTint = iconTint;
    }

    @Override
    public final LayoutAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutAdapterHolder holder = super.onCreateViewHolder(parent, viewType);
        // Both colors are required: if either is null, neither is applied and the inflated layout
        // keeps its own colors.
        if (backgroundColor != null && iconTint != null) {
            holder.itemView.setBackgroundColor(backgroundColor);
            CompatibilityHelper.tintImageView((ImageView) holder.itemView.findViewById(android.R.id.icon), iconTint);
        }
        return holder;
    }
}
