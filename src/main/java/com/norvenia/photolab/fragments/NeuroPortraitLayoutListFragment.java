/*
 * Lists neuro-portrait layouts in a RecyclerView by putting one NeuroPortraitLayoutGroup into a
 * GroupRecyclerViewAdapter. The host must be a NeuroPortraitLayoutActivity, which supplies the
 * shared view model and the recycled view pool. Three LiveData streams from the model drive the
 * group: the layout list sets its entries, the ready-layout count turns preview on, and the
 * current layout sets the selected id. The observers are tied to the view lifecycle, so they stop
 * when the view is destroyed.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.NeuroPortraitLayoutGroup;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.models.neuroport.NeuroLayoutsViewModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class NeuroPortraitLayoutListFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag("NeuroPortraitLayoutListFragment");

    public RecyclerView recyclerView;
    public GroupRecyclerViewAdapter adapter;
    public NeuroPortraitLayoutGroup layoutGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.neuro_portraits_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws ClassCastException if any other activity hosts this fragment.
        final NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) requireActivity();
        final NeuroLayoutsViewModel model = activity.viewModel;

        recyclerView = view.findViewById(android.R.id.list);

        int spacing = activity.getResources()
                .getDimensionPixelSize(R.dimen.postprocessing_effect_list_divider);
        recyclerView.addItemDecoration(new ListSpacingItemDecoration(spacing));
        // With the activity's pool, item views can be reused by other lists that share it.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        // Sized for the single group added below.
        List<GroupAdapter> groups = new ArrayList<>(1);

        layoutGroup = new NeuroPortraitLayoutGroup(
                activity, new MultiCallback2(this, 2, activity, model));

        model.getLayouts().observe(getViewLifecycleOwner(),
                layouts -> layoutGroup.setEntries(layouts));

        model.getReadyLayoutCount().observe(getViewLifecycleOwner(),
                (count) -> layoutGroup.setPreviewActivated(
                        count == model.getLayouts().getValue().size()));

        model.getCurrentLayout().observe(getViewLifecycleOwner(),
                (layout) -> layoutGroup.setSelectedId(layout.id));

        groups.add(layoutGroup);

        adapter = new GroupRecyclerViewAdapter(NeuroPortraitLayoutListFragment.TAG, groups);
        recyclerView.setAdapter(adapter);
    }
}
