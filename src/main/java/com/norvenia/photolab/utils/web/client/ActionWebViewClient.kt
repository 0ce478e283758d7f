/*
 * Declares the contract for a web view client that exposes a web action processor.
 */
package com.norvenia.photolab.utils.web.client

import com.norvenia.photolab.utils.web.processors.WebActionProcessor

interface ActionWebViewClient {
    val processor: WebActionProcessor
}
