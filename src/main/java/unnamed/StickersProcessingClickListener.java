/*
 * Click handler for the stickers processing screen. While the fragment is alive, it either opens
 * the host's drawer, recorded as a sidebar button action, or re-enables back-press handling on the
 * host.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.wastickers.fragments.SNDStickersProcessingFragment;
import com.norvenia.stickers.utils.UtilsCommon;

// The first argument is the fragment, and the second argument is whether to open the drawer.
public final class StickersProcessingClickListener implements View.OnClickListener {
  public final SNDStickersProcessingFragment fragment;
  public final boolean fromButton;

  public StickersProcessingClickListener(
      SNDStickersProcessingFragment fragment, boolean fromButton) {
    this.fragment = fragment;
    this.fromButton = fromButton;
  }

  @Override
  public final void onClick(View view) {
    // In both branches getActivity is cast to ToolbarActivity, so another host type throws
    // ClassCastException, and a null activity throws NullPointerException at the call.
    Fragment fragment = this.fragment;
    boolean fromButton = this.fromButton;
    if (!UtilsCommon.isDead(fragment)) {
      if (fromButton) {
        ((ToolbarActivity) fragment.getActivity()).openDrawer(AnalyticsEvent.SidebarActionType.button_sidebar);
      } else {
        ((ToolbarActivity) fragment.getActivity()).setBackPressedEnabled(true);
      }
    }
  }
}
