/*
 * Row of share targets, each showing an app icon and, unless labels are hidden, its label.
 * setItems swaps in a new list and refreshes the group from the previous count; binding sizes each
 * row through the base class, then loads the icon and label for the item through the
 * PackageManager and Glide. Recycling clears the icon request and label so a reused row starts
 * blank.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;

public class ShareAppsAdapter extends ShareBaseAdapter {

    public static final String TAG = UtilsCommon.getTag("ShareAppsAdapter");

    /**
     * Starts as an empty list so getItemCount works before setItems is called.
     */
    public List<AppShareItem> items = Collections.emptyList();
    @NonNull
    public final PackageManager packageManager;
    @NonNull
    public final RequestManager requestManager;
    public final boolean hideLabels;

    public ShareAppsAdapter(final OnItemClickListener onItemClickListener, ActivityOrFragment context, final boolean hideLabels) {
        super(context, onItemClickListener);
        this.packageManager = context.requireContext().getPackageManager();
        this.requestManager = context.getRequestManager();
        this.hideLabels = hideLabels;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final AppShareItem getItem(int position) {
        return Utils.isValidIndex(position, items) ? items.get(position) : null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
        ShareItemViewHolder holder = (ShareItemViewHolder) holder0;
        super.bindItemWidth(holder);
        TextView tvLabel = holder.label;
        ImageView ivIcon = holder.icon;

        try {
            // Cancels any load still running into this icon before a new one starts.
            requestManager.clear(ivIcon);
            AppShareItem item = items.get(position);
            item.loadIcon(packageManager, ivIcon, requestManager);
            int visibility = hideLabels ? View.GONE : View.VISIBLE;
            tvLabel.setVisibility(visibility);
            if (!hideLabels) {
                item.loadLabel(packageManager, tvLabel);
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, thr);
        }
    }

    /**
     * Reached through the base class, which casts every recycled holder to ShareItemViewHolder and
     * calls this overload.
     */
    @Override
    public final void onViewRecycled(@NonNull final ShareItemViewHolder holder) {
        super.onViewRecycled(holder);
        AppShareItem.recycleLabel(holder.icon, requestManager);
        holder.label.setText("");
    }

    public final void setItems(@NonNull List<AppShareItem> items) {
        int oldItemCount = getItemCount();
        // A list that UtilsCommon.isEmptyList reports as empty is replaced by the shared empty
        // list, so items is never left null.
        this.items = UtilsCommon.isEmptyList(items) ? Collections.<AppShareItem>emptyList() : items;
        refreshFromCount(oldItemCount);
    }

}
