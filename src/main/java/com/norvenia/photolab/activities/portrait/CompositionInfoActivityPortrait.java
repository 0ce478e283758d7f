/*
 * Hosts one CompositionInfoFragment in the content frame and passes the intent's composition on to
 * it as a fragment argument under the same key. The fragment is looked up by its tag first, so it
 * is added only on the first creation. The title gets only a back icon.
 */
package com.norvenia.photolab.activities.portrait;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.fragments.CompositionInfoFragment;
import com.norvenia.photolab.models.TemplateModel;

/**
 * Shows the details of one composition (CompositionInfoFragment): its steps, author and media.
 * The composition comes under TemplateModel.EXTRA.
 */
public class CompositionInfoActivityPortrait extends ToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyContentBackground();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CompositionInfoFragment.TAG);
        // Added only when absent, so recreation keeps the restored fragment.
        if (fragment == null) {
            fragment = new CompositionInfoFragment();
            Bundle args = new Bundle();
            // The extra is passed on as it is, so an intent without it leaves the fragment with a
            // null argument; this activity does not finish in that case.
            args.putParcelable(TemplateModel.EXTRA, getIntent().getParcelableExtra(TemplateModel.EXTRA));
            fragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, CompositionInfoFragment.TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void updateTitle() {
        showBackIcon();
    }
}
