/*
 * Shows processed selfies from a pack as a list of outlined image rows loaded through Glide.
 * updatePack sets two flags, isRecent and isReady, and each bind reads them to choose the
 * placeholder, error image and outline colour. When a load fails while the pack is recent, a
 * delayed full refresh rebinds every row, so the failed images are requested again.
 */
package com.norvenia.sdkeyboard.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target
import com.google.android.material.imageview.ShapeableImageView
import com.informe.barbify.R
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.sdkeyboard.data.ProcessedSelfie
import com.norvenia.stickers.utils.UtilsCommon

class SelfieListAdapter(
    context: Context,
    private val glide: RequestManager,
    private val style: Style,
    private val itemLongClickListener: OnItemClickListener.OnItemLongClickListener?
): ListAdapter<ProcessedSelfie, RecyclerView.ViewHolder>(SelfieComparator()) {

    companion object {
        val TAG: String = UtilsCommon.getTag("SelfieListAdapter")
    }

    private val highlightColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.sd_kbd_yellow_light))
    private val backgroundColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.sd_kbd_background))

    /**
     * This needs the constructing thread to have a Looper, or the !! throws, and the delayed
     * refresh runs on that thread.
     */
    private val handler = Handler(Looper.myLooper()!!)
    /**
     * Rebinds every row, which starts a new Glide request for each image that is not a stub.
     */
    private val timeoutRunnable = Runnable {
        notifyDataSetChanged()
    }

    private val clockDrawable = ContextCompat.getDrawable(context, R.drawable.sd_kbd_anim_clock)
    private val errorDrawable = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder)

    var isRecent = false
    var isReady = false

    /**
     * The outcome of each load sets the image view's enabled state, which is false after a failure
     * and true after success, so the row's look can reflect it.
     */
    private val loadListener = object : RequestListener<Drawable> {

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            (target as? ImageViewTarget<*>)?.apply {
                view.isEnabled = false
            }

            val rootCause = e?.rootCauses?.firstOrNull()
            if (rootCause is HttpException) {
                rootCause.statusCode
            }

            // Removing the pending refresh first means several failures close together produce one
            // refresh, 9000 ms after the last failure.
            if (isRecent) {
                handler.removeCallbacks(timeoutRunnable)
                handler.postDelayed(timeoutRunnable, 9000L)
            }
            // Returning false lets Glide go on to show the error drawable.
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            (target as? ImageViewTarget<*>)?.apply {
                view.isEnabled = true
            }
            return false
        }
    }

    override fun getItemViewType(position: Int): Int {
        return style.layoutRes
    }

    /**
     * For example, a pack generated 45,000 ms ago is recent, while one generated 61,000 ms ago is
     * not, and a null pack clears both flags. Nothing is rebound here, so the new flags show only
     * on the next bind.
     */
    fun updatePack(pack: FilledPack?) {
        isRecent = pack?.run {
            System.currentTimeMillis() - this.pack.generatedTime < 60_000
        } ?: false
        isReady = pack?.locked ?: false
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SelfieViewHolder).apply {
            val extras = getItem(position)

            // In a recent pack a missing image shows the clock, and otherwise it shows the error
            // image. One drawable instance is reused across all rows.
            val tempClock = if (isRecent) clockDrawable else errorDrawable

            // The stub is matched by identity, not by equals, and it gets no load request.
            // Clearing the view cancels any earlier request still bound to it.
            val stub = extras === FilledPack.stubSelfie
            if (stub) {
                glide.clear(iconView)
                iconView.setImageDrawable(tempClock)
            } else {
                glide
                    .load(extras.previewUrl)
                    .placeholder(if (isRecent) clockDrawable else null)
                    .error(tempClock)
                    .listener(loadListener)
                    .into(iconView)
            }

            // This starts the animation of the shared clock instance whichever branch ran,
            // including when Glide will only show it later.
            if (tempClock is AnimatedVectorDrawable) {
                tempClock.start()
            }

            // The outline is highlighted only when the pack was locked at the last updatePack.
            iconView.strokeColor = if (isReady) highlightColor else backgroundColor
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(style.layoutRes, parent, false)
        return SelfieViewHolder(itemView).apply {
            if (itemLongClickListener != null) {
                itemView.setOnClickListener { view ->
                    itemLongClickListener.onItemLongClick(this, view)
                }
            }
        }
    }

    internal class SelfieComparator : DiffUtil.ItemCallback<ProcessedSelfie>() {

        override fun areItemsTheSame(oldItem: ProcessedSelfie, newItem: ProcessedSelfie): Boolean {
            // Rows count as the same item when their preview URLs match.
            return oldItem.previewUrl == newItem.previewUrl
        }

        override fun areContentsTheSame(oldItem: ProcessedSelfie, newItem: ProcessedSelfie): Boolean {
            // Contents are compared by identity, so a new but equal instance still rebinds its
            // row.
            return oldItem === newItem
        }
    }

    internal class SelfieViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ShapeableImageView = view.findViewById(android.R.id.icon)
    }

}
