/*
 * Refreshes the button colors of a ConfigAlertV2DialogFragment whenever the checked radio button
 * in the group changes, whichever one it is.
 */
package unnamed

import android.widget.RadioGroup
import com.norvenia.photolab.fragments.ConfigAlertV2DialogFragment

class AlertRadioGroupListener(
    val fragment: ConfigAlertV2DialogFragment
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(
        group: RadioGroup?,
        checkedId: Int
    ) {
        fragment.updateButtonColors()
    }
}
