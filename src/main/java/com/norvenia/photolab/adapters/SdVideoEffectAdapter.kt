/*
 * Shows effect docs as circular thumbnails with one selectable item. The item whose id equals
 * selectedId gets the accent stroke and the shared glow background. Other items whose id is in
 * badgedIds show a ready badge. Thumbnails come from resultOrWebpUrl and always load as bitmaps
 * through Glide. Stable ids come from doc ids, and the click listener is attached on bind and
 * removed on recycle.
 */
package com.norvenia.photolab.adapters

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.google.android.material.imageview.ShapeableImageView
import com.informe.barbify.R
import com.norvenia.photolab.adapters.groups.GroupAdapter
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.controls.SDVideoCircleGlowDrawable
import com.norvenia.photolab.sdvideo.SdVideoTimelineFragment
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.glide.GlideUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.stickers.adapters.RecycledView
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.MultiCallback2

class SdVideoEffectAdapter(
    val activityOrFragment: ActivityOrFragment,
    listener: MultiCallback2
) : GroupAdapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the MultiCallback2 passed in, which serves as the click listener for every row.
     */
    val listener: OnItemClickListener
    val requestManager: RequestManager
    val inflater: LayoutInflater
    /**
     * Assigning docs or selectedId, or changing badgedIds, shows nothing on screen until the
     * affected rows are bound again.
     */
    var docs: List<CompositionAPI.Doc> = emptyList()

    var selectedId: Long? = null

    /**
     * A single drawable instance, set as the background of whichever row is selected.
     */
    val glowDrawable =
        SDVideoCircleGlowDrawable(
            ContextCompat.getColor(activityOrFragment.requireContext(), R.color.sd_video_accent)
        )

    /**
     * Ids whose ready badge may show. The selected item hides its badge even when it is listed
     * here.
     */
    val badgedIds = HashSet<Long>()

    init {
        setHasStableIds(true)
        this.requestManager = activityOrFragment.requestManager
        this.inflater = LayoutInflater.from(activityOrFragment.requireContext())
        this.listener = listener
    }

    override fun getAdapterName() = TAG

    override fun isItemSelectable(position: Int) = true

    /**
     * Null for out-of-range positions, and getItemId then returns 0L.
     */
    override fun getItem(position: Int) =
        if (Utils.isValidIndex(position, docs)) docs[position] else null

    override fun getItemViewType(position: Int) = R.layout.sd_video_effect_item

    override fun getItemCount() = docs.size

    override fun getItemId(position: Int) = getItem(position)?.id ?: 0L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflater, parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        val context = activityOrFragment.requireContext()
        val contentType = getItem(position)
        val isSelected = selectedId == contentType?.id
        // A null stroke color removes the accent stroke from rows that are not selected.
        holder.imageView.strokeColor = if (isSelected) SdVideoTimelineFragment.activeTint else null
        holder.itemView.background = if (isSelected) glowDrawable else null
        // Example: doc id 7 in badgedIds with selectedId 3 shows the badge. Once selectedId
        // becomes 7 the badge hides, and a missing doc hides it too.
        holder.readyBadge.visibility =
            if (isSelected || contentType == null || contentType.id !in badgedIds) View.GONE else View.VISIBLE
        val url = contentType?.resultOrWebpUrl
        val imageView = holder.imageView
        // Without a URL, any pending load is cancelled and the image is cleared, so the reused
        // view shows nothing stale.
        if (url == null) {
            requestManager.clear(imageView)
            imageView.setImageDrawable(null)
        } else {
            val uri = Utils.parseUriOrNull(url)
            requestManager
                .asBitmap()
                .load(uri)
                .format(UtilsCommon.getGlideSignature(context))
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(R.drawable.no_photo_themed)
                .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT as RequestListener<Bitmap>)
                .into(imageView)
        }
        holder.listener = listener
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        holder as ViewHolder
        super.onViewRecycled(holder)
        // Cancels the thumbnail load and drops the listener before the holder is reused.
        requestManager.clear(holder.imageView)
        holder.listener = null
    }

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.sd_video_effect_item, parent, false)),
        RecycledView, View.OnClickListener {

        val imageView = itemView.findViewById<ShapeableImageView>(R.id.image)
        val readyBadge = itemView.findViewById<ImageView>(R.id.readyBadge)
        var listener: OnItemClickListener? = null

        init {
            itemView.setOnClickListener(this)
            // The item view's outline comes from the oval outline provider in GlideUtils.
            itemView.setOutlineProvider(GlideUtils.OvalOutlineOnLoadSetter.OVAL_OUTLINE_PROVIDER)
        }

        override fun recycle() {
            listener = null
        }

        /**
         * Clicks are forwarded only while a bind has attached a listener, and after recycle they
         * are ignored.
         */
        override fun onClick(view: View) {
            listener?.onItemClick(this, view)
        }
    }

    companion object {
        @JvmField
        val TAG = KtUtils.tagOf(SdVideoEffectAdapter::class)
    }
}
