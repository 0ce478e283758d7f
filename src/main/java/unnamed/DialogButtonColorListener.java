/*
 * Tints the positive and negative buttons of an AlertDialog when it is shown, using colors
 * captured at construction. A null color leaves that button's default styling. Nothing is tinted
 * if the owning fragment is already dead when onShow fires.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvenia.photolab.fragments.ConfigAlertDialogFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public final class DialogButtonColorListener implements DialogInterface.OnShowListener {
    public final ConfigAlertDialogFragment fragment;
    public final Integer positiveColor;
    public final AlertDialog dialog;
    public final Integer negativeColor;

    public DialogButtonColorListener(ConfigAlertDialogFragment fragment, Integer positiveColor, AlertDialog dialog, Integer negativeColor) {
        this.fragment = fragment;
        this.positiveColor = positiveColor;
        this.dialog = dialog;
        this.negativeColor = negativeColor;
    }

    /**
     * Colors are applied on show rather than at construction because AlertDialog.getButton returns
     * null until the dialog has been created.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        ConfigAlertDialogFragment configAlertDialogFragment = this.fragment;
        // getClass() throws NullPointerException for a null fragment, so that case fails here
        // before isDead is checked.
        configAlertDialogFragment.getClass();
        if (!UtilsCommon.isDead(configAlertDialogFragment)) {
            Integer positive = this.positiveColor;
            if (positive != null) {
                // A null result skips only that button.
                TextView button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(positive.intValue());
                }
            }
            Integer negative = this.negativeColor;
            // Handled apart from the positive color, so either color may be given alone.
            if (negative != null) {
                TextView negativeButton = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setTextColor(negative.intValue());
                }
            }
        }
    }
}
