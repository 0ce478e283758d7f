/*
 * Adapts a mixed list of TypedContent for a RecyclerView: template and doc cards, category tiles,
 * link tiles, single ad cells and horizontal ad scrollers. setItems stores the list and gives each
 * AdModel its index among the ads of the same AdSource. It also raises the shared fetcher's
 * per-source maximum, then calls refreshFromCount. getItemViewType returns a layout resource id,
 * and onCreateViewHolder uses that id to pick the holder class. onBindViewHolder passes
 * adapter-wide settings to the holder's bind, and onViewRecycled calls unbind so Glide requests
 * and listeners are dropped. The constructor registers the adapter with adFetcher's listeners, and
 * clearParent removes it.
 */
package com.norvenia.photolab.adapters.groups

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.informe.barbify.R
import com.norvenia.photolab.adapters.Enabled
import com.norvenia.photolab.adapters.MultiChoiceController
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.ads.AdCellFetcher
import com.norvenia.photolab.ads.AdCellHolder
import com.norvenia.photolab.ads.AdScrollHolder
import com.norvenia.photolab.controls.ComboClipAnimator
import com.norvenia.photolab.controls.ProportionalFrameLayout
import com.norvenia.photolab.controls.RectAnimDrawable
import com.norvenia.photolab.controls.statedview.StatedView
import com.norvenia.photolab.fragments.AbsContentListFragment
import com.norvenia.photolab.models.AdModel
import com.norvenia.photolab.models.AdScrollModel
import com.norvenia.photolab.models.AdSource
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.DocModel
import com.norvenia.photolab.models.LinkModel
import com.norvenia.photolab.models.TemplateIcons
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.SoundControlState
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.glide.GetRequestTarget
import com.norvenia.photolab.utils.glide.GlideUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.stickers.gif.GifDrawable
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.UtilsCommon
import java.util.HashMap

/**
 * imageSize is the pixel size passed to Glide for both width and height. minAspect is the lowest
 * ratio a doc card may take. layout picks the ad and link holder variants. fetchId is compared
 * with the fetcher's retryCount to tell whether a loaded ad cell may be shown here.
 */
