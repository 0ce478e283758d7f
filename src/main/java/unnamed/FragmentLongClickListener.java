package unnamed;

import android.view.View;

import com.norvenia.photolab.fragments.CompositionInfoFragment;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Long-click handler for two fragments, chosen by kind. Kind 0 shows the original over the
 * composition preview until the touch ends (the preview's touch listener switches back). Kind 1
 * frees the easter egg dialog's test allocations.
 */
public final class FragmentLongClickListener implements View.OnLongClickListener {

    public final Object fragment;
    public final int kind;

    public FragmentLongClickListener(Object fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (kind) {
            case 0: {
                CompositionInfoFragment info = (CompositionInfoFragment) fragment;
                if (UtilsCommon.isDead(info)) {
                    return false;
                }
                info.loadPreview(true);
                return true;
            }
            default: {
                EasterEggDialogFragment dialog = (EasterEggDialogFragment) fragment;
                if (UtilsCommon.isDead(dialog)) {
                    return false;
                }
                // The memory button allocates on each tap; a long press gives it all back.
                for (android.graphics.Bitmap bitmap : EasterEggDialogFragment.memoryBitmaps) {
                    bitmap.recycle();
                }
                EasterEggDialogFragment.memoryBitmaps.clear();
                dialog.updateMemoryInfo();
                return true;
            }
        }
    }
}
