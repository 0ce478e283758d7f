/*
 * Shows the waiting screen while a photo is processed and decides when to move on to the result.
 * Ads are chosen in onCreateView only when there is no saved state, and are kept in
 * ResultProgressViewModel so they survive view recreation. onViewCreated shows the processing
 * interstitial and attaches the rect ad; for an AdMob native ad it also adds a voting panel that
 * shows pairs of templates. Progress and result events are stored in @State fields and replayed
 * through updateProgressState, whose false return tells the caller it may call openResult itself.
 * Sticky EventBus events, received between onStart and onStop, carry the web-processing state and
 * the source images for the current session.
 */
package com.norvenia.photolab.fragments.result_progress

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evernote.android.state.State
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.WebSpinnerPreloadManager
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.ads.rect.AdMobNativeRectAd
import com.norvenia.photolab.ads.rect.EmptyRectAd
import com.norvenia.photolab.ads.rect.RectAd
import com.norvenia.photolab.ads.rect.WebViewBaseRectAd
import com.norvenia.photolab.doll.DollActivity
import com.norvenia.photolab.events.ProcessingImagesAreReady
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.events.WebProcessingEvent
import com.norvenia.photolab.fragments.ResultWebProcessingFragment
import com.norvenia.photolab.models.AdType
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.ProcessingImageInfo
import com.norvenia.photolab.models.ProcessingOriginals
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.services.processing.ProcessorStateData
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.glide.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.CategoryModelLoader
import unnamed.DefaultCategoryLoader
import unnamed.MultiCallback2

class ResultProgressFragment : Hilt_ResultProgressFragment() {

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("ResultProgressFragment")

        /**
         * Both arguments may be null. onCreateView reads the template back with !! on arguments,
         * and a null AdType means no ad is chosen.
         */
        @JvmStatic
        fun newInstance(template: TemplateModel?, adType: AdType?): ResultProgressFragment {
            val fragment = ResultProgressFragment()
            val bundle = Bundle()
            bundle.putParcelable(TemplateModel.EXTRA, template)
            bundle.putParcelable(AdType.EXTRA, adType)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Runs after the first pre-result interstitial closes. It marks that ad closed, then shows
         * the second ad of the pair if that ad reports both shouldPreload and hasShown, and
         * otherwise opens the result.
         */
        @JvmStatic
        fun showPreResultInterstitial(
            pf: ResultProgressFragment,
            pair: Pair<Ad?, Ad?>,
            event: ProcessingResultEvent
        ) {
            // The fragment may already be gone when an ad closes; in that case nothing is touched.
            if (UtilsCommon.isFragmentDead(pf)) return
            // Set first, so a later updateProgressState sees the first ad as closed and calls the
            // callback's onClosed instead of showing that ad again.
            pf.mFirstPreResultInterstitialWasClosed = true
            val ad: Ad? = pair.second as InterstitialAd?
            if (ad != null && ad.shouldPreload() && ad.hasShown()) {
                val callback = ResultProgressCallbacks(pf)
                if (ad is WebInterstitialAd) {
                    pf.mWebInterstitialFragmentTag =
                        ad.show(pf, event.processorState, event.template, callback)
                } else if (ad is AdMobInterstitialAd) {
                    // A false return from showAd means nothing is on screen, so onClosed is called
                    // at once and the flow continues as if the ad had closed.
                    if (!ad.showAd(pf, callback)) {
                        callback.onClosed()
                    }
                }
            } else {
                // With no usable second ad the flow goes straight to the result, which also
                // releases the rect ad.
                pf.openResult()
            }
        }
    }

    /**
     * Created lazily by onCreateView or updateProgressState; it holds rectAd and interstitialAd
     * across view recreation.
     */
    var viewModel: ResultProgressViewModel? = null

    /**
     * Holds the last progress event received, starting at -1.0 in PREPARING. It is replayed by
     * updateProgressState when the view is rebuilt or an interstitial closes.
     */
    @State
    internal var mProgressEvent: ProcessingProgressEvent =
        ProcessingProgressEvent(-1.0, ProcessingProgressState.PREPARING)

    /**
     * Null until processing finishes; onViewCreated opens the result only when this is non-null.
     */
    @State
    internal var mProcessingResult: ProcessingResultEvent? = null

    /**
     * Keeps the processing interstitial from being shown again after the view is recreated. For
     * AdMob it holds the showAd result, so a failed show is tried again.
     */
    @State
    internal var mInterstitialWasShown: Boolean = false

    /**
     * When both pre-result flags are set, updateProgressState returns false at DONE and does not
     * look at pre-result ads again.
     */
    @State
    internal var mFirstPreResultInterstitialWasClosed: Boolean = false

    @State
    @JvmField internal var mSecondPreResultInterstitialWasClosed: Boolean = false

