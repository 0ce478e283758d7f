/*
 * Base screen for the app's activities that ties together pro-state tracking, in-app billing,
 * back-press routing, deferred work until window attachment and a few fragment-style accessors
 * that all resolve to the activity itself. A single BillingWrapper field is shared by restore,
 * purchase, subscribe and upgrade flows; each flow either creates it with a setup listener that
 * continues the flow after connection, or reuses the existing one directly, and disposeBilling
 * ends the connection and clears the field. Pro state is read in onCreate, and a sticky
 * ProVersionJustBoughtEvent later triggers onProVersionBought at most once, guarded by flags kept
 * across recreation. Back presses pass through analytics, registered listeners, root-screen
 * handling and finally the platform default.
 */
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NavUtils
import androidx.core.splashscreen.SplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.evernote.android.state.State
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.huawei.hms.analytics.HiAnalytics
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.web_banner.WebBannerActivity
import com.norvenia.photolab.ads.AdCellFetcher
import com.norvenia.photolab.controls.recycler.ExtendedRecycledViewPool
import com.norvenia.photolab.events.ProVersionJustBoughtEvent
import com.norvenia.photolab.fragments.OnHoldDialogFragment
import com.norvenia.photolab.fragments.PausedSubscriptionDialogFragment
import com.norvenia.photolab.inapp.BillingAction
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.inapp.BillingWrapper.OnQueryInventoryListener
import com.norvenia.photolab.inapp.BillingWrapper.OnSetupFinishedListener
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.BillingActionResult
import com.norvenia.photolab.models.SubscriptionState
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.AppVersionChecker
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.EventBusUtils
import com.norvenia.photolab.utils.PrefsPreloader
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener
import com.norvenia.photolab.utils.lifecycle.OnBackPressedOwnerImpl
import com.norvenia.photolab.utils.lifecycle.OnLockNextActivityImpl
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList

@Suppress("DEPRECATION")
abstract class BaseActivity : BaseKtActivity() {

    var analytics: FirebaseAnalytics? = null

    /**
     * Pro state read once in onCreate; the event handler passes this value on and does not refresh
     * it.
     */
    var hasPro: Boolean = false

    var splashScreen: SplashScreen? = null

    /**
     * Pro state already acted on; saved across recreation so a restored activity does not report
     * the same purchase twice.
     */
    @State
    var mLastHasPro = false
    /**
     * Set inside the posted callback of handle, so onProVersionBought runs at most once per
     * activity state.
     */
    @State
    var mOnBecameProCalled = false
    /**
     * True from the start of a purchase, subscribe or upgrade flow until the purchase event
     * arrives.
     */
    @State
    var mUpgrading = false

    /**
     * Progress dialog of the restore flow; null when none is showing.
     */
    var restoreDialog: AlertDialog? = null

    /**
     * Shared billing connection; null until a flow or onCreate creates it and again after
     * disposeBilling.
     */
    var billingWrapper: BillingWrapper? = null

    val nextActivityLock = OnLockNextActivityImpl(this)
    @JvmField val backPressedOwner = OnBackPressedOwnerImpl()

    /**
     * Tracks window attachment so runWhenAttached knows whether to run now or queue.
     */
    @JvmField var attached = false
    /**
     * Runnables waiting for onAttachedToWindow, in the order they were last queued.
     */
    val pendingRunnables = ArrayList<Runnable>()

    var viewPool: ExtendedRecycledViewPool? = null

    // Lazily created pool shared by the lists of this activity
    val recycledViewPool: RecyclerView.RecycledViewPool
        get() {
            var pool = viewPool
            if (pool == null) {
                pool = ExtendedRecycledViewPool()
                viewPool = pool
            }
            return pool
        }

    final override fun getActivity(): FragmentActivity = this

    /**
     * LiveData created with the activity as its initial value, so observers of the view lifecycle
     * owner always get this activity.
     */
    val lifecycleOwnerLiveData: LiveData<LifecycleOwner> = object : LiveData<LifecycleOwner>(this) {}

