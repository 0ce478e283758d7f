/*
 * Downloads a list of strings from a config endpoint and shows them in a popup menu anchored to a
 * radio button. The popup opens at once with a placeholder item. The request and JSON parse run on
 * the IO dispatcher, then the menu is refilled with one item per string. Any failure, such as a
 * non-2xx reply or an empty list, dismisses the popup.
 */
package com.norvenia.photolab.sync

import android.view.Menu
import android.widget.RadioButton
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.isNotNullOrEmpty
import com.norvenia.photolab.utils.network.OkHttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import unnamed.PopupMenuItemListener

object CustomConfig {
    val TAG = KtUtils.tagOf(CustomConfig::class)
    val configUrl = "http://" + Constants.getApiHost() + "/config/android/barbify/list"

    fun showCustomListPopup(
        activityOrFragment: EasterEggDialogFragment,
        v: RadioButton,
        onSelected: (String) -> Unit,
        onDismiss: PopupMenu.OnDismissListener
    ) {
        // Runs in the fragment's lifecycle scope, so the work is cancelled once that lifecycle is
        // destroyed.
        activityOrFragment.lifecycleScope.launch {
            val popup = PopupMenu(v.context, v)
            try {
                popup.setOnDismissListener(onDismiss)
                // Placeholder item shown while the list is loading
                popup.menu.add(0, 0, 0, " \u231b\ufe0f \u231b\ufe0f \u231b\ufe0f \u231b\ufe0f \u231b\ufe0f")
                popup.show()
                // The OkHttp execute call blocks, so it runs on Dispatchers.IO instead of the main
                // thread.
                val list: List<String> = withContext(Dispatchers.IO) {
                    val request: Request = Request.Builder()
                        .url(configUrl).build()

                    OkHttpUtils.getClient(activityOrFragment.requireContext())
                        .newCall(request)
                        .execute()
                        .use { response: Response ->
                            if (!response.isSuccessful) {
                                throw HttpException(response.code, response.message)
                            }
                            // The labelled return hands the parsed list out of withContext, and
                            // use closes the body and reader afterwards.
                            response.body.use { body ->
                                body?.charStream().use { stream ->
                                    return@withContext Gson().fromJson(
                                        stream,
                                        object : TypeToken<List<String>>() {}.type
                                    )
                                }
                            }
                        }
                }
                // A null or empty list is thrown as an error so the catch below dismisses the
                // popup.
                if (!list.isNotNullOrEmpty()) {
                    throw IllegalStateException("Empty list")
                }
                val menu: Menu = popup.menu
                // Clears the placeholder first; for a list ["a","b"], "a" gets item id 0 and "b"
                // gets item id 1.
                menu.clear()
                list.forEachIndexed { index, s: String ->
                    menu.add(0, index, 0, s)
                }
                popup.setOnMenuItemClickListener(PopupMenuItemListener(activityOrFragment, onSelected))
            } catch (e: Throwable) {
                e.printStackTrace()
                popup.dismiss()
                if (!activityOrFragment.isFragmentAttached()) {
                    ErrorLocalization.logAndShowError(activityOrFragment.requireContext(), TAG, e)
                }
            }
        }
    }
}
