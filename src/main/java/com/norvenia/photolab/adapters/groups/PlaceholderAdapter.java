/*
 * A LayoutAdapter that shows one visible placeholder row whose height comes from
 * placeholderHeight. The height is forced on each bind and reset to wrap-content on recycle.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.informe.barbify.R;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class PlaceholderAdapter extends LayoutAdapter {
    public static final String TAG = UtilsCommon.getTag("PlaceholderAdapter");
    public final Context context;
    /**
     * Starts equal to the recycler width; a new value takes effect on the next bind.
     */
    public int placeholderHeight;

    public PlaceholderAdapter(ActivityOrFragment activity, int recyclerWidth) {
        // Passes null as the click listener, so the placeholder row handles no clicks.
        super(activity, R.layout.photo_chooser_placeholder_item, null);
        context = activity.requireContext();
        placeholderHeight = recyclerWidth;
        // Shown from the start, so the placeholder appears before any content arrives.
        setVisible(true);
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final void onBindViewHolder(LayoutAdapterHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        View view = holder.itemView;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Layout params are set only when the height differs, which avoids a needless new layout
        // on repeated binds; views without params are left untouched.
        if (lp != null && lp.height != placeholderHeight) {
            lp.height = placeholderHeight;
            view.setLayoutParams(lp);
        }
    }

    @Override
    public final void onViewRecycled(LayoutAdapterHolder holder) {
        super.onViewRecycled(holder);

        View view = holder.itemView;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            // Resets to WRAP_CONTENT so a reused view does not keep the placeholder height.
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(lp);
        }

        // holder.recycle() runs after the height reset, as the last recycle step.
        holder.recycle();
    }
}
