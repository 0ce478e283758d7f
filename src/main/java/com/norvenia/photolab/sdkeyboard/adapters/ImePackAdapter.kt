package com.norvenia.photolab.sdkeyboard.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.informe.barbify.R
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.sdkeyboard.adapters.SelfieListAdapter
import com.norvenia.sdkeyboard.adapters.Style
import unnamed.TaskRunnable
import unnamed.ViewClickDispatcher2

/**
 * The keyboard's list of sticker packs, one row per pack: its stickers, or a lock with the time
 * left until the next set, or a retry button after an error. onPackClick gets a tap on a locked
 * pack, onRetryClick a tap on retry, onItemClick a tapped sticker.
 */
class ImePackAdapter(
    private val glide: RequestManager,
    private val viewPool: RecyclerView.RecycledViewPool,
    val onPackClick: (FilledPack) -> Unit,
    val onRetryClick: () -> Unit,
    val onItemClick: (FilledPack, com.norvenia.sdkeyboard.data.ProcessedSelfie) -> Unit,
) : ListAdapter<FilledPack, ImePackAdapter.PackHolder>(FilledPack.DiffComparator()) {

    /** The countdown text, kept for rows bound between two timer ticks. */
    var currentTime: String? = null

    /** The countdown of the locked row that was bound last, updated by the timer. */
    var timeView: TextView? = null

    fun interface PackListener {
        fun onPackSelected(pack: FilledPack)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.sd_kbd_ime_pack_item, parent, false)
        return PackHolder(view).also { holder ->
            holder.lockedView.setOnClickListener(ViewClickDispatcher2(11, this, holder))
            holder.retryView.setOnClickListener { onRetryClick() }
        }
    }

    override fun onBindViewHolder(holder: PackHolder, position: Int) {
        val pack = getItem(position)
        holder.pack = pack
        holder.lockedView.visibility = if (pack.locked) View.VISIBLE else View.GONE
        holder.retryView.visibility = if (pack.error != null) View.VISIBLE else View.GONE
        holder.progressView.visibility = if (pack.loading) View.VISIBLE else View.GONE
        if (pack.locked) {
            holder.timeView.text = currentTime
            timeView = holder.timeView
        }
        // The inner list is filled after this layout pass, not inside it.
        holder.itemView.post(TaskRunnable(20, holder, pack))
    }

    inner class PackHolder(view: View) : RecyclerView.ViewHolder(view),
        OnItemClickListener.OnItemLongClickListener {
        val listView: RecyclerView = view.findViewById(android.R.id.list)
        val lockedView: View = view.findViewById(R.id.packLockedView)
        val timeView: TextView = view.findViewById(android.R.id.text1)
        val retryView: View = view.findViewById(R.id.web_error_retry)
        val progressView: View = view.findViewById(android.R.id.progress)
        val selfieAdapter = SelfieListAdapter(view.context, glide, Style.CIRCLE_IME, this)
        var pack: FilledPack? = null

        /** Shows the pack's stickers in this row. */
        val packListener = PackListener { pack ->
            selfieAdapter.updatePack(pack)
            selfieAdapter.submitList(pack.list)
        }

        init {
            listView.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            // No shared pool: SelfieListAdapter ties each sticker view's click to the row that made it.
            listView.adapter = selfieAdapter
        }

        override fun onItemClick(holder: RecyclerView.ViewHolder, view: View) {
            onItemLongClick(holder, view)
        }

        override fun onItemLongClick(holder: RecyclerView.ViewHolder, view: View): Boolean {
            val pack = pack ?: return false
            if (pack.locked) return false
            val item = selfieAdapter.currentList.getOrNull(holder.bindingAdapterPosition) ?: return false
            if (item === FilledPack.stubSelfie) return false
            onItemClick(pack, item)
            return true
        }
    }
}