    /**
     * Returns what UtilsCommon.isFinishingOrDestroyed reports; callbacks throughout this class
     * bail out when it is true.
     */
    override fun isFragmentAttached(): Boolean =
        UtilsCommon.isFinishingOrDestroyed(this)

    /**
     * Default setup listener used from onCreate; it only reacts to failure by releasing the
     * connection.
     */
    val billingSetupListener: OnSetupFinishedListener = object : OnSetupFinishedListener {
        override fun onSetupFailed(message: String): Boolean {
            // When the field is still null the disposal is posted to the main looper so it runs
            // later, and is skipped if isFragmentAttached is true by then.
            if (billingWrapper == null) {
                Handler(Looper.getMainLooper()).post {
                    if (isFragmentAttached()) {
                        return@post
                    }
                    disposeBilling()
                }
            } else {
                disposeBilling()
            }

            return true
        }

        override fun onSetupFinished(billingWrapper: BillingWrapper) {
        }
    }

    /**
     * Runs at once when attached, otherwise queues the runnable for onAttachedToWindow.
     */
    fun runWhenAttached(it: Runnable) {
        if (attached) {
            it.run()
            return
        }
        // Removing first keeps one entry per runnable and moves a requeued runnable to the end;
        // e.g. queuing A, B, A leaves [B, A].
        pendingRunnables.remove(it)
        pendingRunnables += it
    }