    /**
     * Tag of the fragment that a WebInterstitialAd added; webShowUiListener uses it to remove that
     * fragment.
     */
    @State
    internal var mWebInterstitialFragmentTag: String? = null

    /**
     * Originals from ProcessingImagesAreReady. They are kept so a web rect ad attached later in
     * onViewCreated still receives them.
     */
    @State
    internal var mOriginalInfo: ProcessingOriginals? = null

    /**
     * updateProgressState posts this when a web rect ad reaches DONE. It only switches a
     * ResultActivity toolbar to the result_processing menu with a ToolbarMenuClickListener, and
     * does nothing once the fragment is dead.
     */
    val goToResultRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!UtilsCommon.isFragmentDead(this@ResultProgressFragment)) {
                val activity = activity
                if (activity is ResultActivity) {
                    activity.inflateToolbarMenu(R.menu.result_processing)
                    activity.menuItemClickListener = ToolbarMenuClickListener(this@ResultProgressFragment)
                }
            }
        }
    }

    /**
     * The view the rect ad is attached to: webview_ad_parent for web ads, content_view otherwise.
     * onDestroyView clears it.
     */
    var rectAdContainer: ViewGroup? = null
    var webAdCallback: WebViewBaseRectAd.Callback? = null
    /**
     * Kept so onDestroyView can detach it from the interstitial ad.
     */
    var interstitialCallback: InterstitialAd.Callback? = null
    /**
     * Templates waiting to be shown as voting pairs; fillRatePair takes two at a time from the
     * front.
     */
    @JvmField val rateTemplatePool = ArrayList<TemplateModel>()
    var progressText: TextView? = null
    /**
     * Templates already voted on, both halves of each pair.
     */
    @JvmField val shownTemplates = ArrayList<TemplateModel>()
    var template: TemplateModel? = null
    /**
     * The current voting pair. Both are null between a vote and the next fillRatePair that finds
     * two templates.
     */
    var leftTemplate: TemplateModel? = null
    var rightTemplate: TemplateModel? = null
    /**
     * Number of the current vote, logged with each vote event. It starts at 1, or at the saved
     * value, when the panel is set up.
     */
    var rateCounter: Int = 0
    /**
     * Disabled while a vote animation runs; bindRateTemplate enables it again.
     */
    var rateViewAnimator: ViewAnimator? = null
    var placeholderView: View? = null
    var wrapContentView: View? = null
    var rateContainer: View? = null
    /**
     * An extra 50dp, in pixels, that fixRatePadding adds to the scroll height.
     */
    var ratePaddingPx = 0

    /**
     * Splits the free space around the voting panel evenly between the placeholder height and the
     * wrap-content top margin, so the content fills the scroll view plus ratePaddingPx. Example:
     * scroll 1000, padding 150, content 800 and placeholder 40 give currentWrapHeight 80 and
     * correctedMargin 1000+150-800-40 = 310. That makes correctedWrapHeight 390, so the
     * placeholder and the top margin each become 195.
     */
    fun fixRatePadding(containerView: View) {
        try {
            //adjust rate paddings
            val scrollView = containerView.findViewById<View>(R.id.main_scroll_view)
            val scrollHeight = scrollView!!.height
            val wrapContentHeight = wrapContentView!!.height
            // Before the first layout the heights are 0, so nothing changes and the panel stays
            // hidden as inflated.
            if (scrollHeight != 0 && wrapContentHeight != 0) {
                rateContainer!!.visibility = View.VISIBLE
                val placeholderLP =
                    placeholderView!!.layoutParams as ViewGroup.MarginLayoutParams
                // The total space is twice the placeholder height, because the same half is also
                // used as the top margin below.
                val currentWrapHeight = placeholderLP.height * 2
                val correctedMargin =
                    scrollHeight + ratePaddingPx - wrapContentHeight - currentWrapHeight / 2
                val correctedWrapHeight: Int
                if (correctedMargin > 0) {
                    correctedWrapHeight = correctedMargin + currentWrapHeight
                } else if (correctedMargin < 0) {
                    //minimum toward 0
                    correctedWrapHeight = Math.max(0, correctedMargin + currentWrapHeight)
                } else {
                    correctedWrapHeight = currentWrapHeight
                }
                // The tolerance stops a layout loop. Setting layout params requests a new layout,
                // which fires onGlobalLayout and calls this method again, so without it pixel
                // differences from halving would keep the loop going.
                if (currentWrapHeight == correctedWrapHeight || Math.abs(
                        currentWrapHeight - correctedWrapHeight
                    ) < 4
                ) {
                    return
                }
                // Halving an odd value drops one pixel, for example 391 becomes 195, and the 4px
                // tolerance absorbs this on the next pass.
                placeholderLP.height = correctedWrapHeight / 2
                placeholderView!!.layoutParams = placeholderLP
                val wrapContentLP =
                    wrapContentView!!.layoutParams as ViewGroup.MarginLayoutParams
                wrapContentLP.topMargin = correctedWrapHeight / 2
                wrapContentView!!.layoutParams = wrapContentLP
            }
        } catch (ex: Throwable) {
            // A missing view or layout params of another type throws inside the try; the
            // adjustment is skipped and only a log line is written.
            Log.e(TAG, "CorrectRatePadding failed", ex)
        }
    }

    /**
     * Sticky and delivered on the main thread after registration in onStart. Events with another
     * session id are left in place. A matching event is removed so it is not delivered again on
     * the next registration, and then the web processing screen opens with this fragment's
     * callbacks. template must be set.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: WebProcessingEvent) {
        val activity = requireActivity() as ResultActivity
        val sessionId = activity.getSessionId()
        if (UtilsCommon.isFragmentDead(this)) return
        if (event._sessionId == sessionId) {
            val eventBus = EventBus.getDefault()
            eventBus.removeStickyEvent(event.javaClass)

            ResultWebProcessingFragment.showInActivity(
                activity,
                event.processorState,
                template!!,
                webProcessingCallback,
                webShowUiListener
            )
        }
    }

    /**
     * Detaches the rect ad from rectAdContainer. With postRunnable true, as in onDestroyView, the
     * ad stays in the view model for the next view; with false, as in openResult, it is dropped.
     */
    fun releaseRectAd(postRunnable: Boolean) {
        val rectAdModel = viewModel!!.rectAd
        if (rectAdModel != null) {
            rectAdModel.releaseView(rectAdContainer!!)
            if (!postRunnable) {
                viewModel!!.rectAd = null
            }
        }
    }

    /**
     * Shows the three progress descriptions in turn, one every 3 seconds, and stops on the last.
     * The index is never reset, so later runs keep showing the last one; onPause removes any
     * pending run.
     */
    val progressTextRotator: Runnable = object : Runnable {
        private val DESCRIPTIONS = intArrayOf(
            R.string.progress_description_1,
            R.string.progress_description_2,
            R.string.progress_description_3
        )

        private var mDescription = 0

        override fun run() {
            if (UtilsCommon.isFragmentDead(this@ResultProgressFragment)) return
            if (progressText == null) return
            progressText!!.setText(DESCRIPTIONS[mDescription])
            // Stops reposting once the last description is on screen.
            if (mDescription >= DESCRIPTIONS.size - 1) return

            mDescription++
            progressText!!.postDelayed(this, 3000)
        }
    }

    /**
     * Fills one half of the voting pair with the localized title, the preview image and the
     * template in the view tag, which templateClickListener reads. icon2 is hidden here; the vote
     * animation reveals it.
     */
    fun bindRateTemplate(container: View, template: TemplateModel) {
        val context = requireContext()
        val titleView = container.findViewById<TextView>(android.R.id.title)
        titleView.text = LocalizedString.getLocalized(context, template.title)
        container.findViewById<View>(android.R.id.icon2).visibility = View.GONE
        val previewUrl: String = template.getPreviewUrl(context)
        val uri = Utils.parseUriOrNull(previewUrl)
        val primary = container.findViewById<ImageView>(android.R.id.primary)
        val manager = Glide.with(this)
        // Clears any earlier request on this ImageView, because the same views are reused for new
        // pairs.
        manager.clear(primary)
        val request = manager
            .asBitmap()
            .load(uri)
            .format(UtilsCommon.getLoadingPlaceholder(context))
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .error(R.drawable.no_photo_themed)
        request
            .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT as com.bumptech.glide.request.RequestListener<android.graphics.Bitmap>)
            .into(primary)
        container.tag = template
        container.setOnClickListener(templateClickListener)
        // Re-enables voting, which templateClickListener turned off for its animation.
        rateViewAnimator!!.isEnabled = true
    }

    /**
     * Keeps the pool topped up and binds the next pair. With fewer than 4 templates it starts the
     * getRateRandomTemplates task, whose result goes to ResultProgressCallbacks. A new pair is
     * taken only when the current one is cleared and the pool holds at least 2. Example: a pool of
     * 3 starts a load and takes a pair, leaving 1; a pool of 1 starts a load and shows nothing
     * until a later call.
     */
    fun fillRatePair() {
        val context = requireContext().applicationContext
        val pool = rateTemplatePool
        if (pool.size < 4) {
            val listener = ResultProgressCallbacks(this)
            KtUtils.executeAsync(
                "getRateRandomTemplates",
                this,
                DefaultCategoryLoader(context),
                listener
            )
        }

        if (leftTemplate == null || rightTemplate == null) {
            if (pool.size >= 2) {
                leftTemplate = pool.removeAt(0)
                rightTemplate = pool.removeAt(0)
                val analyticManager = AnalyticsWrapper.getAnalyticManager(context)
                val builder = EventParams.builder()
                builder.putString("leftTemplateLegacyId", AnalyticsEvent.formatLegacyId(leftTemplate!!.legacyId))
                builder.putString("rightTemplateLegacyId", AnalyticsEvent.formatLegacyId(rightTemplate!!.legacyId))
                builder.putInt(rateCounter, "counter")
                analyticManager.logEvent("vote_shown", builder.build(), false)
                val left: TemplateModel = leftTemplate!!
                val right: TemplateModel = rightTemplate!!
                // Binds into the animator's current child, whose first two children are the left
                // and right slots.
                val va = rateViewAnimator!!.currentView as ViewGroup
                bindRateTemplate(va.getChildAt(0), left)
                bindRateTemplate(va.getChildAt(1), right)
            }
        }
    }

    /**
     * Results of the web processing screen: success passes the state data to OpeProcessor, error
     * sends a ResultActivity back to the photo chooser and finishes it, and cancel finishes the
     * activity. Each does nothing once the fragment is dead.
     */
    val webProcessingCallback = object : ResultWebProcessingFragment.Callback {
        override fun onSuccess(
            fragment: ResultWebProcessingFragment,
            data: ProcessorStateData
        ) {
            if (UtilsCommon.isFragmentDead(this@ResultProgressFragment)) return
            OpeProcessor.processStateData(requireContext(), data)
        }

        override fun onError(t: Throwable?, data: ProcessorStateData?) {
            if (UtilsCommon.isFragmentDead(this@ResultProgressFragment)) return
            val activity = requireActivity()
            if (activity is ResultActivity) {
                activity.openPhotoChooser()
                activity.finish()
            }
        }

        override fun onCancelled(data: ProcessorStateData?) {
            if (UtilsCommon.isFragmentDead(this@ResultProgressFragment)) return
            requireActivity().finish()
        }
    }
    /**
     * When the web processing UI appears, removes the web interstitial fragment recorded in
     * mWebInterstitialFragmentTag, if it is still there.
     */
    val webShowUiListener = object : ResultWebProcessingFragment.OnShowUiListener {
        override fun onShowUi() {
            mWebInterstitialFragmentTag?.let {
                val manager = getSupportFragmentManager()
                val fragment = manager.findFragmentByTag(it)
                if (fragment != null) {
                    val transaction = manager.beginTransaction()
                    transaction.remove(fragment)
                    // Allows state loss so the removal does not throw after the activity has saved
                    // its state.
                    transaction.commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Records the event and result, shows the status and decides who moves on. True means
     * something else leads to the result: a web rect ad accepted the status, a loaded interstitial
     * is pending, or a pre-result interstitial was started. False means the caller may open the
     * result itself, and detached calls also return false.
     */
    fun updateProgressState(
        pStatus: ProcessingProgressEvent,
        pResult: ProcessingResultEvent?
    ): Boolean {
        mProgressEvent = pStatus
        mProcessingResult = pResult
        // The values are stored before the context check, so a detached fragment still has the
        // latest ones when its view is created.
        val ctx = context ?: return false

        if (viewModel == null) {
            viewModel = ViewModelProvider(this).get(ResultProgressViewModel::class.java)
        }
        val status: String = pStatus.getStatusText(ctx)
        val rectAdModel: RectAd? = viewModel!!.rectAd
        val isWeb = rectAdModel is WebViewBaseRectAd
        val state = pStatus.state
        // A web rect ad shows progress itself, so the status is forwarded to it and the text view
        // is left alone.
        if (isWeb) {
            if (state == ProcessingProgressState.DONE) {
                // At DONE, an ad that cannot show returns false, so the caller opens the result
                // directly.
                if (!rectAdModel.canShow()) {
                    return false
                }
                // A negative delay turns off the toolbar switch. Example: event time 10000, delay
                // 3000 and now 11500 give remaining 1500, so the runnable is posted 1500ms later;
                // with now 14000 it runs at once.
                val delayMs: Long = Settings.getWebviewAdReserveGoToResultMillis(ctx)
                if (delayMs >= 0) {
                    val remaining = pStatus.time + delayMs - System.currentTimeMillis()
                    if (remaining > 0) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            goToResultRunnable,
                            remaining
                        )
                    } else {
                        goToResultRunnable.run()
                    }
                }
            }

            // The ad's answer becomes the return value, so the pre-result interstitial logic below
            // never runs with a web rect ad.
            return rectAdModel.sendProcessingStatus(state, status)
        } else {
            // At DONE the last status text stays on screen.
            if (state != ProcessingProgressState.DONE) {
                progressText?.text = status
            }
        }

        val ad: Ad? = viewModel!!.interstitialAd
        // An interstitial that has finished loading is still to show or is on screen. Its close
        // callback clears it from the view model and then replays this method.
        if (ad != null && !ad.loading) {
            return true
        }

        if (state == ProcessingProgressState.DONE) {
            if (pResult != null) {
                // Both pre-result ads are already closed, so there is nothing more to show.
                if (mFirstPreResultInterstitialWasClosed && mSecondPreResultInterstitialWasClosed) {
                    return false
                }
                val preResultAds = (AdHelper.getPreloadManager(ctx) as AdPreloadManager).preresultAds
                val logTag = AdPreloadManager.TAG
                var pair: Pair<InterstitialAd?, InterstitialAd?>? = null
                var first: InterstitialAd?
                var second: InterstitialAd?
                if (preResultAds != null) {
                    first = preResultAds.first
                    second = preResultAds.second
                    // The first ad is kept only if it reports both shouldPreload and hasShown.
                    if (first != null && (!first.shouldPreload() || !first.hasShown())) {
                        Log.e(logTag, "getProcessingPreResultInterstitialAd() not valid or loaded ad with id =" + first.settings.id)
                        first = null
                    }
                    // The second ad is dropped when it is not preloaded and either a first ad is
                    // kept or it reports hasShown. Example: with the first dropped, a second ad
                    // that is not preloaded and has hasShown false is kept and then moves into
                    // first place.
                    if (second != null && !second.shouldPreload() && (first != null || second.hasShown())) {
                        Log.e(logTag, "getProcessingPreResultInterstitialAd() not valid or loaded ad with id =" + second.settings.id)
                        second = null
                    }
                    // the second ad takes the place of a missing first one
                    if (first == null && second != null) {
                        first = second
                        second = null
                    }
                } else {
                    second = null
                    first = null
                }
                if (first == null) {
                    Log.e(logTag, "getProcessingPreResultInterstitialAd() return null")
                } else {
                    pair = Pair.create<InterstitialAd?, InterstitialAd?>(first, second)
                }

                if (pair != null) {
                    val firstAd: Ad? = pair.first
                    if (firstAd != null) {
                        // Built with the pair and the result; the shown ad calls this callback
                        // when it closes.
                        val callback = MultiCallback2(this, 12, pair, pResult)
                        when {
                            // After a restore with the first ad already closed, the first ad is
                            // skipped and onClosed is called straight away.
                            mFirstPreResultInterstitialWasClosed && !mSecondPreResultInterstitialWasClosed -> callback.onClosed()
                            firstAd is WebInterstitialAd -> {
                                mWebInterstitialFragmentTag =
                                    firstAd.show(
                                        this@ResultProgressFragment,
                                        pResult.processorState,
                                        pResult.template,
                                        callback
                                    )
                            }
                            firstAd is AdMobInterstitialAd -> {
                                // If AdMob cannot show the ad, the flow continues as if it had
                                // closed.
                                if (!firstAd.showAd(this@ResultProgressFragment, callback))
                                    callback.onClosed()
                            }
                        }
                        // True tells the caller that the ad flow, not the caller, goes on to the
                        // result.
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Leaves the progress screen: drops the rect ad from the view model and asks the host to show
     * the result. The host must be a ResultActivity.
     */
    fun openResult() {
        releaseRectAd(false)
        val a = requireActivity() as ResultActivity
        a.requestShowResult()
    }

    /**
     * Sets the processing title on a ToolbarActivity host, but only once template has been read
     * from the arguments.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity
        if (activity is ToolbarActivity) {
            if (template != null) {
                activity.setTitleRes(R.string.processing_title)
            }
        }
    }

    /**
     * Same title rule as onActivityCreated, applied at attach time.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (activity is ToolbarActivity) {
            if (template != null) {
                activity.setTitleRes(R.string.processing_title)
            }
        }
    }

    /**
     * Chooses the ads only on first creation; after recreation they come back from the view model.
     * The layout follows the rect ad: an AdMob native ad gets the layout with the voting panel,
     * other real ads get the plain ad layout, and no ad or an EmptyRectAd gets the layout without
     * ad space.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ctx = requireContext()
        if (viewModel == null) {
            viewModel = ViewModelProvider(this).get(ResultProgressViewModel::class.java)
        }
        // arguments must be set, as newInstance does.
        template = arguments!!.getParcelable(TemplateModel.EXTRA) as TemplateModel?

        if (savedInstanceState == null) {
            val at: AdType? = arguments!!.getParcelable(AdType.EXTRA)
            if (at != null) {
                val apm = AdHelper.getPreloadManager(ctx)
                when (at) {
                    AdType.INTERSTITIAL -> {
                        // Skipped once the interstitial has been shown, so it is not shown again.
                        if (!mInterstitialWasShown) {
                            val interstitial = (apm as WebSpinnerPreloadManager).getProcessingInterstitialAd()
                            // An ad whose settings have showAfterResult equal to 1 is not used
                            // here.
                            if (interstitial != null && interstitial.settings.showAfterResult != 1) {
                                viewModel!!.interstitialAd = interstitial
                            }
                        }
                        // Set for INTERSTITIAL whether or not the interstitial was kept.
                        viewModel!!.rectAd = (apm as WebSpinnerPreloadManager).getProcessingAfterRectAd()
                    }
                    AdType.BANNER -> {
                        viewModel!!.rectAd = (apm as WebSpinnerPreloadManager).getProcessingRectAd()
                    }
                    else -> {
                    }
                }
            }
        }

        var rectAd: RectAd? = viewModel!!.rectAd
        var layoutResId = if (rectAd != null && rectAd !is EmptyRectAd) { // banner
            if (rectAd is AdMobNativeRectAd) {
                R.layout.result_processing_free_rate
            } else {
                R.layout.result_processing_free
            }
        } else R.layout.result_processing

        return inflater.inflate(layoutResId, container, false)
    }

    /**
     * releaseRectAd(true) keeps the ad in the view model for the next view. The interstitial
     * callback is detached because it refers to this view's state.
     */
    override fun onDestroyView() {
        releaseRectAd(true)
        rectAdContainer = null
        val interstitialAd = viewModel!!.interstitialAd
        interstitialCallback?.let {
            interstitialAd?.clearCallback(it)
        }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Cancels the pending description rotation; progressText is set in onViewCreated, so the
        // view must exist here.
        progressText!!.removeCallbacks(progressTextRotator)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Saves the vote counter and, only when both halves are bound, the current pair; onViewCreated
     * reads them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("rate_counter", rateCounter)
        val left = leftTemplate
        val right = rightTemplate
        if (left != null && right != null) {
            outState.putParcelable("rate_left", left)
            outState.putParcelable("rate_right", right)
        }
    }

    /**
     * Registering here delivers pending sticky events, which the handlers filter by session id.
     * rectAdContainer must be set whenever a rect ad is present.
     */
    override fun onStart() {
        super.onStart()
        viewModel!!.rectAd?.onViewShown(rectAdContainer!!)
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        viewModel!!.rectAd?.onViewHidden(rectAdContainer!!)
        super.onStop()
    }

    /**
     * Sets up the view in this order: progress text, the processing interstitial, the rect ad and
     * its voting panel, then a replay of the saved progress, which may open the result at once,
     * and last the web processing callbacks.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity()
        progressText = view.findViewById<View>(android.R.id.text1) as TextView
        progressText!!.setText(R.string.progress_unknown)
        Utils.tintProgressBar(activity, view.findViewById<View>(R.id.progressBar) as ProgressBar)
        val interstitialAd = viewModel!!.interstitialAd
        // Shown only once per fragment, as tracked by mInterstitialWasShown.
        if ((interstitialAd != null) && !mInterstitialWasShown) {
            val callback = object : InterstitialAd.Callback {
                // On close the interstitial is dropped from the view model, so updateProgressState
                // stops waiting for it. An open web processing screen is told to show its view;
                // otherwise the saved state is replayed and the result opens when nothing else
                // takes over.
                fun finish() {
                    viewModel?.interstitialAd = null
                    val activity = activity
                    if (UtilsCommon.isActivityDead(activity)) return
                    val webFragment = ResultWebProcessingFragment.findFragment(activity)
                    if (webFragment != null) {
                        webFragment.jsController?.callJs("onShowView();", null)
                    } else {
                        val ready: Boolean =
                            updateProgressState(mProgressEvent, mProcessingResult)
                        if (!ready && activity is ResultActivity) {
                            openResult()
                        }
                    }
                }

                override fun onClosed() {
                    finish()
                }
            }
            interstitialCallback = callback
            if (interstitialAd is AdMobInterstitialAd) {
                // A failed AdMob show leaves the flag false, so the next view creation tries
                // again.
                mInterstitialWasShown = interstitialAd.showAd(this, callback)
            } else if (interstitialAd is WebInterstitialAd) {
                mWebInterstitialFragmentTag =
                    interstitialAd.show(this, null, null, callback)
                // A web interstitial counts as shown as soon as it is added.
                mInterstitialWasShown = true
            }
        }
        val rectAd = viewModel!!.rectAd
        if (rectAd != null) {
            if (rectAd is WebViewBaseRectAd) {
                rectAdContainer = view.findViewById(R.id.webview_ad_parent)
                rectAdContainer!!.visibility = View.VISIBLE
                // The callback, which opens the result, is created only for an ad that can show;
                // otherwise the value passed stays null.
                if (rectAd.canShow()) {
                    webAdCallback = object : WebViewBaseRectAd.Callback {
                        override fun run() {
                            val activity = activity
                            if (UtilsCommon.isActivityDead(activity)) return
                            if (activity is ResultActivity) {
                                openResult()
                            }
                        }
                    }
                }
                val shouldHideView: Boolean =
                    !rectAd.showAd(this, rectAdContainer!!, webAdCallback)
                // An ad that will not show is released and dropped from the view model.
                if (shouldHideView) {
                    releaseRectAd(false)
                } else {
                    // The originals may arrive before the view. They are sent now if already
                    // received; otherwise the ProcessingImagesAreReady handler sends them.
                    val originalInfo = mOriginalInfo
                    if (originalInfo != null) {
                        rectAd.sendProcessingOriginals(originalInfo)
                    }
                }
            } else {
                rectAdContainer = view.findViewById(R.id.content_view)
                val shouldHideView: Boolean = !rectAd.showAd(this, rectAdContainer!!)
                if (shouldHideView) {
                    releaseRectAd(false)
                } else if (rectAd is AdMobNativeRectAd && !DollActivity.isDollTemplate(template)) {
                    //move progress content 20dp down
                    ((progressText!!
                        .layoutParams) as ViewGroup.MarginLayoutParams)
                        .apply {
                            // left, top, right, bottom
                            setMargins(0, UtilsCommon.dpToPx(20), 0, 0)
                        }.also {
                            progressText!!.layoutParams = it
                        }

                    //add 24dp bottom space to progress progressBar
                    view.findViewById<View>(R.id.progressBar).let {
                        (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                            // left, top, right, bottom
                            setMargins(0, 0, 0, UtilsCommon.dpToPx(24))
                        }.also { lp ->
                            it.layoutParams = lp
                        }
                    }

                    val container: View = rectAdContainer!!
                    // The voting panel is set up only while the fragment is alive.
                    val rateView = if (!UtilsCommon.isFragmentDead(this))
                        view.findViewById<View>(R.id.rate_container).also { rateContainer = it }
                    else null
                    if (rateView != null) {
                        val context = requireContext()
                        // The counter starts at 1 unless a saved value exists.
                        rateCounter = savedInstanceState?.getInt("rate_counter", 1) ?: 1
                        // 50dp converted to pixels for the screen density, for example 150px at
                        // density 3.
                        ratePaddingPx = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            50f,
                            resources.displayMetrics
                        ).toInt()

                        wrapContentView = view.findViewById(R.id.wrap_content_view)
                        placeholderView = view.findViewById(R.id.placeholder)
                        val moreText = view.findViewById<TextView>(R.id.rate_more_category_text)
                        val content: TypedContent? = template
                        // Composition templates skip the category lookup; any other template must
                        // be non-null here.
                        if (content !is CompositionModel) {
                            val categoryId = content!!.id.toInt()
                            // Loads the template's category by its numeric id and passes the
                            // result, with the view and moreText, to a MultiCallback2.
                            KtUtils.executeAsync(
                                "getCategoryModel",
                                this,
                                CategoryModelLoader(context, categoryId),
                                MultiCallback2(context, 13, view, moreText)
                            )
                        }
                        rateViewAnimator =
                            view.findViewById(R.id.rate_view_animator) as ViewAnimator?
                        if (savedInstanceState != null && savedInstanceState.containsKey("rate_left") && savedInstanceState.containsKey(
                                "rate_right"
                            )
                        ) {
                            // Restores the pair saved in onSaveInstanceState and binds it before
                            // fillRatePair, which then only tops up the pool.
                            leftTemplate = savedInstanceState.getParcelable("rate_left")
                            rightTemplate = savedInstanceState.getParcelable("rate_right")
                            val left = leftTemplate!!
                            val right = rightTemplate!!
                            val va = rateViewAnimator!!.currentView as ViewGroup
                            bindRateTemplate(va.getChildAt(0), left)
                            bindRateTemplate(va.getChildAt(1), right)
                        }

                        fillRatePair()

                        // Fits the padding again after every layout of the ad container; the 4px
                        // tolerance in fixRatePadding stops this from looping.
                        val observer = container.viewTreeObserver
                        if (observer?.isAlive == true) {
                            observer.addOnGlobalLayoutListener(object :
                                ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    fixRatePadding(view)
                                }
                            })
                        }
                        // An immediate attempt, which does nothing until the views have been
                        // measured.
                        fixRatePadding(view)
                    }
                } else {
                    // Any other ad type, or a doll template, hides the voting panel.
                    view.findViewById<View>(R.id.rate_container).also { rateContainer = it }
                        ?.visibility = View.GONE
                }
            }
        }
        // Replays the saved progress. If nothing else takes over and processing has already
        // finished, the result opens directly, except with a web rect ad, whose own callback or
        // status handling leads on.
        if (!updateProgressState(mProgressEvent, mProcessingResult) && activity is ResultActivity) {
            if (mProcessingResult != null && rectAd !is WebViewBaseRectAd) {
                openResult()
            }
        }

        // Passes this fragment's web processing callback and UI listener to
        // ResultWebProcessingFragment for this activity.
        ResultWebProcessingFragment.attachCallbacks(
            activity,
            webProcessingCallback, webShowUiListener
        )
    }

    /**
     * Filters by session and removes the sticky event like the web processing handler. Each
     * processed image becomes a ProcessingImageInfo with uri, crop, rotation and face count. The
     * originals are kept in mOriginalInfo for state saving and a later view, and are forwarded to
     * a web rect ad; images must be non-null.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(event: ProcessingImagesAreReady) {
        val activity = requireActivity() as ResultActivity
        val sessionId = activity.getSessionId()
        if (UtilsCommon.isFragmentDead(this)) return
        if (event._sessionId == sessionId) {
            val eventBus = EventBus.getDefault()
            eventBus.removeStickyEvent(ProcessingImagesAreReady::class.java)

            val models = event.images!!
            val images: Array<ProcessingImageInfo?> = arrayOfNulls(models.size)
            for (i in models.indices) {
                val model = models[i]
                val uri = model.outputUri.uri.toString()
                val rotation = model.rotation
                val faceCount = model.faceCount
                val cropRect = model.cropRect
                images[i] = ProcessingImageInfo(uri, cropRect, rotation, faceCount)
            }

            val originals = ProcessingOriginals(template, images)
            mOriginalInfo = originals
            viewModel?.let { vm ->
                val ad = vm.rectAd
                if (ad is WebViewBaseRectAd) {
                    ad.sendProcessingOriginals(originals)
                }
            }
        }
    }

    /**
     * Handles a vote on one half of the pair. A click counts only when the view still holds a
     * TemplateModel tag, voting is enabled and at least 1500ms have passed since the last accepted
     * click. The tag is cleared and voting disabled so the other half cannot be picked as well.
     */
    val templateClickListener: View.OnClickListener = object : View.OnClickListener {
        private var lastClickMillis: Long = 0
        override fun onClick(v: View) {
            if (UtilsCommon.isFragmentDead(this@ResultProgressFragment)) return
            val tag = v.tag
            if (tag is TemplateModel && rateViewAnimator!!.isEnabled && SystemClock.uptimeMillis() - lastClickMillis >= 1500) {
                lastClickMillis = SystemClock.uptimeMillis()
                rateViewAnimator!!.isEnabled = false
                v.tag = null
                val t = tag
                // icon2 starts transparent at -30 degrees, then swings to 0 while fading in over
                // 1s with an overshoot tension of 4.
                val icon2 =
                    v.findViewById<View>(android.R.id.icon2)
                icon2!!.alpha = 0f
                val animator = icon2.animate()
                icon2.rotation = -30f
                animator.rotation(0f)
                icon2.visibility = View.VISIBLE
                animator
                    .alpha(1f)
                    .setDuration(1000)
                    .setInterpolator(AnticipateOvershootInterpolator(4f))
                    .setListener(object : AnimatorListenerAdapter() {
                        fun finishVote() {
                            if (UtilsCommon.isFragmentDead(this@ResultProgressFragment)) return
                            // There is nothing to record when no pair is bound.
                            if (leftTemplate == null || rightTemplate == null) return
                            val analyticManager = AnalyticsWrapper.getAnalyticManager(requireContext())
                            val builder = EventParams.builder()
                            builder.putString("selectedTemplateLegacyId", AnalyticsEvent.formatLegacyId(t.legacyId))
                            builder.putString("leftTemplateLegacyId", AnalyticsEvent.formatLegacyId(leftTemplate!!.legacyId))
                            builder.putString("rightTemplateLegacyId", AnalyticsEvent.formatLegacyId(rightTemplate!!.legacyId))
                            builder.putInt(rateCounter, "counter")
                            analyticManager.logEvent("vote_done", builder.build(), false)

                            // The pair moves to shownTemplates and is cleared, so fillRatePair
                            // takes a new pair into the animator's next child.
                            shownTemplates.add(leftTemplate!!)
                            shownTemplates.add(rightTemplate!!)
                            leftTemplate = null
                            rightTemplate = null
                            rateCounter++
                            rateViewAnimator!!.showNext()
                            fillRatePair()
                        }

                        // Both end and cancel finish the vote, so a cancelled animation still
                        // advances to the next pair.
                        override fun onAnimationEnd(animation: Animator) {
                            finishVote()
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            finishVote()
                        }
                    })
                    .start()
            }
        }
    }
}
