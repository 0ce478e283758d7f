/*
 * Starts a category deep link when a view is clicked, passing the stored category id to
 * DeepLinkJobLauncher with the stored context.
 */
package unnamed

import com.norvenia.photolab.activities.deeplink.DeepLinkJobInputData
import com.norvenia.photolab.activities.deeplink.DeepLinkJobLauncher
import com.norvenia.photolab.activities.deeplink.DeepLinkType

class CategoryDeepLinkClickListener(
    val context: android.content.Context,
    val category: Int
) : android.view.View.OnClickListener {

    override fun onClick(view: android.view.View) {
        val ctx = context
        val cat = category
        // Only the type and category carry data here; the Uri is Uri.EMPTY and the other fields
        // are -1, null or false.
        val data = DeepLinkJobInputData(
            android.net.Uri.EMPTY,
            DeepLinkType.Category,
            cat,
            -1,
            null,
            null,
            false,
            null,
            false,
            null,
            false,
            null
        )
        DeepLinkJobLauncher.launch(ctx, data)
    }
}
