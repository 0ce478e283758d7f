/*
 * A recent-photos adapter for web images that reports its own tag as the adapter name. It forwards
 * binding through the typed PhotoChooserViewHolder path and unhooks the click listener when a
 * holder is recycled.
 */
package com.norvenia.photolab.adapters.groups;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserWebRecentAdapter extends PhotoChooserRecentAdapter {
    public static final String TAG = UtilsCommon.getTag("PhotoChooserWebRecentAdapter");

    public PhotoChooserWebRecentAdapter(ActivityOrFragment context, Bundle savedState, OnItemClickListener clickListener,
                                        MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        super(context, savedState, clickListener, multiChoiceListener);
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    /**
     * RecyclerView's untyped bind is cast to PhotoChooserViewHolder and sent to the typed overload
     * below, so any other holder type fails with ClassCastException.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // 将视图持有者转换为PhotoChooserViewHolder并调用基类的onBindViewHolder方法
        super.onBindViewHolder((PhotoChooserViewHolder) viewHolder, position);
    }

    /**
     * 绑定数据到视图持有者
     *
     * @param holder   要绑定数据的视图持有者
     * @param position 项在数据集中的位置
     */
    @Override
    public final void onBindViewHolder(PhotoChooserViewHolder holder, int position) {
        // 调用基类的onBindViewHolder方法
        super.onBindViewHolder(holder, position);
    }

    @Override
    public final void onViewRecycled(PhotoChooserViewHolder viewHolder) {
        // 调用基类的onViewRecycled方法
        super.onViewRecycled(viewHolder);

        // Cleared after the base recycle, so a reused holder carries no listener until it is bound
        // again.
        viewHolder.clickListener = null;
    }
}
