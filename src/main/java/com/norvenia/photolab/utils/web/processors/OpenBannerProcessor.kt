/*
 * Handles "banner" web URL actions by opening a banner screen for the placement named in the
 * query. Query parameters other than func, placement and the two onClose spellings are forwarded
 * as string extras. When a valid onClose callback name is given, the banner is launched for a
 * result, and on return that function is evaluated as name + "()". Otherwise the banner is started
 * without tracking. The callback name survives recreation through saved state.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.norvenia.photolab.activities.web_banner.WebBannerActivity
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper
import com.norvenia.photolab.utils.toLowerCaseUs
import com.norvenia.photolab.utils.web.WebActionCallback

class OpenBannerProcessor constructor(
    private val activityOrFragment: ActivityOrFragment,
    val webActionCallback: WebActionCallback?
) : SavedStateHelper(activityOrFragment, TAG), WebUrlActionProcessor {

    var onCloseJsFun: String? = null
    /**
     * Fires on any result code; with no stored callback name, nothing is evaluated.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        activityOrFragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            webActionCallback?.evaluateJs(
                (onCloseJsFun ?: return@registerForActivityResult) +
                    "()"
            )
        }

    override fun saveState(): Bundle {
        return Bundle().apply {
            putString("on_close_js_fun", onCloseJsFun) //javascript function name
        }
    }

    override fun restoreState(savedInstanceState: Bundle) {
        onCloseJsFun = savedInstanceState.getString("on_close_js_fun")
    }

    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        if (action != "banner") return false
        val context: Context = activityOrFragment.requireContext()

        val func = uri.getQueryParameter("func")
        val placement = uri.getQueryParameter("placement")
        // A missing placement is reported to the page as a failure, but the URL still counts as
        // handled.
        if (TextUtils.isEmpty(placement)) {
            webActionCallback?.reportUriFailure(uri, func, "missing placement")
            return true // uri handled
        }

        // Reads "onClose" first, then the lowercased spelling; a name rejected by isCallbackName
        // is dropped. For example, ?onclose=closeBanner is used when onClose is absent.
        var onCloseFunc = uri.getQueryParameter("onClose")
        if (TextUtils.isEmpty(onCloseFunc)) {
            onCloseFunc = uri.getQueryParameter(ON_CLOSE_LOWERCASE)
        }
        if (!WebActionCallback.isCallbackName(onCloseFunc)) onCloseFunc = null

        val extra = HashMap<String, String>()
        // For example, ?placement=top&func=f&color=red yields extras {color=red}.
        val params = uri.queryParameterNames.toMutableList()
            .apply { removeAll(setOf("func", "placement", "onClose", ON_CLOSE_LOWERCASE)) }
        params.forEach {
            extra[it] = uri.getQueryParameter(it)
        }

        // Stored before launching, so the result callback reads this request's name; it also
        // replaces any earlier one.
        onCloseJsFun = onCloseFunc
        val banner = Banner(placement!!, context)
        val i = WebBannerActivity.createIntent(
            context,
            banner,
            extra,
            false
        )
        // Without a callback there is nothing to report on close, so a plain start is used.
        if (TextUtils.isEmpty(onCloseFunc)) {
            context.startActivity(i)
        } else {
            resultLauncher.launch(i)
        }
        return true
    }

    companion object {
        val TAG = KtUtils.tagOf(OpenBannerProcessor::class)
        val ON_CLOSE_LOWERCASE = "onClose".toLowerCaseUs()
    }

}
