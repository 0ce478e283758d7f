/*
 * Hosts ResultDrawFragment for drawing on a processing result. On first creation it reads the
 * template, processing result, crop model and collage bundle from the intent extras, packs them
 * into a ResultDraw, and installs a fragment with that as its argument. On recreation the fields
 * come back through the generated state saver, and an existing fragment is kept. Closing without
 * mApplyed set sends a cancel analytics event.
 */
package com.norvenia.photolab.draw;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ResultDraw;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

public class ResultDrawActivity extends ToolbarActivity {
    public static final String TAG = UtilsCommon.getLogTag("ResultDrawActivity");
    public View maskEditorToolbarPanel;

    @State
    protected CropNRotateModel mCropNRotateModel;
    @State
    protected TemplateModel mTemplateModel;
    @State
    protected ProcessingResultEvent mProcessingResultEvent;
    @State
    protected Bundle mCollageBundle;
    /**
     * When this is still false at finish, the draw is treated as cancelled for analytics.
     */
    @State
    protected boolean mApplyed;

    @Override
    public final int getContentContainerLayout() {
        return R.layout.activity_mask;
    }

    @Override
    public final void finish() {
        // the template is missing when the activity is closed before its extras were read
        if (!mApplyed && mTemplateModel != null) {
            // The event carries the template id as composition_id.
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(this);
            EventParams.Builder builder = EventParams.newBuilder();
            builder.add(mTemplateModel.id, "composition_id");
            manager.sendEvent("postprocessing_draw_cancel", builder.build(), false);
        }
        super.finish();
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyContentBackground();
        maskEditorToolbarPanel = findViewById(R.id.mask_editor_toolbar_panel);
        // Extras are read only on first creation, because after recreation the @State fields are
        // already restored.
        if (savedInstanceState == null) {
            final Bundle intentExtras = getIntent().getExtras();
            if (intentExtras == null) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }
            // Only the processing result is required. The other extras may be absent, in which
            // case their fields stay null and are passed on into ResultDraw.
            if (!intentExtras.containsKey(ProcessingResultEvent.EXTRA)) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }
            mCropNRotateModel = intentExtras.getParcelable(CropNRotateModel.TAG);
            mTemplateModel = intentExtras.getParcelable(TemplateModel.EXTRA);
            mProcessingResultEvent = intentExtras.getParcelable(ProcessingResultEvent.EXTRA);
            // A Bundle is itself Parcelable, so getParcelable can read it.
            mCollageBundle = intentExtras.getParcelable("EXTRA_COLLAGE");
        }
        final FragmentManager fm = getSupportFragmentManager();
        // The fragment manager recreates its fragments after a configuration change, so this check
        // prevents installing a second fragment over the restored one.
        Fragment fragment = fm.findFragmentById(R.id.content_frame);
        if (fragment instanceof ResultDrawFragment) {
            return;
        }

        ResultDraw resultDraw = new ResultDraw(mTemplateModel, mProcessingResultEvent,
                mCropNRotateModel, mCollageBundle);
        fragment = new ResultDrawFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ResultDraw.EXTRA, resultDraw);
        fragment.setArguments(arguments);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_frame, fragment, ResultDrawFragment.logTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Does not throw if the activity's state was already saved, but the transaction may then
        // be lost.
        transaction.commitAllowingStateLoss();
    }
}