    /**
     * Hook for subclasses, called from handle once the pro purchase is seen.
     */
    open fun onProVersionBought(productId: String?, purchased: Boolean, restored: Boolean, hasPro: Boolean) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    final override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // Runs a copy so a runnable that queues or removes entries cannot disturb the loop.
        val queued = ArrayList(pendingRunnables)
        pendingRunnables.clear()
        for (it in queued) it.run()
    }

    @Deprecated("Deprecated in Java")
    final override fun onBackPressed() {
        setBackPressedEnabled(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed only for the external entry point, before super.onCreate.
        if (isExternalEntryPoint) {
            splashScreen = with(SplashScreen) { installSplashScreen() }
        }

        UtilsCommon.prepareActivity(this, intent, savedInstanceState)

        super.onCreate(savedInstanceState)
        AdHelper.initAds(applicationContext)

        onBeforeCreate()

        checkAppVersion()

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this)
        }
        HiAnalytics.getInstance(applicationContext)

        EventBusUtils.bindToLifecycle(this, Lifecycle.State.STARTED, this)

        // On recreation with pro now true the restored mLastHasPro is kept; e.g. restored false
        // and pro true leaves it false so handle can still report the purchase.
        hasPro = BillingWrapper.loadProState(this)
        if (savedInstanceState == null || !hasPro) {
            mLastHasPro = hasPro
        }

        if (hasPro) {
            WebBannerActivity.showProTutorial(this)
        }

        // Reads the same key the state saver writes; a flow that was upgrading resets the
        // inventory query time so billing is queried again.
        if (savedInstanceState != null) {
            mUpgrading = savedInstanceState.getBoolean("mUpgrading")
            if (mUpgrading) {
                BillingWrapper.lastInventoryQueryTime = 0L
            }
        }

        // Only created when absent, so a wrapper set before super.onCreate returns is reused.
        if (billingWrapper == null) {
            billingWrapper = BillingWrapper(this, true, billingSetupListener, null)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        PrefsPreloader.preloadForContext(this)
    }

    /**
     * Closes the restore dialog and billing first, then drops ad listeners tied to this activity
     * before the platform teardown.
     */
    override fun onDestroy() {
        dismissRestoreDialog()
        disposeBilling()
        val fetcher = AdCellFetcher.instance
        if (fetcher != null) {
            // An explicit iterator allows removal while walking the listener collection.
            val iterator = fetcher.listeners.iterator()
            while (iterator.hasNext()) {
                val listener = iterator.next()
                if (listener.context === this) {
                    iterator.remove()
                }
            }
        }
        super.onDestroy()
    }

    final override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
    }

    final override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only push-messaging permission results are logged; the size check guards against a
        // shorter results array.
        for (i in permissions.indices) {
            if (("com.google.android.c2dm.permission.RECEIVE" == permissions[i]
                        || "com.google.android.c2dm.permission.SEND" == permissions[i])
                && grantResults.size > i
            ) {
                val result = grantResults[i]
                val manager = AnalyticsWrapper.getAnalyticManager(this)
                val builder = EventParams.builder()
                // A result of 0 is PackageManager.PERMISSION_GRANTED, logged as accept; anything
                // else is logged as decline.
                builder.put("accept", if (result == 0) "accept" else "decline")
                manager.logEvent("notification_request", builder.build(), false)
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Glide request manager tied to this activity's lifecycle.
     */
    final override val requestManager: RequestManager
        get() = Glide.with(this)

    final override fun getViewLifecycleOwner(): LifecycleOwner = this

    final override fun getViewLifecycleOwnerLiveData(): LiveData<LifecycleOwner> = lifecycleOwnerLiveData

    /**
     * The activity's own lifecycle, as the activity is its own view lifecycle owner.
     */
    final override val viewLifecycle: Lifecycle
        get() = lifecycle

    final override fun getContext(): Context {
        return this
    }

    final override fun requireActivity(): FragmentActivity {
        return this
    }

    final override fun requireContext(): Context {
        return this
    }

    final override fun getAssets(): AssetManager {
        return resources.assets
    }

    /**
     * Starts a purchase restore: shows a progress dialog, then queries the inventory and reports
     * the outcome in a message dialog. Returns true once the flow is started, false only when
     * setting it up throws.
     */
    final override fun isActivityLocked(): Boolean =
        try {
            // Both callbacks skip all UI when isFragmentAttached is true; otherwise they close the
            // progress dialog before showing the message.
            val inventoryListener: OnQueryInventoryListener = object : OnQueryInventoryListener {
                override fun onInventoryLoaded(
                    hasOwnedProduct: Boolean,
                    hasProBefore: Boolean
                ) {
                    if (isFragmentAttached()) {
                        return
                    }

                    dismissRestoreDialog()

                    // Restore counts as done when either an owned product was found or pro was
                    // held before.
                    val msg = getString(
                        if (hasOwnedProduct || hasProBefore) R.string.inapp_restore_completed
                        else R.string.inapp_no_items_to_restore
                    )
                    showMessageDialog(this@BaseActivity, msg)
                }

                override fun onFailure(msg: String?): Boolean {
                    if (isFragmentAttached()) {
                        return false
                    }

                    dismissRestoreDialog()

                    showMessageDialog(this@BaseActivity, msg)
                    return true
                }
            }
            // The dialog is shown before billing work so failure callbacks always have a dialog to
            // dismiss.
            showRestoreProgress()

            try {
                val setupListener: OnSetupFinishedListener = object : OnSetupFinishedListener {
                    override fun onSetupFailed(message: String): Boolean {
                        // A setup failure releases the connection and then reports through the
                        // inventory listener.
                        disposeBilling()
                        return inventoryListener.onFailure(message)
                    }

                    override fun onSetupFinished(billingWrapper: BillingWrapper) {
                        billingWrapper.queryInventoryAsync(true);
                    }
                }

                // A new wrapper queries after setup; an existing one queries now if connected,
                // otherwise waits for its setup listener.
                if (billingWrapper == null) {
                    billingWrapper = BillingWrapper(this, false, setupListener, inventoryListener)
                } else {
                    billingWrapper!!.inventoryListener = inventoryListener
                    if (billingWrapper!!.isConnected) {
                        billingWrapper!!.queryInventoryAsync(true);
                    } else {
                        billingWrapper!!.setupListener = setupListener
                    }
                }
            } catch (e: Throwable) {
                // A synchronous throw is reported like a billing failure, so the progress dialog
                // is closed and the message shown.
                e.printStackTrace()
                inventoryListener.onFailure(e.message)
            }

            true
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(this, null, e)
            false
        }

    /**
     * Replaces any open restore dialog with a new non-dismissable-by-touch progress dialog.
     */
    fun showRestoreProgress() {
        dismissRestoreDialog()

        val contentView: View =
            layoutInflater.inflate(R.layout.wait_progressbar, null, false)
        val tipText = contentView.findViewById<TextView>(android.R.id.text1)
        tipText.setText(R.string.inapp_restore_in_progress)
        val progressCompat = contentView.findViewById<ProgressBar>(android.R.id.progress)
        CompatibilityHelper.tintProgressBar(progressCompat)

        restoreDialog = MaterialAlertDialogBuilder(
            this,
            R.style.Theme_Photo_Styled_Dialog_SlowShow
        )
            .setView(contentView)
            .create().apply {
                setCanceledOnTouchOutside(false)
                setCancelable(true)
                // Cancelling with back ends the billing connection, stopping the restore.
                setOnCancelListener { disposeBilling() }
                // Clears the field on every dismissal path, including dismissRestoreDialog.
                setOnDismissListener { restoreDialog = null }
                show()
            }
    }

    fun dismissRestoreDialog() {
        restoreDialog?.apply { dismiss(); restoreDialog = null }
    }

    /**
     * Back handling in order: skipped when isFragmentAttached is true, logged, offered to
     * listeners, then root-screen handling, then the platform default.
     */
    override fun setBackPressedEnabled(force: Boolean) {
        if (isFragmentAttached()) return

        sendBackAnalytics(force)

        if (onBackPressHandled(force)) return

        // Kotlin binds && before ||, so force alone is enough; e.g. force true with
        // shouldHandleBackOnRoot false still tries handleRootScreenBack.
        if ((shouldHandleBackOnRoot && isTaskRoot || force) && handleRootScreenBack()) return

        try {
            super.onBackPressed()
        } catch (e: IllegalStateException) {
            // java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState
            if ("Can not perform this action after onSaveInstanceState"
                    .equals(e.message)
            ) {
                // Only this message is swallowed; any other IllegalStateException is rethrown.
                Log.e(TAG, "Ignore exception", e)
            } else {
                throw e
            }
        }
    }

    /**
     * Subclasses may override; by default the registered back listeners decide.
     */
    open fun onBackPressHandled(force: Boolean): Boolean {
        return backPressedOwner.dispatchBackPressed(force)
    }

    final override fun updateLockTime() {
        nextActivityLock.updateLockTime()
    }

    final override fun tryLockNextActivity(): Boolean = nextActivityLock.tryLockNextActivity()

    final override fun isLockedStartNextActivity(): Boolean = nextActivityLock.isLockedStartNextActivity()

    final override fun addBackPressedListener(listener: OnBackPressedListener) {
        backPressedOwner.addListener(listener)
    }

    final override fun removeBackPressedListener(listener: OnBackPressedListener): Boolean {
        return backPressedOwner.removeListener(listener)
    }

    override fun withExtraTheme(intent: Intent?): Intent {
        return ToolbarActivity.withThemeExtra(this, intent) ?: Intent()
    }

    /**
     * Falls back to the main screen only when no parent is declared and this activity is the task
     * root.
     */
    open fun getNavigationParentIntent(): Intent? {
        val intent: Intent? = NavUtils.getParentActivityIntent(this)
        if (intent == null && isTaskRoot) {
            return getMainActivityIntent()
        }
        return intent
    }

    /**
     * Activity's up navigation reads the parent through getNavigationParentIntent.
     */
    override fun getParentActivityIntent(): Intent? = getNavigationParentIntent()

    /**
     * Back at the task root opens the main screen instead of leaving the app; false when there is
     * no main screen to go to (the main screen itself), so back goes on as usual.
     */
    fun handleRootScreenBack(): Boolean {
        val intent = getMainActivityIntent() ?: return false
        startActivity(intent)
        finish()
        return true
    }

    /**
     * Finishes unless root handling is enabled, this is the task root and the main screen was
     * started.
     */
    open fun onRootBackPressed() {
        if (Settings.needHandleBackOnRootScreen(this) && isTaskRoot && handleRootScreenBack()) return

        finish()
    }

    open fun applyStatusBarColor(color: Int) {
        window.statusBarColor = color
        val decorView = window.decorView
        val flags = decorView.systemUiVisibility
        // Light colors get dark status bar icons by setting the flag; dark colors clear only that
        // bit and keep the other flags.
        decorView.systemUiVisibility = if (MaterialColors.isColorLight(color)) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    open fun onBeforeCreate() {
    }

    /**
     * Reads colorSurface from this activity's theme, falling back to white; the context argument
     * is not used.
     */
    open fun getSurfaceColor(context: Context): Int {
        return MaterialColors.getColor(
            this, R.attr.colorSurface,
            Color.WHITE
        )
    }

    /**
     * Starts a buy-pro flow for the placement: a web banner screen when enabled, else the in-app
     * upgrade flow, else a logged error.
     */
    final override fun isPlacementBlocked(placement: String?): Boolean {
        try {
            if (Settings.isWebProBanner(this)) {
                val banner = Banner(placement, this)
                val intent = WebBannerActivity.createIntent(this, banner, null, true)
                startActivity(intent)
            } else if (Settings.isGoProInAppEnable(this)) {
                upgradeApp(null, placement)
            } else {
                // No action is configured, so an exception is built only to record the two
                // settings in logs and crash reports.
                val fakeThrowable = IllegalStateException(
                    "No action for buyPro button, isWebProBanner=" +
                            Settings.isWebProBanner(this) + ", isGoProInAppEnable=" +
                            Settings.isGoProInAppEnable(this)
                )
                Log.e(UtilsCommon.getTag(javaClass.simpleName), "", fakeThrowable)
                AnalyticsUtils.recordCrash(this, null, fakeThrowable)
            }
            // True even when no action was configured; false only when a step threw.
            return true
        } catch (t: Throwable) {
            ErrorLocalization.logAndShowError(this, TAG, t)
            AnalyticsUtils.recordCrash(this, null, t)
        }
        return false
    }

    /**
     * Runs a billing task for the placement, after setup when no wrapper exists yet.
     */
    final override fun showPlacement(placement: String?): Boolean {
        if (billingWrapper == null) {
            billingWrapper = BillingWrapper(this, false, object : OnSetupFinishedListener {
                override fun onSetupFailed(message: String): Boolean {
                    disposeBilling()
                    return false
                }

                override fun onSetupFinished(billingWrapper: BillingWrapper) {
                    billingWrapper.runBillingTask(true,
                        BillingAction(billingWrapper, 1, placement, null))
                }
            }, null)
        } else {
            billingWrapper!!.runBillingTask(true,
                BillingAction(billingWrapper, 1, placement, null))
        }
        return true
    }

    /**
     * Returns a LiveData that the purchase flow fills with the result; a setup failure fills it
     * with not purchased.
     */
    final override fun purchaseApp(
        target: String?,
        placement: String?,
        bannerId: String?
    ): MutableLiveData<BillingActionResult> {
        val result = MutableLiveData<BillingActionResult>()
        mUpgrading = true
        val listener: OnSetupFinishedListener = object : OnSetupFinishedListener {
            override fun onSetupFailed(message: String): Boolean {
                disposeBilling()
                BillingActionResult.setNotPurchased(result)
                return false
            }

            override fun onSetupFinished(billingWrapper: BillingWrapper) {
                billingWrapper.launchPurchaseFlow(this@BaseActivity, target, placement, bannerId, result)
            }
        }

        if (this.billingWrapper == null) {
            this.billingWrapper = BillingWrapper(this, false, listener, null)
        } else {
            // The listener is stored on the existing wrapper before launching, so a later setup
            // completion also launches the flow.
            this.billingWrapper!!.setupListener = listener
            this.billingWrapper!!.launchPurchaseFlow(
                this,
                target,
                placement,
                bannerId,
                result
            )
        }
        return result
    }

    /**
     * Returns early with a filled result when in-app is off, pro is held and not cancelled, or a
     * paused, cancelled-trial or on-hold dialog is shown instead of the flow.
     */
    final override fun subscribeApp(
        target: String?,
        placement: String?,
        bannerId: String?
    ): MutableLiveData<BillingActionResult> {
        val result = MutableLiveData<BillingActionResult>()
        if (!Settings.isGoProInAppEnable(this)) {
            return BillingActionResult.setNotPurchased(result)
        }

        // Pro only counts when the target subscription is not cancelled, so a cancelled one can be
        // bought again.
        val hasPro = BillingWrapper.loadProState(this) && !SubscriptionState.isCancelled(this, target)
        if (hasPro) {
            Utils.showToast(this, R.string.inapp_already_purchased, ToastType.TIP)
            return BillingActionResult.setPurchased(result)
        }

        // Set when a dialog about the last subscription replaces the purchase; e.g. a paused last
        // subscription shows its warning and the result is marked purchased without starting
        // billing.
        var anotherTarget: SubscriptionState? = null
        val subsState = SubscriptionState.getLastSubsState(this)
        if (subsState != null && !TextUtils.isEmpty(subsState.sku)) {
            val isPaused = subsState.isPaused()
            if (isPaused) {
                PausedSubscriptionDialogFragment.showPausedWarning(this, subsState.sku, false)
                anotherTarget = subsState
            } else if (SubscriptionState.isCancelledTrial(this) &&
                subsState.sku != target
            ) {
                PausedSubscriptionDialogFragment.showPausedWarning(this, subsState.sku, true)
                anotherTarget = subsState
            } else if (subsState.isOnHold()) {
                // On hold blocks the flow only when the dialog is actually shown.
                if (OnHoldDialogFragment.showIfNotSuppressed(this, subsState.sku, null)) {
                    anotherTarget = subsState
                }
            }
        }

        if (anotherTarget != null) {
            Log.i(TAG, "Show PauseOrOnHold Dialog. Ignore subscribeApp $target")
            return BillingActionResult.setPurchased(result)
        }

        mUpgrading = true

        val listener: OnSetupFinishedListener = object : OnSetupFinishedListener {
            override fun onSetupFailed(message: String): Boolean {
                disposeBilling()
                return false
            }

            override fun onSetupFinished(billingWrapper: BillingWrapper) {
                // Setup may finish after the activity ended; the flow is then skipped and the
                // result stays unset.
                if (isFragmentAttached()) {
                    return
                }
                billingWrapper.launchSubscriptionFlow(this@BaseActivity, target, placement, bannerId, result)
            }
        }

        if (billingWrapper == null) {
            billingWrapper = BillingWrapper(this, false, listener, null)
        } else {
            billingWrapper!!.setupListener = listener
            billingWrapper!!.launchSubscriptionFlow(this, target, placement, bannerId, result)
        }

        return result
    }

    /**
     * Buys the fixed one-time product through the purchase flow, after the same in-app and pro
     * checks as subscribeApp.
     */
    final override fun upgradeApp(
        target: String?,
        placement: String?
    ): MutableLiveData<BillingActionResult> {
        val result = MutableLiveData<BillingActionResult>()
        if (!Settings.isGoProInAppEnable(this)) {
            return BillingActionResult.setNotPurchased(result)
        }

        if (BillingWrapper.loadProState(this)) {
            Utils.showToast(this, R.string.inapp_already_purchased, ToastType.TIP)
            return BillingActionResult.setPurchased(result)
        }

        mUpgrading = true

        val listener: OnSetupFinishedListener = object : OnSetupFinishedListener {
            override fun onSetupFailed(message: String): Boolean {
                disposeBilling()
                BillingActionResult.setNotPurchased(result)
                return false
            }
            override fun onSetupFinished(billingWrapper: BillingWrapper) {
                if (isFragmentAttached()) {
                    BillingActionResult.setNotPurchased(result)
                    return
                }
                billingWrapper.launchPurchaseFlow(this@BaseActivity, "ultimate_pro", target, placement, result)
            }
        }

        if (this.billingWrapper == null) {
            this.billingWrapper = BillingWrapper(this, false, listener, null)
        } else {
            // An existing wrapper launches directly without replacing its setup listener.
            this.billingWrapper!!.launchPurchaseFlow(this, "ultimate_pro", target, placement, result)
        }

        return result
    }

    /**
     * Sticky and delivered on the main thread, so an event posted before this activity started is
     * still received.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun handle(event: ProVersionJustBoughtEvent) {
        mUpgrading = false

        // Reacts only to a new transition into pro; mLastHasPro is set now so repeated events do
        // nothing.
        if (!mLastHasPro && !mOnBecameProCalled && BillingWrapper.loadProState(this)) {
            mLastHasPro = true
            // Posted so the callback runs after the current dispatch, and skipped when
            // isFragmentAttached is true.
            Handler(Looper.getMainLooper()).post {
                if (isFragmentAttached()) {
                    return@post
                }
                mOnBecameProCalled = true
                onProVersionBought(event.productId, event.purchased, event.restored, hasPro)
                // Uses the hasPro value from onCreate, not the freshly loaded state.
                if (!hasPro) {
                    WebBannerActivity.showProTutorial(this)
                }
            }
        }
    }

    /**
     * Opens the blocked-version screen if needed; otherwise starts the update check once while
     * updateCheckDone stays set and settings require it.
     */
    open fun checkAppVersion() {
        if (!AppVersionChecker.openBlockedVersionIfNeeded(this) && !AppVersionChecker.updateCheckDone
            && Settings.isCheckUpdateRequired(this)
        ) {
            AppVersionChecker.updateCheckDone = true
            AppVersionChecker.checkAndStartUpdate(this, AppVersionChecker.updateRequestCode, null)
        }
    }

    open fun getMainActivityIntent(): Intent? {
        return MainActivity.createIntent(this)
    }

    /**
     * Reads the field into a local so the check and call use one reference.
     */
    fun disposeBilling() {
        val billingWrapper = this.billingWrapper
        if (billingWrapper != null) {
            try {
                billingWrapper.endConnection()
            } catch (t: Throwable) {
                AnalyticsUtils.recordCrash(this, null, t)
                t.printStackTrace()
            }
            // Cleared even when endConnection threw, so the next flow creates a new wrapper.
            this.billingWrapper = null
        }
    }

    /**
     * Decides in onCreate whether the splash screen is installed.
     */
    open val isExternalEntryPoint: Boolean
        get() = this is ExternalAppEntryPointActivity

    open val shouldHandleBackOnRoot: Boolean
        get() = Settings.needHandleBackOnRootScreen(this)

    open fun sendBackAnalytics(force: Boolean) {
        AnalyticsEvent.logBackButton(
            this, AnalyticsUtils.getActivityScreenName(this),
            force
        )
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("BaseActivity")

        /**
         * Shows a plain message with an OK button, skipped when isFragmentAttached is true.
         */
        @JvmStatic
        fun showMessageDialog(activity: BaseActivity, message: String?) {
            if (activity.isFragmentAttached()) {
                return
            }

            MaterialAlertDialogBuilder(activity, R.style.Theme_Photo_Styled_Dialog)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show()
        }

        /**
         * Null for any activity that does not extend BaseActivity, including null input.
         */
        @JvmStatic
        fun asBaseActivity(activity: FragmentActivity?): BaseActivity? {
            return if (activity is BaseActivity) activity else null
        }
    }
}
