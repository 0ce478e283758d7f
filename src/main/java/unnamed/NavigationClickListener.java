package unnamed;

import android.app.Dialog;
import android.view.View;

import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Buttons of the processing variant dialog. Kind 0 is the step back button; any other kind is the
 * toolbar's back button, which cancels the dialog so its callback hears about it.
 */
public final class NavigationClickListener implements View.OnClickListener {

    public final ProcessingVariantDialogFragment fragment;
    public final int kind;

    public NavigationClickListener(ProcessingVariantDialogFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        if (UtilsCommon.isDead(fragment)) {
            return;
        }
        switch (kind) {
            case 0:
                fragment.navigateStep(true);
                return;
            default: {
                Dialog dialog = fragment.getDialog();
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    fragment.dismissAllowingStateLoss();
                }
            }
        }
    }
}
