/*
 * Links a privacy checkbox to two views: the target view is enabled only while checked, and the
 * message view shows while unchecked.
 */
package unnamed

import android.view.View
import android.widget.CompoundButton
import com.norvenia.photolab.fragments.LaunchPrivacyFragment
import com.norvenia.stickers.utils.UtilsCommon

class PrivacyCheckListener(
    val fragment: LaunchPrivacyFragment,
    val targetView: View,
    val messageView: View
) : CompoundButton.OnCheckedChangeListener
{
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (UtilsCommon.isInvalid(fragment)) return
        targetView.setEnabled(isChecked)
        // GONE, not INVISIBLE, so the hidden message frees its layout space.
        messageView.setVisibility(if (isChecked) View.GONE else View.VISIBLE)
    }
}
