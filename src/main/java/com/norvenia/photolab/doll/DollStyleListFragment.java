/*
 * Shows the list of doll styles in a RecyclerView fed by the host DollActivity's view model.
 * onViewCreated puts a single DollStyleGroupAdapter inside a GroupRecyclerViewAdapter and reuses
 * the activity's recycled view pool. It then subscribes two DollStyleListObserver instances to the
 * view model: mode 0 watches the style resources and mode 1 watches the selected style.
 */
package com.norvenia.photolab.doll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.MultiCallback2;

public class DollStyleListFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("DollStyleListFragment");
    public DollStyleGroupAdapter styleAdapter;
    public GroupRecyclerViewAdapter groupAdapter;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doll_style_list, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the host to be a DollActivity; any other activity throws
        // ClassCastException here.
        DollActivity activity = (DollActivity) requireActivity();
        DollViewModel viewModel = activity.viewModel;

        RecyclerView recyclerView = view.findViewById(android.R.id.list);

        // Sharing the activity's pool lets item views be reused across the activity's other lists
        // instead of being inflated again.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        {
            int widthPx = UtilsCommon.dpToPx(16);
            // The decoration is given the screen width minus 16dp in pixels as its maximum, along
            // with a 69dp item size.
            int maxWidthPx = getResources().getDisplayMetrics().widthPixels - widthPx;
            recyclerView.addItemDecoration(new DollAdaptiveItemDecoration(maxWidthPx,
                    UtilsCommon.dpToPx(69)));
        }

        ArrayList<GroupAdapter> groups = new ArrayList<>(1);
        styleAdapter = new DollStyleGroupAdapter(activity,
                new MultiCallback2(this, 10, activity, viewModel));
        groups.add(styleAdapter);

        groupAdapter = new GroupRecyclerViewAdapter(TAG, groups);
        recyclerView.setAdapter(groupAdapter);

        // The view lifecycle owner is used so both observers detach when the view is destroyed,
        // even if the fragment instance survives.
        viewModel.styleResources.observe(getViewLifecycleOwner(), new DollStyleListObserver(this, 0));
        viewModel.selectedStyle.observe(getViewLifecycleOwner(), new DollStyleListObserver(this, 1));
    }
}
