/*
 * Wraps runtime permission requests for an activity or fragment. Each call to
 * checkAndRequestPermissions drops permissions that are already granted and records in shared
 * preferences which permissions have offered a rationale. It then launches one multiple-permission
 * request, whose result goes to the caller's callback. The launcher is registered when the helper
 * is built, so the helper must be created while its owner can still register for activity results;
 * a lifecycle observer unregisters it and drops any pending callback on destroy. When every
 * missing permission looks permanently denied and the caller allows it, a snackbar or dialog
 * points the user to the app's settings page.
 */
package com.norvenia.photolab.utils

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.informe.barbify.R
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.stickers.utils.UtilsCommon

class PermissionHelper(
    private val activityOrFragment: ActivityOrFragment
) {
    companion object {
        /**
         * Name of the shared preferences file whose boolean entries, keyed by permission name,
         * record that a rationale was once available for that permission.
         */
        @JvmField
        val preferencesName: String = KtUtils.tagOf(PermissionHelper::class)

        /**
         * The class tag; the permission preferences are stored under the same name.
         */
        @JvmField
        val TAG: String = preferencesName

        /**
         * Returns READ_MEDIA_IMAGES when UtilsCommon.useReadMediaPermissions() is true and
         * WRITE_EXTERNAL_STORAGE otherwise; the grant checks and the never-ask message choice both
         * go through it, so they name the same permission.
         */
        @JvmStatic
        fun getStoragePermission(): String {
            return if (UtilsCommon.useReadMediaPermissions()) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

        /**
         * Reports whether the app's own package lists CAMERA among its requested permissions; any
         * exception from the package lookup is printed and yields false.
         */
        fun hasCameraPermissionInManifest(context: Context) = try {
            UtilsCommon.contains(
                    context.packageManager.getPackageInfo(
                            context.packageName, PackageManager.GET_PERMISSIONS
                    ).requestedPermissions,
                    Manifest.permission.CAMERA
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }

        @JvmField
        val storageUri: Uri = Utils.getContentUri("storage")

        @JvmField
        val videoStorageUri: Uri = Utils.getContentUri("video_storage")

        fun getReadMediaVideoPermission(): String {
            return if (UtilsCommon.useReadMediaPermissions()) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

        /**
         * A key missing from the result map counts as not granted, the same as one mapped to
         * false.
         */
        fun isStorageGranted(result: Map<String, Boolean>) = result[getStoragePermission()] == true

        fun isCameraGranted(result: Map<String, Boolean>) = result[Manifest.permission.CAMERA] == true

        @TargetApi(Build.VERSION_CODES.M)
        fun hasVideoPermission(context: Context): Boolean {
            return context.checkSelfPermission(getReadMediaVideoPermission()) == PackageManager.PERMISSION_GRANTED
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun hasImagePermission(context: Context): Boolean {
            return context.checkSelfPermission(getStoragePermission()) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Holds only the callback of the most recent launch; it is cleared after one result arrives or
     * when the owner is destroyed.
     */
    var resultCallback: ActivityResultCallback<Map<String, Boolean>>? = null

    init {
        activityOrFragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {}

            override fun onResume(owner: LifecycleOwner) {}

            override fun onPause(owner: LifecycleOwner) {}

            override fun onStart(owner: LifecycleOwner) {}

            override fun onStop(owner: LifecycleOwner) {}

            // The observer reads permissionLauncher only here, after all initializers have run,
            // even though the property is declared below this init block.
            override fun onDestroy(owner: LifecycleOwner) {
                permissionLauncher.unregister()
                resultCallback = null
            }
        })
    }

    /**
     * Passes the result map to the pending callback once and then clears it, so a later result
     * reaches nobody until a new request sets a callback.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = activityOrFragment.registerForActivityResult(
            RequestMultiplePermissions()
    ) { result ->
        resultCallback?.onActivityResult(result)
        resultCallback = null
    }

    fun requestPermission(
            permission: String,
            showPermissionIfNeverAsk: Boolean,
            callback: ActivityResultCallback<Map<String, Boolean>>
    ): Boolean {
        return checkAndRequestPermissions(arrayOf(permission), null, showPermissionIfNeverAsk, callback)
    }

    fun requestPermissions(
            permissions: Array<String>,
            showPermissionIfNeverAsk: Boolean,
            callback: ActivityResultCallback<Map<String, Boolean>>
    ): Boolean {
        return checkAndRequestPermissions(permissions, null, showPermissionIfNeverAsk, callback)
    }

    /**
     * Returns true only when every entry in permissions is already granted; otherwise it returns
     * false and any answer comes later through callback. additionalPermissions are appended to the
     * request but are never checked beforehand.
     */
    fun checkAndRequestPermissions(
            permissions: Array<String>,
            additionalPermissions: Array<String>?,
            showPermissionIfNeverAsk: Boolean,
            callback: ActivityResultCallback<Map<String, Boolean>>
    ): Boolean {
        check(permissions.isNotEmpty()) { "No permission to check!" }

        val fragmentAttached = activityOrFragment.isFragmentAttached()
        check(!fragmentAttached) { "Dead context!" }

        val context = activityOrFragment.getContext()!!

        val permissionsToRequest = permissions.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }.toMutableList()

        if (permissionsToRequest.isEmpty()) {
            return true
        }

        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

        val neverAskPermissions = mutableListOf<String>()
        val iterator = permissionsToRequest.iterator()
        while (iterator.hasNext()) {
            val permission = iterator.next()

            // A true rationale flag means the user has denied the permission without blocking it,
            // and that fact is kept in preferences for the never-ask test on later calls.
            val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activityOrFragment.getActivity()!!, permission)
            // a rationale was shown before and the system no longer offers one: the user chose "never ask again"
            if (preferences.getBoolean(permission, false) && !showRationale) {
                neverAskPermissions.add(permission)
            }
            if (showRationale) {
                preferences.edit().putBoolean(permission, true).apply()
            }
            // Without showPermissionIfNeverAsk, permissions the system would explain are dropped
            // from the request; if that empties the list, nothing is launched, false is returned
            // and callback is not called.
            if (!showPermissionIfNeverAsk && showRationale) {
                iterator.remove()
            }
        }
        // The settings hint appears only when every still-missing permission is marked never-ask;
        // for example, CAMERA marked never-ask plus storage merely denied once gives 1 against 2,
        // so no hint is shown. The request below is launched either way.
        if (showPermissionIfNeverAsk && neverAskPermissions.size == permissionsToRequest.size && neverAskPermissions.isNotEmpty()) {
            @StringRes
            val msgResId: Int = when {
                // A lone CAMERA picks the camera text, a lone image or video permission picks the
                // storage text, and two or more permissions use the combined text.
                neverAskPermissions.size == 1 -> when {
                    Manifest.permission.CAMERA == neverAskPermissions[0] -> R.string.never_ask_permission_text_camera
                    getStoragePermission() == neverAskPermissions[0] -> R.string.never_ask_permission_text_storage
                    getReadMediaVideoPermission() == neverAskPermissions[0] -> R.string.never_ask_permission_text_storage
                    else -> R.string.never_ask_permission_text_all
                }
                else -> R.string.never_ask_permission_text_all
            }
            val openSettingsListener = View.OnClickListener {
                // send the user on the app settings page
                activityOrFragment.getActivity()!!.startActivity(Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.parse("package:${activityOrFragment.getContext()!!.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }

            val parent = activityOrFragment.getActivity()!!
            // A ToolbarActivity's parentView is preferred, then the window's content view; a
            // dialog replaces the snackbar only when both are missing.
            val parentView = (if (parent is ToolbarActivity) parent.parentView else null)
                    ?: parent.findViewById<View?>(android.R.id.content)
            if (parentView != null) {
                val snackMsg = Snackbar.make(parentView, msgResId, Snackbar.LENGTH_LONG)
                        .setAction(R.string.never_ask_permission_settings, openSettingsListener)

                // Allows up to four lines of message and sets fixed dip sizes for the message and
                // the action button; a view that cannot be found is skipped.
                snackMsg.view.findViewById<TextView?>(R.id.snackbar_text)?.let { text ->
                    text.maxLines = 4
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                }
                snackMsg.view.findViewById<TextView?>(R.id.snackbar_action)?.let { button ->
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                }
                snackMsg.show()
            } else {
                val context = activityOrFragment.getContext()!!
                MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                        .setMessage(context.getString(msgResId))
                        .setPositiveButton(R.string.never_ask_permission_open_settings, DialogInterface.OnClickListener { _, _ ->
                            openSettingsListener.onClick(null)
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show()
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            // request
            val finalPermissions = when {
                // Concatenates in order: permissions [CAMERA] with additional [X] give size 2, so
                // index 0 takes CAMERA and index 1 takes additionalPermissions[1 - 1], which is X.
                !additionalPermissions.isNullOrEmpty() -> Array(permissionsToRequest.size + additionalPermissions.size) { i ->
                    if (i < permissionsToRequest.size) {
                        permissionsToRequest[i]
                    } else {
                        additionalPermissions[i - permissionsToRequest.size]
                    }
                }
                else -> permissionsToRequest.toTypedArray()
            }
            resultCallback = callback
            permissionLauncher.launch(finalPermissions)
        }
        return false
    }

    /**
     * Sends cameraRequestAction as an extra entry in the same request as CAMERA, and
     * showCameraRationale becomes showPermissionIfNeverAsk. When the camera is already granted, it
     * returns true at once and the extra entry is not requested.
     */
    fun requestCameraWithPermission(
            cameraRequestAction: String,
            showCameraRationale: Boolean,
            callback: ActivityResultCallback<Map<String, Boolean>>
    ): Boolean {
        return checkAndRequestPermissions(
                permissions = arrayOf(Manifest.permission.CAMERA),
                additionalPermissions = arrayOf(cameraRequestAction),
                showPermissionIfNeverAsk = showCameraRationale,
                callback = callback
        )
    }
}
