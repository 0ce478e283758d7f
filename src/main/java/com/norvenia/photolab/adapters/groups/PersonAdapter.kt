/*
 * Shows a list of people as circular face thumbnails, each a crop of a photo in the device image
 * store loaded with Glide. New lists come in through applyDiffResult, which swaps items and then
 * either dispatches the given DiffResult through listUpdateCallback or, when there is none,
 * refreshes by item count. selectedPreviewId decides which person is drawn large with its count
 * shown, and it takes effect only on the next bind. Four entries (the stub, the all, unknown and
 * test ids) get fixed drawables instead of a load.
 */
package com.norvenia.photolab.adapters.groups

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.informe.barbify.R
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.controls.CircleAnimDrawable
import com.norvenia.photolab.diffutil.AsyncDiffSetter
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback
import com.norvenia.photolab.diffutil.ListDiffUtil
import com.norvenia.photolab.loaders.DataLoading
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.Person
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.glide.CircleTransform
import com.norvenia.photolab.utils.glide.Crop
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.HolderLongClickListener

import kotlin.math.max
import kotlin.math.min

class PersonAdapter(
    val context: Context,
    val lifecycleOwner: LifecycleOwner,
    val longClickListener: OnItemClickListener.OnItemLongClickListener?
) : GroupAdapter<RecyclerView.ViewHolder>(), DataLoading<List<Person>> {

    companion object {
        val TAG = KtUtils.tagOf(PersonAdapter::class)
        val itemLayoutRes = R.layout.person_item
    }

    /**
     * A selected item is sized to personSize and the others to personSizeSmall; personSize also
     * sets the Glide decode size.
     */
    private val personSize = context.resources.getDimensionPixelSize(R.dimen.person_size)
    private val personSizeSmall = context.resources.getDimensionPixelSize(R.dimen.person_size_small)
    private val requestManager: RequestManager = Glide.with(context)
    private val inflater = LayoutInflater.from(context)
    /**
     * Null means no list has arrived yet, so getItemCount is 0 and canLoadMore is false.
     */
    private var items: List<Person>? = null
    /**
     * Holds the previewId of the selected person; null selects the ALL_PERSONS_ID entry.
     */
    var selectedPreviewId: Long? = null

    @JvmField val diffSetter = AsyncDiffSetter<List<Person>>(lifecycleOwner, this)
    private val listUpdateCallback = GroupAdapterListUpdateCallback(this)

    override fun getAdapterName() = TAG

    override fun canLoadMore() = items != null

    override fun getItemViewType(position: Int) = itemLayoutRes

    override fun getItemCount() = items?.size ?: 0

    @Suppress("UNCHECKED_CAST")
    override fun createDiffCallback(newT: List<Person>) = ListDiffUtil(items, newT)

    override fun applyDiffResult(newT: List<Person>, diffResult: DiffUtil.DiffResult?) {
        // The count is read before the swap because itemCount reads items, and refreshFromCount
        // needs the size from before the change.
        val oldItemCount = itemCount
        items = newT
        diffResult?.dispatchUpdatesTo(listUpdateCallback)
            ?: run { refreshFromCount(oldItemCount) }
    }

    override fun isItemSelectable(position: Int) =
        getItem(position) !== Person.STUB_PERSON

    override fun getItem(position: Int): Person? =
        if (Utils.isValidIndex(position, items)) items!![position] else null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(itemLayoutRes, parent, false)
        return ViewHolder(view)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val vh = holder as ViewHolder
        super.onViewRecycled(vh)
        // The listener is dropped so a recycled holder can't report clicks until it is bound
        // again.
        vh.longClickListener = null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ViewHolder
        val item = getItem(position)
        val iconView = vh.icon
        if (item == null) {
            // Clearing stops any pending load for an earlier item from landing in the recycled
            // view.
            requestManager.clear(iconView)
            return
        }

        vh.longClickListener = longClickListener

        val isStub = item === Person.STUB_PERSON
        val isAll = item.previewId == Person.ALL_PERSONS_ID
        val isUnknownPerson = item.previewId == Person.UNKNOWN_PERSON_ID
        val isTestPerson = item.previewId == Person.TEST_PERSON_ID
        // For example, with selectedPreviewId null the ALL entry is selected, and the stub is
        // never selected whatever the id.
        val selected = !isStub && (item.previewId == selectedPreviewId ||
                (isAll && selectedPreviewId == null))

        iconView.run {
            val size = if (selected) personSize else personSizeSmall
            val lp = layoutParams
            // layoutParams is reassigned only on a real size change, because setting it asks for a
            // new layout.
            if (lp.width != size || lp.height != size) {
                lp.width = size
                lp.height = size
                layoutParams = lp
            }
        }
        // Cleared on each bind so an outline set for an earlier item does not stay on the fixed
        // drawables.
        iconView.outlineProvider = null

        val animDrawable = vh.animDrawable
        // Each fixed-drawable case first clears Glide so an in-flight request can't later
        // overwrite the drawable.
        when {
            isStub -> {
                requestManager.clear(iconView)
                iconView.setImageDrawable(animDrawable)
            }
            isUnknownPerson -> {
                requestManager.clear(iconView)
                iconView.setImageResource(R.drawable.userpic_default)
            }
            isTestPerson -> {
                requestManager.clear(iconView)
                iconView.setImageResource(R.drawable.circle_effect_preview_error)
            }
            isAll -> {
                requestManager.clear(iconView)
                iconView.setImageResource(R.drawable.circle_placeholder)
            }
            else -> {
                val previewId = item.previewId

                // The content URI is built from previewId. The bitmap is cropped to faceRectF and
                // then made circular, and the RESOURCE strategy caches that transformed result.
                // animDrawable serves as both placeholder and error image.
                val builder = GlideUtils.createBitmapRequest(
                    requestManager,
                    ContentUris.withAppendedId(
                        UtilsCommon.getImageContentUri(), previewId))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .error(animDrawable)
                    .placeholder(animDrawable)
                    .transform(
                        *arrayOf<Transformation<Bitmap>>(Crop(CropNRotateBase().apply {
                            cropRect = item.faceRectF
                        }, false), CircleTransform()))
                    .addListener(com.norvenia.photolab.utils.glide.GlideUtils.OvalOutlineOnLoadSetter())

                // For example, personSize 120 with a face rect of width 0.25 and height 0.2 gives
                // max(480, 600) = 600. A zero width or height divides to infinity, which min caps
                // at 1000.
                val targetSize =
                    max(personSize / item.faceRectF.width(), personSize / item.faceRectF.height())
                builder.override(min(1000f, targetSize).toInt())
                    .into(iconView)
            }
        }
        // Started on each bind, whichever branch ran.
        animDrawable.start()

        vh.allBadge.visibility = if (isAll) View.VISIBLE else View.GONE

        // The count text appears only for the selected item and is hidden otherwise.
        vh.textView.run {
            if (selected) {
                text = item.count.toString()
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * A plain tap on the icon is passed to onItemLongClick, but only while the holder has a
     * position and a listener set by onBindViewHolder. A long press goes through
     * HolderLongClickListener.
     */
    class ViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val textView: TextView = itemView.findViewById(R.id.text)
        val allBadge: TextView = itemView.findViewById(R.id.all)
        /**
         * One drawable per holder, reused as the stub image, placeholder and error image.
         */
        val animDrawable = CircleAnimDrawable(itemView)
        var longClickListener: OnItemClickListener.OnItemLongClickListener? = null

        init {
            icon.setOnClickListener {
                val position = layoutPosition
                val listener = longClickListener
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemLongClick(this, it)
                }
            }

            icon.setOnLongClickListener(HolderLongClickListener(this))
        }

        companion object {
            const val DEFAULT_TYPE = 0
        }
    }
}
