/*
 * Shows a horizontal row of tag chips that a TagsLoader fetches under TAGS_LOADER_ID. The first
 * load starts in onActivityCreated. onStart, the connection observer and refresh start a new load
 * only when no loader exists, and onFailure destroys the loader so that these paths can retry.
 * onSuccess takes the Tags styling from the loader, tints the row and the chips, and hands the
 * list to the adapter. A tap opens search for the "more" chip, or otherwise opens
 * CompositionTagActivity for the chip's term.
 */
package com.norvenia.photolab.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.informe.barbify.R
import com.norvenia.photolab.activities.CompositionTagActivity
import com.norvenia.photolab.activities.MainBaseActivity
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.adapters.TagChipAdapter
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.CompositionAPI.Tag
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.loaders.RetrofitLoader
import com.norvenia.photolab.loaders.RetrofitLoaderManager
import com.norvenia.photolab.loaders.TagsLoader
import com.norvenia.photolab.models.config.Tags
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon

open class TagsListFragment : ToolbarFragment(), RetrofitLoader.Callback<Any> {

    companion object {
        @JvmField val TAG = UtilsCommon.getTag("TagsListFragment")

        /**
         * Each lookup, load and destroy in this class uses this one id.
         */
        private const val TAGS_LOADER_ID = 563432
    }

    private var recyclerView: RecyclerView? = null
    private var chipAdapter: TagChipAdapter? = null

    /**
     * The EXTRA_UID argument, or null when the key is absent. onViewCreated sets it before
     * onActivityCreated, and createLoader passes it to TagsLoader.
     */
    private var uid: Int? = null

    /**
     * Filled from the loader in onSuccess; it stays null until a load succeeds.
     */
    private var tags: Tags? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tags_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        RetrofitLoaderManager.load(LoaderManager.getInstance(this), TAGS_LOADER_ID, this)
    }

    override fun onStart() {
        super.onStart()

        val context = requireContext()
        val loaderManager = LoaderManager.getInstance(this)
        // Loads again only when the last attempt failed and the device is online.
        if (loaderManager.getLoader<Any>(TAGS_LOADER_ID) == null && UtilsCommon.isOnline(context)) {
            RetrofitLoaderManager.load(loaderManager, TAGS_LOADER_ID, this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = requireContext()

        val args = arguments
        uid = if (args != null && args.containsKey(Intent.EXTRA_UID)) {
            args.getInt(Intent.EXTRA_UID)
        } else {
            null
        }

        // The layout's root must be a RecyclerView, or this cast throws.
        recyclerView = view as RecyclerView
        recyclerView!!.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        chipAdapter = TagChipAdapter(this, object : OnItemClickListener {
            override fun onItemClick(vh: RecyclerView.ViewHolder, v: View) {
                if (UtilsCommon.isDestroyed(this@TagsListFragment) || recyclerView == null || chipAdapter == null) {
                    return
                }
                val pos = vh.adapterPosition
                // Also ignores taps while the next-activity lock is held.
                if (pos == RecyclerView.NO_POSITION || isLockedStartNextActivity()) {
                    return
                }

                val tag = chipAdapter!!.getItem(pos) ?: return

                val activity = requireActivity()
                AnalyticsEvent.logTagTapped(activity, tag, false, null, pos)

                // An identity check against the shared moreTag instance. If the host is not a
                // MainBaseActivity, even that chip takes the else branch.
                if (tag === TagChipAdapter.moreTag && activity is MainBaseActivity) {
                    activity.showSearch(true, true)
                } else {
                    val queryOrLink = tag.term ?: return

                    val intent = CompositionTagActivity.createIntentWithDefaults(activity, queryOrLink, false, null)
                    Tags.put(intent, tags)
                    withExtraTheme(intent)
                    startActivity(intent)
                    // Updates the lock time after each launch; isLockedStartNextActivity reads the
                    // same lock at the top of this handler.
                    updateLockTime()
                }
            }
        })
        recyclerView!!.adapter = chipAdapter

        // reload the tags once the connection is back
        ConnectionLiveData.observeConnection(context, viewLifecycleOwner) {
            if (!UtilsCommon.isDestroyed(this)) {
                val loaderManager = LoaderManager.getInstance(this)
                if (loaderManager.getLoader<Any>(TAGS_LOADER_ID) == null) {
                    RetrofitLoaderManager.load(loaderManager, TAGS_LOADER_ID, this)
                }
            }
        }
    }

    /**
     * Reloads the tags: a running loader is told its content changed, otherwise a new load starts.
     */
    fun refresh() {
        if (UtilsCommon.isDestroyed(this)) return
        val loaderManager = LoaderManager.getInstance(this)
        val loader = loaderManager.getLoader<Any>(TAGS_LOADER_ID)
        if (loader != null) {
            // On a started loader this forces a reload; on a stopped one it marks the content as
            // changed.
            loader.onContentChanged()
        } else {
            RetrofitLoaderManager.load(loaderManager, TAGS_LOADER_ID, this)
        }
    }

    override fun createLoader(): RetrofitLoader<List<Tag>, CompositionAPI> {
        val context = requireContext()
        return TagsLoader(context, RestClient.getClient(context), uid)
    }

    override fun onSuccess(data: Any) {
        // The data is the List<Tag> produced by the TagsLoader from createLoader.
        val list = data as List<Tag>
        if (UtilsCommon.isDestroyed(this)) return

        val loaderManager = LoaderManager.getInstance(this)
        val l: Loader<*>? = loaderManager.getLoader<Any>(TAGS_LOADER_ID)
        if (l is TagsLoader) {
            this.tags = l.tags
        }

        if (chipAdapter != null) {
            // Both colors are null when no Tags config arrived, and then the background is left
            // unchanged.
            val tagColor = tags?.let { UtilsCommon.parseColor(it.tintColor) }
            val bgColor = tags?.let { UtilsCommon.parseColor(it.bgColor) }
            bgColor?.let { recyclerView?.setBackgroundColor(it) }

            // The old count is read before the list is replaced, so refreshFromCount receives the
            // previous size.
            val size = chipAdapter!!.itemCount
            chipAdapter!!.tags = list
            chipAdapter!!.tagColor = tagColor
            chipAdapter!!.refreshFromCount(size)
        }
    }

    override fun onFailure(e: Exception) {
        if (UtilsCommon.isDestroyed(this)) return

        val loaderManager = LoaderManager.getInstance(this)
        // Once the loader is destroyed, getLoader returns null, so the next onStart, connection
        // change or refresh starts a fresh load.
        loaderManager.destroyLoader(TAGS_LOADER_ID)
    }
}
