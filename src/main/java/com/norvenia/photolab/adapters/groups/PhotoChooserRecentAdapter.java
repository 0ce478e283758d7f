/*
 * A RecentBaseAdapter for recently used photos in the chooser, reusing the same image-item layout
 * id as the other chooser adapters.
 */
package com.norvenia.photolab.adapters.groups;

import android.os.Bundle;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserRecentAdapter extends RecentBaseAdapter {

    public static final String TAG = UtilsCommon.getTag("PhotoChooserRecentAdapter");

    protected PhotoChooserRecentAdapter() {
        // Passes null for context, saved state and both listeners, so only subclasses can build an
        // instance without them.
        super(null, null, null, null);
    }

    public PhotoChooserRecentAdapter(ActivityOrFragment context, Bundle savedState, OnItemClickListener clickListener,
                                     MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        // All four arguments go unchanged to RecentBaseAdapter, which receives the saved Bundle
        // for restoring its state.
        super(context, savedState, clickListener, multiChoiceListener);
    }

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
