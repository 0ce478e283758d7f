/*
 * Merges processors into one, flattening nested combinations, and offers each URL action to the
 * URL-capable members in order until one consumes it.
 */
package com.norvenia.photolab.utils.web.processors

import android.net.Uri

class WebMultiActionProcessor(vararg processors: WebActionProcessor) : WebUrlActionProcessor {
    val processors: List<WebActionProcessor> =
            processors.asSequence()
                    .flatMap { if (it is WebMultiActionProcessor) it.processors else listOf(it) }
                    .toList()
    private val urlProcessors = ArrayList<WebUrlActionProcessor>()

    init {
        for (processor in this.processors) {
            if (processor is WebUrlActionProcessor) {
                urlProcessors.add(processor)
            }
        }
    }

    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        for (p in urlProcessors) {
            // The first processor that returns true wins and later ones are not asked; with no
            // match the result is false.
            if (p.shouldOverrideUrl(uri, action))
                return true
        }

        return false
    }
}
