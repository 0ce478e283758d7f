/*
 * Long-click handler that shows the fragment's video preview toast unless UtilsCommon reports the
 * fragment unavailable.
 */
package unnamed;

import android.view.View;

import com.norvenia.photolab.draw.ResultDrawFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ResultLongClickListener implements View.OnLongClickListener {
    public final ResultDrawFragment fragment;

    public ResultLongClickListener(ResultDrawFragment resultDrawFragment) {
        this.fragment = resultDrawFragment;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        if (!UtilsCommon.isUnavailable(this.fragment)) {
            this.fragment.showVideoPreviewToast();
        }
        // True in every case, even when nothing is shown, so the long click counts as consumed.
        return true;
    }
}
