package com.norvenia.photolab.fragments.web_tab_fragment

import com.norvenia.photolab.domain.model.web.WebTabData

/**
 * What a web tab shows: a spinner while its page loads, the page, or an error with a retry.
 */
sealed class WebTabDataState {

    object Loading : WebTabDataState()

    /** Equal pages give equal states, so a page already shown is not rendered again. */
    data class Success(@JvmField val data: WebTabData) : WebTabDataState()

    class Error(@JvmField val cause: Throwable) : WebTabDataState()
}
