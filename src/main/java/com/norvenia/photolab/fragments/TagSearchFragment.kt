/*
 * Searches tags over the network as the query changes, lists the results and opens a tag's
 * compositions when one is tapped. onViewCreated reads the Tags config from the arguments, builds
 * the API client and the adapter, then runs an empty-query search so the best tags show first.
 * Each later query cancels the call still held in tagsCall before starting a new one. Both
 * callbacks return early once the fragment is destroyed.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.informe.barbify.R
import com.norvenia.photolab.activities.CompositionTagActivity
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.adapters.TagSearchListAdapter
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.CompositionAPI.Tag
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.models.config.Tags
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.stickers.utils.UtilsCommon
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TagSearchFragment : SearchFragment() {

    companion object {
        private val TAG = UtilsCommon.getTag("TagSearchFragment")

        const val initialSelection = 0
    }

    /**
     * Set in onViewCreated, so onQueryChanged must not run before it.
     */
    private lateinit var compositionAPI: CompositionAPI
    /**
     * The latest search call, kept so the next query can cancel it.
     */
    private var tagsCall: Call<List<Tag>>? = null
    lateinit var mTagSearchListAdapter: TagSearchListAdapter
    /**
     * Read from the arguments; it is null when none were passed.
     */
    var tags: Tags? = null

    override fun getNothingFoundTextRes(): Int {
        return R.string.search_nothing_found
    }

    override fun getHintTextRes(): Int {
        return R.string.search_tags
    }

    override fun onQueryChanged(query: String?) {
        if (tagsCall != null && !tagsCall!!.isCanceled) {
            tagsCall!!.cancel()
        }
        nothingFoundView.visibility = View.INVISIBLE
        searchList.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE

        // A non-empty url sends every non-empty query to the same custom endpoint, and the query
        // text is not passed to it.
        val url = tags?.getCorrectUrl(requireContext())
        // Example: "" goes to searchBest; "cat" with no custom url goes to searchHints("cat");
        // "cat" with a url goes to searchCustom(url).
        val call: Call<List<Tag>>? = when {
            TextUtils.isEmpty(query) -> {
                compositionAPI.searchBest()
            }
            !url.isNullOrEmpty() -> {
                compositionAPI.searchCustom(url)
            }
            else -> {
                compositionAPI.searchHints(query!!)
            }
        }

        tagsCall = call
        call?.enqueue(object : Callback<List<Tag>> {

            override fun onFailure(call: Call<List<Tag>>, t: Throwable) {
                if (UtilsCommon.isDestroyed(this@TagSearchFragment)) return
                showNothingFound()
                // A call cancelled by a newer query stops here, so it neither shows an error nor
                // closes the search.
                if (call.isCanceled) return

                ErrorHandler.showError(context, t)
                closeSearch()
            }

            override fun onResponse(call: Call<List<Tag>>, response: Response<List<Tag>>) {
                if (UtilsCommon.isDestroyed(this@TagSearchFragment)) return

                showNothingFound()

                // A true result is the success path; any other result closes the search.
                if (ErrorHandler.handleResponseError(context, response)) {
                    // A null body becomes an empty list, which then shows the nothing-found view.
                    mTagSearchListAdapter.tags = response.body() ?: listOf()
                    mTagSearchListAdapter.notifyDataSetChanged()

                    if (mTagSearchListAdapter.itemCount <= 0) {
                        searchList.visibility = View.INVISIBLE
                        nothingFoundView.visibility = View.VISIBLE
                    }
                } else closeSearch()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        tags = Tags.getOrNull(arguments)

        compositionAPI = RestClient.getClient(context)
        // opens the compositions of the tapped search result
        mTagSearchListAdapter = TagSearchListAdapter(this, object : OnItemClickListener {
            override fun onItemClick(vh: RecyclerView.ViewHolder, v: View) {
                val pos = vh.adapterPosition
                if (UtilsCommon.isDestroyed(this@TagSearchFragment) || pos == RecyclerView.NO_POSITION) {
                    return
                }
                // getOrNull skips a position that is past the end of the current list.
                val term = mTagSearchListAdapter.tags.getOrNull(pos)?.term ?: return
                val intent = CompositionTagActivity.createIntentWithDefaults(context, term, false, null)
                // Passes the same Tags config on to the opened screen.
                Tags.put(intent, tags)
                startActivity(intent)
            }
        })
        searchList.adapter = mTagSearchListAdapter

        onQueryChanged("")
    }
}
