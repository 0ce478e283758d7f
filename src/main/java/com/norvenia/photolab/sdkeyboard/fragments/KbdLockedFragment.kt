/*
 * Shows a locked keyboard pack: the unlock and close buttons report to the host
 * SdKeyboardActivity, and a row of the pack's selfies fills a SelfieListAdapter. The selfies are
 * observed through the activity's selfieViewModel repository dao for the pack id passed in
 * PACK_ID_ARG. The observer is tied to the view lifecycle, so updates stop once the view is
 * destroyed.
 */
package com.norvenia.photolab.sdkeyboard.fragments

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.informe.barbify.R
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.sdkeyboard.adapters.SelfieListAdapter
import com.norvenia.sdkeyboard.adapters.Style
import com.norvenia.stickers.utils.UtilsCommon

internal class KbdLockedFragment : ToolbarFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sd_kbd_locked_fragment, container, false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val sdKeyboardActivity = requireActivity() as SdKeyboardActivity
        // getInt returns 0 when the key is missing from a present bundle; -1 is used only when
        // there are no arguments at all.
        val packId = arguments?.getInt(PACK_ID_ARG) ?: -1

        view.findViewById<View>(R.id.unlockBtn)
            .setOnClickListener { sdKeyboardActivity.onLockedKbdClick(this) }

        view.findViewById<View>(R.id.btnClose)
            .setOnClickListener { sdKeyboardActivity.onLockedKbdClose(this) }

        view.findViewById<RecyclerView>(R.id.recyclerview).apply {
            // With no item animator, list updates redraw in place without animation.
            itemAnimator = null
            // Negative right offset makes neighbouring items overlap
            val offset = -UtilsCommon.dpToPx(20)
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    itemPosition: Int,
                    parent: RecyclerView
                ) {
                    // Sets left, top, right and bottom; only the right edge gets the negative 20
                    // dp, so each item is overlapped by its neighbour.
                    outRect[0, 0, offset] = 0
                }
            })
            // Assumes the layout already supplies a LinearLayoutManager; a null or different
            // manager throws here.
            val lm = layoutManager as LinearLayoutManager
            // Together with stackFromEnd, items are laid out in reverse order and anchored to the
            // end edge.
            lm.reverseLayout = true
            lm.stackFromEnd = true
            val adapter = SelfieListAdapter(requireContext(), Glide.with(this@KbdLockedFragment), Style.CIRCLE_APP, null)
            this.adapter = adapter
            // Each emission replaces the adapter content through submitList, which diffs it
            // against the current list.
            sdKeyboardActivity.selfieViewModel.repository.dao.observeSelfie(packId)
                .observe(viewLifecycleOwner) { adapter.submitList(it) }
        }
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("KbdLockedFragment")
        const val PACK_ID_ARG = "pack_id"
    }
}
