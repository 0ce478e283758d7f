/*
 * Screen that hosts a CompositionRepostFragment for one composition passed under
 * TemplateModel.EXTRA, and closes at once when settings don't allow comments. A deep-link launch,
 * built by createDeepLinkIntent, changes up navigation: instead of the default parent it opens
 * NewPhotoChooserActivity for the composition in a new task with the stack above it cleared.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.portrait.CompositionRepostsActivityPortrait;
import com.norvenia.photolab.fragments.CompositionRepostFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stickers.utils.UtilsCommon;

public class CompositionRepostsActivity extends ToolbarActivity {

    private static final String TAG = UtilsCommon.logTag("CompositionRepostsActivity");
    public static final int DEFAULT_FLAGS = 0;

    @State
    protected CompositionModel mCompositionModel;
    @State
    protected Boolean mFromDeepLink;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Settings.isAllowComments(this)) {
            finish();
            return;
        }

        applyContentBackground();

        Intent intent = getIntent();
        // Intent values are read only on a fresh start; afterwards they come from saved state.
        if (savedInstanceState == null) {
            mCompositionModel = intent.getParcelableExtra(TemplateModel.EXTRA);
            mFromDeepLink = intent.getBooleanExtra("from_deep_link", false);
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CompositionRepostFragment.TAG);
        // Added once; after recreation the fragment manager has restored it under the same tag.
        if (fragment == null) {
            fragment = new CompositionRepostFragment();
            Bundle args = new Bundle();
            args.putParcelable(TemplateModel.EXTRA, mCompositionModel);
            fragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, CompositionRepostFragment.TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public final void updateTitle() {
        showIconButton(R.drawable.stckr_ic_close);
        setTitleRes(R.string.mixes_reposts);
    }

    @Override
    public final Intent getNavigationParentIntent() {
        // Counts as deep-linked if either the saved flag or the current intent says so; a null
        // flag falls back to the intent.
        if (mFromDeepLink == null || !mFromDeepLink) {
            Intent intent = getIntent();
            if (intent == null || !intent.getBooleanExtra("from_deep_link", false)) {
                return super.getNavigationParentIntent();
            }
        }
        Intent intent = NewPhotoChooserActivity.newIntent(this, mCompositionModel);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Targets the portrait subclass and sets from_deep_link so onCreate and up navigation both see
     * the deep-link case.
     */
    public static Intent createDeepLinkIntent(Context context, CompositionModel composition) {
        Intent intent = new Intent(context, CompositionRepostsActivityPortrait.class);
        intent.putExtra(TemplateModel.EXTRA, composition);
        intent.putExtra("from_deep_link", true);
        return intent;
    }
}
