/*
 * Web banner dialog with a fixed 0.9 by 0.7 size that, when its banner is closed, writes false to
 * a first-run preference flag and dismisses itself.
 */
package com.norvenia.photolab.fragments

import android.content.Context
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.models.SizeF
import com.norvenia.stickers.utils.UtilsCommon

class ChinaPrivacyPolicyDialogFragment : WebBannerDialogFragment() {

    override fun getDialogSize(): SizeF {
        return SizeF(0.9f, 0.7f)
    }

    override fun onBannerClosed() {
        // Returning early here guards the context!! dereference below.
        if(UtilsCommon.isFragmentDead(this)) return
        context!!.getSharedPreferences("firstrun", Context.MODE_PRIVATE).edit()
            .putBoolean("china_privacy_policy", false)
            .apply()
        // Allowing state loss lets the dismissal go ahead even after the host's state was saved.
        this.dismissAllowingStateLoss()
    }


    companion object {
        private val TAG = KtUtils.tagOf(ChinaPrivacyPolicyDialogFragment::class)
        const val DEFAULT_FLAGS = 0

    }
}
