package com.norvenia.photolab.fragments.web_tab_fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvenia.photolab.domain.usecase.analytics.AnalyticsUtilsUC
import com.norvenia.photolab.domain.usecase.web.LoadWebTabUC
import com.norvenia.photolab.domain.usecase.web.RefreshByBgTimeoutProcessor
import com.norvenia.photolab.domain.usecase.web.RefreshByBgTimeoutUC
import com.norvenia.photolab.domain.usecase.web.RefreshOnStartIfErrorProcessor
import com.norvenia.photolab.domain.usecase.web.RefreshOnStartIfErrorUC
import com.norvenia.photolab.models.Tab
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the page of a web tab (from the fragment's arguments: the tab id, its legacy id, or a
 * "tab_url" given by a deep link) and keeps the tab's state. The page is loaded again when the
 * view starts after an error, and after a long stay in the background.
 */
class WebTabFragmentViewModel(
    private val loadWebTabUC: LoadWebTabUC,
    refreshByBgTimeoutUC: RefreshByBgTimeoutUC,
    refreshOnStartIfErrorUC: RefreshOnStartIfErrorUC,
    analyticsUtilsUC: AnalyticsUtilsUC,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * The tab this model loads. [url] is the address of the page last loaded, null before.
     */
    class Config(
        @JvmField val tabId: Int,
        @JvmField val legacyId: String,
        @JvmField val fakeUrl: String,
    ) {
        @JvmField
        var url: String? = null
    }

    @JvmField
    val config: Config

    /** Hash of the Success state the web view shows, so the same page is not loaded twice. */
    @JvmField
    var shownSuccessHash: Int? = null

    private val mutableState = MutableLiveData<WebTabDataState>(WebTabDataState.Loading)
    val state: LiveData<WebTabDataState> = mutableState

    private val viewLifecycleFlow = MutableStateFlow<Lifecycle?>(null)
    private var loadJob: Job? = null

    init {
        val tab = savedStateHandle.get<Tab>("tab")
        config = Config(
            savedStateHandle.get<Int>("android.intent.extra.UID") ?: tab?.id ?: 0,
            savedStateHandle.get<String>("tab_legacy_id") ?: tab?.legacyId ?: "web",
            savedStateHandle.get<String>("tab_url") ?: "",
        )
        RefreshByBgTimeoutProcessor(analyticsUtilsUC.context, this, viewLifecycleFlow) { refresh() }
        RefreshOnStartIfErrorProcessor(
            this,
            viewLifecycleFlow,
            { mutableState.value is WebTabDataState.Error },
            { reload() }
        )
        load()
    }

    /** The fragment hands over the lifecycle of each view it creates, and null when it is gone. */
    fun setViewLifecycle(lifecycle: Lifecycle?) {
        viewLifecycleFlow.value = lifecycle
    }

    private fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            loadWebTabUC(config.fakeUrl, config.tabId, null, null).collect { result ->
                mutableState.value = when {
                    result == null -> WebTabDataState.Loading
                    result.isSuccess -> result.getOrThrow().let {
                        config.url = it.webPageData.url
                        WebTabDataState.Success(it)
                    }
                    else -> WebTabDataState.Error(result.exceptionOrNull()!!)
                }
            }
        }
    }

    /** Retry after an error. */
    fun reload() {
        load()
    }

    /** Pull to refresh: the page is loaded and shown again even when it did not change. */
    fun refresh() {
        shownSuccessHash = null
        load()
    }

    /** An error of the page itself (load error, timeout, error reported by the page). */
    fun onError(error: Throwable) {
        mutableState.postValue(WebTabDataState.Error(error))
    }
}
