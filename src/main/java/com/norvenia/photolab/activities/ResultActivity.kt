/*
 * Runs one template-processing session from progress to finished result. While processing runs it
 * shows a progress fragment, fed by sticky EventBus events whose sessionId must equal mSessionId.
 * Once a ProcessingResultEvent is accepted, it swaps in a result fragment, a neuro-portrait
 * preview, or the pro banner screen. updateFragment is the one place that picks the content
 * fragment, based on mResultEvent, mProcessingProgressEvent and mTemplate. Toolbar actions launch
 * the draw, share, mask-edit and combo-edit screens, and openPostprocessing launches the
 * postprocessing screen. Their results come back through onActivityResult and are applied
 * asynchronously, and then updateFragment runs again. Fields marked @State survive recreation
 * through the state saver, and cancelProcessingIfFinishing stops server work when the screen
 * finishes without the session's result.
 */
package com.norvenia.photolab.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.util.Pair
import androidx.fragment.app.FragmentTransaction
import com.evernote.android.state.State
import com.google.android.gms.ads.AdSize
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate
import com.norvenia.photo.opeapi.retrofit.Emotion
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait
import com.norvenia.photolab.activities.portrait.ResultDrawActivityPortrait
import com.norvenia.photolab.ads.SmartAdDummy
import com.norvenia.photolab.ads.WebSpinnerPreloadManager
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.events.ProcessingVariantEvent
import com.norvenia.photolab.fragments.EditComboDialogFragment
import com.norvenia.photolab.fragments.NeuroPortraitPreviewFragment
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment
import com.norvenia.photolab.fragments.ResultFragment
import com.norvenia.photolab.fragments.ResultWebProcessingFragment
import com.norvenia.photolab.fragments.result_progress.ResultProgressFragment
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.AdType
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.EditableMask
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.ProcessingVariantSelection
import com.norvenia.photolab.models.ResultInfo
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Postprocessing
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel
import com.norvenia.photolab.notifications.LocalNotificationHelper
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.services.processing.ProcessorStateData
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener
import com.norvenia.stickers.fragments.EditTextDialogFragment
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.UtilsCommon
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.TaskSupplier
import unnamed.PostprocessingDoneCallback
import unnamed.DiagnosticsOrResultTask
import java.io.IOException
import java.util.Locale

/**
 * Also serves as the toolbar factory for text-edit dialogs (createToolbar) and as the finalizer
 * that the server-error dialog calls when it closes (finalizeError).
 */
