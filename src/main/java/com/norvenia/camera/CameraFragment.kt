/*
 * Runs a CameraX photo screen inside a toolbar fragment. onCreateView inflates a layout chosen by
 * the theme, tints the controls from the camera layout settings, and then either shows a
 * permission panel or calls initCamera. initCamera requests the process camera provider,
 * onCameraProviderAvailable picks the lens, and bindCameraUseCases binds a Preview and an
 * ImageCapture to this fragment's lifecycle. Capture, flash and lens-switch clicks all go through
 * clickListener and end in updateControls, while flash mode, lens facing and the last rotation
 * from the orientation listener are fields reused on every rebind. A nested controller and its
 * worker thread cycle through pairs of tutorial images while the fragment is started, downloading
 * the next pair ahead and waiting for connectivity when a download fails.
 */
package com.norvenia.camera

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RotateDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.MimeTypeMap
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.widget.TextViewCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.evernote.android.state.State
import com.google.android.material.color.MaterialColors
import com.google.common.util.concurrent.ListenableFuture
import com.informe.barbify.R
import com.norvenia.camera.activities.CameraPhotoChooserActivity
import com.norvenia.photolab.controls.ProportionalFrameLayout
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.config.Settings.PhotoChooserItem.CameraTutorial
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.MediaStoreHelper
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.gif.GifDrawable
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.SimpleAnimatorListener
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType

/**
 * The host must set callback before onCreateView runs. Without it, the permission check in
 * onCreateView is false so the camera never starts, and clickListener ignores every click.
 */
class CameraFragment : ToolbarFragment() {

    companion object {
        val TAG: String = KtUtils.getTag(CameraFragment::class)
        /**
         * Argument key whose string value selects the camera layout settings and the overlay URI
         * requested from the callback in onCreateView.
         */
        const val PHOTO_CHOOSER_TYPE_KEY = "photo_chooser_type"
        /**
         * Used both as the duration of the snapshot fade on capture and as the delay before
         * capture is re-enabled after a successful save.
         */
        const val CAPTURE_DELAY_MS = 3000L
    }

    /**
     * Kept in saved instance state, so a recreated fragment keeps the chosen lens. It stays null
     * until onCameraProviderAvailable finds a front camera, and while it is null the selector
     * carries no lens requirement.
     */
    @State
    var lensFacing: Int? = null
    var proportionalFrameLayout: ProportionalFrameLayout? = null
    var progressView: View? = null
    var permissionView: View? = null
    var makePhotoButton: ImageView? = null
    var flashButton: ImageView? = null
    var switchButton: ImageView? = null
    var galleryControl: TextView? =null
    var galleryControlNoPerms: TextView? =null
    /**
     * True only when the provider reports both a front and a back camera; updateControls uses it
     * to gate the switch button.
     */
    var canSwitchLens: Boolean = false
    var previewOverlay: ImageSwitcher? = null
    var touchListener: View.OnTouchListener? = null
    var tutorialController: CameraTutorialController? = null
    var callback: CameraCallback? = null
    var previewView: PreviewView? = null
    var previewStubView: ImageView? = null
    var closeButton: ImageView? = null
    /**
     * Comes from the layout settings; a missing value or one at or below 0.1 falls back to 1.
     */
    var previewAspectRatio: Float = 1f

