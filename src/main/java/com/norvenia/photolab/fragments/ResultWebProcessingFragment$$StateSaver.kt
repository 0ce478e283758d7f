/*
 * Saves and restores the fragment's mHideDialogOnStart flag in a Bundle under the key
 * "mHideDialogOnStart". It uses one shared InjectionHelper built with an empty bundler map. Both
 * methods dereference target with !!, so the target must not be null.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

import java.util.HashMap

class `ResultWebProcessingFragment$$StateSaver`<T : ResultWebProcessingFragment?> :
    Injector.Object<T>() {
    override fun restore(target: T, state: Bundle?) {
        target!!.mHideDialogOnStart = HELPER.getBoolean(state, "mHideDialogOnStart")
    }

    override fun save(target: T, outState: Bundle?) {
        HELPER.putBoolean(outState, "mHideDialogOnStart", target!!.mHideDialogOnStart)
    }

    companion object {
        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val HELPER = InjectionHelper(
            "com.norvenia.photolab.fragments.ResultWebProcessingFragment\$\$StateSaver",
            BUNDLERS
        )
    }
}
