package com.norvenia.photolab.domain.model.web

/**
 * A null tabId is allowed; equality compares both the page and the tabId.
 */
data class WebTabData(val webPageData: WebPageData, val tabId: Int?)