    /**
     * Cycled by the flash button and restored from shared preferences in initCamera; it is copied
     * into each newly built ImageCapture.
     */
    @ImageCapture.FlashMode
    private var flashMode: Int = ImageCapture.FLASH_MODE_OFF
    var preview: Preview? = null
    var imageCapture: ImageCapture? = null
    var camera: Camera? = null
    var cameraProvider: ProcessCameraProvider? = null
    /**
     * Holds the capture fade animation. Its own end listener clears it, and the stream-state
     * observer cancels it when the preview stops streaming.
     */
    private var imageAlphaAnimator: ObjectAnimator? = null
    private lateinit var orientationEventListener: OrientationEventListener
    /**
     * Null until the first known orientation event. After that it is applied to every ImageCapture
     * that bindCameraUseCases builds.
     */
    private var targetRotation: Int? = null
    /**
     * Posted on makePhotoButton after a save. Every updateControls call removes it first, so any
     * later change to the controls drops a pending re-enable.
     */
    private val enableCaptureRunnable = Runnable { updateControls(true) }
    val clickListener = View.OnClickListener { view ->
        if (UtilsCommon.isNullOrDetached(this)) return@OnClickListener
        // For every button, each click that gets past this point first calls callback.onBack().
        val callback = callback ?: return@OnClickListener
        callback.onBack()
        if (view === makePhotoButton) {
            // Capture controls stay disabled until enableCaptureRunnable runs CAPTURE_DELAY_MS
            // after the image is saved, or until the capture fails.
            updateControls(false)
            val imageCapture = imageCapture ?: return@OnClickListener
            val file = try {
                MediaStoreHelper.createMediaFile(requireContext(), false)
            } catch (e: Throwable) {
                Utils.showToast(context!!, R.string.error_local_file_not_created, ToastType.ERROR)
                updateControls(true)
                return@OnClickListener
            }
            // Read before the asynchronous capture, so the result reports the lens that was active
            // when the button was pressed, even if the lens changes before the save completes.
            val isFrontCamera = lensFacing == CameraSelector.LENS_FACING_FRONT
            val options = ImageCapture.OutputFileOptions(file)
            // The stub shows a frozen frame of the preview, fading its image alpha from 0 to 255
            // over CAPTURE_DELAY_MS. It is hidden on end or cancel unless the fragment has
            // detached.
            previewStubView?.let { previewStubView ->
                previewStubView.setImageBitmap(previewView?.bitmap)
                previewStubView.setImageAlpha(0)
                previewStubView.alpha = 1f
                previewStubView.visibility = View.VISIBLE
                val imageAlphaAnimator = ObjectAnimator.ofInt(previewStubView, "imageAlpha", 0, 255)
                imageAlphaAnimator.duration = CAPTURE_DELAY_MS
                imageAlphaAnimator.interpolator = DecelerateInterpolator()
                imageAlphaAnimator.addListener(object : SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                    override fun onEndOrCancel(cancel: Boolean) {
                        this@CameraFragment.imageAlphaAnimator = null
                        if (!UtilsCommon.isNullOrDetached(this@CameraFragment)) {
                            previewStubView.visibility = View.GONE
                        }
                    }
                })
                imageAlphaAnimator.start()
                this.imageAlphaAnimator = imageAlphaAnimator
            }
            // The callbacks run on the main executor, so they can touch views and post to
            // makePhotoButton directly.
            imageCapture.takePicture(options, ContextCompat.getMainExecutor(requireContext()), object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    // When CameraX returns no saved URI, a file URI is built from the file that
                    // was created above.
                    val uri = results.savedUri ?: Uri.fromFile(file)
                    this@CameraFragment.callback?.onPhotoResult(isFrontCamera, uri)
                    if (!UtilsCommon.isNullOrDetached(this@CameraFragment)) {
                        makePhotoButton!!.postDelayed(enableCaptureRunnable, CAPTURE_DELAY_MS)
                    }
                }

                override fun onError(exc: ImageCaptureException) {
                    Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
                    if (!UtilsCommon.isNullOrDetached(this@CameraFragment)) {
                        Utils.showToast(context!!, R.string.error_local_file_not_created, ToastType.ERROR)
                        updateControls(true)
                    }
                }
            })
        } else if (view === flashButton) {
            // The button cycles OFF to ON to AUTO and back to OFF; any other value is left
            // unchanged.
            this.flashMode = when (flashMode) {
                ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_OFF
                ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_AUTO
                ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_ON
                else -> flashMode
            }
            // The preference stores 3, 2 or 0 instead of the CameraX constants, and initCamera
            // maps them back. For example, ON is stored as 2 and read back as FLASH_MODE_ON, while
            // any unknown stored number reads as off.
            val modePref = when (flashMode) {
                ImageCapture.FLASH_MODE_AUTO -> 3
                ImageCapture.FLASH_MODE_ON -> 2
                else -> 0
            }
            requireContext().getSharedPreferences(TAG, Context.MODE_PRIVATE)
                    .edit().putInt("flash_mode", modePref).apply()
            // Applied to the already bound capture use case, so no rebind is needed.
            imageCapture?.setFlashMode(flashMode)
            updateControls(true)
        } else if (view === switchButton) {
            progressView?.visibility = View.VISIBLE
            (switchButton?.drawable as? RotateDrawable)?.let {
                // RotateDrawable spreads its rotation over levels 0 to 10000. Each switch animates
                // half of that range, from 0 to 5000 when leaving the front lens and from 5000 to
                // 10000 otherwise, so two switches complete one full sweep.
                val l = if (lensFacing == CameraSelector.LENS_FACING_FRONT) 0 else 5000
                val animator = ObjectAnimator.ofInt(it, "level", l, l + 5000)
                animator.duration = 700L
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.start()
            }
            // The controls stay disabled until bindCameraUseCases succeeds and calls
            // updateControls(true).
            updateControls(false)
            // A null lensFacing does not equal front, so it also becomes front.
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            // The stub is given the current frame to cover the preview while the camera rebinds;
            // the stream-state observer shows the stub once the stream stops.
            previewStubView?.setImageBitmap(previewView?.bitmap)
            bindCameraUseCases()
        } else if (view.id == R.id.permission_camera_button) {
            // The camera permission button hands the permission request to the callback.
            this@CameraFragment.callback!!.hasPermissions(Manifest.permission.CAMERA)
        }
    }

    fun initCamera() {
        // Returns when the fragment is detached, or when onCreateView has not yet assigned the
        // views that the lines below dereference with !!.
        if (UtilsCommon.isNullOrDetached(this) || progressView == null) return
        setNoPermsVisible(false)
        CompatibilityHelper.tintImageView(closeButton, Color.WHITE)
        progressView!!.visibility = View.VISIBLE
        permissionView!!.visibility = View.GONE
        makePhotoButton!!.visibility = View.VISIBLE
        switchButton!!.visibility = View.VISIBLE
        flashButton!!.visibility = View.VISIBLE
        previewView!!.visibility = View.VISIBLE
        if (previewOverlay != null) {
            previewOverlay!!.visibility = View.VISIBLE
            previewOverlay!!.setOnTouchListener(touchListener)
        }
        // Converts the stored preference back to a CameraX mode: 3 becomes AUTO, 2 becomes ON, and
        // anything else, including a missing key read as 0, becomes OFF.
        flashMode = requireContext().getSharedPreferences(
                TAG, Context.MODE_PRIVATE).getInt("flash_mode", 0).let {
            val flashMode = when (it) {
                3 -> ImageCapture.FLASH_MODE_AUTO
                2 -> ImageCapture.FLASH_MODE_ON
                else -> ImageCapture.FLASH_MODE_OFF
            }
            flashMode
        }

        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main thread after the future completes, so the get() inside
        // onCameraProviderAvailable returns without waiting.
        cameraProviderFuture.addListener(Runnable { onCameraProviderAvailable(cameraProviderFuture) }, ContextCompat.getMainExecutor(requireContext()))
    }

    internal fun onCameraProviderAvailable(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) { // internal: TaskRunnable kind 10 calls it
        val cameraProvider = cameraProviderFuture.get()
        this.cameraProvider = cameraProvider
        // require turns a false result into an IllegalArgumentException that is caught as false.
        // As a result, hasCamera is true only when the provider reports a front camera.
        val hasCamera = if (cameraProvider != null) {
            try {
                require(cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA))
                true
            } catch (e: IllegalArgumentException) {
                false
            }
        } else {
            false
        }
        // A restored lens is kept; the front lens is chosen only when none is set yet. Without a
        // front camera, lensFacing stays null and the selector accepts any lens.
        if (lensFacing == null && hasCamera) {
            lensFacing = CameraSelector.LENS_FACING_FRONT
        }
        // Switching is allowed only when both the front and the back camera exist.
        this.canSwitchLens = hasCamera && cameraProvider != null && try {
            require(cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA))
            true
        } catch (e: IllegalArgumentException) {
            false
        }
        bindCameraUseCases()
    }

    private fun bindCameraUseCases() {
        // The provider is stored by onCameraProviderAvailable, so this method can only run after
        // that callback.
        val cameraProvider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
        val cameraSelector = CameraSelector.Builder().apply { lensFacing?.let { requireLensFacing(it) } }.build()
        // All use cases are unbound before new ones are bound, so the previous lens is released.
        // Each call builds a fresh Preview and ImageCapture, which replaces the imageCapture
        // reference that the click and orientation handlers use.
        cameraProvider.unbindAll()
        preview = Preview.Builder().build()
        imageCapture = ImageCapture.Builder().apply {
            setFlashMode(flashMode)
            if (targetRotation != null) {
                setTargetRotation(targetRotation!!)
            }
        }.build()
        try {
            preview?.setSurfaceProvider(previewView?.surfaceProvider)
            // The fragment is the lifecycle owner, so the camera runs only while the fragment is
            // started.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            progressView!!.visibility = View.GONE
            updateControls(true)
            callback?.onCameraReady()
        } catch (e: Exception) {
            Log.e(TAG, "Use case binding failed", e)
            if (!UtilsCommon.isNullOrDetached(this))
                Utils.showToast(context!!, R.string.error_camera_busy, ToastType.ERROR)
        }

    }
    private fun setNoPermsVisible(visible: Boolean) {
        // Acts only when the layout contains the no-permission gallery control; the two gallery
        // controls are then shown opposite to each other.
        galleryControlNoPerms?.let {
            it.visibility = if (visible) View.VISIBLE else View.GONE
            galleryControl!!.visibility = if (visible) View.GONE else View.VISIBLE
        }
    }

    fun updateControls(enabled: Boolean) {
        // Cancels any pending delayed re-enable, so the state set here is not overwritten later.
        makePhotoButton!!.removeCallbacks(enableCaptureRunnable)
        makePhotoButton!!.isEnabled = enabled
        // Flash is enabled only when a camera is bound and its camera info has a flash unit.
        flashButton!!.isEnabled = enabled && camera?.cameraInfo?.hasFlashUnit() == true
        switchButton!!.isEnabled = enabled && canSwitchLens

        // update images

        if (enabled) {
            // The flash icon is refreshed only when enabling, so disabling keeps the last icon.
            when (flashMode) {
                ImageCapture.FLASH_MODE_OFF -> R.drawable.camera_ic_flash_off
                ImageCapture.FLASH_MODE_AUTO -> R.drawable.camera_ic_flash_auto
                else -> R.drawable.camera_ic_flash_on
            }.let {
                flashButton!!.setImageResource(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = requireActivity()
        val context = requireContext()

        val photoChooserType = arguments?.getString(PHOTO_CHOOSER_TYPE_KEY)
        val layout = Settings.getCameraLayout(context, photoChooserType)
        val controlTint = UtilsCommon.parseColor(layout?.controlTint)
        val cameraTintStateList: ColorStateList? = controlTint?.let { getColorStateList(it) }
        previewAspectRatio = layout?.previewAsp?.takeIf { it > 0.1f } ?: 1f
        val tutorials = layout?.cameraTutorial
        // A theme attribute can replace the preview layout; otherwise the full preview layout is
        // used.
        val cameraId = getAttrResourceIdWithDefault(context, R.attr.cameraPreviewLayoutId, R.layout.camera_fragment_cam_preview_full)
        orientationEventListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // Maps the angle to a rotation: for example 90 gives ROTATION_270 and 180 gives
                // ROTATION_180, while 0 to 44 and 315 to 359 give ROTATION_0.
                if (orientation == ORIENTATION_UNKNOWN) return
                // Monitors orientation values to determine the target rotation value
                val rotation = when (orientation) {
                    in 45..134 -> {
                        Surface.ROTATION_270
                    }
                    in 135..224 -> {
                        Surface.ROTATION_180
                    }
                    in 225..314 -> {
                        Surface.ROTATION_90
                    }
                    else -> {
                        Surface.ROTATION_0
                    }
                }
                // Stored before the null check, so a rotation seen before the first bind is still
                // applied when imageCapture is built.
                targetRotation = rotation
                val imageCapture = imageCapture ?: return
                // Applies the new target rotation to the bound capture use case
                imageCapture.setTargetRotation(rotation)
            }
        }

        val view = inflater.inflate(cameraId, container, false)
        // Uses the configured tint when there is one; otherwise it uses the theme's control colour
        // resource or a default resource.
        val controlsTintStateList = cameraTintStateList ?: ContextCompat.getColorStateList(activity,
                getAttrResourceIdWithDefault(context, R.attr.cameraControlBtnColorResId, R.color.camera_control_btn))

        proportionalFrameLayout = view.findViewById(R.id.proportionalFrameLayout)
        previewView = view.findViewById(R.id.previewView)
        previewStubView = view.findViewById(R.id.previewStubView)


        // A configured bottom colour also paints the navigation bar on API 27 and above.
        UtilsCommon.parseColor(layout?.bottomBg)?.let { bottomBg ->
            view.setBackgroundColor(bottomBg)
            val window = activity.window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && window != null) {
                window.navigationBarColor = bottomBg
            }
        }
        proportionalFrameLayout?.setRatio(previewAspectRatio)
        UtilsCommon.parseColor(layout?.textTint)?.let { textColor ->
            view.findViewById<TextView>(R.id.tutorial_title)?.setTextColor(textColor)
            view.findViewById<AppCompatTextView>(R.id.gallery_control)?.apply {
                setTextColor(textColor)
                TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(textColor))
            }
        }


        progressView = view.findViewById<ProgressBar>(R.id.cam_progress)
        CompatibilityHelper.tintProgressBar(progressView!! as ProgressBar)

        previewView?.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        closeButton = view.findViewById(R.id.close_button)
        // The close button is shown only inside CameraPhotoChooserActivity, where closeClick
        // finishes that activity.
        if (activity !is CameraPhotoChooserActivity)
            closeButton?.visibility = View.GONE

        closeButton?.setOnClickListener { closeClick(it, activity) }

        val url = callback?.createUri(photoChooserType)
        previewOverlay = view.findViewById(R.id.preview_overlay)
        // Loads the image from callback.createUri into the overlay's first child. This is skipped
        // when the overlay is absent or the URI is empty.
        if (previewOverlay != null && !UtilsCommon.isEmpty(url)) {
            Glide.with(this).load(url).into(previewOverlay!!.getChildAt(0) as ImageView)
        }

        permissionView = view.findViewById(R.id.permission_camera)

        val infoBtn = view.findViewById<ImageView>(R.id.control_info)
        val helpBtn = view.findViewById<ImageView>(R.id.control_help)
        infoBtn.visibility = View.GONE
        helpBtn.visibility = View.GONE
        val requestManager = Glide.with(this)
        val tutorialTitle = view.findViewById<TextView>(R.id.tutorial_title)
        val tutorialHintNo = view.findViewById<TextView>(R.id.tutorial_hint_no)
        val tutorialHintYes = view.findViewById<TextView>(R.id.tutorial_hint_yes)
        val tutorialContent = view.findViewById<View>(R.id.tutorial_content)
        val tutorialHintImageNo = view.findViewById<ImageView>(R.id.tutorial_hint_image_no)
        val tutorialHintImageYes = view.findViewById<ImageView>(R.id.tutorial_hint_image_yes)
        // The controller is created only when the layout has all six tutorial views; otherwise
        // onStart and onStop skip tutorials entirely.
        tutorialController = if (tutorialTitle != null && tutorialContent != null && tutorialHintNo != null
                && tutorialHintYes != null && tutorialHintImageNo != null && tutorialHintImageYes != null) {
            CameraTutorialController(this, tutorialTitle,
                                                tutorialContent,
                                                tutorialHintNo,
                                                tutorialHintYes,
                                                tutorialHintImageNo,
                                                tutorialHintImageYes,
                                                requestManager,
                                                tutorials)
        } else {
            null
        }
        makePhotoButton = view.findViewById(R.id.control_make_photo)
        flashButton = view.findViewById(R.id.control_flash)
        switchButton = view.findViewById(R.id.control_switch)
        infoBtn.imageTintList = controlsTintStateList
        helpBtn.imageTintList = controlsTintStateList
        flashButton?.imageTintList = controlsTintStateList
        switchButton?.imageTintList = controlsTintStateList

        // The capture button keeps the layout's own tint unless a custom tint is configured,
        // whereas the flash and switch buttons always receive controlsTintStateList.
        if (cameraTintStateList != null) {
            makePhotoButton?.imageTintList = cameraTintStateList
        }

        makePhotoButton?.setOnClickListener(clickListener)
        flashButton?.setOnClickListener(clickListener)
        switchButton?.setOnClickListener(clickListener)
        view.findViewById<View>(R.id.permission_camera_button).setOnClickListener(clickListener)
        galleryControl = view.findViewById(R.id.gallery_control)
        galleryControlNoPerms = view.findViewById(R.id.gallery_control_no_perms)
        val galleryClickListener = View.OnClickListener { galleryCLick(it) }
        galleryControl?.setOnClickListener(galleryClickListener)
        galleryControlNoPerms?.setOnClickListener(galleryClickListener)
        // onHiddenChanged(false) enables the controls and the next line disables them again, so
        // the buttons stay disabled until a camera is bound.
        onHiddenChanged(false)
        updateControls(false)
        // When callback.isImageFile returns true for the storage permission name, the camera
        // starts now. Otherwise the permission panel replaces the capture controls, and onResume
        // starts the camera once camera permission is granted.
        if (callback?.isImageFile(PermissionHelper.getStoragePermission()) == true) {
            initCamera()
        } else {
            setNoPermsVisible(true)
            CompatibilityHelper.tintImageView(closeButton, MaterialColors.getColor(view, R.attr.colorOnBackground))
            permissionView?.visibility = View.VISIBLE
            makePhotoButton?.visibility = View.GONE
            switchButton?.visibility = View.GONE
            flashButton?.visibility = View.GONE
            progressView?.visibility = View.GONE
        }
        // The observer is tied to the view lifecycle. While streaming, the stub is hidden.
        // Otherwise any capture fade is cancelled and the last frame is shown fully opaque, with
        // the view dimmed to alpha 0.5 over 500 ms.
        previewView?.previewStreamState?.observe(viewLifecycleOwner) { state ->
            if (state == PreviewView.StreamState.STREAMING) {
                previewStubView?.visibility = View.GONE
            } else {
                imageAlphaAnimator?.cancel()
                previewStubView?.setImageAlpha(255)
                previewStubView?.alpha = 1f
                previewStubView?.visibility = View.VISIBLE
                previewStubView?.animate()?.alpha(0.5f)?.setDuration(500L)?.let { it.start() }
            }
        }
        return view
    }

    /**
     * Showing the fragment again re-enables the capture controls and refreshes the flash icon.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateControls(true)
        }
    }

    /**
     * A visible permission panel means the camera has not started, so the camera starts here once
     * the camera permission check passes.
     */
    override fun onResume() {
        super.onResume()
        if (permissionView?.visibility == View.VISIBLE &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            initCamera()
        }
    }

    /**
     * Resolves a theme attribute to a resource id. A result of 0 or a null context falls back to
     * the given default.
     */
    private fun getAttrResourceIdWithDefault(context: Context?, cameraId: Int, cameraPreviewFullId: Int) =
            context?.run {
                TypedValue().run {
                    theme.resolveAttribute(cameraId, this, true)
                    if (resourceId == 0) cameraPreviewFullId else resourceId
                }
            }?: cameraPreviewFullId


    /**
     * Entries are matched in order, so a pressed button gets the pressed colour before the enabled
     * entry is checked. The masks lower alpha and keep RGB: an opaque 0xFF2196F3 gives 0x662196F3
     * when pressed and 0x222196F3 when disabled.
     */
    private fun getColorStateList(controlTint: Int): ColorStateList {
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled)
        )
        val colors = intArrayOf(controlTint and 0x66ffffff,
                controlTint,
                controlTint and 0x22ffffff)

        return ColorStateList(states, colors)
    }




    /**
     * The tutorial worker and the orientation updates run only while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        tutorialController?.start()
        orientationEventListener.enable()
    }

    /**
     * Both are stopped before super.onStop, while the fragment's context is still available for
     * unregistering the receiver.
     */
    override fun onStop() {
        orientationEventListener.disable()
        tutorialController?.stop()
        super.onStop()
    }

    /**
     * Background loop that shows one tutorial pair, waits out its duration, and advances to the
     * next pair, stopping when the controller stops or replaces this thread.
     */
    class CameraTutorialStartThread(val controller: CameraTutorialController):
            Thread("VM-CameraTutori") {
        override fun run() {
            if (controller.stopped)
                return

            // tutorials is non-empty here because start and the receiver launch a worker only in
            // that case.
            var tutorial = controller.tutorials!![controller.currentIndex]
            // Waits for both images of the current tutorial and gets null if either download
            // fails.
            var pair = CameraTutorialController.loadTutorialPair(controller, tutorial, true)
            if (pair == null) {
                // If the receiver registers, a new worker starts on reconnection. If it does not
                // register (network already present, controller stopped or context unavailable)
                // and the controller is still running, the tutorial views are hidden on the main
                // thread.
                if (!CameraTutorialController.registerInternetReceiver(controller) && !controller.stopped) {
                    controller.handler.post {
                        if (!UtilsCommon.isNullOrDetached(controller.fragment)) {
                            controller.titleView.visibility = View.GONE
                            controller.contentView.visibility = View.GONE
                        }
                    }
                }
                return
            }
            // Exits when the controller stops, or when start or the receiver has installed a newer
            // worker.
            while (!controller.stopped && controller.worker === this) {
                val shownTutorial = tutorial
                if (!controller.stopped) {
                    // Images are set on the main thread through the handler; shownTutorial keeps
                    // the posted lambda bound to this iteration's tutorial.
                    controller.handler.post {
                        if (!UtilsCommon.isNullOrDetached(controller.fragment)) {
                            controller.loadTutorialImage(controller.hintImageNoView, shownTutorial.imageLeftUrl)
                            controller.loadTutorialImage(controller.hintImageYesView, shownTutorial.imageRightUrl)
                        }
                    }
                }
                // For example, a durationSec of 3 sets target 3000 ms after now.
                val target = System.currentTimeMillis() + (1000L * shownTutorial.durationSec).toLong()
                // The index wraps, so with 4 tutorials index 3 goes to 0. The next pair is
                // submitted without waiting, so it downloads while the current one is shown.
                controller.currentIndex = (controller.currentIndex + 1) % controller.tutorials.size
                tutorial = controller.tutorials[controller.currentIndex]
                pair = CameraTutorialController.loadTutorialPair(controller, tutorial, false)
                if (controller.stopped)
                    return

                var ms: Long
                // Sleeps until the target is within 50 ms. An interrupted sleep is ignored and the
                // remaining time is recomputed.
                while (target - (System.currentTimeMillis()).also { ms = it } > 50) {
                    try
                    {
                        Thread.sleep(target - ms)
                    } catch (t: Throwable) {
                    }
                }
                if (controller.stopped || controller.worker !== this)
                    break

                // isTargetReady blocks on an unfinished download. If either image fails, the
                // worker waits for connectivity and ends; a later worker resumes at currentIndex,
                // which already points at this pair.
                if (!CameraTutorialController.isTargetReady(pair!!.first) ||
                        !CameraTutorialController.isTargetReady(pair.second)) {
                    CameraTutorialController.registerInternetReceiver(controller)
                    break
                }
            }
        }
    }

    /**
     * The main thread and the worker share this state. stopped, worker and receiverRegistered are
     * volatile; currentIndex is written only by the worker.
     */
    class CameraTutorialController(val fragment: CameraFragment, val titleView: TextView,
                                   val contentView: View,
                                   val hintNoView: TextView, val hintYesView: TextView,
                                   val hintImageNoView: ImageView,
                                   val hintImageYesView: ImageView,
                                   val requestManager: RequestManager,
                                   val tutorials: Array<CameraTutorial>?) {

            /**
             * Survives stop and start, so the cycle resumes where it left off.
             */
            var currentIndex = 0

            @Volatile
            var worker: Thread? = null

            @Volatile
            var receiverRegistered = false
            /**
             * Posts view updates from the worker thread onto the main thread.
             */
            val handler = Handler(Looper.getMainLooper())
            /**
             * Starts true; start and the receiver clear it before launching a worker.
             */
            @Volatile
            var stopped = true

        /**
         * Filter for the connectivity broadcast that registerInternetReceiver registers the
         * receiver with.
         */
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        val receiver = object : BroadcastReceiver() {
            // On connection while running, the receiver unregisters itself and starts a fresh
            // worker, the same way start does.
            override fun onReceive(context: Context, intent: Intent) {
                if (UtilsCommon.isNetworkConnected(context) && !stopped) {
                    context.unregisterReceiver(this)
                    receiverRegistered = false

                    if (UtilsCommon.isNullOrEmpty(tutorials)) {
                        titleView.visibility = View.GONE
                        contentView.visibility = View.GONE
                    } else {
                        stopped = false
                        worker = CameraTutorialStartThread(this@CameraTutorialController).also { it.start() }
                    }
                }
            }
        }

        fun start() {
            // A null or empty tutorial list hides the title and content instead of starting a
            // worker.
            if (UtilsCommon.isNullOrEmpty(tutorials)) {
                titleView.visibility = View.GONE
                contentView.visibility = View.GONE
            } else {
                stopped = false
                // Replacing worker makes any previous thread exit at its next identity check.
                worker = CameraTutorialStartThread(this).also { it.start() }
            }
        }

        fun stop() {
            // The worker is not interrupted; it sees stopped at its next check, which can come
            // after its current sleep.
            stopped = true
            if (receiverRegistered) {
                val context = fragment.context
                if (context != null) {
                    context.unregisterReceiver(receiver)
                    receiverRegistered = false
                }
            }
        }

        fun loadTutorialImage(view: ImageView, str: String?) {
            // A GIF is detected from the URL's extension; anything else loads as a static bitmap.
            // DATA caching matches loadTutorialPair, so the bytes it fetched can be reused.
            if (FileExtension.isGif(MimeTypeMap.getFileExtensionFromUrl(str))) {
                requestManager.`as`(GifDrawable::class.java).load(str).dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(view)
            } else {
                requestManager.asBitmap().load(str).dontAnimate().dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(view)
            }
        }

        companion object {

            fun isTargetReady(target: FutureTarget<*>): Boolean {
                // An unfinished target blocks on get() until its download completes. A failure is
                // printed and returns false, while a target that is already done counts as ready
                // without its result being checked.
                if (!target.isDone) {
                    try {
                        if (target.get() != null) {
                            return true
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                    return false
                }
                return true
            }

            fun registerInternetReceiver(tut: CameraTutorialController): Boolean {
                // Registers only while running, with a usable context and no network, and returns
                // whether it registered.
                if (!tut.stopped) {
                    val context = tut.fragment.context
                    if (!UtilsCommon.isContextUnavailable(context) && !UtilsCommon.isNetworkConnected(context!!)) {
                        context.registerReceiver(tut.receiver, tut.intentFilter)
                        tut.receiverRegistered = true
                        return true
                    }
                }
                return false
            }

            fun loadTutorialPair(controller: CameraTutorialController, tutorial: CameraTutorial,
                                 throwEx: Boolean): Pair<FutureTarget<*>, FutureTarget<*>>? {
                // Both downloads are submitted at once and cache source data for
                // loadTutorialImage. With throwEx the method waits for both and returns null if
                // either is not ready; without it the method returns immediately.
                val requestLeft = controller.requestManager.downloadOnly()
                        .load(tutorial.imageLeftUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .submit()
                val requestRight = controller.requestManager.downloadOnly()
                        .load(tutorial.imageRightUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .submit()
                if (throwEx && (!isTargetReady(requestLeft) ||
                        !isTargetReady(requestRight))) {
                    return null
                }
                return Pair(requestLeft, requestRight)
            }
        }

    }

    /**
     * While attached, the gallery controls only forward to callback.onBack().
     */
    fun galleryCLick(view: View) {
        if (UtilsCommon.isNullOrDetached(this)) {
            return
        }
        callback?.onBack()
    }

    fun closeClick(view: View, activity: Activity) {
        activity.finish()
    }

}
