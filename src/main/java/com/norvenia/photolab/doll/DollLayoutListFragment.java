/*
 * Lists the layouts for the current style. It reuses the activity's recycled view pool, spaces
 * items with DollAdaptiveItemDecoration from the screen width less 12dp and a 78dp item width, and
 * makes DollLayoutGroupAdapter the only group of a GroupRecyclerViewAdapter. It observes the view
 * model's selectedStyle, selectedLayout and layoutResources for the life of its view.
 */
package com.norvenia.photolab.doll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

import unnamed.DollLayoutObserver;
import unnamed.MultiCallback2;

public class DollLayoutListFragment extends ToolbarFragment {
    public static final String LOG_TAG = UtilsCommon.getTag("DollLayoutListFragment");

    public GroupRecyclerViewAdapter recyclerAdapter;
    public DollLayoutGroupAdapter layoutAdapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doll_layouts_list, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a DollActivity whose viewModel is already set; it stays null when the
        // activity finished early in onCreate.
        DollActivity activity = (DollActivity) requireActivity();
        DollViewModel viewModel = activity.viewModel;

        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        // Example: a 1080px screen at density 3 gives 1044px and a 234px item width, 4.46 per row,
        // a fraction of 0.46 and so zero spacing.
        int width = getResources().getDisplayMetrics().widthPixels - UtilsCommon.dpToPx(12);
        recyclerView.addItemDecoration(new DollAdaptiveItemDecoration(width, UtilsCommon.dpToPx(78)));

        List<GroupAdapter> groups = new ArrayList<>(1);

        layoutAdapter = new DollLayoutGroupAdapter(activity, new MultiCallback2(this, 9, activity, viewModel));
        // Tied to the view lifecycle, so these observers go away with the view rather than with
        // the fragment.
        viewModel.selectedStyle.observe(getViewLifecycleOwner(), new DollLayoutObserver(this, 0));
        viewModel.selectedLayout.observe(getViewLifecycleOwner(), new DollLayoutObserver(this, 1));
        viewModel.layoutResources.observe(getViewLifecycleOwner(), new DollLayoutObserver(this, 2));

        groups.add(layoutAdapter);
        recyclerAdapter = new GroupRecyclerViewAdapter(LOG_TAG, groups);
        recyclerView.setAdapter(recyclerAdapter);
    }
}
