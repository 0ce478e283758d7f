/*
 * Shows the exit confirmation dialog: the yes button and the back key finish the host activity,
 * and the no button dismisses the dialog. When the AdPreloadManager holds an exit ad that passes
 * both its shouldPreload and hasShown checks, that ad is shown in the layout's ad_parent
 * container. The dialog dismisses itself whenever the fragment pauses, and on destroy it asks the
 * preload manager to release the exit ad.
 */
package com.norvenia.photolab.ads.appexit

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.barbify.R
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.rect.AdMobNativeRectAd
import com.norvenia.photolab.fragments.BaseDialogFragment
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon

class AppExitAdDialogFragment : BaseDialogFragment(), View.OnClickListener {

    override fun onClick(v: View?) {
        // Clicks that arrive after the fragment is no longer alive are ignored, so neither finish
        // nor dismiss runs on a dead fragment.
        if (UtilsCommon.isDead(this)) return

        when(v?.id) {
            R.id.yes -> activity?.finish()
            R.id.no -> dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.app_exit_ad_fragment, null, false)
        view.findViewById<View>(R.id.yes).setOnClickListener(this)
        view.findViewById<View>(R.id.no).setOnClickListener(this)

        var ad: AdMobNativeRectAd? = null
        val parent = view.findViewById<FrameLayout>(R.id.ad_parent)
        (AdHelper.getPreloadManager(context) as AdPreloadManager).apply {
            // The preloaded exit ad is reused only when both checks return true; otherwise ad
            // stays null and nothing goes into the container.
            if (exitAd?.shouldPreload() == true && exitAd?.hasShown() == true) {
                ad = exitAd
            }
        }
        ad.toString()
        // The container is made visible only when there is an ad to put in it.
        ad?.let { parent.visibility = View.VISIBLE; it.showAd(this, parent)}

        var builder = MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
            .setBackgroundInsetStart(0)
            .setBackgroundInsetEnd(0)
            .setBackgroundInsetTop(0)
            .setBackgroundInsetBottom(0)
            .setOnKeyListener(object : OnAnalyticsBackKeyListener(this) {
                // Same outcome as the yes button, guarded by the same liveness check.
                override fun consumeKey(): Boolean {
                    if (!UtilsCommon.isDead(this@AppExitAdDialogFragment)) {
                        activity?.finish()
                    }
                    return false
                }
            })
            .setView(view)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(false)
        return dialog
    }

    override fun onPause() {
        super.onPause()
        dismissAllowingStateLoss()
    }

    override fun onDestroy() {
        (AdHelper.getPreloadManager(requireContext()) as AdPreloadManager).releaseExitAd()
        super.onDestroy()
    }

    companion object {
        val TAG: String = KtUtils.tagOf(AppExitAdDialogFragment::class)
    }
}
