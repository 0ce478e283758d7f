/*
 * Shows search hits in one row layout inside a group adapter, with items and query set from
 * outside. Template results get a localized title with the first query match in bold, a group
 * subtitle, an optional New/Pro badge and a Glide thumbnail. The thumbnail loads as a bitmap or a
 * GIF depending on the URL extension. Filter results get an icon and a pluralized effect count.
 * Stable ids come from item ids, and the shared click listener is attached on every bind and
 * dropped on recycle.
 */
package com.norvenia.photolab.adapters

import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.informe.barbify.R
import com.norvenia.photolab.adapters.groups.GroupAdapter
import com.norvenia.photolab.fragments.CallbackDispatcher
import com.norvenia.photolab.models.SearchFilterModel
import com.norvenia.photolab.models.SearchResultModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.glide.GlideUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.stickers.adapters.RecycledView
import com.norvenia.stickers.gif.GifDrawable
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.UtilsCommon
import java.util.Locale

class FxSearchListAdapter(
    val activityOrFragment: ActivityOrFragment,
    listener: OnItemClickListener
) : GroupAdapter<RecyclerView.ViewHolder>() {

    val listener: OnItemClickListener
    val requestManager: RequestManager
    val inflater: LayoutInflater

    /**
     * Matched as given against a lower-cased title, so only a lower-case query can be highlighted.
     */
    var query: String? = null
    /**
     * A plain property, so assigning it does not notify the adapter.
     */
    var items: List<TypedContent> = emptyList()

    init {
        setHasStableIds(true)
        this.requestManager = activityOrFragment.requestManager
        this.inflater = LayoutInflater.from(activityOrFragment.requireContext())
        this.listener = listener
    }

    override fun getAdapterName() = TAG

    override fun isItemSelectable(position: Int) = true

    /**
     * Out-of-range positions give null instead of throwing, and getItemId then falls back to 0L.
     */
    override fun getItem(position: Int) = if (Utils.isValidIndex(position, items)) items[position] else null

    override fun getItemViewType(position: Int) = R.layout.item_search_fx

    override fun getItemCount() = items.size

    override fun getItemId(position: Int) = getItem(position)?.id ?: 0L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflater, parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates this ViewHolder.
        holder as ViewHolder
        val context = activityOrFragment.requireContext()
        val contentType = getItem(position)
        val titleView = holder.titleView
        val subtitleView = holder.subtitleView
        val badgeView = holder.badgeView
        val imageView = holder.imageView

        // Assigned only in the SearchResultModel branch. The other branches return, so the badge
        // and thumbnail code below runs only for template results.
        val templateModel: TemplateModel
        when (contentType) {
            is SearchResultModel -> {
                templateModel = contentType.templateModel
                Utils.setGeneratedTransitionName(imageView, contentType.id)
                val title = LocalizedString.getLocalized(context, templateModel.title)
                if (title != null && !TextUtils.isEmpty(query)) {
                    val lowerTitle = title.lowercase(Locale.US)
                    // Example: title "Vintage Film" and query "film" give lowerTitle "vintage
                    // film" and index 8, so the span from 8 to 12 bolds "Film" in its original
                    // casing. Only the first match is marked.
                    val index = lowerTitle.indexOf(query!!)
                    if (index != -1) {
                        val spanBuilder = SpannableStringBuilder(title)
                        val styleSpan = StyleSpan(Typeface.BOLD)
                        spanBuilder.setSpan(
                            styleSpan, index, index + query!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        titleView.text = spanBuilder
                    } else {
                        titleView.text = title
                    }
                } else {
                    titleView.text = title
                }
                subtitleView.text = LocalizedString.getLocalized(context, contentType.groupTitleJson)
            }
            is SearchFilterModel -> {
                Utils.setGeneratedTransitionName(imageView, contentType.id)
                titleView.text = LocalizedString.getLocalized(context, contentType.text)
                subtitleView.text = context.resources.getQuantityString(
                    R.plurals.effects, contentType.count, contentType.count
                )
                // Cancelling any earlier thumbnail request on this reused view keeps a late Glide
                // result from replacing the filter icon.
                requestManager.clear(imageView)
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageView.setImageResource(contentType.filterInfo.iconRes)
                badgeView.visibility = View.GONE
                holder.listener = listener
                return
            }
            else -> {
                // Other content types only get the click listener, and their views keep whatever
                // an earlier bind left.
                holder.listener = listener
                return
            }
        }

        // Pro counts only when the app is the free version. Example: new and pro gives NEW_PRO,
        // new alone gives NEW and pro alone gives PRO. Neither flag hides the badge.
        val isPro = templateModel.isPro && Utils.isFreeVersion(context)
        val isNew = templateModel.isNew
        val needPro = isNew || isPro
        if (needPro) {
            val kind = when {
                isNew && isPro -> Settings.BadgeKind.NEW_PRO
                isNew -> Settings.BadgeKind.NEW
                else -> Settings.BadgeKind.PRO
            }
            Settings.loadBadge(context, badgeView, kind)
        }
        // Visibility is set on both paths so a reused row never keeps an earlier badge.
        badgeView.visibility = if (needPro) View.VISIBLE else View.GONE
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val url = templateModel.getThumbnailUrl(context)
        if (url == null) {
            requestManager.clear(imageView)
            imageView.setImageDrawable(null)
        } else {
            val uri = Utils.parseUriOrNull(url)
            // The URL's file extension picks the pipeline: a GIF extension decodes into
            // GifDrawable, and anything else decodes into a Bitmap.
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (!FileExtension.isGif(extension)) {
                // The decode format comes from UtilsCommon.getGlideSignature, DATA caches the
                // fetched source on disk, and failures show no_photo_themed.
                requestManager
                    .asBitmap()
                    .load(uri)
                    .format(UtilsCommon.getGlideSignature(context))
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.no_photo_themed)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT as RequestListener<Bitmap>)
                    .into(imageView)
            } else {
                requestManager
                    .`as`(GifDrawable::class.java)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.no_photo_themed)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT as RequestListener<GifDrawable>)
                    .into(imageView)
            }
        }
        holder.listener = listener
    }

    /**
     * Cancels the loads on both image targets and drops the listener, so a recycled row neither
     * receives stale images nor forwards clicks.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        holder as ViewHolder
        super.onViewRecycled(holder)
        requestManager.clear(holder.imageView)
        requestManager.clear(holder.badgeView)
        holder.listener = null
    }

    /**
     * The item view is its own click target and forwards clicks to whichever listener the last
     * bind attached. With none set, clicks are ignored.
     */
    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_search_fx, parent, false)),
        RecycledView, View.OnClickListener {

        val titleView = itemView.findViewById<TextView>(R.id.text)
        val subtitleView = itemView.findViewById<TextView>(R.id.text2)
        val badgeView = itemView.findViewById<ImageView>(R.id.badge)
        val imageView = itemView.findViewById<ImageView>(R.id.image)
        var listener: OnItemClickListener? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun recycle() {
            listener = null
        }

        override fun onClick(view: View) {
            listener?.onItemClick(this, view)
        }

    }

    companion object {
        @JvmField
        val TAG = KtUtils.tagOf(FxSearchListAdapter::class)
    }
}
