/*
 * Writes the seven @State fields of SNDStickersProcessingFragment into a Bundle and reads them
 * back through InjectionHelper. Each value is stored under a key equal to its field name, so save
 * and restore must use the same keys for values to survive recreation.
 */
package com.norvenia.photolab.wastickers.fragments

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.services.processing.ProcessorStateData
import com.norvenia.photolab.wastickers.SNDProcessingProgressEvent

import java.util.HashMap

class `SNDStickersProcessingFragment$$StateSaver`<T : SNDStickersProcessingFragment> :
    Injector.Object<T>() {

    /**
     * Error, error event, flags, processor state, last progress event and session id are all
     * stored, so a recreated fragment can tell whether a job was running and replay its progress.
     */
    override fun save(target: T, state: Bundle) {
        HELPER.putSerializable(state, "mError", target.mError)
        HELPER.putParcelable(state, "mErrorEvent", target.mErrorEvent)
        HELPER.putBoolean(state, "mGenerateMore", target.mGenerateMore)
        HELPER.putBoolean(state, "mInProcessing", target.mInProcessing)
        HELPER.putParcelable(
            state,
            "mPreRrocessorStateData",
            target.mPreRrocessorStateData
        )
        HELPER.putParcelable(
            state,
            "mProcessingProgressEvent",
            target.mProcessingProgressEvent
        )
        HELPER.putDouble(state, "mSessionId", target.mSessionId)
    }

    /**
     * The nullable reads are cast back to their field types; each key mirrors one written in save.
     */
    override fun restore(target: T, state: Bundle) {
        target.mError = HELPER.getSerializable(state, "mError") as Throwable?
        target.mErrorEvent =
            HELPER.getParcelable(state, "mErrorEvent") as ProcessingErrorEvent?
        target.mGenerateMore = HELPER.getBoolean(state, "mGenerateMore")
        target.mInProcessing = HELPER.getBoolean(state, "mInProcessing")
        target.mPreRrocessorStateData =
            HELPER.getParcelable(state, "mPreRrocessorStateData") as ProcessorStateData?
        target.mProcessingProgressEvent =
            HELPER.getParcelable(state, "mProcessingProgressEvent") as SNDProcessingProgressEvent?
        target.mSessionId = HELPER.getDouble(state, "mSessionId")
    }

    companion object {
        private val BUNDLERS = HashMap<String, Bundler<*>>()
        /**
         * The helper is constructed with this saver's class name, and this class puts no entries
         * into BUNDLERS.
         */
        private val HELPER = InjectionHelper(
            "com.norvenia.photolab.wastickers.fragments.SNDStickersProcessingFragment\$\$StateSaver",
            BUNDLERS
        )
    }
}
