/*
 * A LayoutAdapter group that shows one fixed row for the case where the chooser lacks permission
 * to read photos.
 */
package com.norvenia.photolab.adapters.groups;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserPermissionItemAdapter extends LayoutAdapter {
    static {
        UtilsCommon.getTag("PhotoChooserPermissionItemAdapter");
    }

    public PhotoChooserPermissionItemAdapter(ActivityOrFragment activity, OnItemClickListener clickListener) {
        // Forwards the no-permission layout, the platform button1 id as the view inside it to
        // watch, and the caller's click listener to LayoutAdapter.
        super(activity, R.layout.photo_chooser_no_permission_item, android.R.id.button1, clickListener);
    }
}
