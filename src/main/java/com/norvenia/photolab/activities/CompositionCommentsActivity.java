package com.norvenia.photolab.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.informe.barbify.R;
import com.norvenia.photolab.fragments.CompositionCommentFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Shows the comments of one composition (CompositionCommentFragment), optionally starting from one
 * comment given as "comment_json". The screen can also be opened from a deep link or a push.
 */
public class CompositionCommentsActivity extends ToolbarActivity {

    private static final String TAG = UtilsCommon.logTag("CompositionCommentsActivity");
    public static final int DEFAULT_FLAGS = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closes at once when comments are disabled in settings.
        if (!Settings.isAllowComments(this)) {
            finish();
            return;
        }

        applyContentBackground();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CompositionCommentFragment.TAG);
        // Added only when absent, so recreation keeps the restored fragment and its state.
        if (fragment == null) {
            Intent intent = getIntent();
            fragment = new CompositionCommentFragment();
            Bundle args = new Bundle();
            args.putParcelable(TemplateModel.EXTRA, intent.getParcelableExtra(TemplateModel.EXTRA));
            args.putString("comment_json", intent.getStringExtra("comment_json"));
            fragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, CompositionCommentFragment.TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void updateTitle() {
        showIconButton(R.drawable.stckr_ic_close);
        setTitleRes(R.string.mixes_comments);
    }

    /**
     * After a deep link, Up opens the photo chooser for this composition in a new task instead of
     * the usual parent.
     */
    @Override
    public Intent getNavigationParentIntent() {
        Intent intent = getIntent();
        CompositionModel composition = intent == null ? null : intent.getParcelableExtra(TemplateModel.EXTRA);
        if (composition == null || !intent.getBooleanExtra("from_deep_link", false)) {
            return super.getNavigationParentIntent();
        }
        Intent parent = NewPhotoChooserActivity.newIntent(this, composition);
        parent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return parent;
    }
}
