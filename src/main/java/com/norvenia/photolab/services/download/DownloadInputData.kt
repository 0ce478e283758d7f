package com.norvenia.photolab.services.download

import android.net.Uri
import android.os.Bundle
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.stickers.utils.FileExtension
import java.util.concurrent.atomic.AtomicLong

/**
 * One save request for the Downloader.
 *
 * @param uniqueId what is saved; its uri or bytes are the content unless [image] is given
 * @param image a local file to save instead of the id's uri, such as the result with its stickers
 * @param showToast whether the Downloader shows its own "saved" toast
 * @param silent a repeated save: the screen shows no toast of its own for it
 * @param downloadedUri an earlier saved copy, which is overwritten instead of adding a new one
 */
class DownloadInputData(
    @JvmField val uniqueId: DownloadUniqueId,
    image: Uri?,
    @JvmField val showToast: Boolean,
    @JvmField val silent: Boolean,
    downloadedUri: Uri?
) {
    @JvmField
    val requestId: Long = nextRequestId.incrementAndGet()

    @JvmField
    val sourceUri: Uri? = image ?: uniqueId.uri

    @JvmField
    val targetUri: Uri? = downloadedUri

    /**
     * The editor state goes along when the file must be drawn first.
     */
    @JvmField
    val sourceMeta: Bundle? = uniqueId.extras

    /**
     * Without a ready local file, a result with editor state is drawn through Share.
     */
    @JvmField
    val copyViaShare: Boolean = image == null && uniqueId.extras != null

    /**
     * From the source's name; bytes without a source are sniffed, and "jpg" is the fallback.
     */
    @JvmField
    val extension: String = FileExtension.getExtension(sourceUri).lowercase().ifEmpty {
        if (uniqueId.bytes != null && uniqueId.bytes.isNotEmpty()) {
            FileExtension.guessImageExtension(uniqueId.bytes)
        } else {
            "jpg"
        }
    }

    @JvmField
    val kind: ProcessingResultEvent.Kind = ProcessingResultEvent.Kind.getKindByFileExtension(extension)

    companion object {
        private val nextRequestId = AtomicLong()
    }
}
