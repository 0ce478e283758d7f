package com.norvenia.photolab.services.download

import android.net.Uri

/**
 * The outcome of one save: the gallery uri of the saved file (for a web page's save, started
 * with DownloadViewModel.load, the uri it was asked to save), or null when the save failed.
 * A silent result is one whose screen shows no "saved" toast of its own.
 */
class DownloadResult(
    @JvmField val requestId: Long,
    @JvmField val uri: Uri?
) {
    @JvmField
    val failed: Boolean = uri == null

    @JvmField
    var silent: Boolean = false
}
