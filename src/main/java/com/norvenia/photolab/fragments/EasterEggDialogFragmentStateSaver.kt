/*
 * Saves and restores mStartPlacementBannerValue, the fragment's one @State field, under its own
 * field name, through an InjectionHelper tied to the library's Bundler map.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

import java.util.HashMap

class `EasterEggDialogFragment$$StateSaver`<T : EasterEggDialogFragment> : Injector.Object<T>() {
    override fun restore(target: T, state: Bundle?) {
        // Runs on recreation, which is why onCreate skips reloading this value when
        // savedInstanceState is non-null.
        target.mStartPlacementBannerValue = HELPER.getInt(state, "mStartPlacementBannerValue")
    }

    override fun save(target: T, state: Bundle) {
        HELPER.putInt(state, "mStartPlacementBannerValue", target.mStartPlacementBannerValue)
    }

    companion object {
        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val HELPER =
            InjectionHelper("com.norvenia.photolab.fragments.EasterEggDialogFragment\$\$StateSaver", BUNDLERS)

    }
}
