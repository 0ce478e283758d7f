package com.norvenia.photolab.data

/**
 * A request to start a download, posted through MemorySource's LiveData. No reader takes anything
 * out of it yet, so it carries no fields.
 */
class StartDownloadParams
