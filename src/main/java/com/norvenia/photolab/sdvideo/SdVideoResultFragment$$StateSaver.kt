/*
 * Saves the fragment's lastShareResult into a Bundle under the "LastShareResult" key and reads it
 * back on restore, so the last share outcome survives recreation. Both directions go through one
 * InjectionHelper keyed by this class's name.
 */
package com.norvenia.photolab.sdvideo

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

class `SdVideoResultFragment$$StateSaver`<T : SdVideoResultFragment> : Injector.Object<T>() {
    override fun restore(target: T, state: Bundle) {
        // The cast is to a nullable ShareResult, so a stored null restores as null.
        target.lastShareResult = HELPER.getParcelable<SdVideoResultFragment.ShareResult>(state, "LastShareResult") as SdVideoResultFragment.ShareResult?
    }

    override fun save(target: T, state: Bundle) {
        HELPER.putParcelable(state, "LastShareResult", target.lastShareResult)
    }

    companion object {
        private val BUNDLERS: MutableMap<String, Bundler<*>> = HashMap<String, Bundler<*>>()
        private val HELPER = InjectionHelper("com.norvenia.photolab.sdvideo.SdVideoResultFragment\$\$StateSaver", BUNDLERS)
    }
}
