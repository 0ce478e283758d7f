/*
 * A dialog that confirms opening the combo constructor for a processed result. onCreateDialog
 * reads the template and result from the arguments and wires the buttons. The confirm button
 * starts loadModels in the fragment's lifecycle scope, which builds the model on the IO dispatcher
 * and starts the constructor activity. onDestroy queues a cache cleanup if that job is still
 * running.
 */
package com.norvenia.photolab.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.barbify.R
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.PostprocessingCacheCleanerService
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditComboDialogFragment : BaseDialogFragment() {
    lateinit var templateModel: TemplateModel
    lateinit var resultEvent: ProcessingResultEvent
    var collageExtras: Bundle? = null
    /**
     * Stays null until the confirm button is pressed. onDestroy reads it.
     */
    var editJob: Job? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        if (args == null || !args.containsKey(ProcessingResultEvent.EXTRA)) {
            dismissAllowingStateLoss()
            // The lateinit fields stay unset on this path, and the dialog is already being
            // dismissed.
            return super.onCreateDialog(savedInstanceState)
        }
        // Precondition: once the result event is present, the template must be present too, or the
        // !! throws. The collage extras are optional.
        resultEvent = args.getParcelable(ProcessingResultEvent.EXTRA)!!
        templateModel = args.getParcelable(TemplateModel.EXTRA)!!
        collageExtras = args.getParcelable("EXTRA_COLLAGE")
        val context: Context = requireContext()
        val view: View = LayoutInflater.from(context).inflate(R.layout.edit_combo_dialog, null, false)
        val materialBuilder: MaterialAlertDialogBuilder =
                MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog).setView(view)
        val button1: View = view.findViewById(android.R.id.button1)
        val button2: View = view.findViewById(android.R.id.button2)
        val progressView: ProgressBar = view.findViewById(android.R.id.progress)
        CompatibilityHelper.tintProgressBar(progressView)
        button1.setOnClickListener {
            // Disabling both buttons stops a second edit job from starting and stops a cancel
            // while the build is running.
            button1.isEnabled = false
            button2.isEnabled = false
            progressView.visibility = View.VISIBLE
            editCombo()
        }
        button2.setOnClickListener {
            dismissAllowingStateLoss()
        }
        return materialBuilder.create()
    }

    override fun onDestroy() {
        // Copying to a local means the null check and the isCompleted check read the same job.
        val job = editJob
        // Once an edit job exists, if it has not completed, a cleanup of the
        // postprocessing cache is queued before the fragment goes away.
        if (job != null && !job.isCompleted) {
            val context: Context = requireContext()
            PostprocessingCacheCleanerService.enqueueCleanup(context, null)
        }
        super.onDestroy()
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun editCombo() {
        editJob = lifecycleScope.launch { loadModels() }
    }

    /**
     * Builds the constructor model off the main thread, opens the constructor and then closes the
     * dialog, whatever the outcome.
     */
    suspend fun loadModels() {
            try {
                val model = withContext(Dispatchers.IO) {
                    // This runs on the IO dispatcher. The withContext scope is passed to
                    // CoroutineOrThread.
                    ConstructorModel(
                            requireContext(), templateModel, resultEvent, collageExtras,
                            CoroutineOrThread(this))
                }

                val activity = requireActivity()

                AnalyticsEvent.logComboBuilderOpened(
                        activity,
                        "result_screen",
                        templateModel.id)

                val intent = Intent(activity, ConstructorActivityPortrait::class.java)
                intent.putExtras(Bundle().also {
                    // The built ConstructorModel is sent under the TemplateModel key.
                    it.putParcelable(TemplateModel.EXTRA, model)
                })
                ToolbarActivity.withThemeExtra(activity, intent)
                activity.startActivity(intent)
            } catch (e: InterruptedException) {
                // Interrupted: only close the dialog
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the Throwable catch below cannot swallow it. In that
                // case the dismissal at the end is skipped.
                throw e
            } catch (e: Throwable) {
                e.printStackTrace()
                // The fragment is checked first because requireContext throws once the fragment is
                // detached.
                if (!UtilsCommon.isDead(this@EditComboDialogFragment)) {
                    ErrorHandler.showError(requireContext(), e)
                }
            }

            // Reached after success, after an interruption and after an error shown to the user.
            dismissAllowingStateLoss()
    }

    companion object {
        @JvmField
        val TAG = KtUtils.tagOf(EditComboDialogFragment::class)
    }
}
