package com.norvenia.photolab.models

/**
 * One load of a feed: its items and the offset id of the next page (null at the end).
 */
class FeedResult(private val list: List<TypedContent>?, private val nextOffsetId: Long?) {
    fun getList(): List<TypedContent>? = list

    fun getNextOffsetId(): Long? = nextOffsetId
}
