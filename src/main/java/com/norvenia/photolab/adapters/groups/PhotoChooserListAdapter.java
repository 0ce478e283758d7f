/*
 * A GroupAdapter for a photo-chooser grid that gives every position the shared
 * photo_chooser_image_item layout id as its view type and names itself by its tag. Its lookup,
 * count, selection, bind, create and recycle overrides pass null to the Utils and UtilsCommon
 * index, list and uri checks, and treat the holders they get as PhotoChooserViewHolder.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserListAdapter extends GroupAdapter {
    /**
     * Built once at class load by UtilsCommon.getTag from the class name string; getAdapterName
     * hands back this same value, so it is the name the group reports.
     */
    public static final String TAG = UtilsCommon.getTag("PhotoChooserListAdapter");

    @Override
    public final Object getItem(int position) {
        // 使用Utils.isValidIndex检查位置是否有效
        if (Utils.isValidIndex(position, null)) {
            throw null;
        }
        return null;
    }

    /**
     * 返回项的总数
     *
     * @return 项的总数
     */
    @Override
    public final int getItemCount() {
        // 使用UtilsCommon检查列表是否为空
        if (!UtilsCommon.isEmpty((java.util.List<?>) null)) {
            throw null;
        }
        return 0;
    }

    /**
     * 获取给定项的视图类型
     *
     * @param position 项的位置
     * @return 给定位置项的视图类型
     */
    @Override
    public final int getItemViewType(int position) {
        // 返回项视图的布局资源ID
        return R.layout.photo_chooser_image_item;
    }

    /**
     * 获取类的基本名称
     *
     * @return 类的基本名称
     */
    @Override
    public final String getAdapterName() {
        // 返回类名
        return TAG;
    }

    /**
     * 检查项是否可选
     *
     * @param position 项的位置
     * @return true如果项可选, false否则
     */
    @Override
    public final boolean isItemSelectable(int position) {
        // 使用Utils.isValidIndex检查位置是否有效
        if (!Utils.isValidIndex(position, null)) {
            throw null;
        }
        throw null;
    }

    /**
     * 用数据绑定视图持有者
     *
     * @param holder   要绑定数据的视图持有者
     * @param position 项的位置
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast needs every holder bound here to be a PhotoChooserViewHolder; a holder of any
        // other type fails with ClassCastException before any check runs.
        PhotoChooserViewHolder phHolder = (PhotoChooserViewHolder) holder;
        if (Utils.isValidIndex(position, null)) {
            throw null;
        }
        if (!UtilsCommon.isUriEmpty(null)) {
            throw null;
        }

        phHolder.clickListener = null;
    }

    /**
     * 创建视图持有者
     *
     * @param parent   视图持有者的父视图组
     * @param viewType 视图持有者的视图类型
     * @return 创建的视图持有者
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        new PhotoChooserViewHolder(null, parent);
        throw null;
    }

    /**
     * 当视图持有者回收时调用
     *
     * @param viewHolder 被回收的视图持有者
     */
    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        // The holder is cast before the superclass recycle runs, so a holder of another type fails
        // here, ahead of the base cleanup.
        PhotoChooserViewHolder phHolder = (PhotoChooserViewHolder) viewHolder;
        // 调用父类的onViewRecycled方法
        super.onViewRecycled(phHolder);
        throw null;
    }
}
