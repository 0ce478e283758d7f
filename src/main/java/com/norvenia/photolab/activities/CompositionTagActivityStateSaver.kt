/*
 * Saves the five @State fields of CompositionTagActivity into a Bundle and restores them, in each
 * case after the BaseActivity saver handles the inherited state. Each field uses a key made from
 * its name with a capital first letter, so the save and restore keys must match exactly.
 */
package com.norvenia.photolab.activities

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper

public class `CompositionTagActivity$$StateSaver`<T : CompositionTagActivity> : `BaseActivity$$StateSaver`<T>() {
    companion object {
        /**
         * The helper is registered under the saver's own class name, with no custom bundlers.
         */
        private val HELPER = InjectionHelper(
            "com.norvenia.photolab.activities.CompositionTagActivity\$\$StateSaver",
            HashMap<String, Bundler<*>?>()
        )
    }

    override fun save(target: T, state: Bundle) {
        // The parent saver runs first here and in restore.
        super.save(target!!, state)
        HELPER.putString(state, "MCelebQuery", target.mCelebQuery)
        HELPER.putString(state, "MCustomTab", target.mCustomTab)
        HELPER.putString(state, "MCustomTitle", target.mCustomTitle)
        HELPER.putString(state, "MHashTag", target.mHashTag)
        HELPER.putBoolean(state, "MIsCelebMode", target.mIsCelebMode)
    }

    override fun restore(target: T, state: Bundle) {
        super.restore(target!!, state)
        // Reads back the same keys written in save, with casts to nullable String.
        target.mCelebQuery = HELPER.getString(state, "MCelebQuery") as String?
        target.mCustomTab = HELPER.getString(state, "MCustomTab") as String?
        target.mCustomTitle = HELPER.getString(state, "MCustomTitle") as String?
        target.mHashTag = HELPER.getString(state, "MHashTag") as String?
        target.mIsCelebMode = HELPER.getBoolean(state, "MIsCelebMode")
    }
}
