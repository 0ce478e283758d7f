/*
 * Dialog button handler that, when the result fragment is still alive, logs a change_photo tap and
 * asks the tab fragment to open the photo chooser.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment;
import com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment;
import com.norvenia.stickers.utils.UtilsCommon;

// The first argument is the result fragment, the second argument is the holding context, and the third argument is the tab fragment.
public final class StickersChangePhotoListener implements DialogInterface.OnClickListener {
  public final SNDStickersResultFragment resultFragment;
  public final Context context;
  public final SNDStickersTabFragment tabFragment;

  public StickersChangePhotoListener(
          SNDStickersResultFragment resultFragment, Context context,
          SNDStickersTabFragment tabFragment) {
    this.resultFragment = resultFragment;
    this.context = context;
    this.tabFragment = tabFragment;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int id) {
    // If the result fragment is dead, nothing is logged and no chooser opens.
    if (!UtilsCommon.isDead(this.resultFragment)) {
      AnalyticsEvent.logButtonTap(this.context, "change_photo", null);
      this.tabFragment.openPhotoChooser(true);
    }
  }
}
