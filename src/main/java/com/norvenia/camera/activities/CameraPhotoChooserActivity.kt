/*
 * Hosts a camera fragment and a gallery chooser fragment, and turns the photo the user takes or
 * picks into a list of CropNRotateModel returned to the calling activity. A camera shot goes
 * through AsyncPhotoChooseProcessor and a gallery pick goes through a face-check task. Either way
 * the outcome reaches the companion functions onUploadResult or onFaceCheckResult, which hide
 * progress, clear the pending selection and pass the models to handleSelectedImages and then
 * returnSelectedImages. The pending URI and source are kept in saved state, so a selection
 * interrupted by recreation is re-run from onCreate. Subclasses supply onPhotoSelected and
 * onNoFaceDetected.
 */
package com.norvenia.camera.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.util.Pair
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope
import com.evernote.android.state.State
import com.informe.barbify.R
import com.norvenia.camera.CameraCallback
import com.norvenia.camera.CameraFragment
import com.norvenia.camera.fragment.CameraPhotoChooserFragment
import com.norvenia.kbd.activities.KbdResultActivity
import com.norvenia.photo.opeapi.exceptions.NoFace
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.UploaderError
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.StubModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.CallbackDispatcher2
import unnamed.CallbackDispatcher4
import unnamed.MixedCallback
import unnamed.ProcessingTask
import unnamed.ProgressBarTask
import java.util.Collections

abstract class CameraPhotoChooserActivity : ToolbarActivity(), PhotoChooserPagerFragment.PhotoChooserListener, CameraCallback {

    /**
     * Stays -1.0 only until onCreate assigns it; handle compares it against incoming upload
     * errors, and it is also passed to the chooser fragment and to uploads.
     */
    var sessionId = -1.0

    /**
     * Set when a photo is picked and cleared by both companion callbacks, so a non-null value
     * means processing had not finished.
     */
    @State
    @JvmField
    internal var mPendingSelectedUri: Uri? = null

    @State
    @JvmField
    internal var mPendingSelectedSource: String? = null

    var overlayProgress: ContentLoadingProgressBar? = null

    @State
    @JvmField
    internal var mIsLastFacingFront = false

    @State
    @JvmField
    internal var mCameraType: String? = null

    val permissionHelper = PermissionHelper(this)
    /**
     * Shared by isImageFile and hasPermissions so both permission requests report through the same
     * dispatcher.
     */
    val permissionCallback = CallbackDispatcher4(this, 29)

    public final override val contentContainerLayout: Int get() = R.layout.camera_activity_photo_chooser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mCameraType = intent.getStringExtra("camera_type")

        // A saved id takes priority over the intent extra, so after recreation sticky
        // UploaderError events still match this session; a fresh random id is used only when
        // neither exists.
        sessionId = savedInstanceState?.getDouble("session_id") ?: intent.getDoubleExtra("session_id", BaseEvent.nextRandom())

        overlayProgress = findViewById(R.id.overlayProgress)
        val m = resources.displayMetrics
        val mw = m.widthPixels
        val mh = m.heightPixels
        val params = overlayProgress!!.layoutParams as ViewGroup.MarginLayoutParams
        // Bottom margin is screen height minus width, never negative: 1080x2340 gives 1260, while
        // a landscape 2340x1080 gives 0.
        params.bottomMargin = Math.max(0, mh - mw)
        overlayProgress!!.layoutParams = params

        // Without a camera the gallery chooser is shown at once, with no animation and no
        // back-stack entry.
        if (Utils.hasCamera(this)) {
            val fm = supportFragmentManager
            val cameraFragment = fm.findFragmentByTag(CameraFragment.TAG)
            // After recreation the existing fragment is reused and only its callback is pointed at
            // this activity instance.
            if (cameraFragment !is CameraFragment) {
                val f = CameraFragment()
                f.callback = this
                val args = Bundle()
                args.putString(CameraFragment.PHOTO_CHOOSER_TYPE_KEY, mCameraType)
                f.arguments = args
                val ft = fm.beginTransaction()
                ft.replace(R.id.content_frame, f, CameraFragment.TAG)
                ft.commit()
            } else {
                cameraFragment.callback = this
            }
        } else {
            showChooserFragment(false)
        }

        // A pending URI means a selection was still in progress. A camera source is replayed with
        // the saved facing flag; any other source is wrapped as a single model and re-run as a
        // gallery choice.
        if (UtilsCommon.isUriEmpty(mPendingSelectedUri)) {
            return
        }

