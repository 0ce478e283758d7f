package com.norvenia.photolab.adapters.groups;

import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserRecentAdapter extends RecentBaseAdapter {

    public static final String TAG = UtilsCommon.getTag("PhotoChooserRecentAdapter");

    protected PhotoChooserRecentAdapter() {
        super(null, null, null, null);
    }

    /**
     * Same layout id as the other photo chooser image adapters, so all of them report one shared
     * view type.
     */
    @Override
    public final int getItemViewType(int position) {
        // 返回项视图的布局资源ID
        return R.layout.photo_chooser_image_item;
    }

    @Override
    public String getAdapterName() {
        return TAG;
    }
}
