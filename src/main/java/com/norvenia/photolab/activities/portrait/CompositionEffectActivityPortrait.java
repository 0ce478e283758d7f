package com.norvenia.photolab.activities.portrait;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.TemplateModel;

/**
 * The feed of compositions made with one effect (FeedFragment of type EFFECT, server feed
 * template/{id}/feed). The effect comes under "template".
 */
public class CompositionEffectActivityPortrait extends ToolbarActivity {

    private TemplateModel template;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        template = getIntent().getParcelableExtra("template");
        if (template == null) {
            finish();
            return;
        }
        applyContentBackground();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FeedFragment.TAG);
        // Added only when absent, so recreation keeps the restored feed.
        if (fragment == null) {
            FeedFragment feed = FeedFragment.newInstance(FeedFragment.FeedType.EFFECT, null);
            // FeedLoader sends this id as the template of template/{id}/feed.
            feed.getArguments().putLong("extra_legacy_id", template.id);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, feed, FeedFragment.TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void updateTitle() {
        showBackIcon();
        // May run from the base onCreate, before the field is set.
        TemplateModel effect = getIntent().getParcelableExtra("template");
        if (effect != null && effect.title != null) {
            setTitle(effect.title);
        }
    }
}
