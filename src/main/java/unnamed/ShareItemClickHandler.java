/*
 * Click handler for rows of a share list fragment's grouped adapter. It maps the clicked holder's
 * adapter position to a local position in the apps adapter and fetches that app item. It then
 * either shows the item's alternative targets or passes the item straight to the stored
 * OnAltClickListener.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.ShareBaseAdapter;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ShareItemClickHandler implements OnItemClickListener {
    public final boolean flag;
    public final Object payload;
    public final Object target;

    public ShareItemClickHandler(Object target, boolean flag, Object payload) {
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        ShareListFragment shareListFragment = (ShareListFragment) this.target;
        boolean flag = this.flag;
        AppShareItem.OnAltClickListener onAltClickListener = (AppShareItem.OnAltClickListener) this.payload;
        shareListFragment.getClass();
        // The click is ignored when the fragment is detached or when either adapter is still null.
        if (!UtilsCommon.isFragmentDetached(shareListFragment) && shareListFragment.adapter != null && shareListFragment.appsAdapter != null) {
            int adapterPosition = viewHolder.getAdapterPosition();
            // -1 is RecyclerView's value for a holder with no current adapter position, and such a
            // click is ignored.
            if (adapterPosition != -1) {
                GroupRecyclerViewAdapter.PositionInfo positionInfo = shareListFragment.adapter.getPositionInfo(adapterPosition);
                if (positionInfo != null) {
                    AppShareItem item = shareListFragment.appsAdapter.getItem(positionInfo.localPosition);
                    if (item != null) {
                        // If the item has no alternatives, or if showing them returns null, the
                        // item is selected at once. Otherwise the alternatives are shown and the
                        // shared lastClickTime is reset to 0.
                        if (!item.hasAltResolveInfo() || item.showAltResolveInfo(shareListFragment, view, flag, onAltClickListener) == null) {
                            onAltClickListener.onSelected(item);
                        } else {
                            ShareBaseAdapter.ShareItemViewHolder.lastClickTime = 0;
                        }
                    }
                }
            }
        }
    }
}
