/*
 * Copies UserFeedFragment's four @State fields into a Bundle and back through an InjectionHelper,
 * each under a key equal to its field name. save and restore must use the same keys, so renaming a
 * field means changing both.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

class `UserFeedFragment$$StateSaver`<T : UserFeedFragment> : Injector.Object<T>() {
    override fun restore(target: T, state: Bundle) {
        target.mFeedMode = (HELPER.getParcelable(state, "mFeedMode") as FeedFragment.FeedMode)
        target.mFeedModeEnabled = HELPER.getBoolean(state, "mFeedModeEnabled")
        target.mLastTabPosition = HELPER.getInt(state, "mLastTabPosition")
        // Read as a boxed int so that a saved null still means no tab is pending.
        target.mTrackTabPosition = HELPER.getBoxedInt(state, "mTrackTabPosition")
    }

    override fun save(target: T, state: Bundle) {
        HELPER.putParcelable(state, "mFeedMode", target.mFeedMode)
        HELPER.putBoolean(state, "mFeedModeEnabled", target.mFeedModeEnabled)
        HELPER.putInt(state, "mLastTabPosition", target.mLastTabPosition)
        HELPER.putBoxedInt(state, "mTrackTabPosition", target.mTrackTabPosition)
    }

    companion object {
        private val BUNDLERS: HashMap<String, Bundler<*>> = HashMap<String, Bundler<*>>()

        private val HELPER: InjectionHelper = InjectionHelper("com.norvenia.photolab.fragments.UserFeedFragment\$\$StateSaver", BUNDLERS)
    }
}
