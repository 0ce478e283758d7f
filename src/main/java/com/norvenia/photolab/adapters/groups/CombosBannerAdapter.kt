/*
 * Shows at most one full-width banner row in a feed list, holding a horizontal inner list of combo
 * items. The outer adapter reports a row only when visible is true and the banner has a non-empty
 * combos list. Binding pushes the combos into the holder's InnerAdapter through submitList, sets
 * the title and button text, and paints the button with a gradient. A tap on any inner item is
 * forwarded by ItemHolder as a click on the whole row, and onClick here hands the banner's action
 * to the listener's fragment.
 */
package com.norvenia.photolab.adapters.groups

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.RequestManager
import com.google.android.material.imageview.ShapeableImageView
import com.informe.barbify.R
import com.norvenia.photolab.controls.ProportionalFrameLayout
import com.norvenia.photolab.models.config.Feeds
import com.norvenia.photolab.utils.isNotNullOrEmpty
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.FeedConnectionListener

class CombosBannerAdapter(
    activityOrFragment: ActivityOrFragment,
    listener: FeedConnectionListener,
) : SingleGroupAdapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    private val glide: RequestManager = activityOrFragment.requestManager
    private val context: Context = activityOrFragment.requireContext()
    private val inflater = LayoutInflater.from(context)

    /**
     * Holds the same object passed in as listener; onClick casts it back to FeedConnectionListener
     * to reach its fragment.
     */
    private val clickListener: OnBannerClickListener

    /**
     * Together with visible this drives getItemCount; no notify call is made when either is set,
     * so the caller must refresh the list itself.
     */
    var banner: Feeds.CombosBanner? = null

    var visible = false

    init {
        clickListener = listener
    }

    /**
     * Yields 1 only when both hold, e.g. visible true with an empty combos list still gives 0.
     */
    override fun getItemCount(): Int =
        if (banner?.combos.isNotNullOrEmpty() && visible) 1 else 0

    /**
     * The single view type is the row's layout resource id, which ItemHolder also inflates.
     */
    override fun getItemViewType(position: Int): Int {
        return ItemHolder.viewType
    }

    override fun getAdapterName(): String = TAG

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemHolder(inflater, parent, glide)
    }

    /**
     * Detaching the inner adapter and click listener leaves the pooled holder bare;
     * onBindViewHolder attaches both again.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        holder as ItemHolder
        super.onViewRecycled(holder)
        holder.recyclerView.adapter = null
        holder.itemView.setOnClickListener(null)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemHolder
        val layoutParams = itemHolder.itemView.layoutParams
        // Full span makes the banner cover every column in a staggered grid; other layout
        // managers' params are left as they are.
        if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
            layoutParams.isFullSpan = true
        }
        // If banner is null here, the holder keeps whatever it showed before.
        val banner = banner ?: return

        // submitList diffs the new combos against the previous list using DiffComparator.
        itemHolder.adapter.submitList(banner.combos)

        val recyclerView = itemHolder.recyclerView
        // Attaches only when different, so rebinding the same holder does not swap the inner
        // adapter.
        if (recyclerView.adapter != itemHolder.adapter) {
            recyclerView.adapter = itemHolder.adapter
        }
        itemHolder.itemView.setOnClickListener(this)
        itemHolder.title.text = banner.title?.getLocalized(context)
        itemHolder.button.text = banner.button?.getLocalized(context)

        // Unparsable colors are dropped, e.g. three strings with one unparsable give a two-color
        // array.
        val gradient = banner.gradient?.map { UtilsCommon.parseColor(it) }?.filterNotNull()
            ?.toIntArray()
        // With no usable colors the button keeps whatever background it already had.
        if (gradient != null && gradient.isNotEmpty()) {
            itemHolder.button.background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, gradient
            ).apply {
                cornerRadius = UtilsCommon.dpToPx(16f)
            }
        }
    }

    override fun onClick(v: View) {
        val banner = banner ?: return
        (clickListener as FeedConnectionListener).fragment.apply {
            // Skips the action when UtilsCommon.isDead reports the fragment as dead, since
            // requireContext and viewLifecycleOwner are read next.
            if (UtilsCommon.isDead(this))
                return@apply
            banner.processAction(requireContext(), viewLifecycleOwner, mFeedType)
        }
    }

    interface OnBannerClickListener {
    }

    /**
     * Inflates the layout named by the companion viewType, the same id getItemViewType returns.
     */
    class ItemHolder(
        layoutInflater: LayoutInflater,
        parent: ViewGroup,
        glide: RequestManager,
    ) : RecyclerView.ViewHolder(
        layoutInflater.inflate(
            viewType, parent, false
        )
    ), View.OnClickListener {
        val title: TextView = itemView.findViewById(android.R.id.title)
        val button: TextView = itemView.findViewById(android.R.id.button1)
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView)
        val adapter: InnerAdapter

        init {
            // No item animator, so inner list updates appear without change animations.
            recyclerView.itemAnimator = null
            // Two dp on every side leaves 4 dp between neighbouring inner items.
            recyclerView.addItemDecoration(InsetItemDecoration(UtilsCommon.dpToPxInt(2)))
            // The holder itself is the click listener for every inner item.
            adapter = InnerAdapter(itemView.context, glide, this)
        }

        companion object {
            val viewType = R.layout.combos_banner
        }

        /**
         * Turns any inner item tap into a click on the row, so each item triggers the same banner
         * action.
         */
        override fun onClick(v: View) {
            itemView.performClick()
        }
    }

    class InnerAdapter(
        private val context: Context,
        private val glide: RequestManager,
        private val clickListener: View.OnClickListener,
    ) : ListAdapter<Any, RecyclerView.ViewHolder>(DiffComparator()) {
        inner class InnerHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.combos_banner_item, parent, false)
        ) {
            val imageContainer: ProportionalFrameLayout =
                itemView.findViewById(R.id.image_container)
            val image: ShapeableImageView = itemView.findViewById(android.R.id.primary)
            val title: TextView = itemView.findViewById(android.R.id.title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return InnerHolder(parent).apply {
                itemView.setOnClickListener(clickListener)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as InnerHolder
            // Items are typed Any in the list and cast here; every submitted entry must be a
            // Feeds.CombosBanner.Item.
            val item = getItem(position) as Feeds.CombosBanner.Item
            holder.imageContainer.setRatio(item.aspect)
            val url = item.previewUrl
            val image = holder.image
            val title = holder.title
            // With a preview URL the image shows and the title hides; without one, any earlier
            // load on the reused view is cleared and the localized text is shown instead.
            if (url != null) {
                glide.load(url).into(image)
                title.visibility = View.GONE
            } else {
                glide.clear(image)
                title.text = item.text?.getLocalized(context)
                // If the tint cannot be parsed, the text keeps its previous color.
                UtilsCommon.parseColor(item.tintColor)?.let {
                    title.setTextColor(it)
                }
                title.visibility = View.VISIBLE
            }
        }
    }

    class DiffComparator : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            oldItem as Feeds.CombosBanner.Item
            newItem as Feeds.CombosBanner.Item
            // Items match by previewUrl alone, so two items that both lack a URL count as the same
            // item.
            return oldItem.previewUrl == newItem.previewUrl
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            oldItem as Feeds.CombosBanner.Item
            newItem as Feeds.CombosBanner.Item
            // Contents always compare equal, so an item whose previewUrl is unchanged is never
            // rebound by a list update.
            return true
        }
    }

    companion object {
        val TAG = UtilsCommon.getTag("CombosBannerAdapter")
    }
}
