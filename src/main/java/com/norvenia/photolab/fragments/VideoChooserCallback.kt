/*
 * Handles taps in the video chooser and the result of a permission request for
 * VideoChooserFragment. For taps, callbackType picks the action: 0 captures a video through
 * tryCaptureVideoCallback, 1 runs mExternalCallback, and other values request video read
 * permission. onActivityResult ignores callbackType. It updates the storage flag and may continue
 * to capture once camera access is granted. Every path returns early when the fragment is dead.
 */
package com.norvenia.photolab.fragments

import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.stickers.utils.UtilsCommon

class VideoChooserCallback(
    val fragment: VideoChooserFragment,
    val callbackType: Int
) : OnItemClickListener, ActivityResultCallback<Any> {
    override fun onItemClick(holder: RecyclerView.ViewHolder, v: View?) {
        when (callbackType) {
            0 -> {
                if (UtilsCommon.isDead(fragment)) return
                val source = "unknown"
                val callback = fragment.tryCaptureVideoCallback()
                fragment.runAfterConfigAlert(source, callback)
            }
            1 -> {
                if (UtilsCommon.isDead(fragment)) return
                if (UtilsCommon.isDead(fragment)) return
                val source = "unknown"
                fragment.runAfterConfigAlert(source, fragment.mExternalCallback)
            }
            else -> {
                if (UtilsCommon.isDead(fragment)) return
                fragment.permissionHelper
                    .requestPermissions(
                        arrayOf(PermissionHelper.getReadMediaVideoPermission()),
                        true, fragment.permissionCallback
                    )
                // Set from the permission state at request time, not from the answer;
                // onActivityResult clears it later if the grant arrives.
                fragment.mNoStoragePermissions = !PermissionHelper.hasVideoPermission(
                    fragment.requireContext()
                )
            }
        }
    }

    override fun onActivityResult(result: Any) {
        // Keys are permission names and values are whether each one was granted.
        val permissions = result as Map<String, Boolean>
        if (UtilsCommon.isDead(fragment)) return
        // Comparing with TRUE treats a missing key, which gives null, as not granted.
        if (java.lang.Boolean.TRUE == permissions[PermissionHelper.getReadMediaVideoPermission()]) {
            fragment.mNoStoragePermissions = false
            // Observers registered on the video storage uri are notified, so they can react to the
            // new access.
            fragment.requireContext().contentResolver
                .notifyChange(PermissionHelper.videoStorageUri, null)
        }
        // Capture only proceeds when the camera is granted; otherwise only the storage update
        // above applies.
        if (!PermissionHelper.isCameraGranted(permissions)) return
        val source = "unknown"
        val callback = fragment.tryCaptureVideoCallback()
        fragment.runAfterConfigAlert(source, callback)
    }
}
