/*
 * Reacts to a checkbox or switch toggle in one of two dialog fragments, picked by kind, and logs
 * an analytics event for it. Kind 0 expects a ConfigAlertV2DialogFragment and any other value an
 * OnHoldDialogFragment; a mismatch fails on the cast.
 */
package unnamed

import android.content.Context
import android.widget.CompoundButton
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photolab.fragments.BaseDialogFragment
import com.norvenia.photolab.fragments.ConfigAlertV2DialogFragment
import com.norvenia.photolab.fragments.OnHoldDialogFragment
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon

class FragmentCheckedChangeListener(
    val fragment: BaseDialogFragment,
    val kind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(
        view: CompoundButton?,
        isChecked: Boolean
    ) {
        when (kind) {
            0 -> {
                fragment as ConfigAlertV2DialogFragment
                val context: Context = fragment.requireContext()
                // Reading the lazy value computes the local identifier on first use, and it is
                // sent as the event's localId parameter.
                val value = fragment.localIdentifierLazy.value
                val manager: VMAnalyticManager = AnalyticsWrapper.getAnalyticsManager(context)
                val builder = EventParams.builder()
                builder.putString("localId", value)
                manager.logEvent("photo_processing_checkbox_tapped", builder.build(), false)
                fragment.updateButtonColors()
            }
            else -> {
                fragment as OnHoldDialogFragment
                // A dead fragment logs nothing; otherwise the switch's new checked state is logged
                // together with the subscription sku.
                if (UtilsCommon.isFragmentDead(fragment)) return

                AnalyticsEvent.logWarningDialogSwitch(
                    fragment.requireContext(),
                    "subscription_onhold",
                    fragment.sku,
                    isChecked
                )
            }
        }
    }
}
