/*
 * Handles several kinds of asynchronous results for different screens in one class. Each callback
 * casts the stored activity to the concrete activity it serves, so the caller must pass an
 * activity of that type or the cast throws. Version checks, launch reasons and fragment results go
 * to `BlockedVersionActivity`, `ToolbarActivity` and `WebVideoChooserActivity`. `onResult` uses
 * the `kind` value to choose between `NewPhotoChooserActivity` and `PostprocessingActivity`.
 */
package com.norvenia.photolab.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.norvenia.photolab.activities.web_banner.WebBannerActivity
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.ProgressDialogFragment
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.ResultInfo
import com.norvenia.photolab.models.config.ShowOnLaunchReason
import com.norvenia.photolab.utils.AppVersionChecker
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.ShowOnLaunchReasonCallback
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * `kind` is read only by `onResult`: 1 means a category result for the photo chooser, and any
 * other value means a processing result for the postprocessing screen.
 */
class ActivityResultHandler(
    val activity: AppCompatActivity,
    val kind: Int
) :
    AppVersionChecker.Callback,
    KtUtils.OnPostExecute<Any?>,
    ShowOnLaunchReasonCallback,
    FragmentResultListener {

    override fun onBlockedVersionResult(installed: Boolean) {
        val a = activity as BlockedVersionActivity
        if (!installed) a.showUpdateDialog()
        else AnalyticsEvent.logAppUpdateBlockShow(a, true)
    }

    override fun onLaunchReason(reason: ShowOnLaunchReason?) {
        val a = activity as ToolbarActivity
        // The reason arrives asynchronously, so the activity may already be destroyed, and
        // starting a new activity from it is skipped.
        if (!UtilsCommon.isDestroyed(a)) {
            // Both null and `NO` mean nothing is shown; any other reason opens the web banner with
            // the request code passed as is.
            if (reason != null && reason != ShowOnLaunchReason.NO)
                WebBannerActivity.startFromLaunch(a, 46248, reason)
        }
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        val a = activity as WebVideoChooserActivity
        when (requestKey) {
            "video_selected" -> {
                // A missing or unparsable URI ends handling silently, before any progress dialog
                // is shown.
                val uri = Utils.parseUriOrNull(result.getString("video_uri")) ?: return

                val progressFragment =
                    ProgressDialogFragment.show(a, a.supportFragmentManager)

                // `launch` on `Main` dispatches the body to run later rather than inline, so the
                // progress dialog is shown first and is dismissed inside the coroutine just before
                // the URI is handed on.
                val job = a.lifecycleScope.launch(Dispatchers.Main) {
                    progressFragment?.dismiss()
                    a.onVideoSelected(uri, null)
                }

                // If the user cancels the dialog before the coroutine body runs, the job is
                // cancelled and `onVideoSelected` is never called; once the body has run,
                // cancelling does nothing.
                progressFragment?.cancelListener = { job.cancel() }
            }

            "video_trimmed" -> {
                val uri = Utils.parseUriOrNull(result.getString("video_uri")) ?: return
                // `Bundle.getInt` returns 0 for any missing size or trim key, so an incomplete
                // bundle passes zeros rather than failing.
                a.onVideoTrimmed(
                    uri, result.getInt("video_width"),
                    result.getInt("video_height"),
                    result.getInt("trim_from"),
                    result.getInt("trim_to")
                )
            }
        }
    }

    override fun onResult(result: Any?) {
        when (kind) {
            1 -> {
                val a = activity as NewPhotoChooserActivity
                // A null category leaves the currently bound category untouched.
                val categoryModel = result as CategoryModel?
                if (categoryModel != null) {
                    a.mCategoryModel = categoryModel
                    a.bindCategory()
                }
            }

            else -> {
                val a = activity as PostprocessingActivity
                // This cast is non-null, so a null or non-`StatedData` result throws here; only
                // `data` may be null.
                val event = result as StatedData<*>
                val processingResult = event.data as ProcessingResultEvent?
                val position = a.mResultInfo.lastResultPosition
                // Only the first step is used, and only as the map key; a null event, null steps
                // or an empty list all give null.
                val step = processingResult?.steps?.takeIf { !UtilsCommon.isEmpty(it) }?.get(0)
                // Both a usable step and a previously recorded result position are required;
                // otherwise the error path runs.
                if (step != null && position != null) {
                    // The old result state is dropped: the pending mask edit is cleared, and the
                    // results map keeps only this result, keyed by the first step's legacy id. The
                    // position is then reselected on the new `ResultInfo`.
                    a.mEditMaskResultEvent = null
                    a.mResultInfo = ResultInfo(processingResult)
                    a.mPostprocessingResults.clear()
                    a.mPostprocessingResults.put(step.legacyId, processingResult)
                    a.mResultInfo.select(position, processingResult)

                    a.updateFragments()
                } else {
                    // On failure, the error is shown and the user is sent back to the photo
                    // chooser for the same template. `CLEAR_TOP` removes the screens above it, and
                    // this activity finishes.
                    ErrorLocalization.logAndShowError(a.applicationContext, PostprocessingActivity.TAG, event.error)
                    val intent: Intent =
                        NewPhotoChooserActivity.newIntent(a, a.mTemplateModel)
                    a.withExtraTheme(intent)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    a.startActivity(intent)
                    a.finish()

                    a.updateFragments()
                }
            }
        }
    }
}
