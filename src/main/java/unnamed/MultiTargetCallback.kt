/*
 * Serves two unrelated result paths, and what target and extra hold depends on which path is used.
 * As an activity-result callback, it forwards a result-code and Intent pair to a CallbackManager
 * and then drops a one-shot launcher. As a post-execute hook, it hands chosen photos to a
 * PhotoChooserPagerFragment.
 */
package unnamed

import android.content.Intent
import android.util.Pair
import android.widget.ImageView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import com.facebook.CallbackManager
import com.facebook.internal.CallbackManagerImpl
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlin.jvm.internal.Ref

class MultiTargetCallback(
    target: Any?, extra: Any?, requestCode: Int,
    kind: Int
) : ActivityResultCallback<Any?>,
    KtUtils.OnPostExecute<Any?> {

    val kind: Int
    val target: Any?
    val requestCode: Int
    val extra: Any?

    init {
        this.kind = kind
        this.target = target
        this.requestCode = requestCode
        this.extra = extra
    }

    override fun onActivityResult(result: Any?) {
        (if (target != null) target as CallbackManager? else CallbackManagerImpl())?.onActivityResult(
            requestCode,
            (result as Pair<Int, Intent>).first,
            result.second
        )
        // Here extra must be a Ref holding the launcher. The launcher is unregistered and cleared
        // under a lock on itself, so a later result finds null and skips this step.
        val ref = extra as Ref.ObjectRef<ActivityResultLauncher<*>?>
        ref.element?.let { launcher ->
            synchronized(launcher) {
                launcher.unregister()
                ref.element = null
            }
        }
    }

    override fun onResult(result: Any?) {
        val uris = result as ArrayList<CropNRotateModel>?
        val fragment = target as PhotoChooserPagerFragment
        // The pending selection is cleared first, so a null or empty list still resets it without
        // choosing anything.
        fragment.setPendingSelection(null, null)
        if (!UtilsCommon.isEmpty(uris)) {
            fragment.onPhotosChosen(
                uris, "gallery", extra as ImageView?,
                requestCode, null, null, null
            )
        }
    }

    constructor(target: CallbackManager?, requestCode: Int, extra: Ref.ObjectRef<*>?) : this(
        target, extra, requestCode, 2
    )
}
