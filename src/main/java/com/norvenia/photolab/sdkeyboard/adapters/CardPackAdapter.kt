package com.norvenia.photolab.sdkeyboard.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.informe.barbify.R
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.sdkeyboard.adapters.SelfieListAdapter
import com.norvenia.sdkeyboard.adapters.Style
import com.norvenia.sdkeyboard.data.ProcessedSelfie
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.TaskRunnable

/**
 * The pages of SdKeyboardActivity: one card per sticker pack, with its stickers, the share
 * buttons, and the lock or retry state. Taps on the card's buttons go to clickListener; a tapped
 * sticker becomes the pack's selected one, which is what the share buttons send.
 */
class CardPackAdapter(
    private val glide: RequestManager,
    private val clickListener: OnItemClickListener,
) : ListAdapter<FilledPack, CardPackAdapter.PackHolder>(FilledPack.DiffComparator()) {

    /** The selected sticker per pack id. */
    val selectedItems = HashMap<Int, ProcessedSelfie>()

    fun interface PackListener {
        fun onPackSelected(pack: FilledPack)
    }

    /** The sticker to share from the pack: the selected one, else its first real sticker. */
    fun getSelectedItem(pack: FilledPack): ProcessedSelfie? =
        selectedItems[pack.pack.id] ?: pack.list.firstOrNull { it !== FilledPack.stubSelfie }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.sd_kbd_card_pack_item, parent, false)
        return PackHolder(view)
    }

    override fun onBindViewHolder(holder: PackHolder, position: Int) {
        val pack = getItem(position)
        holder.pack = pack
        val locked = pack.locked
        holder.lockedViews.forEach { it.visibility = if (locked) View.VISIBLE else View.GONE }
        holder.shareViews.forEach { it.visibility = if (locked || pack.loading) View.GONE else View.VISIBLE }
        holder.retryView.visibility = if (pack.error != null) View.VISIBLE else View.GONE
        // The inner grid is filled after this layout pass, not inside it.
        holder.itemView.post(TaskRunnable(18, holder, pack))
    }

    inner class PackHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        OnItemClickListener.OnItemLongClickListener {
        val listView: RecyclerView = view.findViewById(android.R.id.list)
        val retryView: View = view.findViewById(R.id.web_error_retry)
        val lockedViews: List<View> = listOf(
            view.findViewById(R.id.unlockBtn),
            view.findViewById(R.id.card_sub_title_why_not_avialable)
        )
        val shareViews: List<View> = listOf(R.id.wa, R.id.tg, R.id.fb, R.id.ig, R.id.more)
            .map { view.findViewById<View>(it) }
        val selfieAdapter = SelfieListAdapter(view.context, glide, Style.CIRCLE_APP, this)
        var pack: FilledPack? = null

        /** Shows the pack's stickers on this card. */
        val packListener = PackListener { pack ->
            selfieAdapter.updatePack(pack)
            selfieAdapter.submitList(pack.list)
        }

        init {
            listView.layoutManager = GridLayoutManager(view.context, 3)
            listView.adapter = selfieAdapter
            (lockedViews + shareViews + retryView).forEach { it.setOnClickListener(this) }
        }

        override fun onClick(v: View) {
            clickListener.onItemClick(this, v)
        }

        override fun onItemClick(holder: RecyclerView.ViewHolder, view: View) {
            onItemLongClick(holder, view)
        }

        override fun onItemLongClick(holder: RecyclerView.ViewHolder, view: View): Boolean {
            val pack = pack ?: return false
            val item = selfieAdapter.currentList.getOrNull(holder.bindingAdapterPosition) ?: return false
            if (item === FilledPack.stubSelfie) return false
            selectedItems[pack.pack.id] = item
            UtilsCommon.markSelected(view)
            return true
        }
    }
}
