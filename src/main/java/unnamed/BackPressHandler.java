/*
 * One back-press listener is shared by four screens: type picks which screen's handling runs, and
 * target holds that screen. The result is true only when this handler acted on the press itself,
 * by showing a dialog or cancelling work. Types 0 and 1 always return false. Type 2 returns true
 * only when it shows the leave dialog. Other types return true only when a processing child
 * fragment is cancelled.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.informe.barbify.R;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.sdkeyboard.activities.selfies.SelfiesChooser;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.photolab.wastickers.activities.WAExportActivity;
import com.norvenia.photolab.wastickers.fragments.SNDStickersProcessingFragment;
import com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public final class BackPressHandler implements OnBackPressedListener {
    public final int type;
    public final Object target;

    public BackPressHandler(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // com.norvenia.photolab.utils.lifecycle.OnBackPressedListener
    public final boolean onBackPressed(boolean z) {
        Object obj = this.target;
        switch (this.type) {
            case 0:
                ((DollActivity) obj).viewModel.getClass();
                return false;
            case 1:
                // SelfiesChooser handles the press itself, but false is still returned.
                SelfiesChooser.handleBackPressed((SelfiesChooser) obj);
                return false;
            case 2:
                WAExportActivity wAExportActivity = (WAExportActivity) obj;
                wAExportActivity.getClass();
                if (!UtilsCommon.isActivityDead(wAExportActivity)) {
                    // whiteListed is a nullable Boolean; null counts as not whitelisted, so the
                    // leave dialog shows until a true value is known.
                    Boolean bool = wAExportActivity.stickerPackClient.whiteListed;
                    if (!Boolean.valueOf(bool != null && bool.booleanValue()).booleanValue()) {
                        if (UtilsCommon.isActivityDead(wAExportActivity)) {
                            return true;
                        }
                        WAExportActivity.LeaveDialogFragment leaveDialogFragment = new WAExportActivity.LeaveDialogFragment();
                        // Gives the fragment a non-null arguments Bundle.
                        leaveDialogFragment.setArguments(new Bundle());
                        // The tag lets the fragment manager find this dialog by name.
                        Utils.showDialogFragment(wAExportActivity.getSupportFragmentManager(), leaveDialogFragment, "wa_export_leave_dialog");
                        return true;
                    }
                }
                // Reached for a dead activity or a whitelisted pack, and lets the back press go
                // on.
                return false;
            default:
                SNDStickersTabFragment sNDStickersTabFragment = (SNDStickersTabFragment) obj;
                sNDStickersTabFragment.getClass();
                if (UtilsCommon.isFragmentDead(sNDStickersTabFragment)) {
                    return false;
                }
                Fragment child = sNDStickersTabFragment.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
                // Only a live SNDStickersProcessingFragment in the content frame is cancelled; any
                // other child, or none, lets back go on.
                if (!(!UtilsCommon.isFragmentDead(child) && (child instanceof SNDStickersProcessingFragment))) {
                    return false;
                }
                ((SNDStickersProcessingFragment) child).cancelGeneration();
                return true;
        }
    }
}
