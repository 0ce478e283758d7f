/*
 * Copies the @State fields of ResultProgressFragment to and from a Bundle through InjectionHelper,
 * each under a key equal to the field's name. save writes all seven fields, and restore reads them
 * back, turning a missing boolean into false. mProgressEvent is cast to a non-null type, so
 * restore expects that key in the Bundle.
 */
package com.norvenia.photolab.fragments.result_progress

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.ProcessingOriginals

import java.util.HashMap

/**
 * The shared HELPER is named after this class and given the BUNDLERS map, which nothing here
 * fills.
 */
class `ResultProgressFragment$$StateSaver`<T : ResultProgressFragment> :
    Injector.Object<T>() {
    private companion object {
        val BUNDLERS = HashMap<String, Bundler<*>>()
        val HELPER = InjectionHelper(
            "com.norvenia.photolab.fragments.result_progress.ResultProgressFragment\$\$StateSaver", BUNDLERS
        )
    }

    /**
     * Reads the same keys that save writes. A Bundle without mProgressEvent would fail the
     * non-null cast.
     */
    override fun restore(target: T, savedInstanceState: Bundle) {
        HELPER.apply {
            target.mFirstPreResultInterstitialWasClosed =
                getBoolean(savedInstanceState, "mFirstPreResultInterstitialWasClosed") ?: false
            target.mInterstitialWasShown =
                getBoolean(savedInstanceState, "mInterstitialWasShown") ?: false
            target.mOriginalInfo =
                getParcelable(savedInstanceState, "mOriginalInfo") as ProcessingOriginals?
            target.mProcessingResult =
                getParcelable(savedInstanceState, "mProcessingResult") as ProcessingResultEvent?
            target.mProgressEvent = getParcelable(savedInstanceState, "mProgressEvent") as ProcessingProgressEvent
            target.mSecondPreResultInterstitialWasClosed =
                getBoolean(savedInstanceState, "mSecondPreResultInterstitialWasClosed") ?: false
            target.mWebInterstitialFragmentTag =
                getString(savedInstanceState, "mWebInterstitialFragmentTag") as String?
        }
    }

    /**
     * The key names must match those in restore.
     */
    override fun save(target: T, savedInstanceState: Bundle) {
        HELPER.apply {
            putBoolean(
                savedInstanceState,
                "mFirstPreResultInterstitialWasClosed",
                target.mFirstPreResultInterstitialWasClosed
            )
            putBoolean(
                savedInstanceState,
                "mInterstitialWasShown",
                target.mInterstitialWasShown
            )
            putParcelable(savedInstanceState, "mOriginalInfo", target.mOriginalInfo)
            putParcelable(savedInstanceState, "mProcessingResult", target.mProcessingResult)
            putParcelable(savedInstanceState, "mProgressEvent", target.mProgressEvent)
            putBoolean(
                savedInstanceState,
                "mSecondPreResultInterstitialWasClosed",
                target.mSecondPreResultInterstitialWasClosed
            )
            putString(
                savedInstanceState,
                "mWebInterstitialFragmentTag",
                target.mWebInterstitialFragmentTag
            )
        }
    }
}
