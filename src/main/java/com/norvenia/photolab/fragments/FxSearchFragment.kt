/*
 * Searches effect templates in the local SQLite database and shows them in the fragment's result
 * list. Each query change starts an IO coroutine that first cancels and waits for the previous
 * search, builds and runs SQL, then switches to Main to give the rows to FxSearchListAdapter,
 * which GroupRecyclerViewAdapter wraps. With no selected filter and a short query, it returns
 * filter suggestions with match counts instead of templates. The selected filter survives
 * recreation through the instance state, and changing it or the config settings reruns the last
 * query.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.informe.barbify.R
import com.norvenia.photolab.adapters.FxSearchListAdapter
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.db.ColumnIndex
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ConfigSettingsChangedEvent
import com.norvenia.photolab.models.SearchFilterInfo
import com.norvenia.photolab.models.SearchFilterModel
import com.norvenia.photolab.models.SearchResultModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.utils.EventBusUtils
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FxSearchFragment : SearchFragment() {

    /**
     * When non-null, this filter narrows every result and turns off suggestion mode.
     */
    var selectedFilter: SearchFilterModel? = null

    private var groupAdapter: GroupRecyclerViewAdapter? = null

    var listAdapter: FxSearchListAdapter? = null

    private var searchJob: Job? = null

    override fun getHintTextRes(): Int = R.string.search_fx

    override fun getNothingFoundTextRes(): Int = R.string.search_effect_not_found

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: ConfigSettingsChangedEvent) {
        // The search reruns with the last trimmed text so that results reflect the new settings.
        if (UtilsCommon.isDead(this)) return
        onQueryChanged(mLastTrimmedText)
    }

    override fun onQueryChanged(text: String?) {
        // The previous job is kept so the new coroutine can cancel it and wait for it, which
        // leaves only the latest search writing to the adapter.
        val oldSearchJob = searchJob
        searchJob = lifecycleScope.launch(Dispatchers.IO) {
            if (oldSearchJob != null && oldSearchJob.isActive) {
                oldSearchJob.cancelAndJoin()
            }
            // A newer query may have cancelled this job while it waited for the old one.
            if (!isActive) return@launch
            val data = search(text)

            withContext(Dispatchers.Main) {
                // This check is repeated because cancellation can arrive while the search runs.
                if (!isActive) return@withContext
                showNothingFound()

                listAdapter!!.apply {
                    items = data
                    query = text
                    notifyCountChanged(-1, -1)
                }

                // After an update that leaves the adapter empty, the list is hidden and the
                // nothing-found view is shown.
                if (listAdapter!!.itemCount <= 0) {
                    searchList.visibility = View.INVISIBLE
                    nothingFoundView.visibility = View.VISIBLE
                }
                // The group adapter is attached only once, on the first result.
                if (searchList.adapter == null) {
                    searchList.adapter = groupAdapter
                }
            }
        }
    }

    private fun search(text: String?): List<TypedContent> {
        // Without a filter and with a too short query, show the filter suggestions with their effect counts
        if (selectedFilter == null && (text == null || text.length < minQueryLength)) {
            // For example, the query "a" is shorter than 2 with no filter, so it lands here. Each
            // suggestion's count is the number of distinct templates that match its filter
            // selection, or 0 when the cursor is empty.
            val db = DbHelper.getInstance(context!!)
            val suggestions = SearchFilterInfo.getSuggestions(requireContext())
            val result = ArrayList(suggestions)
            val db2 = db.database.readableDatabase
            for (item in result) {
                val eachSelection = DbHelper.buildFilterSelection(item.filterInfo)
                val sql = "select count(DISTINCT t._id) from templates as t join " +
                        "group_content as gc on gc.content_id=t._id " +
                        "join groups as g on gc.group_id=g._id where $eachSelection;"
                db2.rawQuery(sql, null).use { c ->
                    item.count = if (!c.isClosed && c.moveToFirst()) c.getInt(0) else 0
                }
            }
            return result
        }
        val db = DbHelper.getInstance(context!!)
        val filter = selectedFilter

        val db2 = db.database.readableDatabase
        val sql = StringBuilder()
        sql.apply {
            append("select t.")
            append(TextUtils.join(", t.", db.templateColumns))
            append(",'fx' as _type,g.title as group_name")
        }
        val hasTextFilter = !TextUtils.isEmpty(text)
        val args = if (hasTextFilter) {
            // '/' is the LIKE escape character, so it is doubled first. Otherwise the slashes
            // added before '%' and '_' would be escaped again. For example, "50%_off" becomes
            // "50/%/_off".
            val escaped = text!!.replace("/", "//").replace("%", "/%").replace("_", "/_")
            sql.append(", instr(t.keywords, ?) as instr")
            // The argument order follows the placeholders: the raw text goes to instr and the
            // escaped text goes to LIKE.
            arrayOf(text, escaped)
        } else null

        sql.append(" from templates as t join group_content as gc on gc.content_id=t._id ")
            .append("join groups as g on gc.group_id=g._id where ")

        val appContext = db.appContext

        if (hasTextFilter) {
            sql.append("( t.keywords LIKE '%'||?||'%' ESCAPE '/'")

            // Keyword filters from SearchFilterInfo widen the match beyond a literal substring of
            // t.keywords.
            val keywords = SearchFilterInfo.getKeywords(appContext, text!!)
            if (!UtilsCommon.isEmpty(keywords)) {
                for (kw in keywords) {
                    sql.append(" OR ")
                        .append(DbHelper.buildFilterSelection(kw))
                }
            }
            sql.append(" )")
            if (filter != null) {
                sql.append(" AND ")
            }
        }
        if (filter != null) {
            sql.append(DbHelper.buildFilterSelection(filter.filterInfo))
        }
        // A template in several groups joins once per group, and grouping by id keeps one row for
        // each template.
        sql.append(" group by t._id")
        if (hasTextFilter) {
            // Templates whose keywords contain the text come first, ordered by position (3 before
            // 7), and matches found only through keyword filters (instr 0) come last.
            sql.append(" order by CASE WHEN instr = 0 THEN 1 ELSE 0 END, instr")
        }
        sql.append(';')

        // An empty cursor gives an empty list. Otherwise each row becomes a TemplateModel paired
        // with its group name.
        val result = db2.rawQuery(sql.toString(), args).use { c ->
            if (c.isClosed || !c.moveToFirst()) {
                emptyList<SearchResultModel>()
            } else {
                val columns = ColumnIndex.Fx(c)
                val groupNameIndex = c.getColumnIndex("group_name")
                ArrayList<SearchResultModel>(c.count).apply {
                    do {
                        val fx = TemplateModel(appContext, c, columns)
                        add(SearchResultModel(fx, c.getString(groupNameIndex)))
                    } while (c.moveToNext())
                }
            }
        }
        return result
    }

    /**
     * This is also called with null when the filter chip is clicked, which clears the filter and
     * searches again.
     */
    fun showSelectedFilter(filter: SearchFilterModel?) {
        selectedFilter = filter
        UtilsCommon.invisibleForNow(filterView)
        if (filter != null) {
            filterView.text = LocalizedString.getLocalized(context, filter.text)
            filterView.visibility = View.VISIBLE
        } else {
            filterView.visibility = View.GONE
        }
        onQueryChanged(mLastTrimmedText)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This value is read back in onViewCreated.
        outState.putParcelable(filterModelKey, selectedFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        EventBusUtils.registerFragment(this)
        selectedFilter = savedInstanceState?.getParcelable(filterModelKey)
        filterView.setOnClickListener { showSelectedFilter(null) }
        listAdapter = FxSearchListAdapter(this) { holder, v ->
            UtilsCommon.hideSoftKeyboard(context, view)
            CallbackDispatcher(2, this, context).onItemClick(holder, v)
        }
        groupAdapter = GroupRecyclerViewAdapter(FxSearchFragment.tag, listOf(listAdapter))
        // Adapters must exist before this call, because it starts a search whose Main step
        // dereferences listAdapter with !!.
        showSelectedFilter(selectedFilter)
    }

    companion object {
        val tag = KtUtils.tagOf(FxSearchFragment::class)
        private const val filterModelKey = "filterModel"
        /**
         * Without a filter, queries of 0 or 1 characters show suggestions.
         */
        private const val minQueryLength = 2
    }
}
