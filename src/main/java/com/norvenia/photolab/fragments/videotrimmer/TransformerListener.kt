/*
 * Connects a media3 Transformer export to a suspended coroutine. Completion resumes the
 * continuation with Unit, and an error resumes it with the ExportException, so the awaiting code
 * either returns or throws.
 */
package com.norvenia.photolab.fragments.videotrimmer

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.TransformationRequest
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation

class TransformerListener(
    val continuation: CancellableContinuation<Unit>
) : Transformer.Listener {
    override fun onFallbackApplied(
        composition: Composition,
        originalTransformationRequest: TransformationRequest,
        fallbackTransformationRequest: TransformationRequest
    ) {
        // Keeps the default behaviour for fallback notifications.
        super.onFallbackApplied(composition, originalTransformationRequest, fallbackTransformationRequest)
    }

    override fun onCompleted(composition: Composition, result: ExportResult) {
        // A CancellableContinuation may be resumed only once, so each listener instance must serve
        // a single export.
        continuation.resumeWith(Result.success(Unit))
    }

    override fun onError(composition: Composition, result: ExportResult, exportException: ExportException) {
        continuation.resumeWith(Result.failure(exportException))
    }

    override fun b() {}
}
