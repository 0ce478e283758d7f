package com.norvenia.photolab.services.download

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Runs saves to the gallery for a screen and publishes each outcome. A save keeps running while
 * the screen is recreated, and ends with the model.
 */
class DownloadViewModel(
    application: Application,
    @Suppress("UNUSED_PARAMETER") savedState: SavedStateHandle
) : AndroidViewModel(application) {

    private val downloader = Downloader(application)

    /**
     * One result per save; a failed save gives a result without a uri.
     */
    @JvmField
    val downloadResult = MutableLiveData<DownloadResult?>()

    /**
     * The same results, under the name other screens observe.
     */
    @JvmField
    val result: MutableLiveData<DownloadResult?> = downloadResult

    /**
     * A save of content that was saved before and is still in the gallery only announces the
     * earlier copy again.
     */
    fun startDownload(data: DownloadInputData) = start(data, false)

    /**
     * A web page's save: its result carries the uri it was asked to save (the same object), by
     * which the web share knows the answer to its own save; a failed save gives a result without
     * a uri.
     */
    fun load(data: DownloadInputData) = start(data, true)

    private fun start(data: DownloadInputData, answerAsked: Boolean) {
        viewModelScope.launch {
            val result = try {
                downloader.startDownload(data).let { if (answerAsked && it.uri != null) DownloadResult(it.requestId, data.uniqueId.uri) else it }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Log.w(TAG, "download failed", t)
                ErrorLocalization.logAndShowError(getApplication<Application>(), TAG, t)
                DownloadResult(data.requestId, null)
            }
            result.silent = data.silent
            downloadResult.value = result
        }
    }

    companion object {
        private val TAG = UtilsCommon.getTag("DownloadViewModel")
    }
}
