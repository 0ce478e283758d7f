/*
 * Runs an input-method keyboard that shows the user's selfie thumbnails and a scrolling list of
 * generated packs, and lets the user pick an item to view in full size or to unlock.
 * createInputView builds the view tree, attaches click listeners, and subscribes to view-model
 * LiveData, so selfie and pack changes flow straight into the views. Taps in the pack list set
 * pendingPack or pendingResult and then call refreshState. refreshState chooses between the
 * locked, processing and result panels and, when needed, fetches the full-size image in a
 * coroutine. refreshState, showToast and onStartInputView read lateinit views, so they depend on
 * createInputView having run first.
 */
package com.norvenia.photolab.sdkeyboard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.snackbar.Snackbar
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.controls.recycler.ExtendedRecycledViewPool
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.sdkeyboard.activities.selfies.KbdExpandFab
import com.norvenia.photolab.sdkeyboard.activities.tutorial.KbdImeFinishInputView
import com.norvenia.photolab.sdkeyboard.activities.tutorial.KbdImeStartInputView
import com.norvenia.photolab.sdkeyboard.activities.tutorial.KbdImeStickerSelectedEvent
import com.norvenia.photolab.sdkeyboard.activities.tutorial.KbdImeSwitchEvent
import com.norvenia.photolab.sdkeyboard.adapters.ImePackAdapter
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.photolab.sdkeyboard.utils.KbdUtils
import com.norvenia.photolab.sdkeyboard.utils.LifecycleAwareTimer
import com.norvenia.photolab.sdkeyboard.utils.TimerCallback
import com.norvenia.photolab.services.download.DownloadViewModel
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.web.ErrorViewController
import com.norvenia.sdkeyboard.adapters.SelfieListAdapter
import com.norvenia.sdkeyboard.adapters.Style
import com.norvenia.sdkeyboard.data.ProcessedSelfie
import com.norvenia.sdkeyboard.data.SelfieRepository
import com.norvenia.sdkeyboard.data.SelfieViewModel
import com.norvenia.sdkeyboard.data.SelfieViewModelFactory
import com.norvenia.sdkeyboard.data.TimeOfPack
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.CallbackDispatcher
import unnamed.KbdClickListener
import unnamed.SdKbdImeRunnable
import unnamed.ViewClickDispatcher2

/**
 * The input view can be rebuilt many times during one service lifetime, while the fields below
 * outlive it. pendingPack and pendingResult are the shared selection state, and refreshState turns
 * that state into panel visibility.
 */
class SdKbdIme : IMEService() {
    /**
     * A null value is treated as hidden, because the observer only shows the settings panel when
     * the value is exactly true.
     */
    val settingsVisibility: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>(false)

    /**
     * A flag the next selfies emission consumes: that emission clears it and hides the settings
     * panel.
     */
    var pendingRefresh = false

    /**
     * Scoped to this service's viewModelStore and built on first access. The first access is the
     * opening statement of createInputView.
     */
    val selfieViewModel: SelfieViewModel by lazy {
        val repo = SelfieRepository.getInstance(this)
        ViewModelProvider(
            this.viewModelStore,
            SelfieViewModelFactory(repo)
        ).get(SelfieViewModel::class.java)
    }

    /**
     * Built directly with an empty SavedStateHandle rather than through a provider. Being lazy, it
     * exists once per service instance.
     */
    val downloadViewModel: DownloadViewModel by lazy {
        DownloadViewModel(application, SavedStateHandle.createHandle(null, null))
    }

    lateinit var rootView: View

    private lateinit var processingGroup: Group
    private lateinit var resultGroup: Group
    private lateinit var lockedGroup: Group
    private lateinit var settingsGroup: ConstraintLayout
    private lateinit var settingsGroupPro: Group
    lateinit var getStartedGroup: View
    lateinit var getStartedGroupSwitchKeyboardBtn: View

