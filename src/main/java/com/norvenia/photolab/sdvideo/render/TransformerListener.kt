/*
 * Bridges Transformer callbacks to a CompletableDeferred: a finished export completes it with the
 * ExportResult, and an error completes it exceptionally, so awaiting code gets the result or the
 * ExportException.
 */
package com.norvenia.photolab.sdvideo.render

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CompletableDeferred

class TransformerListener(private val deferred: CompletableDeferred<ExportResult>) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        deferred.complete(exportResult)
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException
    ) {
        deferred.completeExceptionally(exportException)
    }

}
