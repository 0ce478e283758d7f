/*
 * Builds the doll layout screen. On view creation it takes the host DollActivity's view model and
 * makes sure the child fragment manager holds a layout list and a style list fragment. It then
 * wires the retry and share buttons to the view model. A DollLayoutsStateObserver follows
 * viewModel.layoutResources for the view's lifetime and is given the error views, the share button
 * and the child manager so it can update the screen. mNextAdOnResult is kept across recreation by
 * the generated state saver.
 */
package com.norvenia.photolab.doll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evernote.android.state.State;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.informe.barbify.R;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.ViewClickDispatcher;
import unnamed.ViewClickDispatcher2;

public class DollLayoutsFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getLogTag("DollLayoutsFragment");

    /**
     * DollLayoutsFragment$$StateSaver reads and writes this field directly, so it has to stay
     * visible to that class in the same package.
     */
    @State
    protected boolean mNextAdOnResult;

    public static DollLayoutsFragment newInstance() {
        DollLayoutsFragment fragment = new DollLayoutsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doll_layouts_fragment, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast means this fragment can only be hosted by a DollActivity; any other host fails
        // here with ClassCastException.
        final DollActivity activity = (DollActivity) getActivity();
        final DollViewModel viewModel = activity.viewModel;
        final FragmentManager fm = getChildFragmentManager();

        // Child fragments survive recreation inside the child manager, so a new list fragment is
        // only added when the container does not already hold one. This avoids stacking duplicates
        // after a configuration change.
        if (!(fm.findFragmentById(R.id.doll_layout_list) instanceof DollLayoutListFragment)) {
            final Fragment layoutListFragment = new DollLayoutListFragment();
            layoutListFragment.setArguments(new Bundle());
            fm.beginTransaction()
                    .replace(R.id.doll_layout_list, layoutListFragment, DollLayoutListFragment.LOG_TAG)
                    .commitAllowingStateLoss();
        }

        if (!(fm.findFragmentById(R.id.doll_style_list) instanceof DollStyleListFragment)) {
            final Fragment styleListFragment = new DollStyleListFragment();
            styleListFragment.setArguments(new Bundle());
            fm.beginTransaction()
                    .replace(R.id.doll_style_list, styleListFragment, DollStyleListFragment.TAG)
                    .commitAllowingStateLoss();
        }

        final View errorContainer = view.findViewById(R.id.error_container);
        final TextView errorText = (TextView) view.findViewById(R.id.error_text);

        view.findViewById(R.id.retry_button).setOnClickListener(new ViewClickDispatcher2(6, this, viewModel));

        final FloatingActionButton shareFab = (FloatingActionButton) view.findViewById(R.id.share_fab);
        shareFab.setOnClickListener(new ViewClickDispatcher(this, 0, viewModel, activity));

        // Observing with the view lifecycle owner stops updates once this view is destroyed, so
        // the observer does not touch views from an earlier view instance.
        viewModel.layoutResources.observe(getViewLifecycleOwner(), new DollLayoutsStateObserver(
                this, errorContainer, fm, shareFab, activity, errorText)
        );
    }
}
