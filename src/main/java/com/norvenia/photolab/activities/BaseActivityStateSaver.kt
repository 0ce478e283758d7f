/*
 * Saves and restores the three @State boolean flags of BaseActivity under keys equal to the field
 * names. The key mUpgrading is also read directly by BaseActivity.onCreate.
 */
package com.norvenia.photolab.activities

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import java.util.HashMap

open class `BaseActivity$$StateSaver`<T : BaseActivity> : Injector.Object<T>() {
    override fun restore(target: T, state: Bundle) {
        target.mLastHasPro = HELPER.getBoolean(state, "mLastHasPro" )
        target.mOnBecameProCalled = HELPER.getBoolean(state, "mOnBecameProCalled" )
        target.mUpgrading = HELPER.getBoolean(state, "mUpgrading" )
    }

    override fun save(target: T, outState: Bundle) {
        HELPER.putBoolean(outState, "mLastHasPro" , target.mLastHasPro )
        HELPER.putBoolean(outState, "mOnBecameProCalled" , target.mOnBecameProCalled )
        HELPER.putBoolean(outState, "mUpgrading" , target.mUpgrading )
    }

    companion object {
        /**
         * No bundlers are registered; only boolean fields are stored.
         */
        private val BUNDLERS: HashMap<String, Bundler<*>> = HashMap()

        private val HELPER: InjectionHelper = InjectionHelper("com.norvenia.photolab.activities.BaseActivity\$\$StateSaver", BUNDLERS)
    }
}
