/*
 * Writes ResultActivity's @State fields into a Bundle and reads them back, after the base
 * activity's own fields. Each field uses its own name as the key, and save and restore must agree
 * on every key and type. A new @State field therefore needs a matching line in both methods.
 * Fields without @State, such as cropModels, are not handled here, so ResultActivity saves
 * cropModels itself.
 */
package com.norvenia.photolab.activities

import android.net.Uri
import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.AdType
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.ResultInfo
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Postprocessing
import java.util.HashMap

open class `ResultActivity$$StateSaver`<T : ResultActivity> :
    `BaseActivity$$StateSaver`<T>() {
    /**
     * The base fields are saved first, and then this activity's fields are saved in alphabetical
     * key order.
     */
    override fun save(target: T, state: Bundle) {
        super.save(target, state)
        HELPER.putParcelable(state, "mAdType", target.mAdType)
        HELPER.putParcelable(state, "mCreatedComposition", target.mCreatedComposition)
        HELPER.putBundle(
            state,
            "mCreatedCompositionCollageBundle",
            target.mCreatedCompositionCollageBundle
        )
        HELPER.putParcelable(state, "mDownloadedUri", target.mDownloadedUri)
        HELPER.putParcelable(state, "mEditMaskResultEvent", target.mEditMaskResultEvent)
        HELPER.putParcelable(state, "mErrorEvent", target.mErrorEvent)
        HELPER.putBoolean(state, "mForceHideBanner", target.mForceHideBanner)
        HELPER.putBoolean(state, "mInterstitialWasShown", target.mInterstitialWasShown)
        HELPER.putBoolean(state, "mIsFromSimilar", target.mIsFromSimilar)
        HELPER.putString(
            state,
            "mLastPostprocessingTemplateLegacyId",
            target.mLastPostprocessingTemplateLegacyId
        )
        HELPER.putString(state, "mMovieText", target.mMovieText)
        HELPER.putBoolean(state, "mNeedShowResult", target.mNeedShowResult)
        HELPER.putParcelable(state, "mProcessingProgressEvent", target.mProcessingProgressEvent)
        HELPER.putParcelable(state, "mResultEvent", target.mResultEvent)
        HELPER.putParcelable(state, "mReturnPostprocessingKind", target.mReturnPostprocessingKind)
        HELPER.putParcelable(state, "mReturnResultInfo", target.mReturnResultInfo)
        HELPER.putDouble(state, "mSessionId", target.mSessionId)
        HELPER.putParcelable(state, "mTemplate", target.mTemplate)
        HELPER.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved)
    }

    /**
     * Each value is cast back to the field's declared type, so a key stored with another type
     * would fail here.
     */
    override fun restore(target: T, state: Bundle) {
        super.restore(target, state)
        target.mAdType = HELPER.getParcelable(state, "mAdType") as AdType?
        target.mCreatedComposition =
            HELPER.getParcelable(state, "mCreatedComposition") as CompositionModel?
        target.mCreatedCompositionCollageBundle =
            HELPER.getBundle(state, "mCreatedCompositionCollageBundle")
        target.mDownloadedUri = HELPER.getParcelable(state, "mDownloadedUri") as Uri?
        target.mEditMaskResultEvent =
            HELPER.getParcelable(state, "mEditMaskResultEvent") as ProcessingResultEvent?
        target.mErrorEvent = HELPER.getParcelable(state, "mErrorEvent") as ProcessingErrorEvent?
        target.mForceHideBanner = HELPER.getBoolean(state, "mForceHideBanner")
        target.mInterstitialWasShown = HELPER.getBoolean(state, "mInterstitialWasShown")
        target.mIsFromSimilar = HELPER.getBoolean(state, "mIsFromSimilar")
        target.mLastPostprocessingTemplateLegacyId =
            HELPER.getString(state, "mLastPostprocessingTemplateLegacyId")
        target.mMovieText = HELPER.getString(state, "mMovieText")
        target.mNeedShowResult = HELPER.getBoolean(state, "mNeedShowResult")
        target.mProcessingProgressEvent =
            HELPER.getParcelable(state, "mProcessingProgressEvent") as ProcessingProgressEvent?
        target.mResultEvent = HELPER.getParcelable(state, "mResultEvent") as ProcessingResultEvent?
        target.mReturnPostprocessingKind =
            HELPER.getParcelable(state, "mReturnPostprocessingKind") as Postprocessing.Kind?
        target.mReturnResultInfo = HELPER.getParcelable(state, "mReturnResultInfo") as ResultInfo?
        target.mSessionId = HELPER.getDouble(state, "mSessionId")
        target.mTemplate = HELPER.getParcelable(state, "mTemplate") as TemplateModel?
        target.mWatermarkRemoved = HELPER.getBoolean(state, "mWatermarkRemoved")
    }

    companion object {
        /**
         * No custom bundlers are registered, so every field goes through the helper's typed put
         * and get calls.
         */
        private val BUNDLERS: MutableMap<String?, Bundler<*>?> = HashMap()
        private val HELPER = InjectionHelper(
            "com.norvenia.photolab.activities.ResultActivity\$\$StateSaver",
            `ResultActivity$$StateSaver`.BUNDLERS
        )
    }
}
