/*
 * A row of constructor variants built in code: a horizontal RecyclerView that takes the free
 * width, with a fixed-size round "+" button to its right. onViewCreated puts the variants adapter
 * inside a GroupRecyclerViewAdapter as its only group, sends taps to the host ConstructorActivity,
 * and then loads the activity's current list. Later updates come in through setVariants, which
 * copies the list into the adapter, selects the active entry and scrolls to it. The host must be a
 * ConstructorActivity, because onViewCreated casts to it.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.adapters.ConstructorVariantRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The constructor's row of variants: one round thumbnail per variant, the active one enlarged.
 * Tapping a thumbnail makes that variant active; the "+" button adds a copy of the active variant
 * to try other steps on.
 */
public class ConstructorVariantsFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("ConstructorVariantsFragment");

    public RecyclerView recyclerView;
    public ConstructorVariantRecyclerViewAdapter variantsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // The same 8dp value is used again as the gap to the left of the "+" button.
        int padding = UtilsCommon.dpToPx(8);
        root.setPadding(padding, padding, padding, padding);

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // A width of 0 with weight 1 gives the list all the width that the 56dp button leaves
        // free.
        root.addView(recyclerView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView addButton = new TextView(context);
        // The id lets onViewCreated find this button with findViewById after the view is returned.
        addButton.setId(R.id.constructor_add_variant);
        addButton.setText("+");
        addButton.setTextSize(28);
        addButton.setGravity(Gravity.CENTER);
        addButton.setContentDescription(getString(R.string.constructor_add_variant));
        addButton.setBackgroundResource(R.drawable.light_circle);
        int size = UtilsCommon.dpToPx(56);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, size);
        buttonParams.leftMargin = padding;
        root.addView(addButton, buttonParams);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws ClassCastException if this fragment is hosted by any other activity.
        final ConstructorActivity activity = (ConstructorActivity) requireActivity();

        // The adapter starts empty and is filled from the activity at the end of this method.
        variantsAdapter = new ConstructorVariantRecyclerViewAdapter(this, new ArrayList<ConstructorModel>(),
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
                        // While a layout update is pending, the position can be NO_POSITION, for
                        // example when the item is being removed. The tap is then dropped, so
                        // switchVariant never gets -1.
                        int position = holder.getAdapterPosition();
                        if (UtilsCommon.isDead(ConstructorVariantsFragment.this) || position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        activity.switchVariant(position);
                    }
                });
        recyclerView.setAdapter(new GroupRecyclerViewAdapter(TAG,
                Collections.<GroupAdapter>singletonList(variantsAdapter)));

        view.findViewById(R.id.constructor_add_variant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UtilsCommon.isDead(ConstructorVariantsFragment.this)) {
                    activity.addVariant();
                }
            }
        });

        // The activity adds this fragment without the list; later updates hand it over.
        ArrayList<ConstructorModel> variants = activity.getVariants();
        // indexOf returns -1 when the active model is not in the list. setVariants still passes -1
        // to the adapter but skips the scroll.
        setVariants(variants.indexOf(activity.getActiveModel()), variants);
    }

    /**
     * Shows the given variants with the one at activeIndex selected, and scrolls to it.
     */
    public void setVariants(int activeIndex, ArrayList<ConstructorModel> variants) {
        // The adapter is null until onViewCreated has run, so a call before that is ignored.
        ConstructorVariantRecyclerViewAdapter adapter = variantsAdapter;
        if (adapter == null || UtilsCommon.isDead(this)) {
            return;
        }
        // The count is read before the list is swapped, so refreshFromCount receives the size that
        // was shown before.
        int oldCount = adapter.getItemCount();
        // Copying means the caller can change its own list later without changing the items the
        // adapter holds.
        adapter.items = new ArrayList<>(variants);
        adapter.refreshFromCount(oldCount);
        adapter.setSelectedPosition(activeIndex);
        // The index is bounds-checked before scrolling. For example, with 3 items an index of 3 or
        // -1 causes no scroll.
        if (activeIndex >= 0 && activeIndex < adapter.getItemCount()) {
            recyclerView.smoothScrollToPosition(activeIndex);
        }
    }
}
