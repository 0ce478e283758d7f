/*
 * Shows the reposts of one composition by embedding a FeedFragment of type CHILDREN for the
 * composition's id in a child container, and adds a share item to the toolbar. The composition
 * comes from the arguments under TemplateModel.EXTRA; without it onViewCreated returns before any
 * feed or menu is set up.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

public class CompositionRepostFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("CompositionRepostFragment");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reposts_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        final CompositionModel model = args.getParcelable(TemplateModel.EXTRA);
        if (model == null) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();

        Fragment f = fm.findFragmentById(R.id.feed_container);

        // The feed is added only when the child manager has none, so after recreation the restored
        // feed is reused instead of a second one being stacked.
        if (f == null) {
            // The long id is narrowed to int, and values below 1 are rejected with an exception.
            int parentId = (int) model.id;
            if (parentId < 1) {
                throw new IllegalArgumentException("parentId");
            }
            f = new FeedFragment();
            Bundle feedArgs = new Bundle();
            // The new feed's arguments carry its type and the parent id under the UID extra key.
            FeedFragment.FeedType.CHILDREN.saveState(feedArgs);
            feedArgs.putInt("android.intent.extra.UID", parentId);
            f.setArguments(feedArgs);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.feed_container, f, FeedFragment.TAG);
            transaction.commit();
        }

        final ToolbarActivity activity = (ToolbarActivity) getActivity();
        activity.inflateToolbarMenu(R.menu.reposts);
        activity.setToolbarMenuListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (UtilsCommon.isDead(CompositionRepostFragment.this)) {
                    return false;
                }
                int id = item.getItemId();
                // Share opens a bottom sheet for the composition's childrenUrl; returning false
                // for every item reports the click as not handled.
                if (id == R.id.menu_share) {
                    ShareBottomSheetDialogFragment.show(getChildFragmentManager(), model.childrenUrl, null, null);
                }
                return false;
            }
        });
    }
}
