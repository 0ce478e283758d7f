/*
 * Runs one sticker-generation job on screen: it starts background processing through OpeProcessor
 * and listens on EventBus for progress, variant, error and final sticker events. It turns them
 * into a progress view, an error dialog or a hand-off back to the parent SNDStickersTabFragment.
 * Each incoming event is dropped unless its sessionId equals mSessionId, which gets a fresh random
 * value whenever a new job starts. Finished stickers are written into the persisted
 * SNDStickersModel, and then cancelGeneration shows the tab's result screen. The @State fields are
 * written and read by the companion StateSaver, and refreshState redraws from mInProcessing,
 * mError and mProcessingProgressEvent.
 */
package com.norvenia.photolab.wastickers.fragments

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evernote.android.state.State
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photo.opeapi.exceptions.AnotherPhoto
import com.norvenia.photo.opeapi.exceptions.BadImage
import com.norvenia.photo.opeapi.exceptions.NoFace
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.db.ModeDialogClickListener
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.events.ProcessingVariantEvent
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.ProcessingVariantSelection
import com.norvenia.photolab.models.StubModel
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.services.processing.ProcessorStateData
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.EventBusUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.wastickers.SNDProcessingProgressEvent
import com.norvenia.photolab.wastickers.SNDProcessingStickersEvent
import com.norvenia.photolab.wastickers.SNDStickersChangedEvent
import com.norvenia.photolab.wastickers.SNDStickersModel
import com.norvenia.photolab.wastickers.WAImage
import com.norvenia.photolab.wastickers.services.SNDCacheCheckerCleanerService
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon

import java.util.HashSet
import java.util.Stack

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.StickersProcessingClickListener

class SNDStickersProcessingFragment : ToolbarFragment() {

    /**
     * These views stay null until onViewCreated looks them up, and updateViews does nothing unless
     * all five are set.
     */
    var retryButton: View? = null
    var progressText: TextView? = null
    var progressBar: ProgressBar? = null
    var titleView: TextView? = null

    /**
     * error is what the screen currently shows, while mError is the persisted value; refreshState
     * copies mError into error.
     */
    var error: Throwable? = null
    /**
     * The last progress event drawn; onProgressEvent compares it by identity so the same instance
     * is not queued twice.
     */
    var progressEvent: SNDProcessingProgressEvent? = null

    lateinit var stickersModel: SNDStickersModel
    var imageSwitcher: ImageSwitcher? = null

    /**
     * Crop models from the arguments or the saved bundle; startProcessing makes the first one the
     * featured image.
     */
    var models: Array<CropNRotateModel>? = null

    /**
     * True between onPause and onResume; while it is set, handle(ProcessingErrorEvent) parks the
     * error in mErrorEvent instead of acting on it.
     */
    var paused = false

    /**
     * The final event waiting to be consumed; handleResult reads it and then resets it to null.
     */
    var stickersEvent: SNDProcessingStickersEvent? = null
    /**
     * Uptime in milliseconds before which showNextImage will not switch to another picture.
     */
    var nextSwitchTime: Long = 0
    /**
     * A cancel is sent only while processing and only when cancelRequested is true; cancelPending
     * then drops to false, so each instance sends at most one cancel.
     */
    var cancelPending = true
    /**
     * Set by startProcessing when the tab config has no stickers to generate.
     */
    var noStickers = false
    var cancelRequested: Boolean = false

    /**
     * LIFO queue of IMAGE progress events, so showNextImage shows the newest result first.
     */
    val progressEventStack = Stack<SNDProcessingProgressEvent>()
    /**
     * The runnable does not repost itself; it runs once for each post made in onResume or
     * updateViews.
     */
    val progressTickRunnable = object : Runnable {
        private var tick = 0
        override fun run() {
            if (UtilsCommon.isFragmentInvalid(this@SNDStickersProcessingFragment) || titleView == null) return
            // tick grows by one per run, and the integer division passes 0 for ticks 1 to 5 and 1
            // for ticks 6 to 11, so the description changes only every sixth run.
            setProgressText(++tick / 6)
        }
    }

    /**
     * Posted two seconds after an image appears, so previews keep rotating while queued images
     * remain.
     */
    val switchImageRunnable = object : Runnable {
        override fun run() {
            if (UtilsCommon.isFragmentInvalid(this@SNDStickersProcessingFragment)) return
            showNextImage()
        }
    }

