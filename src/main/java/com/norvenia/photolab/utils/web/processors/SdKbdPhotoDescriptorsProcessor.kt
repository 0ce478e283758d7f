/*
 * Abstract base for processors that send a photo descriptor, with sendDescriptor left to
 * subclasses. PhotoDescriptor pairs a source with its data and derives a hash from that data.
 */
package com.norvenia.photolab.utils.web.processors

import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import java.util.UUID

abstract class SdKbdPhotoDescriptorsProcessor(
    val activityOrFragment: ActivityOrFragment,
) : WebActionProcessor {

    abstract fun sendDescriptor(descriptor: String?)

    data class PhotoDescriptor(val src: String, val data: String) {

        // Computed on every read as the MD5 of data. If hashing throws or yields null, a random
        // UUID is used, and each read then returns a different value.
        val hash: String
            get() = try {
                Utils.md5(data)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            } ?: UUID.randomUUID().toString()
    }
}
