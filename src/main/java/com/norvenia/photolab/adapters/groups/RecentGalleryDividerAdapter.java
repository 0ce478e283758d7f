/*
 * Hidden section header above a group of recent photos, inflated from a single divider layout. The
 * Type chosen at construction fixes which title string the header shows; the header starts
 * invisible until something calls setVisible.
 */
package com.norvenia.photolab.adapters.groups;

import android.widget.TextView;

import androidx.annotation.StringRes;

import com.informe.barbify.R;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class RecentGalleryDividerAdapter extends LayoutAdapter {

    public static final String TAG = UtilsCommon.getTag("RecentGalleryDividerAdapter");

    public final Type type;

    public enum Type {
        GALLERY(R.string.photo_chooser_recent_gallery),
        FACE(R.string.photo_chooser_recent_gallery_face),
        WEB(R.string.photo_chooser_recent_web);

        @StringRes
        public final int title;

        Type(int title) {
            this.title = title;
        }
    }

    public RecentGalleryDividerAdapter(ActivityOrFragment context, Type type) {
        super(context, R.layout.photo_chooser_recent_gallery_divider, null);
        this.type = type;
        // Starts hidden, so an empty section shows no header.
        setVisible(false);
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final void onBindViewHolder(LayoutAdapterHolder holder0, int position) {
        super.onBindViewHolder(holder0, position);
        ((TextView) holder0.itemView).setText(type.title);
    }
}
