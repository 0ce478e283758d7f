/*
 * Shows web image search tags as a row of clickable chips inside a single group item. filterTags
 * narrows the full tag list held in filterPair by a query, stores the result in tags and refreshes
 * when the list instance changes. Tapping a chip passes its text to tagClickListener. When
 * bindedCallback is set, it is cast to PhotoChooserWebFragment and told about each tag shown.
 */
package com.norvenia.photolab.adapters.groups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

import com.informe.barbify.R
import com.norvenia.photolab.client.ImageSearchAPI
import com.norvenia.photolab.fragments.PhotoChooserWebFragment
import com.norvenia.photolab.models.EditablePair
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.stickers.adapters.RecycledView
import com.norvenia.stickers.utils.UtilsCommon

import java.util.Locale

class PhotoChooserWebTagAdapter(
    activityOrFragment: ActivityOrFragment,
    val bindedCallback: OnBindedCallback?,
    val tagClickListener: OnTagClickListener?
) : GroupAdapter<RecyclerView.ViewHolder>() {

    companion object {
        val TAG = KtUtils.tagOf(PhotoChooserWebTagAdapter::class)
    }

    private val inflater = LayoutInflater.from(activityOrFragment.requireContext())

    @JvmField var tags: List<ImageSearchAPI.Tag>? = null
    /**
     * The tag is read back from the chip's text, and a view that is not a TextView is ignored.
     */
    private val chipClickListener = View.OnClickListener {
        val tag = (it as? TextView)?.text ?: return@OnClickListener
        tagClickListener?.onTagClick(tag.toString())
    }

    override fun isItemSelectable(position: Int) = true

    override fun getItemViewType(position: Int): Int = R.layout.web_image_tag_item

    /**
     * The position is used as the id; there is only ever position 0.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * All tags share one row, so the count is 0 or 1, and it is 0 whenever showTags is false.
     */
    override fun getItemCount() = if (tags == null || !showTags) 0 else 1

    override fun getAdapterName() = TAG

    override fun getItem(position: Int) =
        if (Utils.isValidIndex(position, tags)) tags!![position] else null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return TagHolder(inflater, parent)
    }

    class TagHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.web_image_tag_item, parent, false)
    ),
        RecycledView {
        val chipContainer: ViewGroup

        init {
            chipContainer = itemView as ViewGroup
        }

        override fun recycle() {

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as TagHolder
        val tags = tags
        val tagsCount = tags?.size ?: 0
        val chipContainer = vh.chipContainer
        val viewCount = chipContainer.childCount
        // Existing chips are reused, missing ones are inflated and extras are hidden rather than
        // removed. For example, 5 chips and 3 tags hide chips 3 and 4, while 2 chips and 4 tags
        // inflate two more.
        for (i in 0 until maxOf(viewCount, tagsCount)) {
            var itemView = chipContainer.getChildAt(i) as? TextView
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.web_image_tag_chip, chipContainer, false)
                    as TextView
                chipContainer.addView(itemView)
            }
            // The listener is set again on every bind because onViewRecycled clears it.
            itemView.setOnClickListener(chipClickListener)
            if (i < tagsCount) {
                itemView.visibility = View.VISIBLE
                val tag = tags!![i].tag
                itemView.text = tag

                // bindedCallback must be a PhotoChooserWebFragment, or this cast throws.
                bindedCallback?.let { (it as PhotoChooserWebFragment).onTagBound(tag) }
            } else {
                itemView.visibility = View.GONE
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val vh = holder as TagHolder
        super.onViewRecycled(vh)
        vh.chipContainer.children.forEach { it.setOnClickListener(null) }
    }

    interface OnBindedCallback

    /**
     * second holds the unfiltered tags, and first holds each tag's lowercase words at the same
     * index. first is reused while it is non-null, so it must be set back to null whenever second
     * changes.
     */
    @JvmField var filterPair = EditablePair<List<List<String>>?, List<ImageSearchAPI.Tag>?>(null, null)
    @JvmField var pendingRunnable: Runnable? = null
    @JvmField var showTags = true

    fun filterTags(sequence: CharSequence?, listener: Filter.FilterListener?) {
        val old = filterPair
        var (cache, tags) = old
        val result: List<ImageSearchAPI.Tag>? = when {
            // A blank query or an empty source returns the source list itself.
            sequence.isNullOrBlank() || UtilsCommon.isEmpty(tags) -> tags
            tags.isNullOrEmpty() -> emptyList()
            else -> {
                if (cache == null) {
                    // Each tag is split on single spaces.
                    cache = tags.map { it.tag.lowercase(Locale.US).split(' ') }
                    filterPair.setFirst(cache)
                }
                val constrainOriginal = sequence.toString()
                    .lowercase(Locale.US)
                    .trim()
                    .replace("  ", " ")
                // Tags with a word starting with the query go first, then tags containing it elsewhere
                val soft = ArrayList<ImageSearchAPI.Tag>(tags.size)
                val hard = ArrayList<ImageSearchAPI.Tag>(tags.size)
                // A word that starts with the query sends the tag to hard and stops the scan. A
                // match inside a word is remembered for soft, while later words are still checked
                // for a prefix match. For example, the query "cat" puts "wild cat" in hard and
                // "bobcat" in soft.
                for (i in tags.indices) {
                    val tag = cache[i]
                    var softTag: ImageSearchAPI.Tag? = null
                    for (key in tag) {
                        val index = key.indexOf(constrainOriginal)
                        if (index < 0) continue
                        val original = tags[i]
                        if (index == 0) {
                            hard.add(original)
                            softTag = null
                            break
                        }
                        softTag = original
                    }
                    if (softTag != null) {
                        soft.add(softTag)
                    }
                }
                when {
                    hard.isEmpty() -> soft
                    soft.isEmpty() -> hard
                    else -> {
                        hard.addAll(soft)
                        hard
                    }
                }
            }
        }

        // The check is by identity, so a fresh filtered list always refreshes, even if its
        // contents are unchanged.
        if (this.tags !== result) {
            val oldCount = itemCount
            this.tags = result
            refreshFromCount(oldCount)
        }
        // The listener gets 0 when the result is null.
        listener?.onFilterComplete(result?.size ?: 0)
    }

    interface OnTagClickListener {
        fun onTagClick(tag: String)
    }
}
