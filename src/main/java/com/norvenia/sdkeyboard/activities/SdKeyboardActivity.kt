package com.norvenia.sdkeyboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.informe.barbify.R
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.sdkeyboard.activities.KbdBaseActivity
import com.norvenia.photolab.sdkeyboard.activities.selfies.SelfiesChooser
import com.norvenia.photolab.sdkeyboard.adapters.CardPackAdapter
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.photolab.sdkeyboard.fragments.KbdIntroFragment
import com.norvenia.photolab.sdkeyboard.fragments.KbdLockedFragment
import com.norvenia.photolab.sdkeyboard.fragments.KbdPhotoDescriptorsFragment
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.Utils
import com.norvenia.sdkeyboard.data.SelfieRepository
import com.norvenia.sdkeyboard.data.SelfieViewModel
import com.norvenia.sdkeyboard.data.SelfieViewModelFactory
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.KeyboardRestoreListener
import unnamed.LockedKeyboardClickListener
import unnamed.MultiCallback2
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The keyboard's screen in the app: the user's selfies (SelfiesChooser) and one card per sticker
 * pack, from which stickers are shared to chat apps. Without selfies it shows KbdIntroFragment.
 * Opened from the keyboard with an edit action (the id of the tapped button), it starts that
 * action on the selected selfie.
 */
class SdKeyboardActivity : KbdBaseActivity() {

    lateinit var selfieViewModel: SelfieViewModel
    lateinit var selfiesChooser: SelfiesChooser

    /** A pack waiting to be applied once the screen is resumed. */
    var currentPack: FilledPack? = null

    private lateinit var pager: ViewPager2
    private lateinit var cardAdapter: CardPackAdapter
    private var pendingEditAction = 0

    override fun getLayoutId(): Int = R.layout.sd_kbd_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selfieViewModel = ViewModelProvider(
            this, SelfieViewModelFactory(SelfieRepository.getInstance(applicationContext))
        )[SelfieViewModel::class.java]
        selfiesChooser = SelfiesChooser(this, selfieViewModel)
        if (savedInstanceState == null) {
            pendingEditAction = intent.getIntExtra(EXTRA_EDIT_ACTION, 0)
        }

        pager = findViewById(R.id.pager)
        val cardAdapterRef = Ref.ObjectRef<CardPackAdapter?>()
        cardAdapter = CardPackAdapter(Glide.with(this), MultiCallback2(this, 15, pager, cardAdapterRef))
        cardAdapterRef.element = cardAdapter
        pager.adapter = cardAdapter

        selfieViewModel.packs.observe(this) { packs ->
            val list = packs?.list ?: emptyList()
            cardAdapter.submitList(list)
            for (pack in list) {
                if (pack.pack.consumedTime == null && pack.pack != FilledPack.emptyPack) {
                    selfieViewModel.onPackShowed(pack)
                }
            }
        }
        selfieViewModel.repository.selfies.observe(this) { selfies ->
            showIntro(selfies.isEmpty())
            runEditAction(selfies.size)
        }
        ConnectionLiveData.observeConnection(this, this, KeyboardRestoreListener(this))
    }

    override fun onResume() {
        super.onResume()
        selfieViewModel.updateCurrentHour(true)
    }

    private fun showIntro(show: Boolean) {
        val fm = supportFragmentManager
        val intro = fm.findFragmentByTag(KbdIntroFragment.TAG)
        if (show && intro == null) {
            fm.beginTransaction().replace(R.id.overlayContentFrame, KbdIntroFragment(), KbdIntroFragment.TAG)
                .commitAllowingStateLoss()
        } else if (!show && intro != null) {
            fm.beginTransaction().remove(intro).commitAllowingStateLoss()
        }
    }

    /** The keyboard's edit button that opened this screen, run once the selfies are known. */
    private fun runEditAction(selfieCount: Int) {
        val action = pendingEditAction
        pendingEditAction = 0
        val selected = selfiesChooser.selectedSelfie
        when (action) {
            R.id.addPhotoBtn -> selfiesChooser.show(selfieCount)
            R.id.editPhotoFab -> if (selected != null) selfiesChooser.changePhoto(selected.index)
            R.id.editStyleFab -> if (selected != null) KbdPhotoDescriptorsFragment.show(
                this, selected.localUri, selected.remoteUri, selected.index, selfiesChooser.descriptorsCallback
            )
        }
    }

    internal fun onGetStartedClick(fragment: KbdIntroFragment) {
        if (!UtilsCommon.isFragmentDead(fragment)) selfiesChooser.show(0)
    }

    internal fun onLockedKbdClick(fragment: KbdLockedFragment) {
        LockedKeyboardClickListener(fragment, this, 0).onClick(null)
    }

    internal fun onLockedKbdClose(fragment: KbdLockedFragment) {
        LockedKeyboardClickListener(fragment, this, 1).onClick(null)
    }

    fun onUnlockClick() {
        openProBanner()
    }

    fun openProBanner() {
        startActivity(SdKeyboardBannerActivity.createIntent(this))
    }

    fun getViewModel(): SelfieViewModel = selfieViewModel

    /** A fragment (intro aside) is open over the screen. */
    fun isBusy(): Boolean = supportFragmentManager.backStackEntryCount > 0

    fun dismissPopups() {
        selfiesChooser.expandFab?.setExpanded(false)
    }

    /**
     * Sends the selected sticker of the current card in full size to the app with that package,
     * or through the share sheet when packageName is null.
     */
    fun shareToApp(packageName: String?) {
        val pack = cardAdapter.currentList.getOrNull(pager.currentItem) ?: return
        val item = cardAdapter.getSelectedItem(pack) ?: return
        lifecycleScope.launch {
            try {
                val path = item.fullsizeLocalPath ?: withContext(Dispatchers.IO) {
                    selfieViewModel.repository.requestFullsize(item).fullsizeLocalPath
                } ?: return@launch
                val uri = FileProvider.getUriForFile(this@SdKeyboardActivity, UtilsCommon.FILE_PROVIDER_AUTHORITY, File(path))
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (packageName != null) {
                    intent.setPackage(packageName)
                    startActivity(intent)
                } else {
                    startActivity(Intent.createChooser(intent, null))
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                Utils.showToastText(this@SdKeyboardActivity, ErrorHandler.getErrorText(this@SdKeyboardActivity, e, false) ?: "", ToastType.ERROR)
            }
        }
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("SdKeyboardActivity")
        const val EXTRA_EDIT_ACTION = "edit_action"

        /**
         * fromIme: opened from the keyboard (a new task); editAction: the id of the keyboard's
         * button to carry on with (add, change photo, change style), or null.
         */
        @JvmStatic
        fun createIntent(context: Context, fromIme: Boolean, editAction: Int?): Intent =
            Intent(context, SdKeyboardActivity::class.java).apply {
                if (editAction != null) putExtra(EXTRA_EDIT_ACTION, editAction)
                if (fromIme) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
    }
}