        if ("camera" == mPendingSelectedSource) {
            onPhotoResult(mIsLastFacingFront, mPendingSelectedUri!!)
        } else {
            val crop = CropNRotateModel(ImageUriPair(mPendingSelectedUri, null, null, null))
            onPhotosChosen(Collections.singletonList(crop), mPendingSelectedSource, null, 0, null, null, null)
        }
    }

    final override fun isImageFile(path: String): Boolean = permissionHelper.requestCameraWithPermission(path, false, permissionCallback)

    final override fun hasPermissions(vararg permissions: String): Boolean = permissionHelper.requestPermissions(arrayOf(*permissions), true, permissionCallback)

    /**
     * Does nothing when the chooser fragment is absent; otherwise the back press goes to the pager
     * nested in its child fragment manager.
     */
    final override fun onBack() {
        val frm = supportFragmentManager
                .findFragmentByTag(CameraPhotoChooserFragment.TAG)
        if (frm != null) {
            val fm = (frm as CameraPhotoChooserFragment).childFragmentManager
            val chooserFragment = fm.findFragmentByTag(PhotoChooserPagerFragment.TAG)
            if (chooserFragment is PhotoChooserPagerFragment) {
                chooserFragment.handleBackPress()
            }
        }
    }

    final override fun onCameraReady() {
    }

    /**
     * Progress appears and the chooser is backed out before processing starts. The pending fields
     * are written before the async call, so recreation during processing replays this shot.
     */
    final override fun onPhotoResult(fromFrontCamera : Boolean, fileImg: Uri) {
        if (UtilsCommon.isDead(this)) return

        showProgress(true)

        onBack()

        onPhotoSelected(fileImg, "camera")

        mIsLastFacingFront = fromFrontCamera
        mPendingSelectedUri = fileImg
        mPendingSelectedSource = "camera"

        // Runs in lifecycleScope, so the work is cancelled if this activity is destroyed.
        AsyncPhotoChooseProcessor.fromCamera(this,
                lifecycleScope,
                fileImg,
                true,
                CallbackDispatcher2(3, this, fileImg))
    }

    override fun createUri(errorMsg: String): Uri? = null

    final override fun onRecentChosen(models: List<@JvmSuppressWildcards CropNRotateModel>, vararg shared: Pair<View, String>) {}

    final override fun onPhotosChosen(models: List<@JvmSuppressWildcards CropNRotateModel>, source: String?, view: ImageView?, index: Int, templateId: String?, appId: String?, category: String?) {
        // A dead activity or an empty list does nothing; otherwise only the first model's URI is
        // recorded as pending, while all models go to the face-check callback.
        if (UtilsCommon.isDead(this) || UtilsCommon.isEmpty(models)) return

        showProgress(true)

        val image = models[0].uriPair.source.uri
        onPhotoSelected(image, source)
        mPendingSelectedUri = image
        mPendingSelectedSource = source

        val context = applicationContext
        KtUtils.executeAsync("isNoFace", this, ProcessingTask(this, context, image, 0),
                MixedCallback(this, models, source, context, 2))
    }

    abstract fun onPhotoSelected(image: Uri, source: String?)

    abstract fun onNoFaceDetected(context: Context)

    final override fun getNavigationParentIntent(): Intent? = null

    // Hardware volume, camera and headset buttons act as the shutter button
    final override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Reacts only on ACTION_DOWN. When a camera fragment exists the key is consumed even
            // if the shutter is disabled; otherwise it falls through to super, so the keys keep
            // their normal behaviour.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_VOLUME_DOWN -> if (event.action == KeyEvent.ACTION_DOWN) {
                val frm = supportFragmentManager.findFragmentByTag(CameraFragment.TAG)
                if (frm != null) {
                    val fragment = frm as CameraFragment
                    val button = fragment.makePhotoButton
                    if (button != null && button.isEnabled) {
                        fragment.makePhotoButton!!.performClick()
                    }
                    return true
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Hides the overlay before pausing so no spinner is left showing on return.
     */
    public final override fun onPause() {
        showProgress(false)

        super.onPause()
    }

    /**
     * Being sticky, an error posted before this subscriber registered is still delivered on the
     * main thread. Errors from other sessions are ignored, and the sticky event is removed after
     * it is shown so it is not delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    open fun handle(error: UploaderError) {
        if (error.sessionId != sessionId) return
        ErrorLocalization.logAndShowError(this, "UploadReceiver", error.throwable)
        EventBus.getDefault().removeStickyEvent(error.javaClass)
    }

    public final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putDouble("session_id", sessionId)
    }

    fun isLastFacingFront(): Boolean = mIsLastFacingFront

    /**
     * Returns quietly if the activity is dead, locked against starting the next activity, or was
     * not started for a result. Otherwise it puts the models as an array under
     * CropNRotateModel.TAG, sets RESULT_OK, refreshes the lock time and finishes; any failure is
     * only logged.
     */
    open fun returnSelectedImages(result: List<CropNRotateModel>) {
        if (UtilsCommon.isDead(this) || isLockedStartNextActivity()
                || callingActivity == null) {
            return
        }

        try {
            val intent = Intent()
            intent.putExtra(CropNRotateModel.TAG, result.toTypedArray())
            setResult(RESULT_OK, intent)
            updateLockTime()
            finish()
        } catch (t: Throwable) {
            Log.e(TAG, "onImageSelected", t)
        }
    }

    /**
     * Posting to the view's queue runs the change on the UI thread after work already queued
     * there; show and hide pass different task arguments.
     */
    fun showProgress(show: Boolean) {
        if (UtilsCommon.isDead(this) || overlayProgress == null) return
        if (show) {
            overlayProgress!!.post(ProgressBarTask(overlayProgress, 0))
        } else {
            overlayProgress!!.post(ProgressBarTask(overlayProgress, 1))
        }
    }

    /**
     * Adds the chooser at most once. With show set, it animates in and joins the back stack so
     * Back pops it; commitAllowingStateLoss lets this run even after state has been saved.
     */
    fun showChooserFragment(show: Boolean) {
        if (UtilsCommon.isDead(this)) return

        showProgress(false)

        val fm = supportFragmentManager
        if (fm.findFragmentByTag(CameraPhotoChooserFragment.TAG) != null) return

        val f = CameraPhotoChooserFragment()
        val args = Bundle()
        args.putParcelable(TemplateModel.EXTRA, stubModel)
        args.putDouble("session_id", sessionId)
        f.arguments = args
        val ft = fm.beginTransaction()
        if (show) {
            ft.setCustomAnimations(R.anim.stckr_edit_panel_pop_enter, R.anim.stckr_edit_panel_exit_fast,
                    R.anim.stckr_edit_panel_enter, R.anim.stckr_edit_panel_pop_exit)
            ft.addToBackStack(CameraPhotoChooserFragment.TAG)
        }
        ft.add(R.id.gallery_frame, f, CameraPhotoChooserFragment.TAG)
        ft.commitAllowingStateLoss()
    }

    /**
     * Brings the chooser back with animation and a back-stack entry.
     */
    override fun onClose() {
        showChooserFragment(true)
    }

    fun handleSelectedImages(result: List<CropNRotateModel>) {
        if (UtilsCommon.isDead(this)) return

        // When offline, a toast is shown and no result is returned, so the user stays on this
        // screen.
        if (!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE)
            return
        }

        try {
            returnSelectedImages(result)
        } catch (t: Throwable) {
            Log.e(TAG, "onImageSelected", t)
        }
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("CameraPhotoChooserActivity")

        /**
         * Shared default passed to the chooser fragment and used for upload analytics.
         */
        @JvmField
        val stubModel : StubModel = KbdResultActivity.defaultStub

        /**
         * The pending selection is cleared in every case so onCreate will not replay it. A model
         * starts a background cache-and-upload for this session and is returned at once. A NoFace
         * error first calls the subclass hook and then shows the error; any other error is only
         * shown.
         */
        @JvmStatic
        fun onUploadResult(fm: CameraPhotoChooserActivity, uri: Uri?, model: CropNRotateModel?, e: Throwable?) {
            if (UtilsCommon.isDead(fm)) return

            fm.showProgress(false)
            fm.mPendingSelectedUri = null
            fm.mPendingSelectedSource = null

            if (model != null) {
                CacheAndUpload.cacheAndUpload(fm, fm.sessionId, model.uriPair, false, false,
                        AnalyticsInfo.create(stubModel,
                                AnalyticsEvent.ProcessingType.getProcessingType(fm, stubModel)),
                        AnalyticsEvent.ProcessingStage.UploadBg_1)
                fm.handleSelectedImages(Collections.singletonList(model))
            } else if (e is NoFace) {
                fm.onNoFaceDetected(fm)
                ErrorLocalization.logAndShowError(fm, TAG, e)
            } else {
                ErrorLocalization.logAndShowError(fm, TAG, e)
            }
        }

        @JvmStatic
        fun onFaceCheckResult(frm: CameraPhotoChooserActivity, models: List<CropNRotateModel>, context: Context, noFace: NoFace?) {
            if (UtilsCommon.isDead(frm)) return

            frm.showProgress(false)
            frm.mPendingSelectedUri = null
            frm.mPendingSelectedSource = null

            if (noFace != null) {
                Utils.showToast(context, R.string.error_opeapi_no_face, ToastType.ERROR)
                return
            }

            frm.handleSelectedImages(models)
        }
    }
}
