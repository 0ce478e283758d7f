/*
 * Stores blocked user ids comma-joined under USER_KEY with a synchronous commit; the in-memory
 * list is untouched.
 */
package com.norvenia.photolab.db

internal fun BlockedContentSource.putUserAsync(copyArray: List<Int>) {
    prefs.edit().putString(
        BlockedContentSource.USER_KEY,
        copyArray.joinToString(",")
    ).commit()
}