    @State
    var mErrorEvent: ProcessingErrorEvent? = null

    @State
    var mError: Throwable? = null

    @State
    var mGenerateMore: Boolean = false

    @State
    var mProcessingProgressEvent: SNDProcessingProgressEvent? = null

    /**
     * True from the moment startProcessing launches a job until a final, error or variant event
     * for this session arrives.
     */
    @State
    var mInProcessing: Boolean = false

    /**
     * Processor state chosen in the variant dialog; startProcessing sends it under
     * "ProcessorStateData" when there is no matching preprocessed image, and finish or error
     * clears it.
     */
    @State
    var mPreRrocessorStateData: ProcessorStateData? = null

    /**
     * A random tag for the current job; every event handler compares it for exact equality with
     * the event's sessionId.
     */
    @State
    var mSessionId = 0.0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_snd_stickers_processing,
            container,
            false
        )
    }

    /**
     * sendCancelIfNeeded does nothing unless cancelRequested is set, so destroying the fragment
     * alone never stops a job.
     */
    override fun onDestroy() {
        sendCancelIfNeeded()
        super.onDestroy()
    }

    override fun onPause() {
        paused = true
        progressBar?.removeCallbacks(progressTickRunnable)
        super.onPause()
    }

    /**
     * The tick is restarted only when no error is shown, and the deferred error is handled before
     * refreshState so the redraw reflects it.
     */
    override fun onResume() {
        paused = false
        super.onResume()
        if (error == null) {
            progressBar?.removeCallbacks(progressTickRunnable)
            progressBar?.postDelayed(progressTickRunnable, 1_000)
        }
        if (mErrorEvent != null) {
            handle(mErrorEvent!!)
            mErrorEvent = null
        }
        refreshState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // models are stored next to the @State fields, not among them, and onViewCreated reads
        // them back under the same key.
        outState.putParcelableArray(CropNRotateModel.TAG, models)
    }

    override fun onStop() {
        super.onStop()
        sendCancelIfNeeded()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        EventBusUtils.registerFragment(this)
        val context = requireContext()
        // stickersModel is lateinit, so any method that reaches it before this line throws
        // UninitializedPropertyAccessException.
        stickersModel = SNDStickersModel.load(context)
        val isMainActivity = activity is MainActivity
        if (!isMainActivity) view.findViewById<View>(R.id.sticker_title).visibility = View.VISIBLE
        val drawerToggleBtn = view.findViewById<ImageView>(R.id.drawer_toggle_btn)
        // The hamburger icon is used inside MainActivity and a close icon elsewhere; the title is
        // shown only outside MainActivity.
        drawerToggleBtn.setImageResource(if (isMainActivity) R.drawable.ic_menu_hamburger_gray
        else R.drawable.ic_close_grey)
        drawerToggleBtn.setOnClickListener(StickersProcessingClickListener(this,isMainActivity))
        imageSwitcher = view.findViewById<ImageSwitcher>(R.id.imageSwitcher)
        titleView = view.findViewById<TextView>(android.R.id.text1)
        progressText = view.findViewById<TextView>(android.R.id.progress)
        progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        CompatibilityHelper.tintProgressBar(progressBar)
        retryButton = view.findViewById<View>(R.id.retry_button).also {
            // handleResult(true) always ends in startProcessing here, because with retry set the
            // final branch either calls it directly or falls through to it.
            it.setOnClickListener {
                if (!UtilsCommon.isFragmentInvalid(this)) {
                    handleResult(true)
                    refreshState()
                }
            }
        }
        updateViews()

        // Recreated path: restore models, take any pending sticky result, and restart the job if
        // the saved state says one was running but the processor has stopped.
        if (savedInstanceState != null) {
            models =
                Utils.getCropModelArray(savedInstanceState, CropNRotateModel.TAG) as Array<CropNRotateModel>?

            val refreshStateNeeded = if (stickersEvent == null) {
                val flag = EventBus.getDefault().getStickyEvent<SNDProcessingStickersEvent>(SNDProcessingStickersEvent::class.java)
                    ?.let {
                        handle(it)
                        true
                    }
                    ?: false
                // The restart check is skipped when stickersEvent was already set, or when a
                // sticky event was handled and stickersEvent is still non-null afterward.
                if (flag && stickersEvent != null) false
                else true
            } else false

            // A new session id means that late events from the old job no longer match.
            if (refreshStateNeeded && mInProcessing && !OpeProcessor.isRunning(context)) {
                mSessionId = BaseEvent.nextRandom()
                handleResult(false)
            }
        } else {
            val args = arguments
            // Without a session id the fragment has no job to follow, so it hands control back to
            // the tab.
            if (args == null || !args.containsKey("session_id")) {
                Log.e(TAG, "Empty intent extras!")
                cancelGeneration()
                return
            } else {
                mGenerateMore = args.getBoolean("generate_more")
                mSessionId = args.getDouble("session_id")

                val models =
                    Utils.getCropModelArray(args, CropNRotateModel.TAG) as Array<CropNRotateModel>?
                if (!UtilsCommon.isEmptyArray(models)) {
                    this.models = models
                }
                // A result that arrived before this fragment existed is consumed first, and
                // handleResult(false) then decides whether a new job must start.
                EventBus.getDefault().getStickyEvent<SNDProcessingStickersEvent>(SNDProcessingStickersEvent::class.java)
                    ?.also {
                        handle(it)
                    }
                handleResult(false)
            }
        }
        // Links variantCallback to the variant dialog for this activity so the user's selection or
        // cancellation reaches this fragment.
        ProcessingVariantDialogFragment.attachCallback(
            requireActivity() as ToolbarActivity,
            variantCallback
        )
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingErrorEvent) {
        if (UtilsCommon.isFragmentInvalid(this)) return
        if (event.sessionId != mSessionId) return
        EventBus.getDefault().removeStickyEvent(event.javaClass)
        if (paused) {
            /* Defer error handling until onResume() */
            mErrorEvent = event
            return
        }
        mPreRrocessorStateData = null
        mInProcessing = false
        // The error is repackaged as a final stickers event for the same session, so handleResult
        // processes it on the same path as results.
        handle(SNDProcessingStickersEvent(mSessionId, event.error))
    }

    /**
     * Consumes stickersEvent: it saves any stickers, builds an error dialog if there were errors,
     * logs analytics, and then picks the next step. retry is true only from the retry button.
     */
    fun handleResult(retry: Boolean) {
        val context = requireContext()

        var showOptionsDialog = false
        var errorMessage: String? = null
        var sucsess = false
        var showResultFragment = false
        var changePhotoDialog = false
        var isOnline = false

        val event = stickersEvent
        if (event != null) {
            val hasStickers = !UtilsCommon.isEmptyMap(event.results)
            val hasErrors = !UtilsCommon.isEmptyMap(event.errors)

            // Stickers are saved only when both results and the sticker list are non-empty;
            // event.gender is stored into model.country as it stands.
            if (hasStickers) {
                val model = stickersModel
                val results = event.results
                if (!UtilsCommon.isEmptyMap(results)) {
                    val stickers = event.stickers
                    if (!UtilsCommon.isEmptyCollection(stickers)) {
                        event.image?.also {
                            model.defaultImage = it
                        }
                        event.gender?.also {
                            model.country = it
                        }
                        // Each non-null result becomes a WAImage keyed by its comboId, replacing
                        // any earlier image with the same id.
                        for ((key, value) in results) {
                            value?.also {
                                model.imagesById[key.comboId] = WAImage(key, it)
                            }
                        }
                        // The saved sticker list is replaced, not merged.
                        model.stickers.also {
                            it.clear()
                            it.addAll(stickers)
                        }
                        SNDStickersModel.save(context, model,true)
                    }
                }
            }

            if (hasErrors) {
                // Photo-specific errors are looked for only when online; offline the dialog always
                // offers retry.
                isOnline = UtilsCommon.isOnline(context)
                if (isOnline) {
                    val errors = event.errors
                    if (errors != null) {
                        loop@ for (key in errors.keys) {
                            val err = errors[key] ?: continue
                            // NoFace, AnotherPhoto and BadImage mean that the input photo itself
                            // is unusable, so the dialog offers a photo change instead of a retry.
                            if (err is NoFace || err is AnotherPhoto || err is BadImage) {
                                changePhotoDialog = true
                                break@loop
                            }
                        }
                    }
                }
                // Any error at all forces the dialog, which also makes the analytics success flag
                // 0.
                showOptionsDialog = true
                if (!isOnline) {
                    errorMessage = getString(R.string.no_connection)
                } else if (!UtilsCommon.isEmptyMap(event.errors)) {
                    // One line is written per exception class, so errors {a: NoFace, b: NoFace, c:
                    // BadImage} give two lines, NoFace then BadImage, joined by a newline before
                    // the second.
                    errorMessage = event.errors?.let {
                        val errorTitle = StringBuilder()
                        val logged = HashSet<Class<*>>()
                        for (key in it.keys) {
                            val err = it[key] ?: continue
                            val errType = err.javaClass
                            if (!logged.add(errType)) continue
                            if (logged.size > 1) errorTitle.append("\n")
                            errorTitle.append(ErrorLocalization.getErrorMessage(context, err))
                        }
                        if (errorTitle.isNotEmpty()) errorTitle.toString() else null
                    }

                }
            }
            sucsess = !showOptionsDialog
            // The result screen is opened only on a clean run, meaning stickers present and no
            // errors.
            showResultFragment = hasStickers && !hasErrors

            val manager: VMAnalyticManager = AnalyticsWrapper.getManager(context)
            val params = EventParams.builder()
            params.putInt(if (sucsess) 1 else 0, "success")
            params.putString("description", errorMessage)
            manager.logEvent("stickers_tab_stickerpack_effect_apply", params.build(), false)
        }

        val lastError = mError

        // The consumed event and the error are cleared before the dialog and the next step, so a
        // later call does not handle them again.
        EventBus.getDefault().removeStickyEvent(SNDProcessingStickersEvent::class.java)
        stickersEvent = null
        mError = null

        if (showOptionsDialog) {
            val builder = MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setMessage(errorMessage)
                .setCancelable(false)
            // The same listener serves both buttons and branches on which.
            val cancelListener = DialogInterface.OnClickListener { _, which ->
                if (UtilsCommon.isFragmentInvalid(this@SNDStickersProcessingFragment)) return@OnClickListener

                // Changing photo discards all generated data and queues a cache cleanup before
                // acting on the button.
                if (changePhotoDialog) {
                    val model = stickersModel
                    model.featuredImage = null
                    model.defaultImage = null
                    model.country = null
                    model.imagesById.clear()
                    model.stickers.clear()
                    SNDStickersModel.save(context, stickersModel, true)
                    SNDCacheCheckerCleanerService.enqueueCleanup(context, false)

                    // The positive button returns to the tab's result screen, opens its photo
                    // chooser and requests cancellation of the running job.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        val tab =
                            parentFragment as SNDStickersTabFragment? ?: return@OnClickListener
                        if (!Utils.isFragmentFinished(tab)) {
                            tab.showResultFragment()
                            tab.openPhotoChooser(true)
                            this@SNDStickersProcessingFragment.cancelRequested = true
                            sendCancelIfNeeded()
                        }
                    } else cancelGeneration()
                } else when (which) {
                    DialogInterface.BUTTON_POSITIVE ->
                        startProcessing()
                    else -> cancelGeneration()
                }
            }

            if (changePhotoDialog) {
                builder.setPositiveButton(R.string.wa_stickers_change_photo, cancelListener).setNegativeButton(
                    R.string.cancel,
                    cancelListener
                )
            } else {
                builder.setPositiveButton(R.string.mixes_error_retry, cancelListener).setNegativeButton(
                    R.string.cancel,
                    cancelListener
                )
                // The neutral change-photo button is added only when online; its listener gets
                // mode 1.
                if (isOnline) {
                    builder.setNeutralButton(
                        R.string.wa_stickers_change_photo,
                        ModeDialogClickListener(
                            1,
                            this@SNDStickersProcessingFragment,
                            context
                        )
                    )
                }
            }
            builder.show()
        }

        when {
            // Order of the branches: a clean result hands back to the tab. A pending event, or a
            // stored error without retry, only redraws unless this is a retry. Everything else
            // starts a new job.
            showResultFragment -> cancelGeneration()

            (lastError != null && !retry) || event != null ->
                if (retry) startProcessing() else refreshState()

            else -> startProcessing()
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: SNDProcessingStickersEvent) {
        // Final results for other sessions are ignored, and processing is marked finished before
        // handleResult consumes the event.
        if (UtilsCommon.isFragmentInvalid(this)) return
        if (event.sessionId != mSessionId) return

        mPreRrocessorStateData = null
        mInProcessing = false
        stickersEvent = event
        handleResult(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: SNDStickersChangedEvent) {
        if (UtilsCommon.isFragmentInvalid(this)) return
        refreshState()
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingVariantEvent) {
        if (UtilsCommon.isFragmentInvalid(this)) return
        if (event.sessionId != mSessionId) return

        mInProcessing = false
        EventBus.getDefault().removeStickyEvent(event.javaClass)

        ProcessingVariantDialogFragment.show(
            activity,
            event.stateData,
            variantCallback
        )
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun handle(event: SNDProcessingProgressEvent) {
        if (UtilsCommon.isFragmentInvalid(this)) return

        // This local shadows the field so it can be compared against this.mSessionId.
        val mSessionId = event.sessionId
        if (mSessionId != this.mSessionId) return

        // Only this exact sticky instance is removed; it is kept in mProcessingProgressEvent so
        // refreshState can replay it after recreation.
        EventBus.getDefault().removeStickyEvent(event)
        mProcessingProgressEvent = event

        onProgressEvent(event)
    }

    /**
     * The variant dialog's answers come back here: the selection restarts the job with the chosen
     * processor state, and cancel hands back to the tab.
     */
    val variantCallback: ProcessingVariantDialogFragment.Callback =
        object : ProcessingVariantDialogFragment.Callback {

            override fun onVariantSelected(
                state: ProcessorStateData,
                selection: ProcessingVariantSelection
            ) {
                ProcessingVariantDialogFragment.applyLastStepSelection(
                    state,
                    selection
                )
                mPreRrocessorStateData = state
                startProcessing()
            }

            // The fragment adopts the result's session id and stores the result as the default
            // image, which startProcessing then sends as "preprocessing_image" when its comboId
            // matches the pre-composition model id.
            override fun onResult(event: ProcessingResultEvent) {
                mSessionId = event.sessionId

                val tab = parentFragment as SNDStickersTabFragment?
                val mixId: Int = if (tab != null && !Utils.isFragmentFinished(tab)) {
                    // -1 is used when the tab is gone or has no pre-combo.
                    tab.config?.internalPreCombo?.id?.toInt() ?: -1
                } else -1

                stickersModel.defaultImage = WAImage(
                    CropNRotateModel(
                        ImageUriPair(event.remoteUri, event.resultUri, event.remoteUri, null),
                        CropNRotateBase(),
                        true,
                        true,
                        null
                    ).apply {
                        // The crop rect is set to 0,0 to 1,1 for the result image.
                        cropNRotate.cropRect = RectF(0F, 0F, 1F, 1F)
                    }
                ).apply {
                    comboId = mixId
                }

                startProcessing()
            }

            override fun cancel() {
                cancelGeneration()
            }
        }

    /**
     * Builds the extras from the tab config and the sticker model, then launches a job through
     * OpeProcessor unless one is already marked as running.
     */
    fun startProcessing() {
        val tab = parentFragment as SNDStickersTabFragment? ?: return

        if (Utils.isFragmentFinished(tab)) return

        val context = requireContext()

        val extras = Bundle()

        // generate_more keeps the existing stickers and featured image; otherwise any earlier
        // results are discarded and the first crop model becomes the featured image.
        if (mGenerateMore) extras.putBoolean("generate_more", true)
        else {
            if (!UtilsCommon.isEmptyMap(stickersModel.imagesById)) {
                val model = stickersModel
                model.featuredImage = null
                model.defaultImage = null
                model.country = null

                model.imagesById.clear()
                model.stickers.clear()
                SNDStickersModel.save(context, stickersModel, true)
                SNDCacheCheckerCleanerService.enqueueCleanup(context,false)
            }
            val featured = models
            if (!UtilsCommon.isEmptyArray(featured)) {
                val k = stickersModel
                val image = WAImage(featured!![0])
                // The default image and classifier result are reset only when the featured image
                // actually changed, so both survive a retry on the same photo.
                if (!UtilsCommon.objectsEqual(k.featuredImage, image)) {
                    k.featuredImage = image
                    k.defaultImage = null
                    k.country = null
                }
            }
        }

        val config = tab.config
        // Nothing is launched and mInProcessing stays false, so the screen keeps whatever it was
        // showing.
        if (config == null || UtilsCommon.isEmptyCollection(config.stickers)) {
            noStickers = true
            return
        }

        val stickers = config.stickers
        extras.putParcelableArrayList("snd_stickers", stickers)

        config.internalPreCompositionModel?.also { preModel ->
            extras.putParcelable("preprocessing_model", preModel)
            val k = stickersModel
            val comboId = preModel.id
            // A default image is sent only when its comboId equals the pre-composition model id;
            // otherwise saved variant state is sent instead, if there is any.
            val image = k.defaultImage?.takeIf {
                it.comboId.toLong() == comboId
            }
            if (image != null) extras.putParcelable("preprocessing_image", image)
            else mPreRrocessorStateData?.also {
                extras.putParcelable("ProcessorStateData", it)
            }
        }

        if (!TextUtils.isEmpty(config.internalClassifierTemplateId)) {
            extras.putString(
                "classifier_template_id",
                config.internalClassifierTemplateId
            )
            extras.putBoolean("classifier_non_strict", config.isClassifierNonStrict)

            // A classifier result from an earlier run is passed along, so it can be reused rather
            // than computed again.
            stickersModel.country?.also {
                extras.putString("classifier_result", it)
            }
        }

        // Guards against a second concurrent job; a job also needs a featured image to start.
        if (!mInProcessing) {
            val featuredImage = stickersModel.featuredImage
            val models = if (featuredImage == null) null else arrayOf(featuredImage.toCropNRotateModel())

            if (!UtilsCommon.isEmptyArray(models)) {
                // The fresh session id makes events from any earlier job fail the handlers'
                // session check.
                mSessionId = BaseEvent.nextRandom()
                // The previous run's progress is not replayed into the new one.
                mProcessingProgressEvent = null

                val processingModel = GENERATE_STICKERS_MODEL
                val params = OpeProcessor.createInputData(
                    context, 8, mSessionId,
                    processingModel, processingModel, models!!, null,
                    AnalyticsEvent.ProcessingType.WAStickerTab, 0,
                    processingModel.version, extras
                )
                OpeProcessor.getInstance(context).startProcessing(params)
                mInProcessing = true
                refreshState()
            }
        }
    }

    /**
     * Redraws from error and progressEvent: an error shows the retry button and the localized
     * message, and otherwise the progress text, tick and image preview are shown.
     */
    fun updateViews() {
        if (UtilsCommon.isFragmentInvalid(this)) return

        val retryButton: View? = retryButton
        val progressBar: ProgressBar? = progressBar
        val titleView: TextView? = titleView
        val progressText: TextView? = progressText
        val imageSwitcher: ImageSwitcher? = imageSwitcher
        if (retryButton == null || progressBar == null || titleView == null || progressText == null || imageSwitcher == null) return

        retryButton.visibility = if (error != null) View.VISIBLE else View.GONE
        progressBar.visibility = if (error == null) View.VISIBLE else View.GONE
        progressText.visibility = if (error == null) View.VISIBLE else View.GONE
        imageSwitcher.visibility =
            if (error != null || progressEvent == null) View.GONE else View.VISIBLE

        progressBar.removeCallbacks(progressTickRunnable)

        if (error != null) {
            titleView.text = ErrorLocalization.getErrorMessage(context, error)
        } else {
            setProgressText(0)
            progressBar.postDelayed(progressTickRunnable, 1_000)
            val event = progressEvent
            // The counter shows only for a sensible multi-image position, for example progress 3
            // of total 10 gives "3/10", while progress 0 or total 1 gives an empty string.
            val isMultiImage = event != null && event.total > 1 && event.progress > 0 && event.progress <= event.total
            progressText.text = if (isMultiImage) "${event.progress}/${event.total}" else ""
            showNextImage()
        }
    }

    /**
     * Pops one queued image and loads it into the switcher's hidden view, and only after the
     * bitmap is ready does it flip to that view and schedule the next switch.
     */
    fun showNextImage() {
        if (progressEventStack.isEmpty() || UtilsCommon.isFragmentInvalid(this)) return
        val imageSwitcher = imageSwitcher ?: return
        if (imageSwitcher.visibility != View.VISIBLE) return

        if (SystemClock.uptimeMillis() <= nextSwitchTime) return

        val imageView = imageSwitcher.nextView as ImageView

        val result = progressEventStack.pop().result
        val uri = result.resultUri

        // No disk or memory caching and a size cap of 512 keep these preview bitmaps from being
        // kept or reused.
        Glide.with(this)
            .asBitmap()
            .load(uri)
            .downsample(DownsampleStrategy.AT_MOST)
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .override(512)
            .signature(
                GlideUtils.createCacheKey(
                    uri

                )
            )
            .transform(CenterCrop(), RoundedCorners(UtilsCommon.dpToPx(24)))
            .addListener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    // After a failure the gate is reset, so the next call can pop another image
                    // straight away, while the failed one is already gone from the stack.
                    nextSwitchTime = 0
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean
                ): Boolean {
                    if (UtilsCommon.isFragmentInvalid(this@SNDStickersProcessingFragment)) return false
                    this@SNDStickersProcessingFragment.imageSwitcher?.showNext()
                    // After a successful switch, each image stays for two seconds before
                    // switchImageRunnable tries the next one.
                    nextSwitchTime = SystemClock.uptimeMillis() + 2_000
                    this@SNDStickersProcessingFragment.imageSwitcher?.postDelayed(
                        switchImageRunnable, 2_000
                    )
                    return false
                }
            })
            .into(imageView)

        // hold off further switches until the image loads or 6 s pass
        this@SNDStickersProcessingFragment.nextSwitchTime = SystemClock.uptimeMillis() + 6_000
    }

    fun setProgressText(tick: Int) {
        if (UtilsCommon.isFragmentInvalid(this)) return
        val titleView = titleView ?: return

        // While images are queued the text is fixed; otherwise it alternates by parity, so tick 0
        // gives progress_description_4 and tick 1 gives progress_description_0.
        val resId = if (!progressEventStack.isEmpty()) R.string.progress_description_4
        else PROGRESS_DESCRIPTIONS[tick % PROGRESS_DESCRIPTIONS.size]
        titleView.setText(resId)
    }

    fun onProgressEvent(event: SNDProcessingProgressEvent?) {
        // Only new instances of the IMAGE kind are queued, so calling this again with the same
        // event does not add a duplicate.
        if (event != null && progressEvent !== event) {
            val result = event.result
            if (result.kind === ProcessingResultEvent.Kind.IMAGE) {
                progressEventStack.push(event)
            }
        }
        progressEvent = event
        updateViews()
    }

    /**
     * Nothing happens if the parent tab is missing or finished; otherwise the tab's result screen
     * is shown and the running job is cancelled.
     */
    fun cancelGeneration() {
        val tab = parentFragment as SNDStickersTabFragment?
        if (tab == null || Utils.isFragmentFinished(tab)) return
        tab.showResultFragment()

        cancelRequested = true
        sendCancelIfNeeded()
    }

    fun sendCancelIfNeeded() {
        // Needs mInProcessing, a prior cancel request and no cancel sent yet, and then cancels by
        // the current session id.
        if (!mInProcessing) return

        val context = requireContext()

        if (cancelPending && cancelRequested) {
            cancelPending = false
            OpeProcessor.cancelProcessing(context, mSessionId)
        }
    }

    fun refreshState() {
        if (UtilsCommon.isFragmentInvalid(this)) return

        // Rebuilds the progress state from the persisted fields: the queue is cleared and the
        // saved progress event is replayed, so after progressEvent is set to null it counts as new
        // and is queued again.
        if (mInProcessing || mError != null) {
            error = mError
            progressEvent = null
            progressEventStack.clear()
            onProgressEvent(mProcessingProgressEvent)
        }
    }

    companion object {
        @JvmField
        val GENERATE_STICKERS_MODEL = StubModel(
            900000009L,
            "snd_generate_stickers"
        )

        @JvmField
        val TAG: String = UtilsCommon.getTag("SNDStickersProcessingFragment")

        @JvmField
        val PROGRESS_DESCRIPTIONS =
            intArrayOf(R.string.progress_description_4, R.string.progress_description_0)

        @JvmStatic
        fun newInstance(
            sessionId: Double, models: Array<CropNRotateModel?>?, generateMore: Boolean
        ): SNDStickersProcessingFragment {
            return SNDStickersProcessingFragment()
                .apply {
                    arguments = Bundle()
                        .apply {
                            putDouble("session_id", sessionId)
                            putBoolean("generate_more", generateMore)
                            putParcelableArray(CropNRotateModel.TAG, models)
                        }
                }
        }
    }
}
