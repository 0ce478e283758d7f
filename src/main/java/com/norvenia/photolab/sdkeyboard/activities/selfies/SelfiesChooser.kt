/*
 * Binds the five selfie image views, the add button and the edit buttons of SdKeyboardActivity to
 * the selfie list in SelfieViewModel. A LiveData observer redraws every view from the list, while
 * clicks go to dispatcher objects built with this chooser. Picking runs show, which stores
 * targetIndex and launches the chooser. onPickerResult reads that index when the photo returns and
 * hands the photo to KbdPhotoDescriptorsFragment, whose callback inserts the finished selfie.
 */
package com.norvenia.photolab.sdkeyboard.activities.selfies

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.informe.barbify.R
import com.norvenia.photolab.activities.WebPhotoChooserActivity
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.StubModel
import com.norvenia.photolab.sdkeyboard.fragments.KbdPhotoDescriptorsFragment
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.web.processors.NativePhotoSelectProcessor
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.sdkeyboard.activities.SdKeyboardPhotoChooserActivity
import com.norvenia.sdkeyboard.data.Selfie
import com.norvenia.sdkeyboard.data.SelfieViewModel
import com.norvenia.stickers.utils.toast.ToastType
import unnamed.BackPressHandler
import unnamed.CallbackDispatcher
import unnamed.ViewClickDispatcher
import unnamed.ViewClickDispatcher2

/**
 * The selfie row of SdKeyboardActivity: up to five selfies, the add button and the edit buttons
 * of the selected one. A new or changed selfie is picked with the photo chooser, then described
 * by KbdPhotoDescriptorsFragment, whose result is stored as the selfie at that index.
 */
class SelfiesChooser(val activity: SdKeyboardActivity, private val viewModel: SelfieViewModel) {

    var expandFab: KbdExpandFab? = null
    /**
     * Refreshed by each list emission to the first selfie marked selected, or null when there is
     * none.
     */
    var selectedSelfie: Selfie? = null

    /** The index the next picked photo is for. */
    private var targetIndex = 0

    /**
     * Registered during construction because registerForActivityResult has to be called before the
     * activity reaches STARTED, so the chooser must be created early in the activity's life.
     */
    private val pickerLauncher: ActivityResultLauncher<Int> = CallbackDispatcher(this, 2).let { callback ->
        // A cancelled pick gives null, which the dispatcher does not take.
        activity.registerForActivityResult(PickerContract()) { if (it != null) callback.onActivityResult(it) }
    }

    val descriptorsCallback = object : KbdPhotoDescriptorsFragment.Callback {
        override fun onDescriptorReady(selfie: Selfie) {
            viewModel.insertSelfie(selfie)
        }

        // Lets the fragment ask for another photo for a draft, which goes through the same
        // launcher and index bookkeeping as show.
        override fun onPhotoSelectRequested(draftTargetIndex: Int) {
            show(draftTargetIndex)
        }

        override fun onError(error: Throwable?) {
            // When no error text is available the toast is skipped.
            Utils.showToastText(activity, ErrorHandler.getErrorText(activity, error, false) ?: return, ToastType.ERROR)
        }
    }

    init {
        val itemViews = arrayOf<ImageView>(
            activity.findViewById(R.id.ivSelfie1),
            activity.findViewById(R.id.ivSelfie2),
            activity.findViewById(R.id.ivSelfie3),
            activity.findViewById(R.id.ivSelfie4),
            activity.findViewById(R.id.ivSelfie5)
        )
        val selectListener = ViewClickDispatcher(this, 2, itemViews, viewModel)
        itemViews.forEach { it.setOnClickListener(selectListener) }

        val photoFab: MaterialButton = activity.findViewById(R.id.editPhotoFab)
        val styleFab: MaterialButton = activity.findViewById(R.id.editStyleFab)
        val deleteFab: MaterialButton = activity.findViewById(R.id.editDeleteFab)
        expandFab = KbdExpandFab(activity.findViewById(R.id.editFab), photoFab, styleFab, deleteFab)
        val editListener = ViewClickDispatcher(this, 1, activity, viewModel)
        photoFab.setOnClickListener(editListener)
        styleFab.setOnClickListener(editListener)
        deleteFab.setOnClickListener(editListener)

        val addButton: View = activity.findViewById(R.id.addPhotoBtn)
        addButton.setOnClickListener(ViewClickDispatcher2(10, this, viewModel))

        val glide = Glide.with(activity)
        viewModel.repository.selfies.observe(activity) { selfies ->
            selectedSelfie = selfies.firstOrNull { it.selected }
            // List position maps to view position. Example: three selfies show views 0 to 2, hide
            // 3 and 4, and keep the add button visible; five selfies hide it. Hidden views are
            // cleared in Glide so they don't keep an old image.
            itemViews.forEachIndexed { index, view ->
                val selfie = selfies.getOrNull(index)
                view.visibility = if (selfie != null) View.VISIBLE else View.GONE
                view.isSelected = selfie?.selected == true
                if (selfie != null) glide.load(Utils.parseUriOrNull(selfie.localUri)).into(view)
                else glide.clear(view)
            }
            addButton.visibility = if (selfies.size < itemViews.size) View.VISIBLE else View.GONE
            activity.findViewById<View>(R.id.editFab).visibility =
                if (selectedSelfie != null) View.VISIBLE else View.GONE
        }
        activity.addBackPressedListener(BackPressHandler(this, 1))
    }

    /** Opens the photo chooser for the selfie at index. */
    fun show(index: Int) {
        // Stored because onPickerResult reads the target from here rather than from the picker's
        // result.
        targetIndex = index
        pickerLauncher.launch(index)
    }

    fun changePhoto(index: Int) {
        show(index)
    }

    private class PickerContract : NativePhotoSelectProcessor.BaseResultContract<Int>() {
        /**
         * setClass swaps the component of the built intent to the keyboard's own chooser while
         * keeping the extras that createIntent put in.
         */
        override fun createIntent(context: Context, input: Int): Intent =
            WebPhotoChooserActivity.createIntent(context, SELFIE_MODEL, false, true, null, false, false, null)
                .setClass(context, SdKeyboardPhotoChooserActivity::class.java)
    }

    companion object {
        private val SELFIE_MODEL = StubModel(900000012L, "sdkeyboard")

        /** Back first folds the edit buttons; the press still goes on. */
        @JvmStatic
        fun handleBackPressed(chooser: SelfiesChooser) {
            chooser.expandFab?.setExpanded(false)
        }

        /** A picked photo goes on to be described for the selfie at the chosen index. */
        @JvmStatic
        fun onPickerResult(chooser: SelfiesChooser, models: Array<CropNRotateModel>?) {
            // Only the first picked model is used; a null or empty result ends the flow without
            // opening the fragment.
            val model = models?.firstOrNull() ?: return
            val localUri = model.uriPair.source.uri.toString()
            // A photo without a remote uri passes an empty string on to the fragment.
            val remoteUri = model.uriPair.remote?.uri?.toString() ?: ""
            KbdPhotoDescriptorsFragment.show(
                chooser.activity, localUri, remoteUri, chooser.targetIndex, chooser.descriptorsCallback
            )
        }
    }
}
