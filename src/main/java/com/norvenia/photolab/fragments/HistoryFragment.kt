/*
 * Shows the history list and an empty-state message on top of a content-list base class. When
 * content loads, it reads the configured history limit and keeps one HistoryLiveData in the view
 * model, replacing it only when the stored limit differs. Each emission shows or hides the empty
 * view, passes the items to setContent, and reports the item count to a parent fragment that
 * implements HistoryChangedListener. onCreateView must run first to create the empty text view
 * that the observer toggles.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.informe.barbify.R
import com.norvenia.photolab.livedata.HistoryLiveData
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.viewmodel.HistoryViewModel
import com.norvenia.stickers.utils.UtilsCommon

class HistoryFragment : AbsContentListFragment() {

  /**
   * Stays null until onCreateView runs, so every use goes through a safe call.
   */
  private var emptyView: TextView? = null

  override fun onContentLoaded() {
    val limit = Settings.getHistoryLimit(requireContext())
    val vm by viewModels<HistoryViewModel>()
    // Recreate the history source when the configured limit has changed
    if (vm.history?.limit != limit) {
      vm.history = HistoryLiveData(vm.getAppContext(), limit)
    }
    vm.history!!.observe(this) {
      emptyView?.isVisible = UtilsCommon.isEmpty(it)
      setContent(it)
      (parentFragment as? HistoryChangedListener)?.onCountChanged(it?.size ?: 0)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val result = inflater.inflate(R.layout.templ_list, container, false) as ViewGroup
    // Because attachToRoot is true, inflate returns the root list layout, so findViewById searches
    // the whole tree for the empty view.
    val emptyView = inflater.inflate(R.layout.history_empty, result, true).findViewById<TextView>(R.id.empty)
    this.emptyView = emptyView
    emptyView?.text =
      CompatibilityHelper.fromHtml(Utils.getStringWithAppName(resources, R.string.history_empty))
    emptyView?.setOnClickListener(DispatchingClickListener(this, 7))
    return result
  }

  companion object {
    const val defaultValue = 0
    private val tag = KtUtils.tagOf(HistoryFragment::class)
  }

  interface HistoryChangedListener {
    fun onCountChanged(count: Int)
  }
}