@Suppress("LeakingThis")
open class ResultActivity : Hilt_ResultActivity(),
    EditTextDialogFragment.ToolbarCreator,
    ProcessingServerErrorDialogFragment.ErrorFinalizer {

    /**
     * Template being processed, read from the launch extras. When a result exists and this is
     * null, updateFragment leaves the content as it is.
     */
    @JvmField
    @State
    var mTemplate: TemplateModel? = null

    @JvmField
    var cropModels: Array<CropNRotateModel>? = null

    @JvmField
    @State
    var mAdType: AdType? = null

    @JvmField
    @State
    var mMovieText: String? = null

    /**
     * Postprocessing output waiting to be applied, together with its kind in the next field. They
     * are kept in state so that a recreated activity can restart the async apply in onCreate, and
     * onPostprocessingResult clears both on success.
     */
    @JvmField
    @State
    var mReturnResultInfo: ResultInfo? = null

    @JvmField
    @State
    var mReturnPostprocessingKind: Postprocessing.Kind? = null

    /**
     * The result currently shown or about to be shown; hasResult is simply this being non-null. It
     * is replaced by handle(ProcessingResultEvent) and by onPostprocessingResult.
     */
    @JvmField
    @State
    var mResultEvent: ProcessingResultEvent? = null

    /**
     * An error that arrived while paused; onResume replays it through handle and then clears it.
     */
    @JvmField
    @State
    var mErrorEvent: ProcessingErrorEvent? = null

    /**
     * Current progress, which starts as PREPARING under session id -1.0. updateFragment shows a
     * result only once this is null, and showResult sets it to null. Before that,
     * handle(ProcessingResultEvent) sets it to DONE so the progress fragment receives the final
     * state first.
     */
    @JvmField
    @State
    var mProcessingProgressEvent: ProcessingProgressEvent? =
        ProcessingProgressEvent(-1.0, ProcessingProgressState.PREPARING)

    /**
     * Set in onPause and cleared in onResume. While it is true, requestShowResult and the error
     * handler defer their work.
     */
    @JvmField
    var paused = false

    /**
     * Makes updateFragment rebuild the content fragment even when the fragment already shows the
     * same remoteUrl. onResume sets it and then clears it after refreshing.
     */
    @JvmField
    var needsRefresh = false

    /**
     * Cached decision on whether the banner fits under the result. null means not yet computed,
     * and it is reset to null whenever a new result is adopted.
     */
    @JvmField
    var showBannerOnResult: Boolean? = null

    /**
     * Listener that a fragment registered through setToolbarMenuListener. Every time the content
     * fragment is replaced it is set to null, so a stale fragment never receives clicks.
     */
    @JvmField
    var menuItemClickListener: Toolbar.OnMenuItemClickListener? = null

    /**
     * Receives the menu presenter callbacks that the toolbar forwards, as wired in onCreate. It is
     * cleared together with menuItemClickListener.
     */
    @JvmField
    var menuPresenterCallback: MenuPresenter.Callback? = null

    /**
     * Effect legacy id of the last applied postprocessing, reported in the cancel analytics. It is
     * reset to null when processing restarts.
     */
    @JvmField
    @State
    var mLastPostprocessingTemplateLegacyId: String? = null

    /**
     * Cleared after the first cancel, so OpeProcessor.cancelProcessing runs at most once across finish,
     * onStop and onDestroy.
     */
    @JvmField
    var cancelOnExit = true

    /**
     * True when a result was requested while paused; onResume then clears it and calls showResult.
     */
    @JvmField
    @State
    var mNeedShowResult = false

    /**
     * Once forceHideBanner sets it, updateFragment never shows a banner under the result.
     */
    @JvmField
    @State
    var mForceHideBanner = false

    /**
     * Delayed interstitial action. While it is non-null, any touch or back press runs it at once
     * instead of the normal handling.
     */
    @JvmField
    var pendingAction: ActivityActionRunnable? = null

    /**
     * Interstitial that was shown at once, kept so that onDestroy can detach adCloseListener from
     * it.
     */
    @JvmField
    var interstitialAd: AdMobInterstitialAd? = null

    @JvmField
    var adCloseListener: ResultActivityCallback? = null

    /**
     * Holds the return value of showAd. Once it is true, getInterstitialToShow returns null, so
     * the ad is not offered again for this saved state.
     */
    @JvmField
    @State
    var mInterstitialWasShown = false

    /**
     * Taken from the "from_similar" extra. It makes finalizeError close the screen on any
     * non-server error, and it is passed on to ProBannerActivity.
     */
    @JvmField
    @State
    var mIsFromSimilar = false

    /**
     * Callback for the variant picker dialog. A selection applies the chosen step and resumes
     * server processing. A ready result is adopted after mSessionId is set to its sessionId, so
     * that handle accepts it. Cancel closes the screen.
     */
    @JvmField
    val variantCallback = object : ProcessingVariantDialogFragment.Callback {
        override fun onVariantSelected(data: ProcessorStateData, selection: ProcessingVariantSelection) {
            ProcessingVariantDialogFragment.applyLastStepSelection(data, selection)
            OpeProcessor.processStateData(this@ResultActivity, data)
        }

        override fun onResult(event: ProcessingResultEvent) {
            mSessionId = event.sessionId
            handle(event)
        }

        override fun cancel() {
            finish()
        }
    }

    fun getSessionId(): Double {
        return mSessionId
    }

    /**
     * Identifies the processing run, and every EventBus handler ignores events carrying another
     * id. A fresh random value is assigned when processing restarts in onCreate and each time the
     * share screen is opened.
     */
    @JvmField
    @State
    var mSessionId = 0.0

    /**
     * Mask-edit result returned by EditMaskActivity. It is kept in state so that onCreate can
     * restart applyEditMaskResult after recreation.
     */
    @JvmField
    @State
    var mEditMaskResultEvent: ProcessingResultEvent? = null

    /**
     * Composition created in the share screen, along with its collage state in the next field.
     * Both are passed back to ShareActivity on the next share. onActivityResult nulls the
     * composition when a mask edit or postprocessing replaces the result; the collage bundle is
     * rewritten only by the next share result.
     */
    @JvmField
    @State
    var mCreatedComposition: CompositionModel? = null

    @JvmField
    @State
    var mCreatedCompositionCollageBundle: Bundle? = null

    /**
     * Download uri and watermark flag returned by the share screen; both are handed back to the
     * share screen when it opens again.
     */
    @JvmField
    @State
    var mDownloadedUri: Uri? = null

    @JvmField
    @State
    var mWatermarkRemoved = false

    /**
     * Shows the result at once, or while paused only records the request. For example, a result
     * arriving while another activity covers this one waits for onResume.
     */
    fun requestShowResult() {
        mNeedShowResult = paused
        if (!mNeedShowResult) {
            showResult()
        }
    }

    /**
     * Displays the accepted result: an interstitial may show first, preloading for the next
     * processing advances, and then updateFragment switches to the result branch.
     */
    fun showResult() {
        val lnh = LocalNotificationHelper.holder.getInstance(this)
        lnh.processingResult = null
        if (mResultEvent != null) {
            val ad = getInterstitialToShow()
            if (ad != null) {
                // A positive delayMs defers the ad. The runnable fires after the delay, or earlier
                // on a touch or back press through pendingAction. With no delay the ad is shown
                // now and the outcome is stored in mInterstitialWasShown.
                val delay = ad.settings.delayMs ?: 0
                if (delay > 0) {
                    pendingAction = ActivityActionRunnable(this, 3)
                    Handler(Looper.getMainLooper()).postDelayed(pendingAction!!, delay.toLong())
                } else {
                    interstitialAd = ad
                    this.adCloseListener = ResultActivityCallback(this)
                    mInterstitialWasShown = ad.showAd(this, adCloseListener)
                }
            }

            AnalyticsDeviceInfo.resultCounter.incrementAndGet()
            // The preload manager advances on each result, but ads for the next processing are
            // preloaded only for still results, never for mp4 or gif.
            val manager = AdHelper.getPreloadManager(this) as WebSpinnerPreloadManager
            manager.advanceProcessing()
            val extension = FileExtension.getExtension(mResultEvent!!.resultUri)
            if (!FileExtension.isMp4(extension) && !FileExtension.isGif(extension)) {
                manager.preloadProcessingAds()
            }
        }
        // Clearing the progress event makes updateFragment take the result branch instead of the
        // progress branch.
        mProcessingProgressEvent = null
        updateFragment()
    }

    /**
     * While a delayed interstitial is pending, the first touch runs it and is consumed, so it
     * never reaches a view.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = pendingAction
        if (action != null) {
            action.run()
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    override fun finish() {
        val lnh = LocalNotificationHelper.holder.getInstance(this)
        lnh.processingResult = null
        // RESULT_FIRST_USER is reported only when a result exists and the progress fragment is no
        // longer the content.
        if (hasResult() && supportFragmentManager.findFragmentById(R.id.content_frame) !is ResultProgressFragment) {
            setResult(Activity.RESULT_FIRST_USER)
        }

        super.finish()
        // This runs after super.finish, so isFinishing is already true inside
        // cancelProcessingIfFinishing.
        cancelProcessingIfFinishing()
    }

    override fun onDestroy() {
        cancelProcessingIfFinishing()

        // Detaches the close callback from the interstitial so that it no longer calls into this
        // activity.
        interstitialAd?.run {
            adCloseListener?.let { clearCallback(it) }
        }

        super.onDestroy()
    }

    /**
     * Chooses where to go after an error. A non-server error that is InvalidRectangle or
     * IOException, or any non-server error when launched from similar, just closes the screen.
     * NoSuchTemplate returns to MainActivity with CLEAR_TOP. Every other error reopens the photo
     * chooser for the same template and then closes this screen. A null error, or a finishing
     * activity, does nothing.
     */
    override fun finalizeError(e: Throwable?) {
        if (UtilsCommon.isFinishingOrDestroyed(this) || e == null) {
            return
        }
        if ((!ProcessingServerErrorDialogFragment.Companion.isServerError(e)
                    && (e is InvalidRectangle || e is IOException || mIsFromSimilar))
        ) {
            finish()
            return
        }

        if (e is NoSuchTemplate) {
            val intent = MainActivity.createIntent(this)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
            return
        }

        openPhotoChooser()

        finish()
    }

    fun getAnalyticsScreenName(): String {
        return "result"
    }

    /**
     * Reopens the photo chooser for mTemplate. With CLEAR_TOP, an existing chooser in the task is
     * brought forward and the activities above it are removed.
     */
    fun openPhotoChooser() {
        val intent = NewPhotoChooserActivity.buildIntent(this, mTemplate, false, true)
        withExtraTheme(intent)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Opens postprocessing for the current result with a snapshot of the collage state. It needs a
     * live activity, a result, a template and a free start lock, and updateLockTime then blocks
     * other launches. The reply comes back to onActivityResult under request code 51967.
     */
    fun openPostprocessing(kind: Postprocessing.Kind?) {
        if (UtilsCommon.isFinishingOrDestroyed(this) ||
            !hasResult() ||
            mTemplate == null ||
            isLockedStartNextActivity()
        ) {
            return
        }

        updateLockTime()
        val intent = PostprocessingActivity.createIntent(
            this,
            mResultEvent,
            mTemplate,
            getCollageBundle(),
            kind,
            mAdType,
            true
        )

        withExtraTheme(intent)

        // When a collage view exists, it becomes the shared element named "collage" and the add
        // view is made transparent. Without one, pairs is null and the transition gets no shared
        // elements.
        val pairs = findViewById<View>(R.id.collageView)?.let {
            findViewById<View>(com.applovin.sdk.R.id.add)?.alpha = 0f
            arrayOf(Pair<View, String>(it, "collage"))
        }
        ActivityCompat.startActivityForResult(
            this,
            intent,
            51967,
            Utils.makeTransitionOptions(this, *pairs.orEmpty())
        )
    }

    fun hasResult() = mResultEvent != null

    /**
     * Cancels server work for mSessionId only while finishing, and skips it when this session
     * already produced the shown result. For example, mSessionId 5.0 with a result from session
     * 5.0 returns early, while finishing during progress cancels session 5.0.
     */
    fun cancelProcessingIfFinishing() {
        if (cancelOnExit && isFinishing) {
            if (hasResult() && mSessionId == mResultEvent!!.sessionId) return

            cancelOnExit = false
            OpeProcessor.cancelProcessing(this, mSessionId)
        }
    }

    /**
     * Chooses the content fragment. With a result and no progress event, a neuro-portrait template
     * gets a preview fragment, a null template leaves things unchanged, a pro template in the free
     * version goes to ProBannerActivity, and any other template gets a ResultFragment. Otherwise
     * the progress fragment is shown or updated. An existing fragment showing the same remoteUrl
     * is kept unless needsRefresh is set. Commits use commitAllowingStateLoss, so calls made after
     * state was saved do not throw.
     */
    fun updateFragment() {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return
        }
        mResultEvent.toString()

        val fm = supportFragmentManager

        if (hasResult() && mProcessingProgressEvent == null) {
            if (mTemplate is NeuroPortraitStyleModel) {
                loadAdBanner(true)
                val ft = fm.beginTransaction()
                fm.findFragmentById(R.id.content_frame)?.let {
                    if (!needsRefresh && it is NeuroPortraitPreviewFragment) {
                        // The shown url comes from the preview's live processingEvent, and falls
                        // back to the event in its arguments.
                        val shownEvent = it.processingEvent
                        val shownUrl = if (shownEvent != null) {
                            shownEvent.remoteUrl
                        } else {
                            it.arguments?.let { args ->
                                args.getParcelable<ProcessingResultEvent>(ProcessingResultEvent.ARG)!!.remoteUrl
                            }
                        }
                        if (mResultEvent!!.remoteUrl == shownUrl) {
                            return
                        }
                    }
                    it.tag
                    ft.remove(it)
                }

                val bundle = Bundle()
                bundle.putParcelable(TemplateModel.EXTRA, mTemplate as NeuroPortraitStyleModel)
                bundle.putParcelable(ProcessingResultEvent.ARG, mResultEvent)
                bundle.putParcelableArray(CropNRotateModel.TAG, cropModels)
                val fragment = NeuroPortraitPreviewFragment()
                fragment.arguments = bundle
                // The preview is added under ResultFragment.TAG, but getCollageBundle's safe cast
                // to ResultFragment yields null for it.
                ft.replace(R.id.content_frame, fragment, ResultFragment.TAG)
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                ft.commitAllowingStateLoss()
                menuItemClickListener = null
                menuPresenterCallback = null
            } else if (mTemplate == null) {
                // do nothing
            } else if (Utils.isFreeVersion(this) && mTemplate!!.isPro) {
                val intent = ProBannerActivity.createIntent(
                    this, mSessionId, mTemplate!!, mResultEvent!!.kind,
                    mResultEvent!!.resultUri, mResultEvent!!.remoteUrl, mAdType, mIsFromSimilar
                )
                withExtraTheme(intent)
                startActivity(intent)
                setResult(Activity.RESULT_FIRST_USER)
                finish()
            } else {
                var shouldShowOnResult = false
                if (!mForceHideBanner && Utils.isBannerEnabled(this)) {
                    if (showBannerOnResult == null) {
                        // The banner is shown only if it fits below the result image
                        showBannerOnResult = this.mResultEvent?.getSize()
                            ?.takeIf { it.width > 0 }
                            ?.let { size ->
                                val metrics = resources.displayMetrics
                                // Worked example: a 1080x1350 result on a 1080x2340 screen gives
                                // imgH = 1080*1350/1080 = 1350. With bars of 210 px and a 150 px
                                // adaptive ad, freeH = 2340 - (1350+150+210) = 630, which is above
                                // dpToPx(16) (48 px at density 3), so the banner shows. The width
                                // > 0 guard avoids dividing by zero, and a missing size yields
                                // false.
                                val imgH = metrics.widthPixels * size.height / size.width
                                val bottomBarH =
                                    resources.getDimensionPixelOffset(R.dimen.status_bar_height) +
                                            resources.getDimensionPixelOffset(R.dimen.toolbar_height)
                                val screenMetrics = DisplayMetrics()
                                this.windowManager.defaultDisplay.getMetrics(screenMetrics)
                                val adH = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                                    this,
                                    (screenMetrics.widthPixels / screenMetrics.density).toInt()
                                ).getHeightInPixels(this)
                                val freeH = metrics.heightPixels - (imgH + adH + bottomBarH)

                                freeH > UtilsCommon.dpToPx(16)
                            } ?: false
                    }
                    // The fit test runs once per result, and later calls reuse the cached value.
                    shouldShowOnResult = showBannerOnResult == true
                }
                loadAdBanner(shouldShowOnResult)
                fm.beginTransaction().let { ft ->
                    fm.findFragmentById(R.id.content_frame)?.let {
                        // Returning here leaves the transaction uncommitted and the listeners
                        // untouched, so the same result is not rebuilt.
                        if (!needsRefresh && it is ResultFragment && mResultEvent!!.remoteUrl == it.getTrackingInfo()) {
                            return
                        }
                        it.tag
                        ft.remove(it)
                    }
                    // Body masks and the content id travel in the arguments; the content id is -1
                    // when the event has no content.
                    val arguments = mResultEvent!!.let {
                        ResultFragment.newArguments(
                            mSessionId,
                            mTemplate!!,
                            it.resultUri,
                            it.remoteUrl,
                            getCollageBundle(),
                            it.variantIndex,
                            mAdType,
                            cropModels,
                            EditableMask.getBodyMasks(it),
                            it.getContent()?.id?.toInt() ?: -1,
                            it.isAnimated(),
                            it.compositionSteps
                        )
                    }
                    val fragment = ResultFragment()
                    fragment.arguments = arguments
                    ft.replace(
                        R.id.content_frame, fragment,
                        ResultFragment.TAG
                    )
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    ft.commitAllowingStateLoss()
                    menuItemClickListener = null
                    menuPresenterCallback = null
                }
            }
        } else {
            // Reuses the progress fragment already in place, or creates one with the template and
            // ad type.
            val fragment = fm.findFragmentById(R.id.content_frame) as? ResultProgressFragment
                ?: ResultProgressFragment().also {
                    val bundle = Bundle()
                    bundle.putParcelable(TemplateModel.EXTRA, mTemplate)
                    bundle.putParcelable(AdType.EXTRA, mAdType)
                    it.arguments = bundle
                    fm.beginTransaction().apply {
                        replace(R.id.content_frame, it, ResultProgressFragment.TAG)
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        commitAllowingStateLoss()
                    }
                    menuItemClickListener = null
                    menuPresenterCallback = null
                }
            val event = mProcessingProgressEvent
            // If the fragment declines the update (returns false) and the state is DONE, the
            // result is requested. Otherwise, including when the progress event is null, the
            // banner stays hidden.
            if (event != null && !fragment.updateProgressState(event, mResultEvent)
                && mProcessingProgressEvent?.state === ProcessingProgressState.DONE
            ) {
                requestShowResult()
            } else {
                loadAdBanner(false)
            }
        }
    }

    /**
     * Installs the only toolbar listener. Fragments register theirs through
     * setToolbarMenuListener, and that listener gets the first chance to handle each click. It
     * is cleared whenever the content fragment is replaced.
     */
    override fun inflateToolbarMenu(res: Int) {
        super.inflateToolbarMenu(res)

        super.setToolbarMenuListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Clicks that arrive after finishing are swallowed.
                if (UtilsCommon.isFinishingOrDestroyed(this@ResultActivity))
                    return true

                if (menuItemClickListener?.onMenuItemClick(item) == true)
                    return true;

                val id = item.itemId;
                // Logs the tap and opens the drawing screen with crop model 0, the result and the
                // collage snapshot. The click is consumed even when the guard fails.
                if (id == R.id.result_draw) {
                    if (hasResult() && !isLockedStartNextActivity()) {
                        val templateId = mTemplate!!.id
                        val manager = AnalyticsWrapper.getAnalyticManager(this@ResultActivity)
                        val builder = EventParams.builder()
                        builder.putLong(templateId, "composition_id")
                        manager.logEvent("postprocessing_draw_tapped", builder.build(), false)

                        updateLockTime()
                        val model = cropModels!![0]
                        val resultEvent = mResultEvent
                        val template = mTemplate
                        val collage = getCollageBundle()
                        val intent = Intent(this@ResultActivity, ResultDrawActivityPortrait::class.java)
                        val extras = Bundle()
                        extras.putParcelable(TemplateModel.EXTRA, template)
                        intent.putExtra(CropNRotateModel.TAG, model)
                        extras.putParcelable(ProcessingResultEvent.ARG, resultEvent)
                        extras.putParcelable("EXTRA_COLLAGE", collage)
                        intent.putExtras(extras)
                        withExtraTheme(intent)
                        startActivity(intent)
                    }
                    return true;
                }

                // Save and share both open ShareActivity. Compositions log their analytic id, and
                // other templates log legacy id, result format and source. A fresh mSessionId is
                // issued before the launch.
                if ((id == R.id.download || id == R.id.menu_share) && hasResult() && !isLockedStartNextActivity()) {
                    updateLockTime()

                    val from =
                        if (id == R.id.menu_share) "share" else "save_to_device"

                    val tr = mTemplate
                    if (tr is CompositionModel) {
                        AnalyticsEvent.comboSaveShareTapped(
                            this@ResultActivity,
                            tr.getAnalyticId(),
                            from
                        )
                    } else {
                        val processingLegacyId = tr!!.getProcessingLegacyId()
                        val resultUrl = AnalyticsEvent.getResultFormat(mResultEvent!!.remoteUrl)
                        val manager = AnalyticsWrapper.getAnalyticManager(this@ResultActivity)
                        val builder = EventParams.builder()
                        builder.putString("legacyId", AnalyticsEvent.formatLegacyId(processingLegacyId))
                        builder.putString("transition_video", "")
                        builder.putString("from", from)
                        builder.putString("resultUrl", resultUrl)
                        manager.logEvent("save_and_share_button_tapped", builder.build(), false)
                    }

                    mSessionId = BaseEvent.nextRandom()
                    val intent = ShareActivity.createIntent(
                        this@ResultActivity,
                        mSessionId,
                        mTemplate,
                        mResultEvent,
                        getCollageBundle(),
                        mCreatedCompositionCollageBundle,
                        mCreatedComposition,
                        mWatermarkRemoved,
                        mDownloadedUri,
                        from,
                        Emotion.getFrom(mResultEvent!!.getEmotionName()),
                        null,
                        null
                    )
                    withExtraTheme(intent)

                    // Video results open without a shared-element transition, while other results
                    // animate the collage like openPostprocessing. Both use request code 7867.
                    if (mResultEvent!!.kind === ProcessingResultEvent.Kind.VIDEO) {
                        startActivityForResult(intent, 7867)
                    } else {
                        val pairs = findViewById<View>(R.id.collageView)?.let {
                            findViewById<View>(com.applovin.sdk.R.id.add)?.alpha = 0f
                            arrayOf(Pair<View, String>(it, "collage"))
                        }
                        ActivityCompat.startActivityForResult(
                            this@ResultActivity,
                            intent,
                            7867,
                            Utils.makeTransitionOptions(this@ResultActivity, *pairs.orEmpty())
                        )
                    }
                    return true;
                }

                // Opens the mask editor, whose reply arrives in onActivityResult under 1956.
                if (id == R.id.edit_mask && hasResult() && !isLockedStartNextActivity()) {
                    updateLockTime()
                    AnalyticsEvent.editMaskOpened(this@ResultActivity, "result")
                    val intent = EditMaskActivity.createIntent(
                        this@ResultActivity,
                        mResultEvent,
                        mTemplate,
                        getCollageBundle()
                    )
                    withExtraTheme(intent)
                    startActivityForResult(intent, 1956)
                    return true;
                }

                // The dialog is added only when none with its tag exists, so repeated taps do not
                // stack dialogs. Unlike the other actions, this one does not call updateLockTime.
                if (id == R.id.edit_combo && hasResult() && !isLockedStartNextActivity()) {
                    val resultEvent = mResultEvent!!
                    val template = mTemplate!!
                    val collage = getCollageBundle()
                    val fm = supportFragmentManager
                    if (fm.findFragmentByTag(EditComboDialogFragment.TAG) !is EditComboDialogFragment) {
                        val fragment = EditComboDialogFragment()
                        val args = Bundle()
                        args.putParcelable(ProcessingResultEvent.ARG, resultEvent)
                        args.putParcelable(TemplateModel.EXTRA, template)
                        args.putParcelable("EXTRA_COLLAGE", collage)
                        fragment.arguments = args
                        val ft = fm.beginTransaction()
                        ft.add(fragment, EditComboDialogFragment.TAG)
                        ft.commitAllowingStateLoss()
                    }
                    return true;
                }

                // Item ids not handled above are left to the toolbar by returning false.
                return false;
            }
        })
    }

    /**
     * Before a result exists, the switch is logged as a "processing" sound event and not passed to
     * the base handler.
     */
    override fun onSoundStateChanged(audioEnable: Boolean) {
        if (hasResult()) {
            super.onSoundStateChanged(audioEnable)
        } else {
            AnalyticsEvent.soundSwitched(this, "processing", audioEnable)
        }
    }

    /**
     * On a failed load, the ad view is destroyed and a dummy "smart_result" ad fills the container
     * instead.
     */
    override fun hideAdBanner(failed: Boolean) {
        if (failed) {
            destroyAdView()
            SmartAdDummy.loadDummy(this, this.adContainer, "smart_result")
        } else {
            super.hideAdBanner(failed)
        }
    }

    /**
     * Takes one of two paths. A recreated instance with a restored template resumes pending work.
     * A fresh launch reads its extras.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.secureWindowIfNeeded(this)
        initToolbar()

        run restoreState@{
            // Restore order matters: a pending mask edit comes first, then a pending
            // postprocessing apply, then a sticky result, and last a restart of processing.
            if (savedInstanceState != null && mTemplate != null) {
                @Suppress("UNCHECKED_CAST")
                cropModels = Utils.getCropModelArray(savedInstanceState, CropNRotateModel.TAG) as Array<CropNRotateModel>?
                if (hasResult()) {
                    // setResult applies per instance, so a recreated screen sets RESULT_FIRST_USER
                    // again.
                    setResult(Activity.RESULT_FIRST_USER)
                }
                if (applyEditMaskResult()) {
                    return@restoreState
                }
                val returnResultInfo = mReturnResultInfo
                if (returnResultInfo != null) {
                    val postprocessingKind = mReturnPostprocessingKind
                    val currentTimeMillis = System.currentTimeMillis()
                    KtUtils.executeAsync(
                        "applyPostprocessing",
                        this,
                        DiagnosticsOrResultTask(returnResultInfo, 1),
                        PostprocessingDoneCallback(this, currentTimeMillis, returnResultInfo, postprocessingKind)
                    )
                    return@restoreState
                }

                if (!hasResult()) {
                    // A result posted while no instance was subscribed is still stored as sticky;
                    // handle accepts it only for this session.
                    val event = EventBus.getDefault()
                        .removeStickyEvent(ProcessingResultEvent::class.java)
                    var eventHandled = false
                    if (event != null) {
                        handle(event)
                        eventHandled = true
                    }
                    if (!eventHandled || !hasResult()) {
                        // A new run with a fresh session id starts only when OpeProcessor is idle,
                        // no variant dialog is open and no web-processing fragment exists.
                        if (!OpeProcessor.isRunning(this)
                            && supportFragmentManager.findFragmentByTag(ProcessingVariantDialogFragment.TAG) !is ProcessingVariantDialogFragment
                            && ResultWebProcessingFragment.findFragment(this) == null
                        ) {
                            mSessionId = BaseEvent.nextRandom()
                            OpeProcessor.processTemplate(this, mSessionId, mTemplate!!, cropModels!!)
                            mLastPostprocessingTemplateLegacyId = null
                            return@restoreState
                        }
                    }
                }

                if (hasResult()) {
                    updateFragment()
                }
            } else {
                // The extras match the keys written by createIntent. Without "session_id" the
                // launch is unusable, so the screen finishes.
                val extras = intent.extras
                if (extras != null && extras.containsKey("session_id")) {
                    mSessionId = extras.getDouble("session_id")
                    mTemplate = extras.getParcelable(TemplateModel.EXTRA)
                    @Suppress("UNCHECKED_CAST")
                    cropModels = Utils.getCropModelArray(extras, CropNRotateModel.TAG) as Array<CropNRotateModel>?
                    mMovieText = extras.getString("movie_text")
                    mAdType = extras.getParcelable(AdType.EXTRA)
                    mIsFromSimilar = extras.getBoolean("from_similar")
                    if (mResultEvent == null) {
                        mResultEvent = extras.getParcelable(ProcessingResultEvent.EXTRA)
                    }
                } else {
                    Log.e(TAG, "Empty intent extras!")
                    finish()
                    return
                }

                // With no result in the extras, a sticky result is taken. If none applies,
                // updateFragment shows the progress fragment.
                if (!hasResult()) {
                    val event = EventBus.getDefault()
                        .removeStickyEvent(ProcessingResultEvent::class.java)
                    var eventHandled = false
                    if (event != null) {
                        handle(event)
                        eventHandled = true
                    }
                    if (!eventHandled || !hasResult()) {
                        updateFragment()
                    }
                } else {
                    updateFragment()
                }
            }
        }

        // Forwards the menu presenter callbacks to whichever callback the current fragment set.
        // onOpenSubMenu reports false when there is none.
        toolbar?.setMenuCallbacks(object : MenuPresenter.Callback {
            override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
                menuPresenterCallback?.onCloseMenu(menu, allMenusAreClosing)
            }

            override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
                return menuPresenterCallback?.onOpenSubMenu(subMenu) == true
            }
        }, null)

        // Back pressed while the result is ready but progress is still shown jumps to the result.
        // Back pressed with a delayed ad pending runs the ad. Otherwise the default handling runs.
        backPressedOwner.addListener(object : OnBackPressedListener {
            override fun onBackPressed(fromToolbar: Boolean): Boolean {
                if (hasResult() && mProcessingProgressEvent != null) {
                    requestShowResult()
                    return true
                }

                pendingAction?.run {
                    run()
                    return true
                }

                return false
            }
        })

        ProcessingVariantDialogFragment.attachCallback(this, variantCallback)
        ProcessingServerErrorDialogFragment.attachFinalizer(this, this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1956) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(ResultInfo.EXTRA)) {
                val resultInfo = data.getParcelableExtra<ResultInfo>(ResultInfo.EXTRA)
                mCreatedComposition = null
                // The fragment releases its current result before the async mask apply replaces
                // it.
                mEditMaskResultEvent = resultInfo!!.getLastResultEvent()
                val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
                if (fragment is ResultFragment) {
                    fragment.releaseResult()
                }
                applyEditMaskResult()
            }
            return
        }

        if (requestCode == 7867) {
            // Share-screen values are stored whatever the result code is. The collage bundle is
            // kept only together with a created composition.
            mWatermarkRemoved = data != null && data.getBooleanExtra("wm_removed", false)
            mDownloadedUri = data?.getParcelableExtra("downloaded_uri")
            val createdComposition: CompositionModel? =
                if (data != null && data.hasExtra("created_mix")) {
                    data.getParcelableExtra("created_mix")
                } else {
                    null
                }
            mCreatedComposition = createdComposition
            mCreatedCompositionCollageBundle = if (data != null && createdComposition != null)
                data.getBundleExtra("created_mix_collage") else null
            return
        }

        if (requestCode != 51967) {
            val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
            fragment?.onActivityResult(requestCode, resultCode, data)
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // Postprocessing returns ResultInfo on both OK and CANCELED. On cancel, analytics are
        // logged and the current result is redrawn. On OK, the output is kept as pending so that
        // it survives recreation, the shown result is released, and the apply runs asynchronously.
        if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
            && data != null && data.hasExtra(ResultInfo.EXTRA)
        ) {
            val resultInfo = data.getParcelableExtra<ResultInfo>(ResultInfo.EXTRA)
            val kind = data.getParcelableExtra<Postprocessing.Kind>(Postprocessing.Kind.EXTRA)
            if (resultCode == Activity.RESULT_CANCELED) {
                val selectedTabPosition = resultInfo!!.getSelectedTabPosition()
                val processingLegacyId = mTemplate!!.getProcessingLegacyId()
                val lastTemplateLegacyId = mLastPostprocessingTemplateLegacyId
                // For a non-effects kind, the tab id is the GIF constant's name in lower case,
                // which is "gif".
                val tabLegacyId = if (kind === Postprocessing.Kind.EFFECTS) {
                    selectedTabPosition.getAnalyticsTabLegacyId()
                } else {
                    Postprocessing.Kind.GIF.name.lowercase(Locale.US)
                }
                val type = if (mTemplate is CompositionModel)
                    AnalyticsEvent.PostprocessingSourceType.COMBO
                else
                    AnalyticsEvent.PostprocessingSourceType.FX
                val trackingInfo = resultInfo.getLastResultEvent().remoteUrl
                val manager = AnalyticsWrapper.getAnalyticManager(this)
                val builder = EventParams.builder()
                builder.putString("templateLegacyId", AnalyticsEvent.formatLegacyId(processingLegacyId))
                builder.putString(
                    "postprocessingTemplateLegacyId",
                    AnalyticsEvent.formatLegacyId(lastTemplateLegacyId)
                )
                builder.putString("tabLegacyId", AnalyticsEvent.formatLegacyId(tabLegacyId))
                builder.putString("type", type.value)
                builder.putString("trackingInfo", trackingInfo)
                manager.logEvent("postprocessing_filter_cancel", builder.build(), false)
                updateFragment()
                return
            }
            mCreatedComposition = null
            mReturnResultInfo = resultInfo
            mReturnPostprocessingKind = kind
            val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
            if (fragment is ResultFragment) {
                fragment.releaseResult()
            }
            val currentTimeMillis = System.currentTimeMillis()
            KtUtils.executeAsync(
                "applyPostprocessing",
                this,
                DiagnosticsOrResultTask(resultInfo, 1),
                PostprocessingDoneCallback(this, currentTimeMillis, resultInfo, kind)
            )
        }
    }

    /**
     * An intent flagged "from_foreground_notification" does not replace the one that getIntent
     * returns.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent)
        }
    }

    override fun onPause() {
        paused = true
        super.onPause()
    }

    override fun onResume() {
        paused = false
        super.onResume()
        // Resume order: replay a deferred error, restore the add view, refresh the content, and
        // then show a deferred result.
        val errorEvent = mErrorEvent
        if (errorEvent != null) {
            handle(errorEvent)
            mErrorEvent = null
        }
        // A hidden add view is made visible again and forces the content fragment to be rebuilt.
        val view = findViewById<View>(com.applovin.sdk.R.id.add)
        if (view != null && view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
            needsRefresh = true
        }
        if (needsRefresh) {
            updateFragment()
            needsRefresh = false
        }
        if (mNeedShowResult) {
            mNeedShowResult = false
            showResult()
        }
    }

    override fun onStop() {
        super.onStop()
        // When the screen finishes, the cancel may already happen here, before onDestroy.
        cancelProcessingIfFinishing()
    }

    /**
     * Offers the current progress state to the progress fragment again. If the fragment declines
     * and the state is DONE, the result is shown, which is the same rule the progress branch of
     * updateFragment uses.
     */
    fun onTabShown(tabTag: String, creating: Boolean, withInterstitialAd: Boolean, showBanner: Boolean) {
        (supportFragmentManager.findFragmentById(R.id.content_frame) as? ResultProgressFragment)?.let { fragment ->
            mProcessingProgressEvent?.let { event ->
                if (!fragment.updateProgressState(event, mResultEvent) && event.state === ProcessingProgressState.DONE) {
                    requestShowResult()
                }
            }
        }
    }

    /**
     * Stores the listener without installing it. The toolbar keeps the listener from
     * inflateToolbarMenu, which asks this one first.
     */
    override fun setToolbarMenuListener(l: Toolbar.OnMenuItemClickListener?) {
        menuItemClickListener = l
    }

    /**
     * Inflates the toolbar layout. The back button in android.R.id.button1 gets the given icon and
     * listener, and the title and icon are tinted with tintColor. Returns the root view paired
     * with the toolbar.
     */
    override fun createToolbar(
        above: ViewGroup,
        backIcon: Int,
        backListener: View.OnClickListener,
        title: Int
    ): Pair<View, Toolbar> {
        val root: View = LayoutInflater.from(above.context)
            .inflate(R.layout.toolbar, above, false)!!
        val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
        val button = toolbar.findViewById<ImageButton>(android.R.id.button1)
        button.setImageResource(backIcon)
        button.setOnClickListener(backListener)
        val tv = toolbar.findViewById<TextView>(R.id.toolbar_title)!!
        tv.setText(title)
        setBackgroundLikeToolbar(toolbar)
        val titleColor = tintColor
        tv.setTextColor(titleColor)
        CompatibilityHelper.tintImageView(button, titleColor)
        return Pair.create(root, toolbar)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // cropModels is not @State, so it is written here under the key that onCreate reads back.
        outState.putParcelableArray(CropNRotateModel.TAG, cropModels)
    }

    /**
     * Returns the preloaded processing interstitial only if this session uses interstitial ads and
     * none was shown yet. The ad must also be an AdMob ad with showAfterResult == 1 that has not
     * expired; otherwise the result is null.
     */
    fun getInterstitialToShow(): AdMobInterstitialAd? {
        if (mAdType === AdType.INTERSTITIAL && !mInterstitialWasShown) {
            val primaryAd = (AdHelper.getPreloadManager(this) as WebSpinnerPreloadManager).getProcessingInterstitialAd()
            if (primaryAd is AdMobInterstitialAd &&
                primaryAd.settings.showAfterResult == 1 && !primaryAd.isExpired()
            ) {
                return primaryAd
            }
        }
        return null
    }

    /**
     * Starts the async apply of a pending mask edit against the current result uri, with
     * completion going to ResultActivityCallback. It requires mResultEvent to be set, and returns
     * false when nothing is pending.
     */
    fun applyEditMaskResult(): Boolean {
        val editMaskResultEvent = mEditMaskResultEvent ?: return false
        val e = mResultEvent!!.resultUri
        KtUtils.executeAsync(
            "applyEditMask",
            this,
            TaskSupplier(2, editMaskResultEvent, e),
            ResultActivityCallback(this)
        )
        return true
    }

    /**
     * Snapshots the collage state of the ResultFragment found by tag. finishEditing commits any
     * in-progress edit before the save, and the returned Bundle is a shallow clone. Returns null
     * when there is no ResultFragment or no collage view.
     */
    fun getCollageBundle(): Bundle? {
        val fragment = supportFragmentManager.findFragmentByTag(ResultFragment.TAG) as? ResultFragment
            ?: return null
        val collageView = fragment.collageView ?: return null
        val state = Bundle()
        collageView.finishEditing()
        collageView.saveState(state)
        return state.clone() as Bundle
    }

    /**
     * Returns false while there is no result.
     */
    fun shouldShowConstructor(): Boolean {
        return mResultEvent?.let {
            Settings.isShowConstructorOnResult(this, mTemplate, it)
        } ?: false
    }

    /**
     * Hides the banner once and keeps it hidden for later updateFragment calls; repeated calls
     * return at once.
     */
    fun forceHideBanner() {
        if (mForceHideBanner) return

        mForceHideBanner = true
        loadAdBanner(false)
    }

    /**
     * Accepts only errors for this session while the activity is alive, and removes the sticky
     * copy. While paused the error is stored for onResume. Otherwise the server-error dialog takes
     * it if it applies, and if not, the error is shown and finalizeError picks the exit.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingErrorEvent) {
        event.toString()
        if (!UtilsCommon.isFinishingOrDestroyed(this) && event.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(event.javaClass)
            if (paused) {
                mErrorEvent = event
                return
            }
            val error = event.error
            if (!ProcessingServerErrorDialogFragment.showIfNeeded(this, error, this)) {
                ErrorLocalization.logAndShowError(applicationContext, TAG, error)
                finalizeError(error)
            }
        }
    }

    /**
     * Adopts the result and turns the progress into DONE while keeping the counts. For example,
     * progress 3 of 4 becomes DONE 3/4, and with no earlier progress it becomes DONE 0/0. The
     * result is shown at once unless the progress fragment accepts the DONE state.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingResultEvent) {
        event.toString()
        if (!UtilsCommon.isFinishingOrDestroyed(this) && event.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(event.javaClass)
            showBannerOnResult = null
            mResultEvent = event
            val previous = mProcessingProgressEvent
            mProcessingProgressEvent = ProcessingProgressEvent(
                event.sessionId,
                ProcessingProgressState.DONE,
                previous?.current ?: 0,
                previous?.total ?: 0
            )
            val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
            if (fragment !is ResultProgressFragment
                || !fragment.updateProgressState(mProcessingProgressEvent!!, event)
            ) {
                requestShowResult()
            }
        }
    }

    /**
     * Opens the variant picker for this session's variants, with replies going to variantCallback.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingVariantEvent) {
        event.toString()
        if (!UtilsCommon.isFinishingOrDestroyed(this) && event.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(event.javaClass)
            ProcessingVariantDialogFragment.show(this, event.variants, variantCallback)
        }
    }

    /**
     * Progress is accepted only once a template is known. Only this exact sticky event is removed,
     * and the progress fragment is updated without a result.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingProgressEvent) {
        if (!UtilsCommon.isFinishingOrDestroyed(this) && event.sessionId == mSessionId && mTemplate != null) {
            EventBus.getDefault().removeStickyEvent(event)
            mProcessingProgressEvent = event
            val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
            if (fragment is ResultProgressFragment) {
                fragment.updateProgressState(event, null)
            }
        }
    }

    companion object {
        @JvmField
        val TAG = UtilsCommon.createTag("ResultActivity")

        /**
         * Completes an async postprocessing apply. With no event in stateData, it shows the error,
         * returns to the photo chooser and finishes. Otherwise it logs the elapsed time, for
         * example start 1000 and now 3500 give processingTime 2500, then clears the pending output
         * and adopts the new result. The final updateFragment returns early after finish.
         */
        @JvmStatic
        fun onPostprocessingResult(
            activity: ResultActivity,
            start: Long,
            resultInfo: ResultInfo,
            kind: Postprocessing.Kind?,
            stateData: StatedData<*>
        ) {
            val event = stateData.data as ProcessingResultEvent?
            if (event == null) {
                ErrorLocalization.logAndShowError(
                    activity.applicationContext,
                    TAG,
                    stateData.error
                )
                val intent = NewPhotoChooserActivity.newIntent(activity, activity.mTemplate)
                activity.withExtraTheme(intent)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
                activity.finish()
            } else {
                val time = System.currentTimeMillis() - start
                val position = resultInfo.getSelectedEffectPosition()
                activity.mLastPostprocessingTemplateLegacyId = position.effectLegacyId
                val processingLegacyId = activity.mTemplate!!.getProcessingLegacyId()
                val templateLegacyId = position.effectLegacyId
                val postprocessingIndex = position.effectPosition
                val tabLegacyId = if (kind === Postprocessing.Kind.EFFECTS) {
                    position.getAnalyticsTabLegacyId()
                } else {
                    Postprocessing.Kind.GIF.name.lowercase(Locale.US)
                }

                val type = if (activity.mTemplate is CompositionModel)
                    AnalyticsEvent.PostprocessingSourceType.COMBO
                else
                    AnalyticsEvent.PostprocessingSourceType.FX

                val trackingInfo = resultInfo.getLastResultEvent().remoteUrl
                val manager = AnalyticsWrapper.getAnalyticManager(activity)
                val builder = EventParams.builder()
                builder.putString("templateLegacyId", AnalyticsEvent.formatLegacyId(processingLegacyId))
                builder.putString("postprocessingTemplateLegacyId", AnalyticsEvent.formatLegacyId(templateLegacyId))
                builder.putInt(postprocessingIndex, "postprocessingIndex")
                builder.putLong(time, "processingTime")
                builder.putString("tabLegacyId", AnalyticsEvent.formatLegacyId(tabLegacyId))
                builder.putString("type", type.value)
                builder.putString("trackingInfo", trackingInfo)
                manager.logEvent("postprocessing_filter_done", builder.build(), false)
                activity.mReturnResultInfo = null
                activity.mReturnPostprocessingKind = null
                activity.showBannerOnResult = null
                activity.mResultEvent = event
            }
            activity.updateFragment()
        }

        /**
         * Builds the launch intent, which always targets ResultActivityPortrait and carries the
         * keys that onCreate reads. CLEAR_TOP reuses an existing instance in the task.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            sessionId: Double,
            trModel: TemplateModel?,
            cropModels: Array<CropNRotateModel?>?,
            adType: AdType?,
            fromSimilar: Boolean,
            event: ProcessingResultEvent?
        ): Intent {
            return Intent(context, ResultActivityPortrait::class.java).apply {
                putExtra("from_similar", fromSimilar)
                putExtra("session_id", sessionId)
                putExtra(TemplateModel.EXTRA, trModel)
                putExtra(CropNRotateModel.TAG, cropModels)
                // The cast selects the Parcelable overload of putExtra, and it also accepts null.
                putExtra(AdType.EXTRA, adType as Parcelable?)
                putExtra(ProcessingResultEvent.EXTRA, event)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
    }
}