class TypedContentAdapter constructor(
    fragment: ActivityOrFragment,
    @JvmField val imageSize: Int,
    @JvmField val adFetcher: AdCellFetcher,
    @JvmField val fetchId: Int,
    @JvmField val minAspect: Float,
    @JvmField val layout: AdCellHolder.Layout,
    @JvmField val hideNames: Boolean,
    @JvmField val imageLoadedCallback: OnImageLoadedCallback?,
    @JvmField val itemClickListener: OnItemClickListener?
) : GroupAdapter<RecyclerView.ViewHolder>(), AdCellFetcher.AdListener {
    @JvmField
    val requestManager: RequestManager = fragment.requestManager
    @JvmField
    val context: Context = fragment.requireContext()
    @JvmField
    val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Default title strip color for template cards; a doc card replaces it with 0 and two specific
     * template ids replace it with fixed colors.
     */
    @JvmField
    val nameBackground = ContextCompat.getColor(context, R.color.effect_name_bg)
    /**
     * Passed to FxDocItemHolder.bindImage as showOriginal, so when true every card loads its
     * original image straight away instead of the preview.
     */
    @JvmField
    var highlighted: Boolean = false
    /**
     * Maps the adapter position of each AdModel to its 0-based index among ads of the same source.
     * For items [T, Ad(A), T, Ad(B), Ad(A)] it holds 1→0, 3→0 and 4→1. Reading a position that is
     * not stored gives 0.
     */
    @JvmField
    val adPositions = SparseIntArray()
    /**
     * Number of AdModel entries per AdSource in the current list, rebuilt by setItems.
     */
    @JvmField
    val adSourceCounts = HashMap<AdSource, Int>()
    @JvmField
    var items: List<TypedContent>? = null
    @JvmField
    var bindedCallback: OnBindedCallback? = null
    /**
     * Raw aspect given to setItems. CategoryModel.getPreviewAspect turns it into the ratio of
     * portrait ad, portrait link and category containers.
     */
    @JvmField
    var previewAspect = 0f
    /**
     * Set by onDataChanged and cleared to 0 by setItems. Ad holders use it to keep an already
     * visible fallback when the same slot is rebound within one second.
     */
    @JvmField
    var lastUpdateTime: Long = 0

    /**
     * Taken from a counter shared by all adapters. showFallback adds it to the slot index to
     * choose a go-pro dummy, so two adapters need not show the same dummy in the same slot.
     */
    @JvmField
    val instanceId = instanceCount++

    init {
        // The adapter stays in the fetcher's listener list until clearParent runs.
        adFetcher.listeners.add(this)
    }

    override fun getContext(): Context = context

    override fun getAdapterName(): String = TAG

    @Deprecated("Deprecated in Java")
    override fun isItemSelectable(position: Int): Boolean {
        return true
    }

    /**
     * Drops the parent link and unregisters from the fetcher, undoing the registration made in
     * init.
     */
    override fun clearParent() {
        parentAdapter = null
        if (adFetcher != null) {
            adFetcher.listeners.remove(this)
        }
    }

    /**
     * Counts only TemplateModel, DocModel and CategoryModel entries before the position, so ads,
     * links and scrollers do not shift the index. For [Ad, T, Link, D], position 3 gives 1 and
     * position 0 gives 0. An out-of-range position gives -1. The cost grows linearly with the
     * position.
     */
    fun getContentIndex(position: Int): Int {
        if (position < 0 || position >= itemCount) return -1
        var i = 0
        var index = 0
        while (i < position) {
            val item = getItem(i)
            if (item is TemplateModel || item is DocModel || item is CategoryModel) {
                index++
            }
            i++
        }
        return index
    }

    /**
     * The view type is a layout resource id, and onCreateViewHolder switches on the same ids. A
     * new content kind needs an entry in both places. With layout PORTRAIT an AdModel gets
     * ad_port_item, with COMBO it gets ad_combo_item, and with any other layout it gets
     * ad_effects_item. Anything not matched falls back to item_fx_doc.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when {
            item is TemplateModel -> R.layout.item_fx_doc
            item is DocModel -> R.layout.item_fx_doc
            item is AdScrollModel -> R.layout.ad_scroll_item
            item is AdModel -> when (layout) {
                AdPortraitItemHolder.LAYOUT -> R.layout.ad_port_item
                AdComboItemHolder.LAYOUT -> R.layout.ad_combo_item
                else -> R.layout.ad_effects_item
            }
            item is LinkModel -> when (layout) {
                LinkSquareItemHolder.LAYOUT -> R.layout.link_item_square
                LinkPortraitItemHolder.LAYOUT -> R.layout.link_item_port
                else -> R.layout.link_item_combo
            }
            item is CategoryModel -> R.layout.templ_group_item
            else -> R.layout.item_fx_doc
        }
    }

    /**
     * Each branch binds only when the content class and the holder class agree. A pairing that
     * matches no branch leaves the holder as it was. Every holder created by onCreateViewHolder
     * derives from ItemHolder, which the cast relies on.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemHolder
        val content = getItem(position)
        val isModel = content is TemplateModel
        if (content is TemplateModel && holder is FxDocItemHolder) {
            holder.bind(
                content, itemClickListener,
                requestManager, imageSize, nameBackground,
                hideNames, highlighted, minAspect, imageLoadedCallback
            )
        } else if (content is DocModel && holder is FxDocItemHolder) {
            holder.bind(
                content, itemClickListener,
                requestManager, imageSize, nameBackground,
                hideNames, highlighted, minAspect, imageLoadedCallback
            )
        } else if (content is CategoryModel && holder is CategoryItemHolder) {
            holder.bind(content, itemClickListener, previewAspect, requestManager, layout, imageSize)
        } else if (content is AdScrollModel && holder is AdScrollItemHolder) {
            // Scroller holders get the square grid edge margin only when the adapter layout is
            // SQUARE, and the group edge otherwise.
            holder.bind(content, itemClickListener, layout == AdCellHolder.Layout.SQUARE, adFetcher, fetchId)
        } else if (content is LinkModel && holder is LinkItemHolder) {
            if (holder is LinkSquareItemHolder) {
                holder.bind(content, itemClickListener, requestManager, imageSize)
            } else if (holder is LinkPortraitItemHolder) {
                holder.bind(content, itemClickListener, requestManager, imageSize)
                // The portrait link container takes its ratio from the adapter's preview aspect,
                // not from the link model.
                holder.proportionalContainer?.setRatio(CategoryModel.getPreviewAspect(previewAspect))
            } else if (holder is LinkComboItemHolder) {
                holder.bind(content, itemClickListener, requestManager, imageSize)
            }
        } else if (content is AdModel && holder is AdItemHolder) {
            if (holder is AdEffectsItemHolder) {
                // adPositions gives this slot's index within its AdSource. AdItemHolder.bind takes
                // it modulo the source's maximum cell count to pick a cell.
                holder.bind(content, itemClickListener, adFetcher, instanceId, adPositions[position], fetchId, lastUpdateTime)
            } else if (holder is AdPortraitItemHolder) {
                holder.bind(content, itemClickListener, adFetcher, instanceId, adPositions[position], fetchId, lastUpdateTime)
                holder.proportionalContainer?.setRatio(CategoryModel.getPreviewAspect(previewAspect))
            } else if (holder is AdComboItemHolder) {
                holder.bind(content, itemClickListener, adFetcher, instanceId, adPositions[position], fetchId, lastUpdateTime)
            }
        }
        // For template items only, the callback is cast to AbsContentListFragment. The template's
        // legacy id is recorded in that fragment's collector while the fragment is still alive.
        val callback = bindedCallback
        if (callback != null && isModel) {
            val templateId = content.legacyId
            val f = callback as AbsContentListFragment
            if (!UtilsCommon.isFragmentDead(f)) {
                f.contentViewsCollector.collect(f.contentId, templateId)
            }
        }
    }

    /**
     * unbind clears Glide targets and click listeners, so a recycled view does not receive an
     * image or click meant for its previous item.
     */
    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        super.onViewRecycled(viewHolder)
        viewHolder as ItemHolder
        viewHolder.unbind(requestManager)
    }

    override fun onCreateViewHolder(parent: ViewGroup, layoutRes: Int): RecyclerView.ViewHolder {
        val i = inflater
        val viewHolder: RecyclerView.ViewHolder = when (layoutRes) {
            R.layout.item_fx_doc -> FxDocItemHolder(i, parent)
            R.layout.ad_scroll_item -> AdScrollItemHolder(i, parent)
            R.layout.templ_group_item -> CategoryItemHolder(i, parent)
            R.layout.ad_combo_item -> AdComboItemHolder(i, parent)
            R.layout.ad_port_item -> AdPortraitItemHolder(i, parent)
            R.layout.ad_effects_item -> AdEffectsItemHolder(i, parent)
            R.layout.link_item_combo -> LinkComboItemHolder(i, parent)
            R.layout.link_item_square -> LinkSquareItemHolder(i, parent)
            R.layout.link_item_port -> LinkPortraitItemHolder(i, parent)
            else -> FxDocItemHolder(i, parent)
        }
        return viewHolder
    }

    /**
     * Ids come from the content itself. The superclass id is used only when the position is out of
     * range and getItem returns null.
     */
    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        return if (item != null) item.id else super.getItemId(position)
    }

    override fun getItem(position: Int): TypedContent? {
        // items!! cannot fail here because itemCount is 0 while items is null, so the range check
        // rejects every position.
        return if (position in 0 until itemCount) this.items!![position] else null
    }

    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    /**
     * Stamps the update time before refreshing the ad rows, so rebinds caused by this refresh fall
     * within the one-second window used by AdItemHolder.bind.
     */
    override fun onDataChanged() {
        lastUpdateTime = System.currentTimeMillis()
        loadAds()
    }

    /**
     * Calls refreshItem for every AdModel position. The try surrounds the whole loop, so the first
     * throwable is printed and the remaining ad positions are not refreshed.
     */
    fun loadAds() {
        val items = this.items ?: return
        try {
            for (i in items.indices) {
                if (items[i] is AdModel) refreshItem(i)
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Clearing lastUpdateTime to 0 puts every later bind far outside the one-second window.
     * prevCount is read before items is replaced so refreshFromCount gets the old size.
     */
    fun setItems(previewAspect: Float, items: List<TypedContent>?) {
        this.lastUpdateTime = 0

        val prevCount = itemCount
        this.items = items
        this.previewAspect = previewAspect

        // The ad maps are rebuilt only when ads are enabled and the list is not null; otherwise
        // they keep their previous contents.
        if (Utils.isAdsEnabled(context) && this.items != null) {
            adPositions.clear()
            adSourceCounts.clear()

            for (index in this.items!!.indices) {
                val item = this.items!![index]
                if (item is AdModel) {
                    val it: AdSource = item.adSource
                    val count = adSourceCounts[it]
                    // The first ad of a source stores count 1 and ordinal 0, and the second stores
                    // count 2 and ordinal 1, so ordinals run 0, 1, 2 in list order.
                    adSourceCounts[it] = if (count == null) 1 else count + 1
                    adPositions.put(index, count ?: 0)
                }
            }

            val instance = AdCellFetcher.getInstance(context)

            if (adSourceCounts.isNotEmpty()) {
                for (it in adSourceCounts.keys) {
                    // The shared fetcher's maximum per source only grows. A list with 3 ads of
                    // source A raises a stored 2 to 3, but a later list with 1 ad leaves it at 3.
                    instance.maxCounts[it] = Math.max(instance.maxCounts[it] ?: 0, adSourceCounts[it] ?: 0)
                }
            }
        }

        refreshFromCount(prevCount)
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.makeTag("TypedContentAdapter")
        @JvmField
        var instanceCount = 0
    }

    /**
     * Declares no members. onBindViewHolder casts any instance to AbsContentListFragment to record
     * template views.
     */
    interface OnBindedCallback

    /**
     * Card for a TemplateModel or DocModel. It shows the preview in imageCollage and, while a long
     * press lasts, the original in imageOverlay, crossfading between them. enabled stays false
     * until a preview load succeeds.
     */
    open class FxDocItemHolder(
        inflater: LayoutInflater, parent: ViewGroup
    ) : ItemHolder(
        inflater.inflate(R.layout.item_fx_doc, parent, false)
    ), Enabled {
        /**
         * Set by bind and cleared by unbind. bindImage returns at once while it is null, and reset
         * only clears the overlay when it is present.
         */
        var requestManager: RequestManager? = null
        var imageSize: Int = 0
        /**
         * Animated placeholder shown while the preview loads; loadImage starts it after each
         * request.
         */
        val rectAnim: RectAnimDrawable = RectAnimDrawable(parent)

        val proportionalContainer: ProportionalFrameLayout
        @JvmField val imageCollage: ImageView
        val imageOverlay: ImageView
        val progressBar: ProgressBar
        val iconView: ImageView
        val soundControl: ImageView
        val titleView: TextView
        val beforeView: View
        val afterView: View
        /**
         * Duration of every alpha fade in fadeTo, read from an integer resource.
         */
        val longPressDuration: Long

        var imageLoadedCallback: OnImageLoadedCallback? = null
        var previewUri: Uri? = null
        var originalUri: Uri? = null
        /**
         * Reported through isEnabled. bind sets it to false and the preview branch of
         * onResourceReady sets it to true.
         */
        @JvmField var enabled = false
        @JvmField
        var showingOriginal: Boolean = false

        var hasSound: Boolean = false

        @JvmField
        var itemId: Long = 0
        /**
         * reset sets it to -1. bind and bindImage compare it with itemId to decide whether the
         * overlay must be hidden or its request cleared.
         */
        var loadedId: Long = 0
        /**
         * The long press sets it to -1, so it differs from itemId and a later preview load fades
         * the base image back in.
         */
        @JvmField var pendingId: Long = 0
        val interpolator = LinearOutSlowInInterpolator()

        var clipAnimListener: ComboClipAnimator.ClipAnimRequesListener? = null

        init {
            val res = inflater.context.resources
            proportionalContainer = itemView.findViewById(R.id.image_container)
            imageCollage = itemView.findViewById(R.id.image_collage)
            imageOverlay = itemView.findViewById(R.id.image_collage_overlay)
            progressBar = itemView.findViewById(android.R.id.progress)
            iconView = itemView.findViewById(android.R.id.icon)
            soundControl = itemView.findViewById(R.id.btn_sound_control)
            titleView = itemView.findViewById(android.R.id.title)
            beforeView = itemView.findViewById(R.id.before)
            afterView = itemView.findViewById(R.id.after)

            // Taps on the image container go through ItemHolder.onClick to the adapter's
            // itemClickListener.
            proportionalContainer.setOnClickListener(this)
            soundControl.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (UtilsCommon.isViewDead(v)) return

                    // Sets the shared flag that forces sound on, then clicks the container so the
                    // sound button takes the same path as a tap on the card.
                    SoundControlState.sForceSoundOn = java.lang.Boolean.TRUE
                    proportionalContainer.performClick()
                }
            })
            longPressDuration = res.getInteger(R.integer.effect_long_press_transition_duration_millis).toLong()
        }

        // Returns to the preview once the finger is lifted, unless the clip animation is running
        val touchListener: View.OnTouchListener = View.OnTouchListener { v, event ->
            if (showingOriginal && !UtilsCommon.isViewDead(v)) {
                // Handles the touch only while the original is showing and the view is alive. A
                // running clip animation keeps the original, and finger up, cancel or outside
                // reloads the preview.
                val clipAnim = clipAnimListener
                if (clipAnim != null && clipAnim.currentAnimator?.isStarted == true) {
                    // Nothing
                } else {
                    when (event.action) {
                        MotionEvent.ACTION_UP,

                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_OUTSIDE -> bindImage(
                            false
                        )
                    }
                }
            }
            // Always returns false so the container still receives click and long-click handling.
            false
        }

        val longClickListener: View.OnLongClickListener = View.OnLongClickListener { v ->
            if (UtilsCommon.isViewDead(v)) false
            else {
                // -1 never matches a real content id, so the preview branch of onResourceReady
                // fades the base back in when the preview returns.
                pendingId = -1
                reset()
                bindImage(true)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }

        /**
         * reset must run while requestManager is still set, because reset clears the overlay only
         * when both it and a clip listener exist. Setting requestManager to null afterwards makes
         * any later bindImage a no-op.
         */
        override fun unbind(requestManager: RequestManager) {
            super.unbind(requestManager)
            reset()
            requestManager.clear(imageCollage)
            requestManager.clear(imageOverlay)
            requestManager.clear(iconView)
            this.requestManager = null
            this.imageSize = 0
            this.imageLoadedCallback = null
        }

        /**
         * When a clip listener and a request manager are both present, marks the listener stopped,
         * cancels a started animator and clears the overlay load. The listener is dropped and
         * loadedId set to -1 in every case.
         */
        fun reset() {
            val listener = clipAnimListener
            if (listener != null && requestManager != null) {
                listener.stopped = true
                if (listener.currentAnimator?.isStarted == true) listener.currentAnimator!!.cancel()
                listener.currentAnimator = null
                requestManager!!.clear(imageOverlay)
            }
            clipAnimListener = null
            loadedId = -1
        }

        /**
         * Does nothing when no clip listener is attached.
         */
        fun animateToStop() {
            clipAnimListener?.goToStop()
        }

        /**
         * Restarts whatever animated drawable the preview shows (the loading pulse or an animated
         * preview); a still image is left as it is.
         */
        fun resumeAnimation() {
            (imageCollage.drawable as? android.graphics.drawable.Animatable)?.start()
        }

        /**
         * showOriginal true loads the original into the overlay; false loads the preview into the
         * base image. Progress shows until the listener hides it on success or failure.
         */
        fun bindImage(showOriginal: Boolean) {
            if (requestManager == null) return

            showingOriginal = showOriginal

            // When returning to the preview, an overlay request still in flight is cleared so a
            // late original cannot appear over the preview.
            if (!showOriginal && loadedId != itemId) {
                val target = GetRequestTarget(
                    imageOverlay
                )
                val request = target.getRequest()
                if (request != null && !request.isComplete()) {
                    requestManager!!.clear(imageOverlay)
                }
            }
            progressBar.visibility = View.VISIBLE
            loadImage(showOriginal, object :
                RequestListener<Any?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Any?>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true for a dead view stops Glide from applying the error drawable.
                    // Otherwise the progress bar hides and false lets Glide apply it.
                    if (UtilsCommon.isViewDead(progressBar)) return true
                    progressBar.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Any, model: Any, target: Target<Any?>,
                    dataSource: DataSource, isFirstResource: Boolean
                ): Boolean {
                    // Returning false in both branches lets Glide still put the resource into the
                    // view.
                    if (UtilsCommon.isViewDead(progressBar)) return false

                    val base = imageCollage
                    if (!showOriginal) {
                        // Only the preview gets a generated transition name, so a shared-element
                        // transition is built from the preview image, not the original.
                        Utils.setGeneratedTransitionName(base, itemId)
                    }

                    val overlay = imageOverlay
                    if (showOriginal) {
                        // Showing the original crossfades the base out and the overlay in over
                        // longPressDuration.
                        fadeTo(0f, base)
                        fadeTo(1f, overlay)
                    } else {
                        enabled = true
                        if (loadedId != itemId) {
                            fadeTo(0f, overlay)
                            if (pendingId != itemId) fadeTo(1f, base)
                        }

                        // The sound button appears only once the preview has loaded, and only for
                        // docs that bind marked as having sound.
                        if (hasSound) soundControl.visibility = View.VISIBLE
                    }

                    if (imageLoadedCallback != null) {
                        // The last argument is true for a preview load and false for an original
                        // load.
                        imageLoadedCallback!!.onImageLoaded(this@FxDocItemHolder, itemId, !showOriginal)
                    }

                    progressBar.visibility = View.GONE

                    return false
                }
            })
        }

        /**
         * The original goes into the overlay with FIT_CENTER, and the preview into the base with
         * CENTER_CROP. If originalUri is EMPTY the preview URI is loaded even when the original
         * was asked for. Only the preview gets the animated placeholder.
         */
        fun loadImage(original: Boolean, listener: RequestListener<Any?>?) {
            val base = if (original) imageOverlay else imageCollage
            val uri = if (original && originalUri != Uri.EMPTY) originalUri else previewUri
            // The extension is taken from the URI so the shared loader can pick the decoder for
            // that file type.
            val ext = FileExtension.toExt(FileExtension.getExtension(uri))
            val anim = if (original) null else rectAnim
            val request =
                if (original) GlideUtils.ScaleTypeRequestListener.FIT_CENTER
                else GlideUtils.ScaleTypeRequestListener.CENTER_CROP
            base.scaleType =
                if (original) ImageView.ScaleType.FIT_CENTER
                else ImageView.ScaleType.CENTER_CROP
            val requestBuilder = com.norvenia.stickers.utils.GlideUtils.loadImage(
                requestManager,
                uri, ext, imageSize, imageSize
            ) as com.bumptech.glide.RequestBuilder<Any?>
            requestBuilder.placeholder(anim)
            requestBuilder.error(R.drawable.no_photo_themed)
            // The scale-type listener is added before the caller's listener, so both are notified
            // of the same result.
            requestBuilder.addListener(request)
            requestBuilder.addListener(listener)
            requestBuilder.into(base)
            rectAnim.start()
        }

        /**
         * Clears any view animation, and starts a fade only when the alpha differs from the
         * target, so repeated calls at the target alpha start nothing.
         */
        fun fadeTo(alpha: Float, view: ImageView) {
            view.clearAnimation()
            if (view.alpha != alpha) {
                view.animate().alpha(alpha).setDuration(longPressDuration).setInterpolator(interpolator).start()
            }
        }

        override fun isEnabled(): Boolean {
            return enabled
        }

        /**
         * Collects title, aspect, URLs and flags from the content first, then applies them to the
         * views. Content that is neither DocModel nor TemplateModel returns after only the request
         * manager, size and callback have been stored.
         */
        fun bind(
            content: TypedContent, itemClickListener: OnItemClickListener?,
            requestManager: RequestManager, imageSize: Int, nameBackgroundColor: Int,
            hideNames: Boolean, highlighted: Boolean, minAspect: Float,
            callback: OnImageLoadedCallback?
        ) {
            this.requestManager = requestManager
            this.imageSize = imageSize
            this.imageLoadedCallback = callback

            val context = progressBar.context
            var icons: TemplateIcons? = null

            var backgroundColor = nameBackgroundColor
            var title: String? = null
            var aspect = 0f
            var previewUrl: String? = null
            var originalUrl: String? = null
            var isDeleted = false
            var isPro = false
            var isNew = false
            var foreground: Drawable? = null

            when (content) {
                is DocModel -> {
                    val doc = content.doc
                    aspect = doc.getFeedPreviewAspect()
                    previewUrl = doc.getFeedPreviewUrl()
                    originalUrl =
                        if (doc.contentPreview != null) doc.contentPreview!!.url else null
                    isDeleted = doc.markDeleted
                    isPro = doc.isPro
                    val action = content.specialAction
                    foreground = action?.getDrawable(context)
                    // Sound is offered only when no special-action foreground covers the card, the
                    // doc has sound and a result preview video URL is set.
                    hasSound = foreground == null && doc.hasSound &&
                            !TextUtils.isEmpty(doc.resultPreviewVideoUrl)
                    // Docs set no title, so this color is never shown; the title view is hidden
                    // for them.
                    backgroundColor = 0
                    icons = doc
                }
                is TemplateModel -> {
                    val model = content
                    // Reads as CompositionModel OR (setting on AND resultUrl non-empty), because
                    // && binds tighter than ||. When true, the card shows the result image at its
                    // aspect and offers the original. Otherwise it shows the square preview with
                    // no original.
                    val allowOriginals: Boolean =
                        model is CompositionModel || Settings.withOriginalTemplateStyle(context) &&
                                !TextUtils.isEmpty(model.resultUrl)
                    if (!allowOriginals) {
                        // These two template ids get fixed title colors, but only when originals
                        // are not offered.
                        when (model.id) {
                            1329L -> backgroundColor = Color.rgb(10, 68, 118)
                            1328L -> backgroundColor = Color.BLACK
                        }
                    }
                    title = LocalizedString.getLocalized(context, model.title)
                    aspect = if (allowOriginals) Utils.sanitizeScale(model.resultAspect) else 1f
                    previewUrl =
                        if (allowOriginals) model.resultUrl else model.preview
                    originalUrl =
                        if (allowOriginals) model.originalUrl else null
                    isPro = model.isPro
                    isNew = model.isNew
                    hasSound = false
                    icons = model
                }
                else -> {
                    return
                }
            }

            val container = proportionalContainer
            if (foreground != null) container.foreground = foreground
            else container.foreground = context.getDrawable(R.drawable.default_selector)

            // Without an original URL, touch and long press are not handled, so the card only
            // responds to taps.
            container.setOnTouchListener(if (TextUtils.isEmpty(originalUrl)) null else touchListener)
            container.setOnLongClickListener(if (TextUtils.isEmpty(originalUrl)) null else longClickListener)

            val titleView = titleView
            if (hideNames || TextUtils.isEmpty(title)) {
                titleView.visibility = View.GONE
            } else {
                titleView.text = title
                titleView.visibility = View.VISIBLE
                val bg = titleView.background
                // The background is set only when it is not already a ColorDrawable of the wanted
                // color, which avoids replacing the drawable on every bind.
                if (bg !is ColorDrawable || bg.color != backgroundColor) {
                    titleView.setBackgroundColor(backgroundColor)
                }
            }

            if (imageCollage != null) {
                ViewCompat.setTransitionName(imageCollage, null)
            }

            // itemId must be set before bindImage, because the load callbacks compare loadedId and
            // pendingId against it.
            itemId = content.id
            container.alpha = if (isDeleted) 0.1f else 1.0f

            soundControl.visibility = View.GONE

            // For example, minAspect 0.8 and doc aspect 0.5 give a container ratio of 0.8. A
            // template without originals has aspect 1, which becomes max(minAspect, 1).
            aspect = Math.max(minAspect, aspect)
            container.setRatio(aspect)
            previewUri =
                if (previewUrl != null && !TextUtils.isEmpty(previewUrl)) Uri.parse(previewUrl) else Uri.EMPTY
            originalUri =
                if (!originalUrl.isNullOrEmpty()) Uri.parse(originalUrl) else Uri.EMPTY

            // When the card now shows different content, any clip animation is stopped and the
            // base made fully visible while the overlay is hidden.
            if (pendingId != itemId) imageCollage.alpha = 1f
            if (loadedId != itemId) {
                reset()
                imageCollage.alpha = 1f
                imageOverlay.alpha = 0f
            }

            enabled = false
            // enabled stays false until the preview callback. With highlighted true, the original
            // is loaded directly instead.
            bindImage(highlighted)

            // A pro item counts as pro only in the free version. When it does, detection icons are
            // not rebound. A special-action foreground replaces the item's icons with
            // TemplateIcons.EMPTY.
            val pro = isPro && Utils.isFreeVersion(context)
            if (!pro) {
                Utils.bindDetectionIcons(
                    itemView, if (foreground != null) TemplateIcons.EMPTY else icons,
                    true
                )
            }

            // A foreground hides the badge entirely. New and pro give NEW_PRO, new alone gives
            // NEW, and pro alone gives PRO.
            val showIcon = foreground == null && (isNew || pro)
            val badge = iconView

            if (showIcon) {
                Settings.loadBadge(
                    context, badge,
                    if (isNew && pro) Settings.BadgeKind.NEW_PRO
                    else if (isNew) Settings.BadgeKind.NEW else Settings.BadgeKind.PRO
                )
            }
            badge.visibility = if (showIcon) View.VISIBLE else View.GONE
            this.itemClickListener = itemClickListener
        }
    }

    open class AdPortraitItemHolder(inflater: LayoutInflater, parent: ViewGroup) :
        AdItemHolder(
            R.layout.ad_port_item,
            inflater, parent, LAYOUT
        ) {
        /**
         * Nullable because the portrait container id is looked up without a guarantee it exists in
         * the layout; the adapter sets its ratio only through ?.
         */
        val proportionalContainer: ProportionalFrameLayout?

        init {
            proportionalContainer = itemView.findViewById(R.id.proportionalPortraitContainer)
        }

        /**
         * getItemViewType compares the adapter's layout with this value to choose ad_port_item.
         */
        companion object {
            @JvmField
            val LAYOUT = AdCellHolder.Layout.PORTRAIT
        }
    }

    open class AdComboItemHolder(inflater: LayoutInflater, parent: ViewGroup) :
        AdItemHolder(
            R.layout.ad_combo_item,
            inflater, parent, LAYOUT
        ) {
        val proportionalContainer: ProportionalFrameLayout
        /**
         * Extra height read once at creation, so setLabelMargin always adds to the original value
         * rather than to a previous result.
         */
        val baseExtraHeight: Int

        init {
            proportionalContainer = itemView.findViewById(R.id.proportionalContainer)
            baseExtraHeight = proportionalContainer.extraHeight
        }

        companion object {
            @JvmField
            val LAYOUT = AdCellHolder.Layout.COMBO
        }

        /**
         * For example, base 10 px and label 24 px give extra height 34 when the label shows and 10
         * when it is hidden.
         */
        override fun setLabelMargin(visible: Boolean) {
            super.setLabelMargin(visible)
            proportionalContainer.extraHeight = baseExtraHeight + if (visible) labelHeight else 0
        }
    }

    /**
     * Category tile with title, new-item count, preview and pro badge. Outside the portrait layout
     * it gets a 4 dp margin on every side.
     */
    open class CategoryItemHolder(inflater: LayoutInflater, parent: ViewGroup) :
        ItemHolder(inflater.inflate(R.layout.templ_group_item, parent, false)) {
        val titleView: TextView
        val countView: TextView
        val previewView: ImageView
        val proBadge: ImageView
        val proportionalContainer: ProportionalFrameLayout?

        init {
            titleView = itemView.findViewById(android.R.id.title)
            countView = itemView.findViewById(android.R.id.text1)
            previewView = itemView.findViewById(android.R.id.primary)
            proBadge = itemView.findViewById(android.R.id.icon1)
            proportionalContainer = itemView.findViewById(R.id.proportionalPortraitContainer)
        }

        /**
         * The margin is reset to 0 so a recycled view does not carry the previous layout's margin.
         */
        override fun unbind(requestManager: RequestManager) {
            super.unbind(requestManager)
            requestManager.clear(proBadge)
            requestManager.clear(previewView)
            setMargin(0)
        }

        /**
         * Applies only when the item view's layout params support margins. Assigning the params
         * back makes the change take effect.
         */
        fun setMargin(margin: Int) {
            val lp = itemView.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.setMargins(margin, margin, margin, margin)
                itemView.layoutParams = lp
            }
        }

        fun bind(
            content: TypedContent, listener: OnItemClickListener?,
            aspect: Float, requestManager: RequestManager, layout: AdCellHolder.Layout, imageSize: Int
        ) {
            val context = titleView.context
            val model = content as CategoryModel
            titleView.text = LocalizedString.getLocalized(context, model.title)

            // set the preview aspect on the main container, not the image itself
            proportionalContainer?.setRatio(CategoryModel.getPreviewAspect(aspect))

            // The pro badge shows only in the free version for categories whose innerType is
            // "pro".
            if (Utils.isFreeVersion(context) && "pro" == model.innerType) {
                Settings.loadBadge(
                    context, proBadge,
                    Settings.BadgeKind.PRO
                )
                proBadge.visibility = View.VISIBLE
            } else {
                proBadge.visibility = View.GONE
            }

            val count = model.newCount
            // The text is set even when the count is 0, but the view is then gone.
            countView.visibility = if (count > 0) View.VISIBLE else View.GONE
            countView.text = "+$count"

            // Load image
            val previewUrl = Utils.parseUriOrNull(model.preview)
            // The extension comes from the preview URL string. GIFs load as GifDrawable at their
            // own size, while other images load as a size-limited bitmap in the preview format
            // without transformation.
            val isGif = FileExtension.isGif(
                MimeTypeMap.getFileExtensionFromUrl(
                    model.preview
                )
            )
            if (isGif) {
                requestManager.`as`(GifDrawable::class.java)
                    .load(previewUrl)
                    .error(R.drawable.no_photo_themed)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .addListener(GlideUtils.ScaleTypeRequestListener.CENTER_CROP as RequestListener<GifDrawable>)
                    .into(previewView)
            } else {
                com.norvenia.stickers.utils.GlideUtils.createBitmapRequest(
                    requestManager, previewUrl
                ).error(R.drawable.no_photo_themed)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .format(UtilsCommon.getPreviewFormat(context))
                    .dontTransform()
                    .override(imageSize)
                    .addListener(GlideUtils.ScaleTypeRequestListener.CENTER_CROP as RequestListener<android.graphics.Bitmap>)
                    .into(previewView)
            }


            // Only the portrait layout keeps the tile flush with no margin.
            if (layout != AdCellHolder.Layout.PORTRAIT) {
                setMargin(UtilsCommon.dpToPx(4))
            } else {
                setMargin(0)
            }
            this.itemClickListener = listener
        }
    }

    /**
     * Row that hosts a horizontal ad scroller per AdSource, or a go-pro dummy when no ad can be
     * shown.
     */
    open class AdScrollItemHolder(
        val inflater: LayoutInflater,
        parent: ViewGroup
    ) : ItemHolder(inflater.inflate(R.layout.ad_scroll_item, parent, false)) {
        val context: Context = inflater.context
        /**
         * Chosen once per holder from a counter shared by all scroller holders, so different
         * scrollers can show different dummies.
         */
        val goProDummy = Settings.getGoProDummy(context, "h_scroll", AdScrollHolder.counter++)

        val progressView: View = itemView.findViewById(android.R.id.progress)
        val contentView: View
        val adContainer: ViewGroup = itemView.findViewById(android.R.id.content)

        init {
            contentView = itemView.findViewById(android.R.id.primary)
            // The button inside the fallback content forwards to onClick, which passes the click
            // on only while the fallback is visible.
            contentView.findViewById<View>(android.R.id.button1).setOnClickListener(this)
        }

        override fun unbind(requestManager: RequestManager) {
            super.unbind(requestManager)
        }

        /**
         * Shows the dummy content and hides both the ad container and the progress view.
         */
        fun showFallback() {
            contentView.visibility = View.VISIBLE

            adContainer.visibility = View.GONE
            progressView.visibility = View.GONE

            AdCellHolder.bindGoProDummy(context, goProDummy, contentView, null)
        }

        fun bind(
            content: TypedContent,
            itemClickListener: OnItemClickListener?,
            isSquare: Boolean,
            adFetcher: AdCellFetcher?,
            fetchId: Int
        ) {
            val adSource: AdSource = (content as AdScrollModel).adSource

            // An invalid source skips the fetcher entirely and shows the dummy.
            if (!adSource.isValid) {
                showFallback()
                return
            }

            val res: Resources = inflater.context.resources
            val edge = res.getDimensionPixelSize(
                if (isSquare) R.dimen.effect_grid_edge
                else R.dimen.group_grid_edge
            )

            // One params object with the side edge margin is given to both the progress view and
            // the fallback content.
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            layoutParams.setMargins(edge, 0, edge, 0)

            progressView.layoutParams = layoutParams
            contentView.layoutParams = layoutParams

            if (adFetcher != null) {
                // Runs under the fetcher's lock. A loaded holder is returned when fetchId equals
                // retryCount or the holder's load time differs from retryCount; in the remaining
                // loaded case null is returned and no load starts. A missing holder is created,
                // stored for the source and loaded, subject to back-off.
                val scrollHolder = synchronized(adFetcher, {
                    var holder = adFetcher.scrollHoldersBySource[adSource]

                    if (holder != null && holder.pendingAdsManager.isLoaded()) {
                        val retryCount = adFetcher.retryCount
                        return@synchronized if (fetchId == retryCount || holder.loadTimeMillis != retryCount.toLong()) holder else null
                    }

                    if (holder == null) {
                        holder = AdScrollHolder(adFetcher.context, adSource)
                        adFetcher.scrollHoldersBySource[adSource] = holder
                    }

                    // While backing off, a new load starts only after 5 seconds since the last one
                    if (!adFetcher.isBackingOff(adSource) || System.currentTimeMillis() - adFetcher.lastLoadTime > 5000) {
                        adFetcher.loadScroll(holder, false)
                    }
                    return@synchronized null
                })

                if (scrollHolder != null) {
                    try {
                        val cell: AdScrollHolder = scrollHolder
                        // The callback is stored as the container's tag. On detach with a matching
                        // fetch id the dummy is shown; otherwise the progress view is shown.
                        adContainer.setTag(object : AdCellHolder.Callback {
                            override fun onViewDetached(viewId: Int) {
                                if (viewId == fetchId) {
                                    this@AdScrollItemHolder.showFallback()
                                } else {
                                    contentView.visibility = View.GONE
                                    adContainer.visibility = View.GONE
                                    progressView.visibility = View.VISIBLE
                                }
                            }
                        })

                        cell.attachToGroup(
                            inflater,
                            adContainer,
                            isSquare,
                            fetchId
                        )

                        adContainer.setVisibility(View.VISIBLE)
                        contentView.setVisibility(View.GONE)
                        progressView.setVisibility(View.GONE)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        showFallback()
                    }
                } else if (adFetcher.isBackingOff(adSource)) {
                    showFallback()
                } else {
                    contentView.visibility = View.GONE
                    adContainer.visibility = View.GONE
                    progressView.visibility = View.VISIBLE
                }
            }



            this.itemClickListener = itemClickListener
        }

        /**
         * Clicks reach the listener only while the fallback content is visible, not while an ad or
         * progress is shown.
         */
        override fun onClick(v: View) {
            if (contentView.getVisibility() == View.VISIBLE) {
                super.onClick(v)
            }
        }

        companion object {
            const val scrollIndex: Int = 0
        }
    }

    /**
     * Base for link tiles: localized title, preview image and the click listener. Subclasses
     * differ only in layout and container ratio.
     */
    abstract class LinkItemHolder(parent: ViewGroup, inflater: LayoutInflater, layoutId: Int) :
        ItemHolder(inflater.inflate(layoutId, parent, false)) {
        val rectAnim: RectAnimDrawable
        val titleView: TextView
        val previewView: ImageView

        init {
            rectAnim = RectAnimDrawable(parent)
            titleView = itemView.findViewById(android.R.id.title)
            previewView = itemView.findViewById(android.R.id.primary)
        }

        override fun unbind(requestManager: RequestManager) {
            super.unbind(requestManager)
            requestManager.clear(previewView)
        }

        open fun bind(
            content: TypedContent,
            listener: OnItemClickListener?,
            requestManager: RequestManager,
            imageSize: Int
        ) {
            val context = titleView.context
            val model = content as LinkModel
            val name: String = LocalizedString.getLocalized(context, model.title)
            this.titleView.setText(name)
            // INVISIBLE rather than GONE, so an empty title still keeps its space in the layout.
            this.titleView.setVisibility(if (TextUtils.isEmpty(name)) View.INVISIBLE else View.VISIBLE)

            val preview = model.preview
            // Both the parsed URI and the extension come from the same preview string, and the
            // animated placeholder shows until the image arrives.
            val builder = com.norvenia.stickers.utils.GlideUtils.loadImage(
                requestManager,
                Utils.parseUriOrNull(preview),
                FileExtension.toExt(MimeTypeMap.getFileExtensionFromUrl(preview)),
                imageSize,
                imageSize
            )
            builder.placeholder(rectAnim)
            builder.into(previewView)
            rectAnim.start()

            this.itemClickListener = listener
        }
    }

    open class LinkComboItemHolder(inflater: LayoutInflater, parent: ViewGroup) :
        LinkItemHolder(
            parent, inflater,
            R.layout.link_item_combo
        ) {
        val imageContainer: ProportionalFrameLayout

        init {
            imageContainer = itemView.findViewById(R.id.image_container)
        }

        override fun bind(
            content: TypedContent,
            listener: OnItemClickListener?,
            requestManager: RequestManager,
            imageSize: Int
        ) {
            // Besides the common binding, the combo tile takes its container ratio from the link
            // model's own aspect.
            super.bind(content, listener, requestManager, imageSize)

            val model = content as LinkModel
            imageContainer.setRatio(model.asp)
        }
    }

    open class LinkPortraitItemHolder(inflater: LayoutInflater, parent: ViewGroup) :
        LinkItemHolder(
            parent, inflater,
            R.layout.link_item_port
        ) {
        /**
         * The adapter sets this container's ratio from the preview aspect after bind.
         */
        val proportionalContainer: ProportionalFrameLayout?

        init {
            proportionalContainer = itemView.findViewById(R.id.proportionalPortraitContainer)
        }

        companion object {
            @JvmField
            val LAYOUT = AdCellHolder.Layout.PORTRAIT
        }
    }

    /**
     * Adds nothing to the base link tile except the SQUARE value that getItemViewType matches.
     */
    open class LinkSquareItemHolder(inflater: LayoutInflater, parent: ViewGroup) :
        LinkItemHolder(
            parent, inflater,
            R.layout.link_item_square
        ) {

        companion object {
            @JvmField
            val LAYOUT = AdCellHolder.Layout.SQUARE
        }
    }

    /**
     * Ad tile used for every adapter layout other than PORTRAIT and COMBO.
     */
    open class AdEffectsItemHolder(inflater: LayoutInflater, parent: ViewGroup) :
        AdItemHolder(
            R.layout.ad_effects_item,
            inflater, parent, LAYOUT
        ) {

        companion object {
            @JvmField
            val LAYOUT = AdCellHolder.Layout.SQUARE
        }
    }

    /**
     * Shows one native ad cell, a loading view or a go-pro dummy, choosing between them from the
     * fetcher's cells for the item's AdSource.
     */
    abstract class AdItemHolder(
        layoutId: Int,
        val inflater: LayoutInflater,
        parent: ViewGroup,
        val layout: AdCellHolder.Layout
    ) : ItemHolder(inflater.inflate(layoutId, parent, false), 0) {

        /**
         * Holds the last per-source ordinal bound, compared with the new one in bind for the
         * one-second rule.
         */
        var boundPosition = defaultIndex

        val progressView: View = itemView.findViewById(android.R.id.progress)
        val contentView: View = itemView.findViewById(android.R.id.primary)
        val adContainer: ViewGroup = itemView.findViewById(android.R.id.content)
        val titleView: View = contentView.findViewById(android.R.id.title)
        val advertisementView: View = itemView.findViewById(R.id.advertisement)
        val advertisementLongView: View = itemView.findViewById(R.id.advertisement_long)
        /**
         * Height added below the ad container when the long advertisement label shows.
         */
        val labelHeight: Int =
            parent.resources.getDimensionPixelSize(R.dimen.native_ad_long_label_height)
        var showLabel = false

        init {
            contentView.setOnClickListener(this)
        }

        override fun unbind(requestManager: RequestManager) {
            super.unbind(requestManager)
            adContainer.tag = null
        }

        /**
         * Gives the ad container a bottom margin of labelHeight when the label is visible and 0
         * when it is not.
         */
        open fun setLabelMargin(visible: Boolean) {
            val lp = adContainer.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = if (visible) labelHeight else 0
            adContainer.layoutParams = lp
        }

        /**
         * position here is the ad's ordinal within its source taken from adPositions, not the
         * adapter position.
         */
        fun bind(
            content: TypedContent,
            listener: OnItemClickListener?,
            fetcher: AdCellFetcher?,
            instanceId: Int,
            position: Int,
            fetchId: Int,
            lastUpdateTime: Long
        ) {
            val oldPosition = boundPosition
            boundPosition = position

            val adSource = (content as AdModel).adSource

            var visible = Settings.isAdmobCellShowLabel(inflater.context)
            // The margin is changed only when the label setting differs from what this holder last
            // applied.
            if (visible != showLabel) {
                setLabelMargin(visible.also { showLabel = it })
            }

            // Rebinding the same position within a second keeps the fallback already shown
            if (System.currentTimeMillis() - lastUpdateTime < 1000 && oldPosition == position &&
                contentView.visibility == View.VISIBLE
            ) {
                // Keeps the dummy when the same ordinal is rebound within one second of the last
                // data change and the fallback is already visible.
                showFallback(instanceId, position)
                return
            }

            if (!adSource.isValid()) {
                showFallback(instanceId, position)
                return
            }

            if (fetcher != null) {
                // Runs under the fetcher's lock. For example, ordinal 5 with a maximum of 3 cells
                // picks index 2, so slots reuse cells cyclically.
                val cell = synchronized(fetcher, {
                    val cells = fetcher.getCells(adSource)
                    val index = position % fetcher.getMaxCount(adSource)
                    var c = if (cells.size > index) cells[index] else null

                    // A cell loaded in the current retry round is treated as absent for an adapter
                    // whose fetchId differs from that round.
                    val isStale = c != null && c.loadTime == fetcher.retryCount.toLong() && fetchId != fetcher.retryCount

                    if (isStale) {
                        c = null
                    }

                    if (c != null) {
                        // With a cell in hand the fetcher only tops up if needed; without one a
                        // new cell is requested while the source has fewer than its maximum.
                        fetcher.loadIfNeeded(adSource)
                    } else if (fetcher.getCells(adSource).size < fetcher.getMaxCount(adSource)) {
                        // While backing off, a new load starts only after 5 seconds since the last one
                        if (!fetcher.isBackingOff(adSource) || System.currentTimeMillis() - fetcher.lastLoadTime > 5000) {
                            fetcher.loadCell(adSource, null)
                        }
                    }
                    return@synchronized c
                })
                if (cell != null) {
                    try {
                        // The callback is stored as the container's tag, and unbind clears it. On
                        // detach with a matching fetch id the dummy is shown; otherwise the
                        // loading view is.
                        adContainer.setTag(object : AdCellHolder.Callback {
                            override fun onViewDetached(viewId: Int) {
                                try {
                                    if (viewId == fetchId) {
                                        this@AdItemHolder.showFallback(instanceId, position)
                                    } else {
                                        this@AdItemHolder.showLoading()
                                    }
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                }
                            }
                        })

                        cell.attachTo(fetchId, inflater, adContainer, layout)

                        adContainer.setVisibility(View.VISIBLE)
                        // With the long label enabled the short advertisement marker is hidden and
                        // the long one shown, and the other way round.
                        visible = !showLabel
                        advertisementView.setVisibility(if (visible) View.VISIBLE else View.GONE)
                        advertisementLongView.setVisibility(if (visible) View.GONE else View.VISIBLE)

                        contentView.setVisibility(View.GONE)
                        progressView.setVisibility(View.GONE)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        // Any failure while attaching the cell falls back to the dummy instead of
                        // leaving a half-built ad.
                        showFallback(instanceId, position)
                    }
                } else if (fetcher.isBackingOff(adSource)) {
                    showFallback(instanceId, position)
                } else {
                    showLoading()
                }
            }

            this.itemClickListener = listener
        }

        /**
         * Hides the content, the ad and both advertisement markers, leaving only the progress
         * view.
         */
        fun showLoading() {
            contentView.visibility = View.GONE
            adContainer.visibility = View.GONE
            advertisementView.visibility = View.GONE
            advertisementLongView.visibility = View.GONE
            progressView.visibility = View.VISIBLE
        }

        /**
         * Portrait tiles use "category" dummies and the others "effect" dummies, chosen by
         * instanceId + position. Square, combo and other layouts pass null, contentView and
         * titleView respectively as the last argument.
         */
        fun showFallback(instanceId: Int, position: Int) {
            val context = inflater.context
            val dummy = Settings.getGoProDummy(
                context, if (layout == AdCellHolder.Layout.PORTRAIT) "category" else "effect",
                instanceId + position
            )

            contentView.visibility = View.VISIBLE
            adContainer.visibility = View.GONE
            advertisementView.visibility = View.GONE
            advertisementLongView.visibility = View.GONE
            progressView.visibility = View.GONE

            val layoutId = layout
            if (layoutId == AdCellHolder.Layout.SQUARE) {
                AdCellHolder.bindGoProDummy(context, dummy, contentView, null)
            } else if (layoutId == AdCellHolder.Layout.COMBO) {
                AdCellHolder.bindGoProDummy(context, dummy, contentView, contentView)
            } else {
                AdCellHolder.bindGoProDummy(context, dummy, contentView, titleView)
            }
        }

        /**
         * Clicks reach the listener only while the dummy is visible, so taps on a loaded ad or the
         * loading view do nothing here.
         */
        override fun onClick(v: View) {
            if (contentView.visibility == View.VISIBLE) {
                super.onClick(v)
            }
        }

        companion object {
            const val defaultIndex = 0
        }
    }

    abstract class ItemHolder : MultiChoiceController.MultiChoiceViewHolder {
        @JvmField
        var itemClickListener: OnItemClickListener? = null

        /**
         * Passes the item view twice, and a third time only when it is a StatedView; otherwise
         * null.
         */
        constructor(itemView: View) :
                super(itemView, itemView, (if (itemView is StatedView) itemView else null))

        /**
         * The variant argument is not used; both extra views are passed as null.
         */
        constructor(itemView: View, variant: Int) : super(itemView, null, null)

        override fun onClick(v: View) {
            if (itemClickListener != null) itemClickListener!!.onItemClick(this, v)
        }

        /**
         * Final and always false, so no subclass consumes a long click here. FxDocItemHolder
         * handles long presses through its own container listener instead.
         */
        final override fun onLongClick(v: View): Boolean {
            return false
        }

        /**
         * Clears the click listener so a recycled holder ignores clicks until bound again.
         */
        open fun unbind(requestManager: RequestManager) {
            itemClickListener = null
        }
    }

    interface OnImageLoadedCallback {
        /**
         * loaded is true when a preview finished loading and false when an original did.
         */
        fun onImageLoaded(holder: FxDocItemHolder?, itemId: Long, loaded: Boolean)
    }
}
