/*
 * Loads the list of typed content for this fragment's current content type and id, then passes the
 * finished list to setContent. onContentLoaded packs the ids into a Bundle, onCreateLoader reads
 * them back to build the loader, and onLoadFinished accepts the result only while the fragment is
 * alive and the loader id still matches.
 */
package com.norvenia.photolab.fragments

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.norvenia.photolab.loaders.ContentCursorLoader
import com.norvenia.photolab.models.TypedContent
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon

class ContentListFragment : AbsContentListFragment(), LoaderManager.LoaderCallbacks<List<TypedContent>> {

    override fun onContentLoaded() {
        val args = Bundle()
        args.putInt("content_type", contentType)
        args.putInt("content_id", contentId)
        args.putString("legacy_id", legacyId)
        // The loader id is the bitwise OR of type and id, so type 2 and id 5 give 7. If a loader
        // with that id already exists, initLoader reuses it and ignores these args.
        loaderManager.initLoader(contentType or contentId, args, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<TypedContent>> {
        val context: Context = requireContext()
        val contentType = args!!.getInt("content_type")
        val contentId = args.getInt("content_id")
        val legacyId = args.getString("legacy_id")
        return ContentCursorLoader(context, contentType, contentId, legacyId)
    }

    override fun onLoadFinished(cursorLoader: Loader<List<TypedContent>>, data: List<TypedContent>?) {
        // A result is dropped, leaving the shown content as it is, if it is null or if its loader
        // id no longer matches the current type and id.
        if (UtilsCommon.isDead(this) || cursorLoader.id != contentType or contentId || data == null) return
        setContent(data)
    }

    override fun onLoaderReset(cursorLoader: Loader<List<TypedContent>>) {
        setContent(null)
    }

    companion object {
        @JvmField
        val TAG = KtUtils.tagOf(ContentListFragment::class)
    }
}