    private lateinit var progressImage: ImageView
    private lateinit var resultImage: ImageView
    private lateinit var lockedSetAdapterLarge: SelfieListAdapter
    private lateinit var lockedSetAdapter: SelfieListAdapter

    /**
     * Shows the error text when the full-size fetch in refreshState fails, and carries the retry
     * and close actions set in createInputView.
     */
    lateinit var resultErrorController: ErrorViewController

    private lateinit var lockedNotAvailableTextView: TextView
    private lateinit var nextSetGroup: Group

    private lateinit var themedContext: Context

    /**
     * The pack the user selected when no single item is chosen. refreshState uses it only when
     * pendingResult is null, and tapping an item clears it.
     */
    var pendingPack: FilledPack? = null

    /**
     * The pack and the tapped item. When the full-size fetch returns, the second member is
     * replaced with the fetched item and the pack is kept.
     */
    var pendingResult: Pair<FilledPack, ProcessedSelfie>? = null

    /**
     * Attached only to the full-size load in refreshState's result branch.
     */
    private val fullsizeLoadListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // A failed load drops the local path, so the next refreshState falls into the
            // processing branch and asks the repository for the full-size image again.
            pendingResult?.second?.let {
                it.fullsizeLocalPath = null
                refreshState()
            }
            // Returning false leaves failure handling to Glide's usual path.
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide put the drawable into the target as usual.
            return false
        }

    }

    /**
     * Matched against the editor in onStartInputView, and the match is stored in acceptedMimeType.
     */
    private val supportedMimeTypes = Collections.unmodifiableList(
        Arrays.asList(
            "image/webp",
            "image/webp.wasticker",
            "image/png",
            "image/jpeg"
        )
    )

    private val glide: RequestManager by lazy { Glide.with(this) }
    lateinit var expandFab: KbdExpandFab

    /**
     * Reads rootView, so first access must come after inflation. The value is cached from that
     * first view's context and kept when the view is rebuilt.
     */
    private val selectedColor: ColorStateList? by lazy {
        ContextCompat.getColorStateList(
            rootView.context,
            R.color.sd_kbd_primary
        )
    }

    /**
     * A single pool created with the service and handed to every ImePackAdapter, so it survives
     * rebuilt input views.
     */
    private val recycledViewPool = ExtendedRecycledViewPool()

    override fun onCreate() {
        super.onCreate()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Recomputed on every onStartInputView from the current editor's info.
     */
    var acceptedMimeType: String? = null

    /**
     * Replaced on each createInputView. The old instance is torn down through onDestroy before the
     * new one is made.
     */
    private var timer: LifecycleAwareTimer? = null

    /**
     * Inflates and wires the whole keyboard view and returns it. Every call makes new views and
     * new observers bound to them.
     */
    override fun createInputView(): View {
        // A view made again replaces the previous one: what that view registered on this service
        // is dropped here and registered anew below.
        selfieViewModel.repository.selfies.removeObservers(this)
        settingsVisibility.removeObservers(this)
        selfieViewModel.packs.removeObservers(this)
        downloadViewModel.downloadResult.removeObservers(this)
        ConnectionLiveData.getInstance(this).removeObservers(this)
        // Stops the previous timer so it no longer writes into a view from the old tree.
        timer?.onDestroy(this)
        // Views inflated through this wrapper pick up the keyboard theme. showToast reuses it for
        // the Snackbar.
        themedContext = ContextThemeWrapper(this, R.style.Theme_Photo_Styled_SdKbd)
        rootView = LayoutInflater.from(themedContext).inflate(R.layout.sd_kbd_ime, null)

        processingGroup = rootView.findViewById(R.id.processingGroup)
        progressImage = rootView.findViewById(R.id.progressImage)
        resultGroup = rootView.findViewById(R.id.resultGroup)

        rootView.findViewById<View>(R.id.resultCloseBtn).setOnClickListener(KbdClickListener(this, 0))
        resultImage = rootView.findViewById(R.id.resultImage)
        val resultShareListener = KbdClickListener(this, 1)
        rootView.findViewById<View>(R.id.downloadBtn).setOnClickListener(resultShareListener)
        rootView.findViewById<View>(R.id.sendBtn).setOnClickListener(resultShareListener)
        lockedGroup = rootView.findViewById(R.id.lockedGroup)
        lockedNotAvailableTextView = rootView.findViewById(R.id.lockedNotAvailableTxt)
        lockedSetAdapterLarge = SelfieListAdapter(this, glide, Style.ROUNDED_IME, null)
        // The large locked list shows the pack's items, or the single locked item, with 4dp on
        // every side of each one.
        rootView.findViewById<RecyclerView>(R.id.lockedSetRecyclerviewLarge).apply {
            itemAnimator = null
            val space = UtilsCommon.dpToPx(4)
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    position: Int,
                    parent: RecyclerView
                ) {
                    outRect.set(space, space, space, space)
                }
            });
            adapter = lockedSetAdapterLarge
            (layoutManager as LinearLayoutManager).apply {
                this.reverseLayout = true
                this.stackFromEnd = true
            }
        }

        lockedSetAdapter = SelfieListAdapter(this, glide, Style.CIRCLE_IME, null)
        rootView.findViewById<RecyclerView>(R.id.lockedSetRecyclerview).apply {
            itemAnimator = null
            val space = UtilsCommon.dpToPx(28)
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    position: Int,
                    parent: RecyclerView
                ) {
                    // The negative 28dp end offset makes each item overlap its neighbour. For
                    // example, a 48dp item then takes only 20dp of room.
                    outRect.set(0, 0, -space, 0)
                }
            });
            adapter = lockedSetAdapter
            (layoutManager as LinearLayoutManager).apply {
                this.reverseLayout = true
                this.stackFromEnd = true
            }
        }

        settingsGroup = rootView.findViewById(R.id.settingsGroup)
        settingsGroupPro = rootView.findViewById(R.id.settingsGroupPro)
        // Thumbnail edge lengths in pixels for unselected and selected selfies in the settings
        // row.
        val selfieSize = resources.getDimensionPixelSize(R.dimen.sd_kbd_selfie_size)
        val selfieSelectedSize = resources.getDimensionPixelSize(R.dimen.sd_kbd_selfie_selected_size)
        val space = rootView.findViewById<View>(R.id.space)
        val addButton = rootView.findViewById<View>(R.id.addPhotoBtn)
        val editFab: MaterialButton = rootView.findViewById(R.id.editFab)
        val editFabPhoto: MaterialButton = rootView.findViewById(R.id.editPhotoFab)
        val editFabStyle: MaterialButton = rootView.findViewById(R.id.editStyleFab)
        val editFabDelete: MaterialButton = rootView.findViewById(R.id.editDeleteFab)
        // One listener instance is shared by the add button and the three edit buttons.
        val editOnClickListener: View.OnClickListener =
            KbdClickListener(this, 6)
        addButton.setOnClickListener(editOnClickListener)
        editFabPhoto.setOnClickListener(editOnClickListener)
        editFabStyle.setOnClickListener(editOnClickListener)
        editFabDelete.setOnClickListener(editOnClickListener)
        // Groups the main edit button with its three action buttons.
        expandFab = KbdExpandFab(editFab, editFabPhoto, editFabStyle, editFabDelete)
        val closeSettingsBtn = rootView.findViewById<View>(R.id.settingsCloseBtn)
        closeSettingsBtn.setOnClickListener(KbdClickListener(this, 7))
        // Five fixed slots. Selfies beyond the fifth get no thumbnail in this row.
        val inPhotoViews = arrayOf<ImageView>(
            rootView.findViewById(R.id.ivSettingsSelfie1),
            rootView.findViewById(R.id.ivSettingsSelfie2),
            rootView.findViewById(R.id.ivSettingsSelfie3),
            rootView.findViewById(R.id.ivSettingsSelfie4),
            rootView.findViewById(R.id.ivSettingsSelfie5)
        )
        val selfieClickListener =
            ViewClickDispatcher2(
                8,
                this,
                inPhotoViews
            )
        for (selfieView in inPhotoViews) {
            selfieView.setOnClickListener(selfieClickListener)
        }
        // The selfies observer registered below reads getStartedGroup and
        // getStartedGroupSwitchKeyboardBtn. Both must be assigned before that observer first
        // delivers a value, or reading the lateinit throws.
        getStartedGroup = rootView.findViewById(R.id.getStartedGroup)
        getStartedGroupSwitchKeyboardBtn = rootView.findViewById(R.id.getStartedGroupSwitchKeyboardBtn)
        // -1 marks that no emission has been seen yet, so the first list only records its size.
        // Going from 2 to 3 selfies preloads packs, while going from 3 to 2 only updates the
        // count. The variable is captured per input view and starts over with each rebuild.
        var lastSelfiesCount = -1;
        selfieViewModel.repository.selfies.observe(
            this
        ) { selfies ->
            if (pendingRefresh) {
                pendingRefresh = false
                resetSettingsVisibility()
            }
            if (selfies.size != lastSelfiesCount) {
                if (lastSelfiesCount != -1 && selfies.size > lastSelfiesCount) {
                    selfieViewModel.preloadPacksBuffer()
                }
                lastSelfiesCount = selfies.size
            }
            // An empty list hides all edit buttons and shows the get-started views instead, and a
            // non-empty list does the reverse.
            val isEmpty = UtilsCommon.isEmpty(selfies)
            val buttonsVisibility = if (isEmpty) View.GONE else View.VISIBLE
            editFab.visibility = buttonsVisibility
            editFabPhoto.visibility = buttonsVisibility
            editFabStyle.visibility = buttonsVisibility
            editFabDelete.visibility = buttonsVisibility
            getStartedGroup.visibility = if (isEmpty) View.VISIBLE else View.GONE
            getStartedGroupSwitchKeyboardBtn.visibility = if (isEmpty) View.VISIBLE else View.GONE
            // Each slot overwrites this flag, so it ends up reflecting the fifth slot. With 3
            // selfies, slots 4 and 5 are empty and the add button shows. With 5 selfies, it hides.
            var isAddPhotoVisible = true
            inPhotoViews.forEachIndexed { index, selfieView ->
                val selfie = selfies.getOrNull(index)
                if (selfie != null) {
                    selfieView.layoutParams.apply {
                        val size = if (selfie.selected) selfieSelectedSize else selfieSize
                        width = size
                        height = size
                    }.let {
                        selfieView.layoutParams = it
                    }
                    // Constraining both the start and end of the edit button to the selected
                    // thumbnail centres it on that thumbnail. If several are selected, the last
                    // one wins.
                    if (selfie.selected) {
                        val expandFabLp = editFab.layoutParams as ConstraintLayout.LayoutParams
                        expandFabLp.startToStart = selfieView.id
                        expandFabLp.endToEnd = selfieView.id
                        editFab.layoutParams = expandFabLp
                    }
                    selfieView.visibility = View.VISIBLE
                    isAddPhotoVisible = false
                    glide.load(Utils.parseUriOrNull(selfie.localUri)).into(selfieView)
                } else {
                    selfieView.visibility = View.GONE
                    // Cancels any pending load into a hidden slot and releases its image.
                    glide.clear(selfieView)
                    isAddPhotoVisible = true
                }
            }
            addButton.visibility = if (isAddPhotoVisible) View.VISIBLE else View.GONE
            // The spacer shows only next to a visible add button, and never while the get-started
            // views are up.
            space.visibility =
                if (isAddPhotoVisible && !isEmpty) View.VISIBLE else View.GONE
        }

        rootView.findViewById<View>(R.id.btnGetStarted)
            .setOnClickListener(KbdClickListener(this, 2))
        rootView.findViewById<View>(R.id.showSettingsBtn)
            .setOnClickListener(KbdClickListener(this, 3))
        val onSwitchKeyboardClick = KbdClickListener(this, 4)
        rootView.findViewById<View>(R.id.switchKeyboardBtn)
            .setOnClickListener(onSwitchKeyboardClick)
        // The get-started panel's switch button shares the listener of the main switch button.
        getStartedGroupSwitchKeyboardBtn.setOnClickListener(onSwitchKeyboardClick)

        resultErrorController = ErrorViewController(
            null,
            rootView,
            R.id.resultErrorContainer
        );
        // The retry and close actions for the full-size error view.
        val callback = SdKbdImeRunnable(this, 0)
        resultErrorController.setRetryAction(callback);
        resultErrorController.setCloseCallback(SdKbdImeRunnable(this, 1));
        val goProBtnListener = KbdClickListener(this, 5)
        nextSetGroup = rootView.findViewById(R.id.nextSetGroup)
        rootView.findViewById<View>(R.id.goProBtn).setOnClickListener(goProBtnListener)
        rootView.findViewById<View>(R.id.btnSettingsGoPro).setOnClickListener(goProBtnListener)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView);
        // The three callbacks handle a selected pack, a request for more packs, and a tapped item.
        // Each one does nothing once the service is destroyed.
        val adapter = ImePackAdapter(
            glide,
            recycledViewPool,
            { filledPack ->
                if (!UtilsCommon.isDestroyed(this)) {
                    AnalyticsEvent.logEvent(this, "ime_locked_selected", null)
                    // Only meaningful while pendingResult is null, because refreshState prefers
                    // the pack held in pendingResult.
                    pendingPack = filledPack
                    refreshState()
                }
            },
            {
                if (!UtilsCommon.isDestroyed(this)) {
                    selfieViewModel.preloadPacksBuffer()
                }
            },
            { filledPack, item ->
                if (!UtilsCommon.isDestroyed(this)) {
                    this.pendingPack = null
                    this.pendingResult = Pair(filledPack, item)
                    // Cancelling matters for two reasons. A still-running fetch for the previous
                    // item would otherwise overwrite the new pendingResult with its own item. It
                    // would also, while active, stop refreshState from starting a fetch for the
                    // new item.
                    refreshJob?.cancel()
                    refreshState()

                    AnalyticsWrapper.getAnalyticManager(this).sendEvent(
                        "toonme_kbd_result_tapped",
                        EventParams.builder().putString("params", item.param).build(),
                        false
                    )
                    EventBus.getDefault().post(KbdImeStickerSelectedEvent());
                }
            }
        )
        // Pixel sizes for the keyboard's own selfie row, which differ from the settings row.
        val selectedSelfieSize =
            resources.getDimensionPixelSize(R.dimen.sd_kbd_ime_selfie_selected_size)
        val selfieSizePx = resources.getDimensionPixelSize(R.dimen.sd_kbd_ime_selfie_size)
        val selfieViews = arrayOf<ShapeableImageView>(
            rootView.findViewById(R.id.ivSelfie1),
            rootView.findViewById(R.id.ivSelfie2),
            rootView.findViewById(R.id.ivSelfie3),
            rootView.findViewById(R.id.ivSelfie4),
            rootView.findViewById(R.id.ivSelfie5)
        )
        val listener =
            ViewClickDispatcher2(
                9,
                selfieViews,
                this
            )
        for (selfieView in selfieViews) {
            selfieView.setOnClickListener(listener)
        }
        // Anything other than true, including null, hides the settings panel.
        settingsVisibility.observe(this) {
            settingsGroup.visibility = if (it == true) View.VISIBLE else View.GONE
        }
        // A second observer on the same selfie list that drives the keyboard row. The stroke
        // colour marks the selected selfie, and unselected ones have no stroke.
        selfieViewModel.repository.selfies.observe(
            this
        ) { selfies ->
            selfieViews.forEachIndexed { index, selfieView ->
                val selfie = selfies.getOrNull(index)
                if (selfie != null) {
                    selfieView.strokeColor = if (selfie.selected) selectedColor else null
                    selfieView.layoutParams.apply {
                        val size = if (selfie.selected) selectedSelfieSize else selfieSizePx

                        width = size
                        height = size
                    }.let {
                        selfieView.layoutParams = it
                    }
                    selfieView.visibility = View.VISIBLE
                    glide.load(Utils.parseUriOrNull(selfie.localUri)).into(selfieView)
                } else {
                    selfieView.visibility = View.GONE
                    glide.clear(selfieView)
                }
            }
        }

        val timerText: TextView = rootView.findViewById<TextView>(R.id.nextSetTimeTxt)
        // Bound to this service's lifecycle and to the next-set time label.
        timer = LifecycleAwareTimer(this, timerText, object : TimerCallback {
            override fun onTick(time: Long) {
                // One hour in milliseconds is added before formatting. For example, a tick of
                // 90000 formats 3690000 ms.
                val text = TimeOfPack.formatDuration(TimeUnit.HOURS.toMillis(1L) + time)
                // Stored on the adapter so rows bound later show it, and also written into the
                // currently bound time view if there is one.
                adapter.currentTime = text
                adapter.timeView?.text = text
            }

            override fun onFinish() {
                // When the countdown ends, the view model moves to the current hour, which may
                // deliver new packs to the observer below.
                selfieViewModel.updateCurrentHour(true)
            }
        })

        selfieViewModel.packs.observe(this, Observer { packs ->
            val list = packs?.list?.toList() ?: return@Observer
            nextSetGroup.visibility = if (FilledPack.isEmptyOrPlaceholder(list)) View.GONE else View.VISIBLE
            // The adapter is attached only once the first list has arrived.
            if (recyclerView.adapter == null) {
                recyclerView.adapter = adapter
            }
            adapter.submitList(list)

            // Reports each pack that has no consumedTime, skipping the shared empty placeholder.
            for (pack in packs.list) {
                if (pack.pack.consumedTime == null && pack.pack != FilledPack.emptyPack) {
                    selfieViewModel.onPackShowed(pack)
                }
            }
        })

        // Every emission shows a short "downloaded" snackbar, since TIP maps to LENGTH_SHORT.
        downloadViewModel.downloadResult.observe(this) {
            showToast(getString(R.string.sd_kbd_downloaded_title), ToastType.TIP)
        }

        // The connection observer is tied to this service's lifecycle.
        ConnectionLiveData.observeConnection(this, this, CallbackDispatcher(this, 1))

        return rootView;
    }

    /**
     * Writes only when the panel is currently shown, so a hidden panel causes no extra dispatch.
     */
    fun resetSettingsVisibility() {
        if (settingsVisibility.value == true) {
            settingsVisibility.value = false
        }
    }

    /**
     * The locked check comes first and applies only to users without pro. A pendingResult's pack
     * takes precedence over pendingPack. Example: with no result, a locked pendingPack and no pro,
     * the user sees the set-not-available text and the whole pack. If an item is tapped in a
     * locked pack, they see the sticker text and that one item.
     */
    fun refreshState() {
        val pack = pendingResult?.first ?: pendingPack
        val result = pendingResult?.second
        if (pack != null && pack.locked && !BillingWrapper.loadProState(this)) {
            resultGroup.visibility = View.GONE
            processingGroup.visibility = View.GONE
            lockedGroup.visibility = View.VISIBLE
            lockedSetAdapter.submitList(pack.list)
            if (result == null) {
                lockedNotAvailableTextView.setText(R.string.sd_kbd_keyboard_set_not_available)
                lockedSetAdapterLarge.submitList(pack.list)
            } else {
                lockedNotAvailableTextView.setText(R.string.sd_kbd_keyboard_sticker_not_available)
                lockedSetAdapterLarge.submitList(listOf(result))
            }
        } else if (result == null) {
            resultGroup.visibility = View.GONE
            processingGroup.visibility = View.GONE
            lockedGroup.visibility = View.GONE
        } else if (result.fullsizeLocalPath != null) {
            processingGroup.visibility = View.GONE
            lockedGroup.visibility = View.GONE
            resultGroup.visibility = View.VISIBLE
            glide
                .load(result.fullsizeLocalPath)
                .listener(fullsizeLoadListener)
                .into(resultImage)
        } else {
            resultGroup.visibility = View.GONE
            lockedGroup.visibility = View.GONE
            processingGroup.visibility = View.VISIBLE
            glide.load(result.previewUrl).into(progressImage)
            // The check is true for both a null job and a finished job, so at most one fetch runs
            // at a time.
            if (refreshJob?.isActive != true) {
                refreshJob = lifecycleScope.launch {
                    try {
                        val withFullsize = withContext(Dispatchers.IO) {
                            selfieViewModel.repository.requestFullsize(result)
                        }
                        // If pendingResult was cleared in the meantime, the fetched item is
                        // dropped. The current pendingResult's pack is kept.
                        pendingResult?.let {
                            pendingResult = Pair(it.first, withFullsize)
                        }
                        // Runs while this job is still active. If the item still lacks a full-size
                        // path, the processing branch shows again but no second fetch starts.
                        refreshState()
                    } catch (e: CancellationException) {
                        // job cancelled, nothing to show
                    } catch (e: Throwable) {
                        e.printStackTrace();
                        // Falls back to the literal "error" when no text can be derived from the
                        // exception.
                        resultErrorController.showError(
                            ErrorHandler.getErrorText(this@SdKbdIme, e, false) ?: "error"
                        )
                    }
                }
            }
        }
    }

    /**
     * Set and checked by refreshState, and cancelled when a new item is tapped.
     */
    var refreshJob: Job? = null

    /**
     * Needs rootView and themedContext from createInputView. TIP maps to a short snackbar and
     * every other type to a long one, each with a 4dp margin.
     */
    fun showToast(text: String, type: ToastType) {
        Snackbar.make(
            themedContext, rootView, text, if (type == ToastType.TIP) {
                Snackbar.LENGTH_SHORT
            } else {
                Snackbar.LENGTH_LONG
            }
        ).apply {
            this.view.layoutParams = (this.view.layoutParams as ViewGroup.MarginLayoutParams)
                .apply {
                    val s = UtilsCommon.dpToPx(4)
                    this.setMargins(s, s, s, s)
                }
        }.show()
    }

    /**
     * Sends the closing editor's package name, which is null when no editor info is available, and
     * finishingInput as 1 or 0. It then posts a finish event on the default bus.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        val packageName = currentInputEditorInfo?.packageName
        AnalyticsWrapper.getAnalyticManager(this).sendEvent(
            "toonme_kbd_closed",
            EventParams.builder()
                .putString("packageName", packageName)
                .putInt(if (finishingInput) 1 else 0, "finishingInput")
                .build(), false
        )
        EventBus.getDefault().post(KbdImeFinishInputView());
    }

    /**
     * Reads settingsGroupPro, so createInputView must already have run. Pro users never see the
     * pro part of settings.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        selfieViewModel.updateCurrentHour(true);
        acceptedMimeType = KbdUtils.findMatchingMimeType(info!!, supportedMimeTypes)
        settingsGroupPro.visibility = if (BillingWrapper.loadProState(this)) View.GONE else View.VISIBLE
        val packageName = info.packageName
        AnalyticsWrapper.getAnalyticManager(this).sendEvent(
            "toonme_kbd_activated",
            EventParams.builder().putString("packageName", packageName).build(), false
        )
        EventBus.getDefault().post(KbdImeStartInputView());
    }


    /**
     * Delivered on the main thread, and ignored once the service is destroyed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: KbdImeSwitchEvent) {
        if (UtilsCommon.isDestroyed(this)) return

        KbdUtils.switchToNextIme(this)
    }

    companion object {
        val TAG: String = UtilsCommon.getTag("SdKbdIme")

        const val NO_LOCK: Int = 0
    }
}
