/*
 * Listener bound to one FeedFragment that, when the connection is restored, hides the snackbars
 * and then refreshes the feed.
 */
package unnamed;

import com.norvenia.photolab.adapters.groups.CombosBannerAdapter;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.utils.ErrorHandler;

public final class FeedConnectionListener implements ConnectionLiveData.RestoreConnectionListener, CombosBannerAdapter.OnBannerClickListener {
    public final FeedFragment fragment;

    public FeedConnectionListener(FeedFragment feedFragment) {
        this.fragment = feedFragment;
    }

    @Override
    public final void onConnectionRestored() {
        FeedFragment feedFragment = this.fragment;
        // getClass() here only forces a NullPointerException when no fragment was given, before
        // any snackbar is touched.
        feedFragment.getClass();
        ErrorHandler.hideSnackbars();
        feedFragment.refreshFeed();
    }
}
