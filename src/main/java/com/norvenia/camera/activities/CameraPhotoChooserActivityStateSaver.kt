/*
 * Copies the four @State fields of CameraPhotoChooserActivity into a Bundle and back, each under
 * its own field name, after the parent saver has handled the BaseActivity fields. save and restore
 * use the same keys, so the pending selection, camera facing and camera type survive recreation.
 */
package com.norvenia.camera.activities

import android.net.Uri
import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.norvenia.photolab.activities.`BaseActivity$$StateSaver`

open class `CameraPhotoChooserActivity$$StateSaver`<T : CameraPhotoChooserActivity> : `BaseActivity$$StateSaver`<T>() {

    override fun save(target: T, state: Bundle) {
        super.save(target, state)
        HELPER.putString(state, "mCameraType", target.mCameraType)
        HELPER.putBoolean(state, "mIsLastFacingFront", target.mIsLastFacingFront)
        HELPER.putString(state, "mPendingSelectedSource", target.mPendingSelectedSource)
        HELPER.putParcelable(state, "mPendingSelectedUri", target.mPendingSelectedUri)
    }

    override fun restore(target: T, state: Bundle) {
        // The parent restore runs first, matching the order used in save.
        super.restore(target, state)
        target.mCameraType = HELPER.getString(state, "mCameraType")
        target.mIsLastFacingFront = HELPER.getBoolean(state, "mIsLastFacingFront")
        target.mPendingSelectedSource = HELPER.getString(state, "mPendingSelectedSource")
        target.mPendingSelectedUri = HELPER.getParcelable(state, "mPendingSelectedUri") as Uri?
    }

    companion object {

        /**
         * Left empty, so every field goes through the helper's built-in type handling.
         */
        private val BUNDLERS : MutableMap<String, Bundler<*>?> = hashMapOf<String, Bundler<*>?>()

        /**
         * Bound to this saver's class name, together with the bundler map.
         */
        private val HELPER = InjectionHelper("com.norvenia.camera.activities.CameraPhotoChooserActivity\$\$StateSaver", BUNDLERS)
    }
}
