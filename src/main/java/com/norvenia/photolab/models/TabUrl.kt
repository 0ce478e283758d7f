package com.norvenia.photolab.models

/**
 * A web tab's page: its url, how many minutes it may be served from the cache (null or 0 for
 * never) and how many seconds to wait for it.
 */
data class TabUrl(
    val url: String,
    val cacheMaxAge: Int? = null,
    val webTabTimeout: Int? = null,
)
