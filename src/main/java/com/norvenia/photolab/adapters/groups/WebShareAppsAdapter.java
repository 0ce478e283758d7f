/*
 * Share list of target apps, where each row shows the icon and label loaded from the AppShareItem
 * at that position. The package manager and the Glide request manager are captured at construction
 * and reused for every bind. On recycle, the pending Glide load for the icon is cleared before the
 * view is emptied, so a late result cannot land in a reused row. Bind failures are logged and
 * reported instead of thrown, which leaves that row blank or partly filled.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.exceptions.NullContextException;
import com.norvenia.photolab.fragments.WebShareListFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class WebShareAppsAdapter extends ShareBaseAdapter {

    public static final String TAG = UtilsCommon.getTag("WebShareAppsAdapter");

    public final PackageManager packageManager;
    public final RequestManager requestManager;
    public final List<AppShareItem> items;

    public WebShareAppsAdapter(WebShareListFragment af, ArrayList<AppShareItem> items, WebShareListFragment clickHandler) {
        super(af, clickHandler);

        Context context = af.getContext();
        if (context == null) {
            throw new NullContextException();
        }

        this.packageManager = context.getPackageManager();
        this.requestManager = af.getRequestManager();
        // The list is kept by reference, so changes the caller makes show up here once the adapter
        // is notified.
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        var pm = packageManager;
        var holder = (ShareItemViewHolder) viewHolder;
        super.bindItemWidth(holder);

        // Any Throwable from loading is printed and recorded as a crash report while the list
        // keeps drawing. This includes the failure from a null item at an out-of-range position.
        try {
            AppShareItem item = getItem(position);
            item.loadIcon(pm, holder.icon, requestManager);
            item.loadLabel(pm, holder.label);
        } catch (Throwable th) {
            th.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, th);
        }
    }

    @Override
    public final void onViewRecycled(ShareItemViewHolder holder) {
        super.onViewRecycled(holder);
        requestManager.clear(holder.icon);
        holder.icon.setImageDrawable(null);
        holder.label.setText("");
    }

    @Override
    public final AppShareItem getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        return Utils.isValidIndex(position, items) ? items.get(position) : null;
    }
}
