/*
 * Item-click listener that acts on a stickers result fragment's host activity. On each click it
 * casts the stored target to that fragment and does nothing if UtilsCommon.isDead reports it dead.
 * Otherwise the boolean given at construction chooses between opening the drawer with the
 * button_sidebar action type and re-enabling back presses.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ListenerEventAdapter implements OnItemClickListener {

    public final int kind;
    /**
     * Must be a SNDStickersResultFragment whose activity is a ToolbarActivity; otherwise the casts
     * in onItemClick throw ClassCastException.
     */
    public final Object target;
    public final boolean buttonMode;

    public ListenerEventAdapter(int mode, Object listener, boolean follow) {
        this.kind = mode;
        this.target = listener;
        this.buttonMode = follow;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, View v) {
        SNDStickersResultFragment fragment = (SNDStickersResultFragment) this.target;
        fragment.getClass();

        // Checked first, so getActivity and the activity casts below run only while the fragment
        // still counts as alive.
        if(!UtilsCommon.isDead((Fragment) fragment)){

            if(this.buttonMode){
                ToolbarActivity activity = (ToolbarActivity) fragment.getActivity();
                AnalyticsEvent.SidebarActionType actionType = AnalyticsEvent.SidebarActionType.button_sidebar;

                activity.openDrawer(actionType);
            }else{
                ToolbarActivity activity = (ToolbarActivity) fragment.getActivity();
                activity.setBackPressedEnabled(true);
            }
        }
    }
}
