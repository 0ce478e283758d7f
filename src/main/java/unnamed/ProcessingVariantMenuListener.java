/*
 * Handles toolbar menu taps in the processing-variant dialog. A tap on the edit_mask item while
 * the fragment is alive either launches mask editing or, when the host already is the mask editor,
 * cancels the dialog. A launch builds a ProcessingResultEvent from the fragment's stateData, first
 * padding its composition steps with the remaining template models, then starts EditMaskActivity
 * through the fragment. Other items, and taps on a dead fragment, return false, so the click is
 * reported as not consumed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.EditMaskActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.UUID;

// The first argument is the fragment, and the second argument is the containing activity.
public final class ProcessingVariantMenuListener implements Toolbar.OnMenuItemClickListener {
  public final ProcessingVariantDialogFragment fragment;
  public final ToolbarActivity activity;

  public ProcessingVariantMenuListener(ProcessingVariantDialogFragment fragment, ToolbarActivity activity) {
    this.fragment = fragment;
    this.activity = activity;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem item) {
    ProcessingVariantDialogFragment fragment = this.fragment;
    ToolbarActivity activity = this.activity;
    // Both conditions must hold; any other item id goes straight to return false.
    if (!UtilsCommon.isDead(fragment) && item.getItemId() == R.id.edit_mask) {
      if (!(activity instanceof EditMaskActivity)) {
        // The preload manager is advanced and then asked to preload before the editor starts.
        final AdPreloadManager am = (AdPreloadManager) AdHelper.getPreloadManager(activity);
        am.advancePostprocessing();
        am.preloadPostprocessingRect();
        // The padding loop below appends to this same list object.
        ArrayList<CompositionStep> steps = fragment.stateData.getCompositionSteps();
        CompositionModel compositionModel;
        int templateModelsCount;
        TemplateModel templateModel = fragment.stateData.template;
        // Only a CompositionModel contributes template models. Any other template, or null, gives
        // a count of 0, so no padding happens.
        if (templateModel instanceof CompositionModel) {
          compositionModel = (CompositionModel) templateModel;
          templateModelsCount = compositionModel.templateModels.size();
        } else {
          compositionModel = null;
          templateModelsCount = 0;
        }
        // Pads steps up to the template count. For example, 2 existing steps and 5 template models
        // append entries 2, 3 and 4. If steps is already as long or longer, nothing is added or
        // removed. compositionModel is non-null here because a positive count comes only from the
        // CompositionModel branch.
        if (templateModelsCount > steps.size()) {
          int startPart = steps.size();
          for (int i = startPart; i < templateModelsCount; i++) {
            steps.add(compositionModel.templateModels.get(i));
          }
        }
        // faceDetection is passed as 1 or 0, and each tap gets a fresh random UUID.
        ProcessingResultEvent event = new ProcessingResultEvent(
                fragment.stateData.sessionId,
                ProcessingResultEvent.Kind.IMAGE,
                CropNRotateModel.RESULT_STUB_URI,
                null, UUID.randomUUID().toString(),
                steps,
                fragment.stateData.faceDetection ? 1 : 0);
        AnalyticsEvent.logEditMaskClick(activity, "variants");
        Intent intent = EditMaskActivity.createIntent(
                activity,
                event,
                fragment.stateData.template,
                null
        );
        // The extra theme is put on the intent before it is started.
        activity.withExtraTheme(intent);
        // Started through the fragment, so the fragment's onActivityResult receives the outcome
        // under request code 7126.
        fragment.startActivityForResult(intent, 7126);
        return true;
      }
      // Reached only when the host is an EditMaskActivity. A null dialog is skipped.
      if (!UtilsCommon.isDead(fragment)) {
        Dialog dialog = fragment.getDialog();
        if (dialog != null) {
          dialog.cancel();
        }
      }
    }
    // Also returned after cancelling, so only the launch path reports the click as consumed.
    return false;
  }
}
