package com.norvenia.photolab.domain.model.web

/**
 * A null webTabTimeout is allowed; equality compares both the page and the webTabTimeout.
 */
data class WebTabData(val webPageData: WebPageData, val webTabTimeout: Int?)
