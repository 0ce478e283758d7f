/*
 * Builds an ACTION_SEND intent that hands one file to the app picked by an AppShareItem. The MIME
 * type comes from the file itself, and the file is exposed as a FileProvider content uri that is
 * granted to the receiving activities.
 */
package com.norvenia.photolab.utils.share.providers

import android.content.Intent
import androidx.core.content.FileProvider
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.stickers.utils.MimeUtils
import java.io.File

class DefaultShare {
    companion object {
        fun createShareIntent(
            fragment: ActivityOrFragment,
            shareItem: AppShareItem,
            file: File
        ): Intent {
            val ctx = fragment.requireContext()

            val intent = Intent(Intent.ACTION_SEND)
            shareItem.setPackage(intent)
            intent.type = MimeUtils.getMimeTypeFromFile(file)
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for FILE_PROVIDER_AUTHORITY, and this method does not catch it.
            FileProvider.getUriForFile(ctx, Utils.FILE_PROVIDER_AUTHORITY, file).apply {
                Utils.grantUriToActivities(ctx, intent, this)
                intent.putExtra(Intent.EXTRA_STREAM, this)
            }
            return intent
        }
    }
}
