/*
 * Handles two events from the share list of a ShareListFragment. A plain item click sends a
 * share-tap analytics event and tells the client the share list is dismissed, while choosing an
 * app records its package and class on the fragment and asks the client to start a share intent
 * for it. Both do nothing once the fragment is dead.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.share.ShareActivityHelper;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ShareListClickHandler implements OnItemClickListener, AppShareItem.OnAltClickListener {
    public final ShareListFragment fragment;
    public final BaseActivity activity;
    public final ShareListFragment.Client client;

    public ShareListClickHandler(ShareListFragment shareListFragment, BaseActivity baseActivity, ShareListFragment.Client client2) {
        this.fragment = shareListFragment;
        this.activity = baseActivity;
        this.client = client2;
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        ShareListFragment shareListFragment = this.fragment;
        shareListFragment.getClass();
        if (!UtilsCommon.isDead(shareListFragment)) {
            // The "from" parameter is "construct" for a ConstructorModel template and null for any
            // other template.
            String str2 = shareListFragment.template instanceof ConstructorModel ? "construct" : null;
            VMAnalyticManager manager = AnalyticsWrapper.getManager(this.activity);
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putString("from", str2);
            manager.sendEvent("photolab_share_tapped", builder.build(), false);
            // Dismissal is reported only after the event has been sent.
            this.client.onShareDismissed();
        }
    }

    @Override
    public final void onSelected(AppShareItem appShareItem) {
        ShareListFragment shareListFragment = this.fragment;
        shareListFragment.getClass();
        if (!UtilsCommon.isDead(shareListFragment)) {
            // Storing package and class first means the fragment's pending fields are set by the
            // time startShareIntent is called.
            shareListFragment.pendingPackage = appShareItem.getPackageName();
            shareListFragment.pendingActivity = appShareItem.getClassName();
            // The intent comes from ShareActivityHelper for this activity, and the chosen item is
            // passed along with it.
            this.client.startShareIntent(ShareActivityHelper.createShareIntent(this.activity), appShareItem);
        }
    }
}
