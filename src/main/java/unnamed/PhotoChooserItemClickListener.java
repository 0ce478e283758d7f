/*
 * Item-click listener that links a photo chooser image fragment to its pager fragment, with mode
 * choosing the action. Mode 0 asks the pager fragment for recent photos. Any other mode passes a
 * FragmentTaskRunnable with action 2 to the pager's runAfterAgreement, with "unknown" as the first
 * argument.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public final class PhotoChooserItemClickListener implements OnItemClickListener {
    public final int mode;
    public final PhotoChooserImageFragment imageFragment;
    public final PhotoChooserPagerFragment pagerFragment;

    public PhotoChooserItemClickListener(PhotoChooserImageFragment photoChooserImageFragment, PhotoChooserPagerFragment photoChooserPagerFragment, int mode) {
        this.mode = mode;
        this.imageFragment = photoChooserImageFragment;
        this.pagerFragment = photoChooserPagerFragment;
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        PhotoChooserPagerFragment photoChooserPagerFragment = this.pagerFragment;
        PhotoChooserImageFragment photoChooserImageFragment = this.imageFragment;
        switch (this.mode) {
            case 0:
                photoChooserImageFragment.getClass();
                // Both modes act only while the image fragment is attached and the pager fragment
                // is not finished; otherwise the click is dropped.
                if (!UtilsCommon.isFragmentDetached(photoChooserImageFragment) && !Utils.isFragmentFinished(photoChooserPagerFragment)) {
                    photoChooserPagerFragment.requestRecentPhotos();
                    return;
                }
                return;
            default:
                photoChooserImageFragment.getClass();
                if (!UtilsCommon.isFragmentDetached(photoChooserImageFragment) && !Utils.isFragmentFinished(photoChooserPagerFragment)) {
                    photoChooserPagerFragment.getClass();
                    // This mode also checks that the pager fragment itself is attached before it
                    // hands over the task.
                    if (!UtilsCommon.isFragmentDetached(photoChooserPagerFragment)) {
                        photoChooserPagerFragment.runAfterAgreement("unknown", new FragmentTaskRunnable(photoChooserPagerFragment, null, 2));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
