/*
 * Shows the layout choice for one style of a processed photo. It reads the template, style id and
 * processing result from its intent, builds a NeuroLayoutsViewModel from that result's first crop
 * model, and places a view fragment and a list fragment in their two containers. Results for
 * request code 7867 record whether the watermark was removed and the downloaded Uri. Both values
 * survive recreation through @State and are exposed by the two getters. The view model saves its
 * own state into the activity's bundle.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.evernote.android.state.State;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutListFragment;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.neuroport.NeuroLayoutsViewModel;
import com.norvenia.stickers.utils.UtilsCommon;

public class NeuroPortraitLayoutActivity extends ToolbarActivity {
    public static final int initialValue;
    public ProcessingResultEvent processingResult;
    public TemplateModel template;
    public int styleId;
    public NeuroLayoutsViewModel viewModel;

    @State
    protected Uri mDownloadedUri;

    @State
    protected boolean mWatermarkRemoved;

    static {
        initialValue = 0;
        UtilsCommon.getTag("NeuroPortraitLayoutActivity");
    }

    /**
     * Opens the layout choice for style styleId of template, on processingResult; onCreate reads
     * the three extras back.
     */
    public static Intent createIntent(Context context, TemplateModel template, int styleId,
                                      ProcessingResultEvent processingResult) {
        Intent intent = new Intent(context, NeuroPortraitLayoutActivity.class);
        intent.putExtra(TemplateModel.EXTRA, template);
        // These extra keys must match the ones onCreate reads back.
        intent.putExtra("style_id", styleId);
        intent.putExtra(ProcessingResultEvent.EXTRA, processingResult);
        return intent;
    }

    @Override
    public final int getBaseContentLayout() {
        return com.informe.barbify.R.layout.neuro_portrait_layout;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For a 7867 result with no intent, both fields are reset to false and null rather than
        // left as they were.
        if (requestCode == 7867) {
            mWatermarkRemoved = intent != null && intent.getBooleanExtra("wm_removed", false);
            mDownloadedUri = intent != null ? (Uri) intent.getParcelableExtra("downloaded_uri") : null;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // Without an intent there is nothing to show, so the screen closes before any view model
        // or fragment is set up.
        if (intent == null) {
            finish();
            return;
        }
        initToolbar();
        // styleId is -1 when the extra is absent.
        styleId = intent.getIntExtra("style_id", -1);
        processingResult = (ProcessingResultEvent) intent.getParcelableExtra(ProcessingResultEvent.EXTRA);
        String templateExtra = TemplateModel.EXTRA;
        this.template = (TemplateModel) intent.getParcelableExtra(templateExtra);
        // processingResult must be present and hold at least one crop model, because the view
        // model is built from the first one only.
        CropNRotateModel model = processingResult.getCropNRotateModels().get(0);
        // ViewModelProvider returns the existing instance after a configuration change, so the
        // factory and the saved bundle only matter the first time the view model is created.
        viewModel = new ViewModelProvider(this, new NeuroLayoutsViewModel.Factory(this, model, processingResult, styleId, bundle))
                .get(NeuroLayoutsViewModel.class);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores its fragments itself, so each container is
        // filled only if it lacks the expected type. This prevents a second copy from being
        // stacked on the first.
        if (!(supportFragmentManager.findFragmentById(com.informe.barbify.R.id.inner_fragment_container) instanceof NeuroPortraitLayoutViewFragment)) {
            TemplateModel currentTemplate = this.template;
            Bundle arguments = new Bundle();
            arguments.putParcelable(templateExtra, currentTemplate);
            Fragment fragment = new NeuroPortraitLayoutViewFragment();
            fragment.setArguments(arguments);
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.add(com.informe.barbify.R.id.inner_fragment_container, fragment,
                    NeuroPortraitLayoutViewFragment.TAG);
            // commitAllowingStateLoss lets the add go through even after state was saved, but the
            // add may be lost if the activity is then recreated.
            transaction.commitAllowingStateLoss();
        }
        if (!(supportFragmentManager.findFragmentById(com.informe.barbify.R.id.bottom_fragment_container) instanceof NeuroPortraitLayoutListFragment)) {
            // The list fragment gets an empty arguments bundle, with no template.
            Bundle arguments = new Bundle();
            Fragment fragment = new NeuroPortraitLayoutListFragment();
            fragment.setArguments(arguments);
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.add(com.informe.barbify.R.id.bottom_fragment_container, fragment,
                    NeuroPortraitLayoutListFragment.TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // onCreate passes this same bundle to the view model's factory, which is how the view
        // model's state is read back.
        viewModel.onSaveInstanceState(bundle);
    }

    @Override
    public final void updateTitle() {
        super.updateTitle();
        // This runs after super, so this title replaces any title the base class set.
        setTitleRes(com.informe.barbify.R.string.neuro_portrait_select_layout);
    }

    /**
     * Returns null until a 7867 result or restored state supplies a Uri.
     */
    public final Uri getDownloadedUri() {
        return mDownloadedUri;
    }

    /**
     * Returns false until a 7867 result reports wm_removed, or restored state sets it.
     */
    public final boolean isWatermarkRemoved() {
        return mWatermarkRemoved;
    }
}
